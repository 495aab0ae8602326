/*
 * A full-screen image viewer that pages through images, either one message passed in the intent
 * extras or the rows of a cursor loaded from a content URI. The extras picked up in onCreate
 * decide the data source and which control tab appears: the cloud tab, the save-and-share tab or
 * the share-only tab. PhotoAdapter builds one PhotoViewerImageFragment per page from that message
 * or row. The loader callbacks swap the cursor in and refresh the title and tab state. Page
 * settles, single taps and the menu key set mShowControls and schedule mHideRunnable, which slides
 * the controls bar in or out and re-hides it after a delay. Button handlers toggle favorites on a
 * background task, share to pings, status or email (or return the image to the caller), copy the
 * file to storage or the gallery, and add it to memories.
 */
package to.typing.ui.photo_viewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.BingManager;
import to.typing.content_providers.contracts.BingCloudContract;
import to.typing.core.memories.MemoriesManager;
import to.typing.core.memories.Memory;
import to.typing.core.widgets.BingMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.GalleryMessage;
import to.typing.core.widgets.StickerMessage;
import to.typing.federation.RegisterManager;
import to.typing.iq.BingFavoritesIQ;
import to.typing.ui.ping.PingComposer;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.EmailUtils;
import to.typing.util.Utils;

/**
 * Acts as its own page listener, loader callback, email-share callback and memories listener, so
 * every result comes back to the fields below.
 */
public class PhotoViewer
extends C9IMFragmentActivity
implements ViewPager.OnPageChangeListener, EmailUtils.ShareMessagesByEmail,
LoaderManager.LoaderCallbacks<Cursor>, MemoriesManager.MemoriesManagerInterfaceListener {
	private static final String TAG = PhotoViewer.class.getName();

	
	public static final int DATA_SOURCE_BING_SEARCH = 0;
	public static final int DATA_SOURCE_BING_FEATURED = 1;
	public static final int DATA_SOURCE_BING_FAVORITES = 2;
	/**
	 * id in the intent extras that identifies this as the data source version
	 */
	public static final String EXTRA_CONTENT_URI = "data_source";
	
	/**
	 * BELOW ARE THE CURRENT VALID optaions for the DATA_SOURCE VERSION OF DATA
	 */
	public static final String EXTRA_CONTENT_URI_SEARCH_FILTER = "search_filter";
	
	/**
	 * BELOW ARE THE CURRENT VALID optaions for the single BingMessage VERSION OF DATA
	 * (Single values to display, not a cursor)
	 */
	public static final String EXTRA_MESSAGE = "bing_message";
	
	/**
	 * this is the index the viewer should start at when opened
	 */
	public static final String EXTRA_CURRENT_INDEX = "start_index";
	public static final String EXTRA_BASE_INDEX_SHIFT = "base_index_shift";
	/**
	 * Passed as the sort order to both the cursor loader and the favorites copy query.
	 */
	public static final String EXTRA_SORT_BY = "sort_by";
	/**
	 * this is for when you create a new favorites table to display the favorites from
	 */
	public static final String EXTRA_COPY_FAVORITES = "copy_favorites";
	
	/**
	 * When true, the Ping share item returns the image to the caller and finishes. In the save
	 * tab, false hides the share button and its separator.
	 */
	public static final String EXTRA_CAN_SEND = "can_send";
	/**
	 * When this is non-null, updateTitle does nothing.
	 */
	public static final String EXTRA_TITLE = "title";
	/**
	 * The selected image is put under this key as a Parcelable in the RESULT_OK intent.
	 */
	public static final String EXTRA_RESULT_MESSAGE = "result_message";
	public static final String EXTRA_CAN_SEND_EMAIL = "can_send_mail";
	/**
	 * If both this and EXTRA_SHOW_SAVE_TO_GALLERY_TAB are set, only the cloud tab is used.
	 */
	public static final String EXTRA_SHOW_CLOUD_TAB = "show_cloud_tab";
	public static final String EXTRA_SHOW_SAVE_TO_GALLERY_TAB = "show_save_to_gallery";
	
	/**
	 * When set together with a search filter, the loader matches the jid column instead of the
	 * filter column.
	 */
	public static final String EXTRA_USE_JID = "use_id";
	public static final String EXTRA_JID = "jid";

	/**
	 * The number of milliseconds to wait before hiding the controls.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 5000;

	/**
	 * Short delay used when the controls should be toggled right away.
	 */
	private static final int FAST_AUTO_HIDE = 100;

	/**
	 * The view pager and adapter for the images messaged in the conversation
	 */
	private PhotoAdapter mPagerAdapter;
	/**
	 * The offscreen page limit is 0 while the cursor loads and is raised to 3 in onLoadFinished.
	 */
	private ViewPager mViewPager;
	
	/**
	 * The controls that actually have the Share / Gallery save / etc. buttons
	 */
	private View mControlsView;
	/**
	 * The save to gallery button.  (needed so we can disable it if needed)
	 */
	private ImageButton mSaveToGalleryImageButton;
	
	/**
	 * And manager instance to update favorites
	 */
	private BingManager mBingManager;
	
	Handler mFavoriteHandler = new Handler();

	/**
	 * Assigned in onResume and handed to the email share as both context and callback.
	 */
	private PhotoViewer mSherlockActivity;
	
	/**
	 * A non-null value means single-message mode: the adapter reports one page and no loader is
	 * started. Null means cursor mode.
	 */
	private Cloud9Message mMessage = null;

	/**
	 * Refreshed by createMenuDialog and set by the memory callbacks. Together with mIsSaved, it
	 * disables the save button once both actions are done.
	 */
	private boolean mIsMemory = false;

	/**
	 * Set after a successful gallery copy, which drops the save item from the menu.
	 */
	private boolean mIsSaved = false;
	
	// on click listener to add to memory
	private android.view.View.OnClickListener mAddToMemoriesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addToMemories();
		}
	};

	/**
	 * Offered by createMenuDialog only until the image has been saved.
	 */
	private android.view.View.OnClickListener mSaveToGalleryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveToGallery();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myInstance = this;

		setContentView(R.layout.activity_photo_viewer);

		
		// Every field below comes from this bundle, so the intent must carry extras.
		final Bundle extras = getIntent().getExtras();
		mContentUri = (Uri) extras.get(EXTRA_CONTENT_URI);
		// Defaults to 0 when absent. The value is applied only in onLoadFinished, that is, in
		// cursor mode.
		mCurrentIndex = extras.getInt(EXTRA_CURRENT_INDEX);
		mSortBy = extras.getString(EXTRA_SORT_BY);
		mMessage = (Cloud9Message) extras.get(EXTRA_MESSAGE);
		mCanSend = extras.getBoolean(EXTRA_CAN_SEND);
		mExtraSearchFilter = extras.getString(EXTRA_CONTENT_URI_SEARCH_FILTER);
		mCopyFavs = extras.getBoolean(EXTRA_COPY_FAVORITES, false); // default to false
		mCanSendEmail = extras
				.getBoolean(EXTRA_CAN_SEND_EMAIL, true); // default to
																		// true
		
		if (extras.getBoolean(EXTRA_USE_JID, false)) {
			useJid = true;
		}

		// Show at most one of the cloud tab or the save-to-gallery tab
		if (extras.getBoolean(EXTRA_SHOW_CLOUD_TAB)) {
			mShowCloudTab = true;
		} else if (extras.getBoolean(EXTRA_SHOW_SAVE_TO_GALLERY_TAB)) {
			mShowSaveToGallery = true;
		}
		
		if (mShowCloudTab && mShowSaveToGallery) {
			Log.e(TAG, "Shouldnt show both tabs");
		} else {
			mTitle = extras.getString(EXTRA_TITLE);
		}

		// This view holds all three tab layouts, and only the chosen one is made visible.
		mControlsView = findViewById(R.id.fullscreen_content_controls);
		
		View tab = null;
		if (mShowCloudTab) {
			tab = mControlsView.findViewById(R.id.cloud_tab);
			// The cloud tab gets the activity so its buttons can reach the click handlers here.
			mCloudTab = new CloudTab(tab, this);
		} else if (mShowSaveToGallery) {
			tab = mControlsView.findViewById(R.id.save_and_share_tab);
			mSaveToGalleryImageButton = (ImageButton) mControlsView.findViewById(R.id.save_to_gallery);
			setSaveImageButtonLayout(mSaveToGalleryImageButton);
			ImageButton shareButton = ((ImageButton) tab.findViewById(R.id.share_button));
			// Without permission to send, the share button and the separator before it are
			// removed.
			if (!mCanSend) {
				((ImageView) tab.findViewById(R.id.separator2)).setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
			} else {
				setShareImageButtonLayout(shareButton);
			}
		} else {
			// This is the fallback when neither tab flag was passed.
			tab = mControlsView.findViewById(R.id.share_only_tab);
			ImageButton shareButton = ((ImageButton) tab.findViewById(R.id.lonely_share_button));
			setShareImageButtonLayout(shareButton);
		}
		tab.setVisibility(View.VISIBLE);

		mViewPager = ((ViewPager)findViewById(R.id.fullscreen_content));

		mViewPager.setOffscreenPageLimit(3);

		mPagerAdapter = new PhotoAdapter();

		// A settling scroll refreshes the controls and tab state, and a selected page refreshes
		// the title.
		mViewPager.setOnPageChangeListener(this);

		mViewPager.setAdapter(mPagerAdapter);

		mBingManager = BingManager.getInstance();
		
		// Loader id 0 takes no args. onCreateLoader reads mContentUri, mExtraSearchFilter, useJid,
		// mCopyFavs and mSortBy, so they must already be set, as they are above.
		if (mMessage == null) {
			mViewPager.setOffscreenPageLimit(0);
			getSupportLoaderManager().initLoader(0, null, this);
		} else {
			// The adapter already reports one page here, so the title and tab state can be updated
			// right away.
			mViewPager.setOffscreenPageLimit(3);
			updateTitle();
			updateUIForCurrentIndex();
		}
		
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Trigger the initial hide() shortly after the activity has been
		// created, to briefly hint to the user that UI controls
		// are available.
		mShowControls = false;
		delayedToggleControlsVisibility(AUTO_HIDE_DELAY_MILLIS);
	}

	/**
	 * Builds a state list: the themed save icon (resolved from a theme attribute) when enabled,
	 * and a fixed inactive icon when disabled.
	 */
	private void setSaveImageButtonLayout(final ImageButton button) {
		int saveDrawableId = Utils.getResourceId(this, R.attr.theme_SaveTabIcon);
		StateListDrawable statesSave = new StateListDrawable();
		statesSave.addState(new int[] {android.R.attr.state_enabled},  getResources().getDrawable(saveDrawableId));
		statesSave.addState(new int[] { -android.R.attr.state_enabled }, getResources().getDrawable(R.drawable.typ_save_icon_memories_inactive));
		
		// The empty state set matches any state, and StateListDrawable uses the first match. This
		// entry must therefore stay last, or it would shadow the disabled icon.
		statesSave.addState(new int [] {  },  getResources().getDrawable(saveDrawableId));
		button.setImageDrawable(statesSave );
	}

	/**
	 * Mirrors setSaveImageButtonLayout for the share button, with the themed export icon and the
	 * inactive send icon.
	 */
	private void setShareImageButtonLayout(final ImageButton button) {
		
		int exportDrawableId = Utils.getResourceId(this, R.attr.theme_ExportTabIcon);
		StateListDrawable statesExport = new StateListDrawable();
		statesExport.addState(new int[] {android.R.attr.state_enabled},  getResources().getDrawable(exportDrawableId));
		statesExport.addState(new int[] { -android.R.attr.state_enabled }, getResources().getDrawable(R.drawable.typ_send_icon_memories_inactive));

		statesExport.addState(new int [] {  },  getResources().getDrawable(exportDrawableId));
		button.setImageDrawable(statesExport);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSherlockActivity = this;
	}
	
	/**
	 * Schedules mHideRunnable in [delay] milliseconds, canceling any
	 * previously scheduled run.
	 */
	private void delayedToggleControlsVisibility(int delayMillis) {
		// Removing the pending run first keeps at most one toggle queued, so repeated taps restart
		// the delay instead of stacking toggles.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	/**
	 * The menu key flips the controls. A bar hidden by translation (API 13 and up) or by
	 * visibility (older) is shown, and a shown bar is hidden. The key is consumed, and other keys
	 * go to super.
	 */
	@Override
	@SuppressLint("NewApi")
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_MENU:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				// Controls are hidden by moving them down by their height, so any non-zero
				// translation means they are hidden and should now be shown.
				mShowControls = mControlsView.getTranslationY() != 0;
			} else {
				mShowControls = mControlsView.getVisibility() != View.VISIBLE;
			}
			delayedToggleControlsVisibility(FAST_AUTO_HIDE);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super, which has already finished the activity, so the leave transition
		// applies to this exit.
		Utils.setLeaveAnimation(this);
	}

	/**
	 * Only SCROLL_STATE_SETTLING is handled: the controls are hidden after 100 ms and the tab
	 * buttons are refreshed for the current item.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		switch(state) {
		case ViewPager.SCROLL_STATE_SETTLING:
			mShowControls = false;
			delayedToggleControlsVisibility(FAST_AUTO_HIDE);
			updateUIForCurrentIndex();
			break;
		}
	}

	/**
	 * getItem builds a new fragment for the position rather than returning the one on screen. Only
	 * its message and its file checks are used here.
	 */
	protected void updateUIForCurrentIndex() {
		if (mShowCloudTab) {
			if( mPagerAdapter.getCount() > 0 ) {
				PhotoViewerImageFragment cur = (PhotoViewerImageFragment)mPagerAdapter.getItem(mViewPager.getCurrentItem());
				BingMessage message = cur.mBingMessage;

			// Favorites are keyed by the remote media URI of the image.
			String key = message.getRemoteMediaUri();
			boolean isFavorite = isFavorite(key);
			
			boolean enabled = false;
			
			if (cur.uilImageExists() || cur.uilThumbExists()) {
				enabled = true;
			}
			
			// The favorite button stays enabled for an existing favorite, so it can be removed,
			// even when no image is available. For example, a non-favorite with neither image nor
			// thumbnail gives a disabled button.
			mCloudTab.setFavAddEnabled(isFavorite || enabled, isFavorite);
			mCloudTab.setFbShareEnabled(enabled);
			// Sharing from the cloud tab is enabled only in single-message mode.
			if (mMessage == null) {
				mCloudTab.setShareEnabled(false);
			} else {
				mCloudTab.setShareEnabled(true);
			}
			}	
		}
		// Saving is disabled when the full image is missing or when the derived destination file
		// already exists.
		if (mShowSaveToGallery && mPagerAdapter.getCount() > 0) {
			PhotoViewerImageFragment cur = (PhotoViewerImageFragment)mPagerAdapter.getItem(mViewPager.getCurrentItem());
			
			boolean enabled = cur.uilImageExists();
			File path = new File(Config.getPath());
			File src = cur.getUILImageFile();
			// The destination is built from Config.getPath, a fixed subfolder, and the source file
			// name with ".png" appended.
			File dst = new File(path, "musicyou" + File.separator + src.getName() + ".png");
			if ( !enabled || dst.exists() ) {
				enabled = false;
			}
			mSaveToGalleryImageButton.setEnabled(enabled);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// nothing to do here
	}

	@Override
	public void onPageSelected(int position) {
		updateTitle();
	}

	/**
	 * Does nothing when a title was passed or when there is at most one page. The position is
	 * 1-based, so current item 0 of 3 pages gives the arguments 1 and 3.
	 */
	private void updateTitle() {
		if(mTitle == null) {
			final int count = mPagerAdapter.getCount();
			
			if( count > 1 ) {
				// 1 / 3 photos
				getResources().getString(R.string.showing_x_of_y_photos, mViewPager.getCurrentItem() + 1, count);
			}
		}
	}

	/**
	 * A state pager adapter, so fragments for pages beyond the offscreen limit are destroyed and
	 * rebuilt through getItem.
	 */
	private class PhotoAdapter extends FragmentStatePagerAdapter {
		
		private Cursor mCursor;

		public PhotoAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount() {
			// Returns 1 in single-message mode, 0 before the cursor arrives or after a reset, and
			// the row count otherwise.
			return mMessage != null ? 1 : (null==mCursor ? 0 : mCursor.getCount());
		}
		
		/**
		 * Only swaps the reference and does not close the old cursor. The CursorLoader manages the
		 * cursor's lifecycle, and notifyDataSetChanged must follow.
		 */
		public void swapCursor(Cursor data) {
			mCursor = data;
		}

		/**
		 * Each call creates a fresh fragment with its own tap listener, message and send flag.
		 */
		@Override
		public Fragment getItem(int position) {
			final PhotoViewerImageFragment fragment = new PhotoViewerImageFragment();
			// A single tap flips the controls with the same rule as the menu key.
			fragment.mImageViewTouchSingleTapListener = new ImageViewTouch.OnImageViewTouchSingleTapListener() {
				@SuppressLint("NewApi")
				@Override
				public void onSingleTapConfirmed() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						mShowControls = mControlsView.getTranslationY() != 0;
					} else {
						mShowControls = mControlsView.getVisibility() != View.VISIBLE;
					}
					delayedToggleControlsVisibility(FAST_AUTO_HIDE);
				}

			};
			if(mMessage != null) {
				// The message is dispatched by runtime type to the matching setMessage overload.
				// Any other type leaves the fragment without a message.
				if (mMessage instanceof BingMessage) {
					fragment.setMessage((BingMessage)mMessage);
				} else if (mMessage instanceof GalleryMessage) {
					fragment.setMessage((GalleryMessage)mMessage);
				} else if (mMessage instanceof StickerMessage) {
					fragment.setMessage((StickerMessage)mMessage);
				}
			} else {
				// Each page reads its row by position; the mMessage field stays null so the cursor
				// branches still apply.
				mCursor.moveToPosition(position);
				// Reads the row the cursor was just moved to, so the move must come first.
				BingMessage pageMessage = BingManager.loadFromCursor(mCursor);
				fragment.setMessage(pageMessage);
			}
			fragment.mCanSend = mCanSend;
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			PhotoViewerImageFragment fragment = (PhotoViewerImageFragment)object;

			// Clears the bitmap before the view is removed, so the image view no longer references
			// it, and lets super save the fragment state.
			ImageView imageView = fragment.mImageView;
			if(imageView!=null) {
				imageView.setImageBitmap(null);
			}

			container.removeView(fragment.getView());
			super.destroyItem(container, position, object);
		}
	};

	/**
	 * The save tab's button opens the save/memories menu instead of saving directly.
	 */
	public void onClickSaveToGallery(View v) {	
		createMenuDialog();
	}

	public void onClickFavAdd(View v) {
		PhotoViewerImageFragment current = (PhotoViewerImageFragment)mPagerAdapter.getItem(mViewPager.getCurrentItem());
		BingMessage m = current.mBingMessage;
		// Sets a global flag in Utils before the toggle runs.
		Utils.updateFavorites = true;
		new ToggleFavoriteTask().start(new BingMessage[] { m });			
	}
	
	/**
	 * Decides between adding and removing from the current favorite state. It sends the change as
	 * a favorites transaction first and mirrors it in the local provider only if that succeeds.
	 * The cloud tab shows a busy state while the task runs.
	 */
	private class ToggleFavoriteTask extends C9IMAsyncTask<BingMessage, Void, Boolean> {
		
		public ToggleFavoriteTask() {
			setTaskName("ToggleFavoriteTask");
		}
		@Override
		protected Boolean doInBackground() {
			ContentResolver cr = getContentResolver();
			String jid = RegisterManager.getInstance().getAccount().getJid();
			BingFavoritesIQ iq = mBingManager.beginFavoritesTransaction();
			BingMessage m = getParams()[0];
			boolean toRemove = false;
			// Removal needs the stored _order of this jid and URL pair, so it is read back from
			// the favorites table before DeleteImage.
			if(isFavorite(m.getRemoteMediaUri())) {
				// this is a favorite so we need to remove it
				Cursor dbMessage = cr.query(BingCloudContract.BingFavorites.FAVORITES_URI, 
						new String[] {"_order"},
						"jid=? AND image_url=?",
						new String[] { jid, m.getRemoteMediaUri() }, null);
				dbMessage.moveToFirst();
				m.setOrder(dbMessage.getInt(0));
				dbMessage.close();
				iq.DeleteImage(m);
				toRemove = true;
			} else {
				// not a favorite yet, so append it after the highest existing order
				Cursor cursor = cr.query(BingCloudContract.BingFavorites.FAVORITES_URI, 
						new String[] { "COALESCE(Max(_order) + 1, 1)" }, 
						"jid=?", new String[] { jid }, null);
				cursor.moveToFirst();
				int startingOrder = cursor.getInt(0);
				cursor.close();
				int newOrder = startingOrder;
				m.setOrder(newOrder);
				iq.AddImage(m);
			}
			
			try {
				// If ending the transaction throws, the local tables are left untouched and the
				// task returns false.
				String newVersionId = mBingManager.endFavoritesTransaction(iq);
				ContentValues v = new ContentValues();
				if(toRemove) {
					cr.delete(BingCloudContract.BingFavorites.FAVORITES_URI, 
							"image_url=? AND jid=?", new String[] { m.getRemoteMediaUri(), jid });
				} else {
					v.put("jid", jid);
					v.put("_order", m.getOrder());
			
					v.put("image_url", m.getRemoteMediaUri());
					v.put("image_width", m.getImageWidth());
					v.put("image_height", m.getImageHeight());
					v.put("thumb_url", m.getThumbnailUri());
					v.put("image_file_size", m.getImageFileSize());
					cr.insert(BingCloudContract.BingFavorites.FAVORITES_URI, v);
				}
				ContentValues v1 = new ContentValues();
				// The version id returned by the transaction is stored per jid alongside the
				// favorites.
				v1.put("favs_version", newVersionId);
				cr.update(BingCloudContract.BingTopsFavInfo.CONTENT_URI, v1, "jid=?", new String[] {jid });
				
			} catch(Exception ex) {
				Log.e(TAG, "failed to add/remove favorite user image: " + ex);
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mCloudTab.setSettingFavorite(true);
		}
		@Override
		protected void onPostExecute(Exception exception, Boolean result) {
			// Clears the busy state and re-reads the favorite state for the current page. A
			// failure shows a toast.
			mCloudTab.setSettingFavorite(false);
			updateUIForCurrentIndex();
			if(!result) {
				Toast.makeText(PhotoViewer.this, R.string.failed_to_update_favorite_msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Opens the composer with the image's media URI. The status flag picks a status post over a
	 * ping, and the other extras are fixed.
	 */
	private void sendToPing(boolean status, String media_uri) {
		Intent i = new Intent(this, PingComposer.class);
		i.putExtra("status", status);
		i.putExtra("media_uri", media_uri);
		i.putExtra("from_beggining", false);
		i.putExtra("from_memories", true);
		startActivity(i);
	}
	
	private View.OnClickListener mSendToChat = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		}	
		
	};
	
	private View.OnClickListener mSendToPings = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The message comes from a fresh fragment for the current position.
			final PhotoViewerImageFragment cur = (PhotoViewerImageFragment)mPagerAdapter.getItem(mViewPager.getCurrentItem());
			final Cloud9Message message = cur.getImageMessage();
			// Anything that is not a BingMessage is cast to StickerMessage. A picker's caller
			// (can_send: the composer that opened the web images) gets the image back instead.
			if (mCanSend) {
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_MESSAGE, (android.os.Parcelable) message));
				finish();
			} else if (message instanceof BingMessage) {
				sendToPing(false , ((BingMessage) message).getMediaUri().toString());
			} else {
				sendToPing(false , ((StickerMessage) message).getMediaUri().toString());
			}
		}	
		
	};
	
	/**
	 * Like mSendToPings but always composes a status post. Any non-BingMessage is cast to
	 * StickerMessage.
	 */
	private View.OnClickListener mSendToStatus = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PhotoViewerImageFragment cur = (PhotoViewerImageFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());

			Cloud9Message message = cur.getImageMessage();
			if (message instanceof BingMessage) {
				sendToPing(true , ((BingMessage) message).getMediaUri().toString());
				
			} else {
				sendToPing(true , ((StickerMessage) message).getMediaUri().toString());
				
			}	
		}	
		
	};
	
	private View.OnClickListener mSendToEmail = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PhotoViewerImageFragment cur = (PhotoViewerImageFragment)mPagerAdapter.getItem(mViewPager.getCurrentItem());
			Cloud9Message message = cur.getImageMessage();
			
			// Uses the instance stored in onResume as both context and result callback.
			EmailUtils.shareByEmail(message,
					mSherlockActivity,mSherlockActivity);
				
		}	
		
	};
	/**
	 * Names and listeners are kept index-aligned. Cancel is appended with no listener, so with
	 * email allowed there are 4 names and 3 listeners.
	 */
	public void onClickShare(View v) {
		ArrayList<View.OnClickListener> mListeners = new ArrayList<View.OnClickListener>();

		final Resources res = getResources();
		
		ArrayList<String> items = new ArrayList<String>();
		
		items.add(res.getString(R.string.Ping));
		mListeners.add(mSendToPings);
		
		items.add(res.getString(R.string.Status24));
		mListeners.add(mSendToStatus);
		
		if (mCanSendEmail) {
			items.add(res.getString(R.string.Email));
			mListeners.add(mSendToEmail);
		}
		
		items.add(res.getString(R.string.cancel));

		final CharSequence itemsNames[] = new CharSequence[items.size()];
		items.toArray(itemsNames);

		Utils.genericMenuCreation(PhotoViewer.this,itemsNames, mListeners);
	}

	public boolean isFavorite(String remoteMediaUri) {
		return mBingManager.isFavorite(remoteMediaUri);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The state the next run of mHideRunnable will apply. Callers set it and then schedule the
	 * runnable.
	 */
	private boolean mShowControls;

	Handler mHideHandler = new Handler();
	
	/**
	 * Applies mShowControls. On API 13 and up it animates the bar back to 0 to show it or down by
	 * its own height to hide it; older versions use visibility. After showing, it queues a hide
	 * for AUTO_HIDE_DELAY_MILLIS.
	 */
	Runnable mHideRunnable = new Runnable() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
		@Override
		public void run() {
			int mControlsHeight = 0;
			int mShortAnimTime = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				if (mControlsHeight == 0) {
					mControlsHeight = mControlsView.getHeight();
				}
				if (mShortAnimTime == 0) {
					mShortAnimTime = getResources().getInteger(
							android.R.integer.config_shortAnimTime);
				}

				mControlsView.animate().translationY(mShowControls ? 0 : mControlsHeight).setDuration(mShortAnimTime);
			} else {
				mControlsView.setVisibility(mShowControls ? View.VISIBLE : View.GONE);

			}

			if (mShowControls) {
				// Resetting the flag makes the queued run hide the bar, so shown controls always
				// auto-hide.
				mShowControls = false;
				delayedToggleControlsVisibility(AUTO_HIDE_DELAY_MILLIS);
			}
		}
	};
	private PhotoViewer myInstance;
	/**
	 * Set to -1 once applied, so later cursor reloads keep the user's page.
	 */
	private int mCurrentIndex;
	private boolean mCanSend;
	private Uri mContentUri;
	private String mSortBy;
	private CloudTab mCloudTab;
	private String mTitle;
	private String mExtraSearchFilter;
	private boolean mCopyFavs = false;
	private boolean mCanSendEmail = true;
	private boolean mShowCloudTab = false;
	private boolean mShowSaveToGallery = false;
	private boolean useJid = false;

	/**
	 * Passes the message, its media URI, the fragment's loaded image and this activity as
	 * listener. The outcome arrives through memoryAdded or memoryFailedToAdd.
	 */
	private void addToMemories() {
		PhotoViewerImageFragment cur = (PhotoViewerImageFragment)mPagerAdapter.getItem(mViewPager.getCurrentItem());
		ContentResolver cr = getContentResolver();
		
		MemoriesManager manager = MemoriesManager.getInstance();
		
		manager.addMemoryForMessage(mMessage, mMessage.getMediaUri(), cur.getUILImage(), this, cr);

	}

	/**
	 * Copies the thumbnail, or else the image, into the root of Config.getPath as the source name
	 * plus ".png", and returns that file. The file is returned even when the copy threw and only a
	 * log entry was made.
	 */
	@Override
	public File saveToStorage() {		
		
		File path = new File(Config.getPath());
		PhotoViewerImageFragment cur = (PhotoViewerImageFragment)mPagerAdapter.getItem(mViewPager.getCurrentItem());
		
		File src = cur.getUILThumbOrImageFile();
		
		
		File dst = new File(path, File.separator + src.getName() + ".png");
				
		dst.getParentFile().mkdirs();
		
		try {
			// createNewFile returns false for an existing file. That is only logged, and the
			// FileOutputStream then overwrites the file.
			if (!dst.createNewFile()) {
				Log.e(TAG, "failed to create file");
			}
			
			InputStream in = new FileInputStream(src);
		    OutputStream out = new FileOutputStream(dst);

		    // Copy the bits from input stream to output stream
		    byte[] buf = new byte[1024];
		    int len;
		    // Copies in 1 KB chunks until read returns -1 at end of stream.
		    while ((len = in.read(buf)) > 0) {
		            out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
			
		} catch (Exception e) {
			Log.e(TAG, "error saving image to storage");	
		}
			
		return dst;
	}

	
	/**
	 * Copies the full image into a subfolder of the public Pictures directory. It then has the
	 * media scanner index the copy and marks the image as saved. An exception shows the failure
	 * toast instead.
	 */
	public void saveToGallery() {
		PhotoViewerImageFragment cur = (PhotoViewerImageFragment)mPagerAdapter.getItem(mViewPager.getCurrentItem());
		
		File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File src = cur.getUILImageFile();
		File dst = new File(path, "Cloud9IM" + File.separator + src.getName() + ".png");
				
		dst.getParentFile().mkdirs();
		
		try {
			if (!dst.createNewFile()) {
				Log.e(TAG, "failed to create file");
			}
			
			InputStream in = new FileInputStream(src);
		    OutputStream out = new FileOutputStream(dst);

		    // Copy the bits from input stream to output stream
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = in.read(buf)) > 0) {
		            out.write(buf, 0, len);
		    }
		    in.close();
		    out.close();
		    
			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			String imagePath = dst.getAbsolutePath();
			MediaScannerConnection.scanFile(this,
					new String[] { imagePath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							Log.d(TAG, "scanned : " + path);
						}
					});
			
			mIsSaved = true;
			Toast.makeText(this ,  getResources().getString(R.string.success_save), Toast.LENGTH_LONG).show();
			
			// The save button is disabled only once the image is both saved and a memory.
			if (mIsSaved && mIsMemory) {
				mSaveToGalleryImageButton.setEnabled(false);
			}
			
		} catch (Exception x) {
			Log.e(TAG, "failed to save image to gallery" , x);
			Toast.makeText(this ,  getResources().getString(R.string.failed_save), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called by MemoriesManager on success. It disables saving if the image was already copied to
	 * the gallery.
	 */
	@Override
	public void memoryAdded(Cloud9Message message, Memory memory) {
		Toast.makeText(getApplicationContext(), "Memory saved", Toast.LENGTH_LONG).show();
		
		mIsMemory = true;
		
		if (mIsSaved && mIsMemory) {
			mSaveToGalleryImageButton.setEnabled(false);
		}
	}

	@Override
	public void memoryFailedToAdd(Cloud9Message message) {
		Toast.makeText(getApplicationContext(), "Memory failed to add", Toast.LENGTH_LONG).show();
		mIsMemory = false;
	}

	@Override
	public void memoriesRemoved(List<Memory> memories) {
	}

	@Override
	public void memoriesFailedToRemove(List<Memory> memories) {
	}
	
	/**
	 * Re-queries the memory state each time, then offers only the actions not yet done, with
	 * Cancel always last. For example, a saved image that is not a memory gives "add to memories"
	 * and Cancel.
	 */
	public void createMenuDialog() {
		mIsMemory = MemoriesManager.getInstance().isMemory(mMessage, getContentResolver(), "i");
		
		ArrayList<View.OnClickListener> mListeners = new ArrayList<View.OnClickListener>();

		final Resources res = getResources();
		
		ArrayList<String> items = new ArrayList<String>();
		
		if (!mIsSaved) {
			items.add(res.getString(R.string.save_gallery));
			mListeners.add(mSaveToGalleryClickListener);
		}

		if (!mIsMemory) {
			items.add(res.getString(R.string.add_memories));
			mListeners.add(mAddToMemoriesClickListener);
		}
		
		items.add(res.getString(R.string.cancel));

		final CharSequence itemsNames[] = new CharSequence[items.size()];
		items.toArray(itemsNames);

		Utils.genericMenuCreation(PhotoViewer.this,itemsNames, mListeners);
	}

	/**
	 * With a search filter, the selection matches the jid column when useJid is set and the filter
	 * column otherwise. Without a filter, all rows are loaded.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String filter;
        String[] selectionArgs = null;
        
        if(mExtraSearchFilter!=null && useJid){
        	filter = "jid=?";
        	selectionArgs = new String[] { mExtraSearchFilter };
        }else if(mExtraSearchFilter!=null) {
        	filter = "filter=?";
        	selectionArgs = new String [] { mExtraSearchFilter };
        } else {
        	filter = null;
        }
        Uri contentUri = mContentUri;
        // In copy mode, a query on the copy-favorites URI runs first with the same selection and
        // sort, and its cursor is closed unread. The loader then reads FAVORITES_COPY_URI instead
        // of mContentUri.
        if ( mCopyFavs ) {
        		contentUri = BingCloudContract.BingFavorites.FAVORITES_COPY_URI;
		    	ContentResolver cr = getContentResolver();
		  		Cursor c = cr.query(BingCloudContract.BingFavorites.FAVORITES_COPY_URI_COPY_FAVS, null , filter , selectionArgs, mSortBy);
		    	c.close();
        }
        
		CursorLoader cursorLoader = new CursorLoader(
				this, contentUri,
               null, filter, selectionArgs, mSortBy);

       return cursorLoader;
	}

	/**
	 * Swaps the cursor in and jumps once, without animation, to the requested start page. It then
	 * restores the offscreen limit of 3 and refreshes the title and tabs only if there are rows.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mPagerAdapter.swapCursor(data);
		mPagerAdapter.notifyDataSetChanged();
		
		if( mCurrentIndex != -1 ) {
			mViewPager.setCurrentItem(mCurrentIndex, false);
			mCurrentIndex = -1;
		}
		mViewPager.setOffscreenPageLimit(3);
		if (data.getCount() > 0) {
			updateTitle();
			updateUIForCurrentIndex();
		}
	}

	/**
	 * Drops the cursor so the adapter reports 0 pages.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mPagerAdapter.swapCursor(null);
		mPagerAdapter.notifyDataSetChanged();
	}
}
