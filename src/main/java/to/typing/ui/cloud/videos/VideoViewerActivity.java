/*
 * Shows one YouTube video with its title, rating and view count, plus favorite, share and send
 * controls. The video comes either directly as a message extra or, when none is passed, from a
 * cursor loader over a content URI, taking the row at the start index. Player setup and message
 * loading run independently: messageLoaded loads the video if the player already exists, and
 * onInitializationSuccess loads it if the message already exists, so whichever finishes second
 * starts playback. Favorite toggles run in ToggleFavoriteTask, which commits a favorites
 * transaction through YouTubeManager before changing the local favorites table. onFullscreen
 * resizes the player fragment's view itself.
 */
package to.typing.ui.cloud.videos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.YouTubeManager;
import to.typing.content_providers.contracts.UserContract;
import to.typing.content_providers.contracts.YoutubeCloudContract;
import to.typing.core.widgets.YoutubeMessage;
import to.typing.federation.RegisterManager;
import to.typing.iq.YoutubeFavoritesIQ;
import to.typing.ui.muc.MucAddPeople;
import to.typing.ui.photo_viewer.CloudTab;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;

/**
 * Shows a single YouTube video, taken either from a passed message or from a cursor position,
 * together with its title, rating and view count and the favorite/share controls.
 */
public class VideoViewerActivity extends C9IMFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, YouTubePlayer.OnInitializedListener, YouTubePlayer.OnFullscreenListener{

	@SuppressWarnings("unused")
	private static final boolean USE_THUMB_INSTEAD_OF_PLAYER = false;
	private static final int SEND_MENU = 0;

	private static final int RECOVERY_DIALOG_REQUEST = 1;
	private static final int TW_NONE = 0;
	private static final int TW_ADD_WWW = 1;
	private static final int TW_NO_ADD_WWW = 2;
	private static final int TW_SKIP_EVENTS = 3;
	private static final String TAG = VideoViewerActivity.class.getName();

	public static final String EXTRA_COPY_FAVORITES = "copy_favorites";
	public static final String EXTRA_RESULT_MESSAGE = "result_message";
	public static final String EXTRA_CONTENT_URI = "data_source";
	public static final String EXTRA_CAN_SEND = "can_send";
	public static final String EXTRA_CURRENT_INDEX = "start_index";
	public static final String EXTRA_SORT_BY = "sort_by";
	public static final String EXTRA_MESSAGE = "youtube_message";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_QUERY_SELECTION = "selection";
	public static final String EXTRA_QUERY_SELECTION_ARGS = "selection_args";
	public static final String EXTRA_AUTO_PLAY = "auto_play";
	public static final String EXTRA_CONTENT_URI_SEARCH_FILTER = "search_filter";
	
	/**
	 * Null until a video is known; when no message extra is passed it stays null until
	 * onLoadFinished fills it from the cursor.
	 */
	YoutubeMessage mMessage = null;

	private YouTubeManager mYoutubeManager;

	private boolean mCopyFavs;
	
	private Uri mContentUri;
	/**
	 * Zero-based row position read from the loaded cursor; a position at or past the row count
	 * closes the activity.
	 */
	private int mCurrentIndex;
	private String mSortBy;
	private boolean mVideoLoaded = true;
	private MenuItem mSendItem;

	private ImageLoader mImageLoader;

	private CloudTab mCloudTab;

	private View mControlsView;

	private C9IMTextView mTitleTextView;

	private C9IMTextView mViewCount;

	private C9IMTextView mLikePercentage;

	private C9IMTextView mDislikePercentage;

	private DisplayImageOptions mDisplayImageOptionsWithoutFade;

	private ImageView mPlayIcon;

	/**
	 * When set, the player is switched to fullscreen before the video is loaded.
	 */
	private boolean mAutoPlay = false;
	private VideoViewerActivity myInstance;
	private boolean mCanSend;
	private boolean mCanUseYoutubeView = false;
	private ImageView mYouTubeThumbView = null;
	private YouTubePlayerSupportFragment mYouTubePlayerSupportFragment = null;
	/**
	 * Null until initialization succeeds, which is why messageLoaded and onBackPressed check it
	 * before use.
	 */
	private YouTubePlayer mYouTubePlayer = null;
	private View mFSViewToHide = null;
	/**
	 * Holds the last fullscreen state reported to onFullscreen, so Back can leave fullscreen
	 * instead of closing.
	 */
	private boolean inFullscreen = false;
	private WebView mWebview = null;
	private String mSelection;
	private String[] mSelectionArgs;
	private ProgressBar mPublishProgressBar;
	private String mTitle;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCanUseYoutubeView = true;
		myInstance = this;
		setContentView(R.layout.activity_youtube_detail);
		mYoutubeManager = YouTubeManager.getInstance();
		
		Bundle extras = getIntent().getExtras();
		// getExtras is dereferenced directly, so the starting intent must carry extras.
		mAutoPlay = extras.getBoolean(EXTRA_AUTO_PLAY, false);
		mContentUri = (Uri) extras.get(EXTRA_CONTENT_URI);
		// TODO Should probably get the sort order from the content uri itself.
		mCurrentIndex = extras.getInt(EXTRA_CURRENT_INDEX);
		mSortBy = extras.getString(EXTRA_SORT_BY);
		mMessage = (YoutubeMessage) extras.get(EXTRA_MESSAGE);
		mCanSend = extras.getBoolean(EXTRA_CAN_SEND);
		mCopyFavs = extras.getBoolean(EXTRA_COPY_FAVORITES, false);
		mSelection = extras.getString(EXTRA_QUERY_SELECTION);
		mSelectionArgs = extras.getStringArray(EXTRA_QUERY_SELECTION_ARGS);
		mTitle = extras.getString(EXTRA_TITLE);

		mControlsView = findViewById(R.id.cloud_tab);
		mCloudTab = new CloudTab(mControlsView, this);
		// Share depends on a message being present at creation time; a video loaded later from the
		// cursor does not change this setting.
		if (mMessage == null)
			mCloudTab.setShareEnabled(false);
		else
			mCloudTab.setShareEnabled(true);
		
		mTitleTextView = (C9IMTextView) findViewById(R.id.title);
		mViewCount = (C9IMTextView) findViewById(R.id.view_count);
		mLikePercentage = (C9IMTextView) findViewById(R.id.like_percentage);
		mDislikePercentage = (C9IMTextView) findViewById(R.id.deslike_percentage);
		
		mWebview = (WebView) findViewById(R.id.webview);

		mYouTubeThumbView = (ImageView) findViewById(R.id.yt_thumb);
		
		mYouTubePlayerSupportFragment = (YouTubePlayerSupportFragment)
				getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
		mFSViewToHide = findViewById(R.id.otherViews);


		mImageLoader = ImageLoader.getInstance();
		mDisplayImageOptionsWithoutFade = ImageUtils.getMinimalImageDisplayOptions();

		mPlayIcon = (ImageView) findViewById(R.id.play_icon);
		
		
		// Player initialization is asynchronous and reports back through onInitializationSuccess
		// or onInitializationFailure, with this activity as the listener.
		if (mCanUseYoutubeView){
			mWebview.setVisibility(View.GONE);
			mPlayIcon.setVisibility(View.GONE);
			mYouTubeThumbView.setVisibility(View.GONE);
			findViewById(R.id.frame).setVisibility(View.INVISIBLE);
			mYouTubePlayerSupportFragment.initialize(Config.YOUTUBE_DEVELOPER_KEY, this);
		}
		else{
			mYouTubeThumbView.setVisibility(View.GONE);
			mYouTubePlayerSupportFragment.getView().setVisibility(View.GONE);
			mWebview.setWebChromeClient(new WebChromeClient());
			mWebview.setVerticalScrollBarEnabled(false);
			mWebview.setHorizontalScrollBarEnabled(false);
			mWebview.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// if touch moved, do not respond
					return event.getAction() == MotionEvent.ACTION_MOVE; 
				}
			});
			WebSettings settings = mWebview.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setPluginState(WebSettings.PluginState.ON);
		}
		
		// Without a message the loader supplies it; id 0 is the only loader this activity starts,
		// so onCreateLoader ignores the id.
		if (mMessage == null){
			getSupportLoaderManager().initLoader(0, null, this);
		}
		else{
			messageLoaded();
		}
	}

	/**
	 * Builds the loader over the passed URI with the selection, arguments and sort order taken
	 * from the extras. In copy mode a synchronous query on the copy-favorites URI runs first and
	 * its cursor is closed at once. The loader then reads FAVORITES_COPY_URI instead of the passed
	 * URI, with the same selection and sort.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		Uri contentUri = mContentUri;
		if (mCopyFavs){
			contentUri = YoutubeCloudContract.YtFavorite.FAVORITES_COPY_URI;
			ContentResolver cr = getContentResolver();
			Cursor c = cr.query(YoutubeCloudContract.YtFavorite.FAVORITES_COPY_URI_COPY_FAVS, null, null, null, mSortBy); //copy the favorites
			c.close();
		}
		CursorLoader cursorLoader = new CursorLoader(this, 
		         contentUri,
		         null, 
		         mSelection, 
		         mSelectionArgs, 
		         mSortBy);
		return cursorLoader;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	/**
	 * Picks the row at mCurrentIndex: with 3 rows, index 2 shows the last row and index 3 finishes
	 * the activity. Each later delivery from the loader, such as after a content change, reloads
	 * the message from the same position and calls messageLoaded again.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if (c.getCount() <= mCurrentIndex){
			finish();
			return;
		}
		c.moveToPosition(mCurrentIndex);
		mMessage = YouTubeManager.loadFromCursor(c);
		messageLoaded();
	}

	/**
	 * Loads the video into the player only if the player is already initialized; otherwise
	 * onInitializationSuccess does it later. The labels are refreshed in either case.
	 */
	private void messageLoaded() {
		if (mCanUseYoutubeView){
			if (mYouTubePlayer != null){
				// Autoplay switches to fullscreen before loadVideo; both branches load the same
				// video ID.
				if (mAutoPlay){
					mYouTubePlayer.setFullscreen(true);
					mYouTubePlayer.loadVideo(mMessage.getVideoID());
				}
				else{
					mYouTubePlayer.loadVideo(mMessage.getVideoID());
				}
			}
		}
		else{
			// Without the native player the video is embedded as an iframe in the WebView. A
			// positive layout size in pixels is divided by the screen density to get dp; for
			// example, 480 px at density 2.0 gives 240.
			ViewGroup.LayoutParams lp = mWebview.getLayoutParams();
	        int width = lp.width;
	        int height = lp.height;
	        float density = getResources().getDisplayMetrics().density;
	        if (lp != null) {
	            if (lp.width > 0) {
	                width = (int) (lp.width/density);
	            }
	            if (lp.height > 0) {
	                height = (int) (lp.height/density);
	            }
	        }

	        String htmlIframe ="<html><head><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + width
	                + "\"/></head><body style=\"background:#000;margin:0px\">" 
	                +"<iframe id=\"ytIframe\" class=\"youtube-player\" type=\"text/html\" width=\"" + width 
	                + "\" height=\"" + height
	                + "\" src=\"http://www.youtube.com/embed/" + mMessage.getVideoID()
	                + "?autoplay=0;showinfo=0;rel=0;controls=1;modestbranding=1&amp;vq=hd720\" frameborder=\"0\"></iframe>" +
	                "</body></html>";

	        mWebview.loadDataWithBaseURL("http://www.youtube.com", htmlIframe, "text/html", "UTF-8", "");
		}
		updateUI();
	}

	/**
	 * Reads the favorite state from YouTubeManager by video ID on each call, so the same method
	 * also refreshes the favorite button after a toggle.
	 */
	private void updateUI() {
		String key = mMessage.getVideoID();
		boolean isFavorite = mYoutubeManager.isFavorite(key);
		mCloudTab.setFavAddEnabled(true, isFavorite);
		mCloudTab.setFbShareEnabled(true);
		
		mTitleTextView.setText(mMessage.getTitle());

		// The rating is scaled by 20 into a percentage, and the dislike share is the remainder to
		// 100. For example, a rating of 4.26 gives 85.2, shown as "85%", and 14.8, shown as "15%".
		mLikePercentage.setText(String.format("%.0f", mMessage.getRating() * 20.0f) + "%");
		mDislikePercentage.setText(String.format("%.0f", 100.0f - (mMessage.getRating() * 20.0f)) + "%");
		mViewCount.setText(getResources().getString(R.string.view_count, mMessage.getViewCount()));
	}
	
	/**
	 * mMessage is passed as the task parameter, and the task reads it back as getParams()[0].
	 */
	public void onClickFavAdd(View v) {
		new ToggleFavoriteTask().start(mMessage);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// a picker's caller (can_send) gets the shown video back as result_message
		if (mCanSend)
			mSendItem = menu.add(android.view.Menu.NONE, SEND_MENU, android.view.Menu.NONE, R.string.media_send);
		// Returning mCanSend means the menu is shown only when a send item was added.
		return mCanSend;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Other items, or a send press before the video has loaded, fall through to the default
		// handling.
		if (item != mSendItem || mMessage == null)
			return super.onOptionsItemSelected(item);
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_MESSAGE, mMessage));
		finish();
		return true;
	}

	/**
	 * Offers Chat and Email in a dialog themed with the C9IMDialog style.
	 */
	public void onClickShare(View v) {
		ContextThemeWrapper ctw = new ContextThemeWrapper( this, R.style.C9IMDialog );

		Resources r = getResources();
		String chat = r.getString( R.string.Chat );
		String email = r.getString( R.string.Email );

		final AlertDialog.Builder builder = new AlertDialog.Builder( ctw );


		builder.setItems( new CharSequence[]{
				chat, email }, new DialogInterface.OnClickListener() {
	
					public void onClick( DialogInterface dialog, int which )
					{
						// Index 0 is the first item, Chat, following the item order above. The
						// video goes, as a picked one does, to the people picked next.
						if( which == 0 )
						{
							startActivity(new Intent(myInstance, MucAddPeople.class).putExtra(MucAddPeople.EXTRA_CREATE_NEW_MUC, true)
									.putExtra(MucAddPeople.EXTRA_MESSAGE_TO_SEND, (android.os.Parcelable) mMessage));
							Utils.setEnterAnimation(myInstance);
						}
						else
						{
							//share via email
							shareByEmail();

						}
					}
				} );

		builder.create().show();
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RECOVERY_DIALOG_REQUEST is the request code given to the error dialog in
		// onInitializationFailure. The result code is not checked, so initialization is retried
		// whenever that dialog returns.
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// Retry initialization if user performed a recovery action
			mYouTubePlayerSupportFragment.initialize(Config.YOUTUBE_DEVELOPER_KEY, VideoViewerActivity.this);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds a plain-text share intent whose subject names the current user and whose body is the
	 * video's watch URL followed by an invitation line. A chooser then lets the user pick the
	 * sending app.
	 */
	private void shareByEmail() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND,Uri.parse("mailto:"));
		final String EXTRA_SUBJECT = "EXTRA_SUBJECT";
		emailIntent.putExtra(
		        android.content.Intent.EXTRA_SUBJECT,
		        EXTRA_SUBJECT);
		emailIntent.setType("text/plain");
		
		String productName = "exampleapp";
		
		// The username is looked up in the user table by the account's JID; with no matching row
		// the subject uses an empty name.
		String userJid = RegisterManager.getInstance().getAccount().getJid();
		Cursor c = getContentResolver().query(UserContract.CONTENT_URI, new String[]{"username"}, "jid=?", new String[]{userJid}, null);
		String username = "";
		if (c.moveToFirst()){
			username = c.getString(0);
		}
		c.close();

		Resources res = getResources();
		String sendEmail = res.getString(R.string.send_Email);
		
		String subject = res.getString(R.string.share_video_subject, username, productName);

		emailIntent.putExtra(
		        android.content.Intent.EXTRA_SUBJECT,
		        subject);
		
		String click_here = res.getString(R.string.click_to_download_the_app, "http://www.exampleapp.example/join");
		StringBuilder sb = new StringBuilder();
		sb.append("https://www.youtube.com/watch?v=").append(mMessage.getVideoID()).append("\n\n\n").append(click_here);
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
		startActivity(Intent.createChooser(emailIntent, sendEmail));
		Utils.setEnterAnimation(myInstance);
	}
	
	/**
	 * Stops any page load and replaces the content with an empty page, so the embedded player in
	 * the WebView stops. Called from both Back and onDestroy.
	 */
	private void stopWebView(){
		if (mWebview != null){
			mWebview.stopLoading();
			mWebview.loadData("<html></html>",  "text/html", "UTF-8");
		}
	}
	@Override
	public void onBackPressed() {
		// In fullscreen, Back only asks the player to leave fullscreen and keeps the activity
		// open.
		if (inFullscreen && mYouTubePlayer != null)
			mYouTubePlayer.setFullscreen(false);
		else{
			super.onBackPressed();
			stopWebView();
		}
	}
	
	@Override
	protected void onDestroy() {
		stopWebView();
		super.onDestroy();
	}
	
	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorReason) {
		// Recoverable errors show the library's dialog, whose result comes back to
		// onActivityResult. Other errors show a toast with the error appended to the player error
		// text.
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			String errorMessage = String.format(
					getString(R.string.cloud_videos_youtube_error_player),
					errorReason.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
			boolean wasRestored) {
		mYouTubePlayer = player;
		// The custom-layout flag leaves fullscreen resizing to the app, which onFullscreen does by
		// changing the fragment view's layout params.
		player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		player.setOnFullscreenListener(this);
		// When the player restored its own state, reloading is skipped. If no message has arrived
		// yet, messageLoaded loads the video once it does.
		if (!wasRestored && mMessage != null){
			if (mAutoPlay){
				player.setFullscreen(true);
				player.loadVideo(mMessage.getVideoID());
			}
			else{
				player.loadVideo(mMessage.getVideoID());
			}
		}
	}
	/**
	 * Layout size and margins of the player view, saved on entering fullscreen and put back on
	 * leaving.
	 */
	private int origW;
	private int origH;
	private int origTM;
	private int origBM;
	private int origLM;
	private int origRM;
	@Override
	public void onFullscreen(boolean fullscreen) {
		// Restoring happens only after an actual fullscreen period, so a false report while not
		// fullscreen leaves the layout untouched instead of applying saved values that were never
		// set.
		boolean wasFullscreen = inFullscreen;
		inFullscreen = fullscreen;
		// The other views are hidden so the player can fill the parent.
		mFSViewToHide.setVisibility(fullscreen? View.GONE : View.VISIBLE);
		View ytPlayerView = mYouTubePlayerSupportFragment.getView();
		// The cast requires the fragment's view to sit in a RelativeLayout.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ytPlayerView.getLayoutParams();
		if (fullscreen){ //we are fullscreen
			origW = lp.width;
			origH = lp.height;
			origTM = lp.topMargin;
			origBM = lp.bottomMargin;
			origLM = lp.leftMargin;
			origRM = lp.rightMargin;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.setMargins(0, 0, 0, 0);
		}
		else if (wasFullscreen){ // restore the size saved when entering fullscreen
			lp.width = origW;
			lp.height = origH;
			lp.setMargins(origLM, origTM, origRM, origBM);
		}
		ytPlayerView.setLayoutParams(lp);
	}
	
	/**
	 * Toggles the shown video's favorite state off the UI thread and reports failure with a toast.
	 * The cloud tab shows a busy state while the task runs.
	 */
	private class ToggleFavoriteTask extends C9IMAsyncTask<YoutubeMessage, Void, Boolean> {
		
		public ToggleFavoriteTask(){
			setTaskName("ToggleFavoriteTask");
		}
		
		@Override
		protected Boolean doInBackground() {
			ContentResolver cr = getContentResolver();
			String jid = RegisterManager.getInstance().getAccount().getJid();
			boolean toRemove = false;
			// The change is first put into a favorites transaction. The local table and stored
			// version are changed only after endFavoritesTransaction returns, so an exception
			// there leaves the local favorites as they were.
			YoutubeFavoritesIQ iq = mYoutubeManager.beginFavoritesTransaction();
			YoutubeMessage m = getParams()[0];
			if (mYoutubeManager.isFavorite(m.getVideoID())){
				// Removal needs the stored row's _order, found by account JID and the video's
				// remote media URI; the delete request then carries that order. The result of
				// moveToFirst is not checked, so a favorite row for this link must exist.
				Cursor dbMessage = cr.query(YoutubeCloudContract.YtFavorite.FAVORITES_URI, new String[]{"_order"}, "jid=? AND link=?", new String[]{jid, m.getRemoteMediaUri()}, null);
				dbMessage.moveToFirst();
				m.setOrder(dbMessage.getInt(0));
				dbMessage.close();
				iq.DeleteVideo(m);
				toRemove = true;
			}
			else{
				Cursor cursor = null;
				// The new favorite goes after the current last one: with orders up to 7 it gets 8,
				// and with no favorites for this JID the COALESCE yields 1.
				cursor = cr.query(YoutubeCloudContract.YtFavorite.FAVORITES_URI, new String[]{ "COALESCE(Max(_order) + 1, 1)" }, "jid=?", new String[] { jid }, null);

				
				cursor.moveToFirst();
				int order = cursor.getInt(0);
				cursor.close();
				m.setOrder(order);
				iq.AddVideo(m);
			}
			try {
				String newVersion = mYoutubeManager.endFavoritesTransaction(iq);
				if (toRemove){
					cr.delete(YoutubeCloudContract.YtFavorite.FAVORITES_URI, "link=? AND jid=?", new String[]{m.getRemoteMediaUri(), jid});
				}
				else {
					cr.insert(YoutubeCloudContract.YtFavorite.FAVORITES_URI, YouTubeManager.getSaveValuesFavoritesMessage(m, jid));
				}
				ContentValues cv;
				cv = new ContentValues();
				ContentValues v = new ContentValues();
				// The version returned by the transaction is stored for the account, keeping the
				// local favorites version in step with the committed change.
				v.put("favs_version", newVersion);
				cr.update(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, v, "jid=?", new String[]{jid});
			} catch (Exception e) {
				// Any exception from the commit or the local writes returns false, which
				// onPostExecute turns into a toast.
				Log.e(TAG, "failed to add/remove favorite" + e);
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
			// The favorite button is refreshed from the stored state whether or not the toggle
			// succeeded.
			mCloudTab.setSettingFavorite(false);
			updateUI();
			if (!result){
				Toast.makeText(VideoViewerActivity.this, R.string.failed_to_update_favorite_msg, Toast.LENGTH_SHORT).show();
			}
			
		}
	}
}
