/*
 * Full-screen reader that pages through one account's unexpired status entries, oldest first, and
 * opens at a requested status id. loadStatusToShow queries the content provider into a cursor and
 * seeds a map keyed by position. processStatusToShow hands that cursor and the same map to the
 * ViewPager adapter and to the horizontal thumbnail strip adapter, and both load Status24 objects
 * into the map lazily, per position. Page selection drives the strip scroll, the like and comment
 * counters, the delete button, and which page may show. Delete, like and retry go through
 * Status24Manager or the upload task, and after a removal the list is reloaded with a
 * creation-date bound. The activity owns the cursor and closes the previous one whenever it swaps
 * in a new one.
 */
package to.typing.ui.status;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.core.UploadStatus24DataTask;
import to.typing.core.status24.Status24;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.UploadableMessage;
import to.typing.federation.RegisterManager;
import to.typing.ui.ping.PingMainComposerCameraFragment;
import to.typing.ui.ping.ReaderActivity;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.StatusFailedView;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.DateUtils;
import to.typing.util.EncryptUtils;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.PingTemplate;
import to.typing.util.UrlUtils;
import to.typing.util.Utils;

/**
 * Implements the manager listener because deleteStatus24 passes this activity to Status24Manager,
 * which then reports the outcome through statusRemoved or statusFailedToRemove.
 */
public class StatusScrollableReaderActivity extends ReaderActivity implements Status24Manager.Status24ManagerInterfaceListener {

	/**
	 * Must hold at least one "@", because loadStatusToShow splits it and reads both parts[0] and
	 * parts[1] as username and server.
	 */
	public static final String EXTRA_TALKING_WITH_JID = "jid";
	/**
	 * Defaults to -1 when missing; then no row matches in loadStatusToShow and the pager opens at
	 * position 0.
	 */
	public static final String EXTRA_STATUS_ID = "status_message";
	/**
	 * When this flag or the comments flag is set, the opened page is not allowed to show, and the
	 * likes or comments screen is launched after the first layout. Both flags are then cleared.
	 */
	public static final String EXTRA_SHOW_LIKES = "status_show_likes";
	public static final String EXTRA_SHOW_COMMENTS = "status_show_comments";
	private static final String TAG = StatusScrollableReaderActivity.class.getSimpleName();
	private View.OnClickListener mCommentClickListener;
	private View.OnClickListener mLikeClickListener;
	private View.OnClickListener mLikesClickListener;

	private String mJid = null;
	private long mStatusId = -1;
	private boolean mShowLikes;
	private boolean mShowComments;
	/**
	 * Set by launchExtraInfo only for the comments screen; onResume clears it and reloads the
	 * current status once.
	 */
	private boolean mNeedsToUpdateCurrentStatus = false;
	private ViewPager mStatusPager;
	private HorizontalListView mStatusPreviews;
	private C9IMTextView numberOfComments;
	private RelativeLayout numberOfCommentsHolder;
	private C9IMTextView numberOfLikes;
	private RelativeLayout numberOfLikesHolder;
	private ImageView buttonComment;
	private RelativeLayout buttonCommentHolder;
	private ImageView buttonLike;
	private RelativeLayout buttonLikeHolder;
	private ImageView mDeleteButton = null;
	private ProgressDialog deleteProgressDialog = null;
	private StatusPagerViewAdapter mStatusPagerAdapter = null;
	/**
	 * The same map instance is given to both adapters in processStatusToShow, so a status loaded
	 * or replaced by one adapter is seen by the other.
	 */
	private Map<Long, Status24> mStatusList = null;
	/**
	 * Both adapters read rows from this cursor. The activity closes it in onDestroy, and when
	 * processStatusToShow replaces it.
	 */
	private Cursor mStatusCursor = null;
	/**
	 * True when the opened status is the user's own failed upload; the pager then reports exactly
	 * one page and the strip and action bar are hidden.
	 */
	private boolean mIsFailed = false;

	/**
	 * Both adapters must be attached before processStatusToShow runs, because it calls setStatus
	 * on each of them and selects a pager item.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setActivityInFullscreen(this);
		setContentView(R.layout.activity_scrollable_status);

		this.bindService(new Intent(this, TypingService.class), mServConn, BIND_AUTO_CREATE);

		final ImageView backBtn = (ImageView) findViewById(R.id.back_button);
		// StateListDrawable uses the first state set that matches, and the empty set matches every
		// state, so the pressed entry has to be added first.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, this.getResources().getDrawable(R.drawable.c9im_ping_receive_photo_back_btn_p));
		states.addState(new int[] {}, this.getResources().getDrawable(R.drawable.c9im_ping_receive_photo_back_btn));
		backBtn.setImageDrawable(states);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mCommentClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				launchExtraInfo(true);
			}
		};
		mLikesClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				launchExtraInfo(false);
			}
		};
		// Updates the counter and icon at once from the cached status: 4 likes, not liked by me,
		// shows 5 with the "on" icon. The manager then posts the like, and the AutoRunnable built
		// with 1000L calls updateCurrentStatus, which swaps in the stored status only if its likes
		// or comments version changed.
		mLikeClickListener = new View.OnClickListener() {

			public void onClick(View v) {
				Status24Manager managerInstance = Status24Manager.getInstance();
				if (managerInstance != null) {
					final Status24 status = getCurrentStatus();

					// Update view
					if (numberOfLikes != null) {
						int newCount = status.getLikesCount() - 1;
						int newResource;
						if (status.isLikedByMe()) {
							newCount = status.getLikesCount() - 1;
							newResource = R.drawable.mus_like_icon_off;
						} else {
							newCount = status.getLikesCount() + 1;
							newResource = R.drawable.mus_like_icon_on;
						}
						numberOfLikes.setText(String.valueOf(newCount));
						buttonLike.setImageResource(newResource);
					}

					managerInstance.handlePostLikeStatus24ExtraInfo(StatusScrollableReaderActivity.this, status);

					new AutoRunnable(1000L) {
						@Override
						public void run() {
							updateCurrentStatus();
						}
					};
				}
			}
		};

		mDeleteButton = (ImageView) findViewById(R.id.delete_button);
		final StatusScrollableReaderActivity activity = this;
		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Holds the current page and blocks a second tap while the confirmation is open.
				// "No" restores both. After "yes" the button becomes clickable again in the delete
				// task's onPostExecute, or at once when there is no current status.
				setMayShowCurrentStatus(false);
				mDeleteButton.setClickable(false);
				Utils.addYesNoCustomTitleDialog(activity, activity.getResources().getString(R.string.delete_confirmation), R.layout.alert_dialog_builder_title,
						new Utils.YesNoDialogListener() {
							@Override
							public void yesPressed(DialogInterface dialog) {
								activity.deleteStatus24();
							}

							@Override
							public void noPressed(DialogInterface dialog) {
								dialog.dismiss();
								setMayShowCurrentStatus(true);
								mDeleteButton.setClickable(true);
							}
						});
			}
		});

		numberOfComments = (C9IMTextView) findViewById(R.id.commentsNumber);
		numberOfCommentsHolder = (RelativeLayout) findViewById(R.id.commentsNumber_holder);
		// Each listener is set on both the text or icon and its holder layout, so the whole area
		// responds to taps.
		numberOfComments.setOnClickListener(mCommentClickListener);
		numberOfCommentsHolder.setOnClickListener(mCommentClickListener);
		numberOfLikes = (C9IMTextView) findViewById(R.id.likesNumber);
		numberOfLikesHolder = (RelativeLayout) findViewById(R.id.likesNumber_holder);
		numberOfLikes.setOnClickListener(mLikesClickListener);
		numberOfLikesHolder.setOnClickListener(mLikesClickListener);
		buttonLike = (ImageView) findViewById(R.id.likeButton);
		buttonLikeHolder = (RelativeLayout) findViewById(R.id.likeButton_holder);
		buttonLike.setOnClickListener(mLikeClickListener);
		buttonLikeHolder.setOnClickListener(mLikeClickListener);
		buttonComment = (ImageView) findViewById(R.id.commentsButton);
		buttonCommentHolder = (RelativeLayout) findViewById(R.id.commentsButton_holder);
		buttonComment.setOnClickListener(mCommentClickListener);
		buttonCommentHolder.setOnClickListener(mCommentClickListener);

		Intent intent = this.getIntent();
		this.mJid = intent.getStringExtra(EXTRA_TALKING_WITH_JID);
		this.mStatusId = intent.getLongExtra(EXTRA_STATUS_ID, -1);
		this.mShowLikes = intent.getBooleanExtra(EXTRA_SHOW_LIKES, false);
		this.mShowComments = intent.getBooleanExtra(EXTRA_SHOW_COMMENTS, false);

		this.mStatusPager = (ViewPager) findViewById(R.id.status_pager);
		// Keeps one page on each side alive, so at most three page views exist; getViewAt returns
		// null for any other position.
		this.mStatusPager.setOffscreenPageLimit(1);
		this.mStatusPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mStatusPreviews.scrollTo(getXOffsetToScrollToPreviewPosition(position));
				final StatusPagerViewAdapter adapter = (StatusPagerViewAdapter) mStatusPager.getAdapter();
				if (!updateCurrentStatus()) {
					updateLikesComments(adapter.getItemAt(position));
				}
				int count = adapter.getCount();
				for (int a = 0; a < count; a++) {
					StatusPagerBaseView v = adapter.getViewAt(a);
					if (v != null) {
						v.setStatusMayShow(a == position && !mShowComments && !mShowLikes);
					}
				}
				updateDeletePosition();
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The adapters start empty: a null map becomes a new HashMap and a null cursor gives a
		// count of 0, until processStatusToShow gives them data.
		mStatusPagerAdapter = new StatusPagerViewAdapter(this, null, null);
		mStatusPager.setAdapter(mStatusPagerAdapter);

		mStatusPreviews = (HorizontalListView) findViewById(R.id.status_previews);
		mStatusPreviews.setAdapter(new StatusPreviewsAdapter(this, null, null, mStatusPreviews));
		mStatusPreviews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tapped thumbnail jumps to its page without animation. onPageSelected then does
				// the rest of the refresh.
				mStatusPager.setCurrentItem(position, false);
			}
		});

		processStatusToShow(loadStatusToShow());

		// Sets mAllowDelayedResume on the composer camera view, but only if the fragment instance,
		// its current item and the camera view all exist.
		PingMainComposerCameraFragment c = PingMainComposerCameraFragment.getInstance();
		if (c != null) {
			if (c.current != null) {
				if (c.current.getCameraView() != null) {
					c.current.getCameraView().mAllowDelayedResume = true;
				}
			}
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * A maxDate of 0 means no upper bound on created_at.
	 */
	private TmpStatusHolder loadStatusToShow() {
		return loadStatusToShow(0);
	}

	/**
	 * Returns rows for the JID's account that have not expired, sorted by created_at ascending. A
	 * nonzero maxDate also keeps only rows with created_at at or before it. The cursor stays open
	 * and passes to the caller with the holder.
	 */
	private TmpStatusHolder loadStatusToShow(final long maxDate) {
		TmpStatusHolder ret = new TmpStatusHolder();

		final String[] parts = this.mJid.split("@");
		final String username = parts[0];
		final String server = parts[1];
		final ContentResolver cr = this.getContentResolver();
		Cursor c;
		// Expiry is compared in whole seconds; for example, 90500 ms gives "90".
		String epoch = String.valueOf(System.currentTimeMillis() / 1000);
		if (maxDate == 0) {
			c = cr.query(Status24Contract.CONTENT_URI, null, "username=? AND server=? AND expires_at>?", new String[] { username, server, epoch }, "created_at asc");
		} else {
			c = cr.query(Status24Contract.CONTENT_URI, null, "username=? AND server=? AND expires_at>? AND created_at<=?", new String[] { username, server, epoch,
					String.valueOf(maxDate) }, "created_at asc");
		}
		int foundIdx = -1;
		int failedIdx = -1;
		final int idx_id = c.getColumnIndex("status_id");

		Status24 status = null;
		// Stops at the first row whose id matches. That row's position becomes foundIdx, and it is
		// the only status loaded eagerly.
		while (c.moveToNext()) {
			if (c.getLong(idx_id) == this.mStatusId) {
				foundIdx = c.getPosition();
				status = Status24.loadFromCursor(c, cr);
				Cloud9Message msg = status.getMessage();
				// A failed message switches to the single-page mode only if it is the user's own
				// message.
				if (msg.getMessageState() == Cloud9Message.MessageState.FAILED && msg.isMyMessage()) {
					failedIdx = foundIdx;
				}
				break;
			}
		}

		ret.cursor = c;

		Map<Long, Status24> statusList;

		// In failed mode the status is stored under key 0 and foundIdx becomes 0, whatever its
		// real row is, so it matches the pager's single page.
		if (failedIdx != -1) {
			ret.isFailed = true;
			foundIdx = 0;
			statusList = new HashMap<Long, Status24>(1);
			statusList.put(0l, status);
		} else {
			// When the id is not found, the first row is shown. The null status stored under key 0
			// counts as absent in the adapters' lookups, which then load that row from the cursor.
			if (-1 == foundIdx) {
				foundIdx = 0;
			}
			int count = c.getCount();
			statusList = new HashMap<Long, Status24>(count);
			statusList.put((long) foundIdx, status);
		}
		ret.statusList = statusList;
		ret.foundIdx = foundIdx;
		return ret;
	}

	/**
	 * Applies a loaded holder to the screen. An empty result closes both cursors and finishes the
	 * activity. Otherwise it swaps cursors, sets up failed mode if needed, feeds both adapters,
	 * selects foundIdx, and schedules the delayed UI steps.
	 */
	private void processStatusToShow(TmpStatusHolder info) {
		if (info.cursor.getCount() == 0) {
			info.cursor.close();

			if (this.mStatusCursor != null) {
				this.mStatusCursor.close();
				this.mStatusCursor = null;
			}
			finish();
			return;
		}
		this.mStatusList = info.statusList;
		// The old cursor is closed only after the new holder exists. The adapters are moved to the
		// new cursor a few steps later by setStatus.
		if (this.mStatusCursor != null) {
			this.mStatusCursor.close();
		}
		this.mStatusCursor = info.cursor;
		// Failed mode hides delete and the action bar. The failed view's left button deletes the
		// local record and finishes; the right button retries the upload, which also finishes.
		if (info.isFailed) {
			this.mIsFailed = true;
			this.mShowComments = false;
			this.mShowLikes = false;
			this.mDeleteButton.setVisibility(View.INVISIBLE);
			ViewGroup actions = (ViewGroup) this.findViewById(R.id.actions);
			actions.setVisibility(View.GONE);
			StatusFailedView failedView = (StatusFailedView) this.findViewById(R.id.failed_view);
			failedView.setVisibility(View.VISIBLE);
			failedView.onLeftButtonClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeStatus();
				}
			});
			failedView.onRigthButtonClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AutoRunnable() {
						@Override
						public void run() {
							retryStatus();
						}
					};
				}
			});
		}
		// mIsFailed must already be set here, because the pager adapter's getCount reads it to
		// report a single page.
		this.mStatusPagerAdapter.setStatus(info.statusList, this.mStatusCursor);
		if (this.mIsFailed) {
			this.mStatusPreviews.setVisibility(View.GONE);
		} else {
			this.mStatusPreviews.setVisibility(View.VISIBLE);
		}
		((StatusPreviewsAdapter) this.mStatusPreviews.getAdapter()).setStatus(info.statusList, this.mStatusCursor);
		updateLikesComments(info.statusList.get((long) info.foundIdx));
		this.mStatusPager.setCurrentItem(info.foundIdx);
		if (!this.mShowComments && !this.mShowLikes) {
			final int fidx = info.foundIdx;
			// The 500 ms delay gives the pager time to create the page. If its view still does not
			// exist, getViewAt returns null and nothing is allowed to show.
			this.mStatusPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					StatusPagerBaseView v = mStatusPagerAdapter.getViewAt(fidx);
					if (v != null) {
						v.setStatusMayShow(true);
					}
				}
			}, 500);
		}
		final int position = info.foundIdx;
		// For targets past position 5, the strip's first layout binds only rows near the target.
		// With position 10, rows 7 to 13 are bound; the posted runnable resets this to -1 after
		// scrolling.
		if (position > 5) {
			((StatusPreviewsAdapter) this.mStatusPreviews.getAdapter()).bindViewsNear = position;
		}
		// Posted so it runs after layout, when the strip width used by
		// getXOffsetToScrollToPreviewPosition is known.
		this.mStatusPreviews.post(new Runnable() {
			@Override
			public void run() {
				int x = getXOffsetToScrollToPreviewPosition(position);
				mStatusPreviews.scrollTo(x);
				if (position > 5) {
					((StatusPreviewsAdapter) mStatusPreviews.getAdapter()).bindViewsNear = -1;
				}
				// The flags are cleared before launching, so later page selections and reloads let
				// pages show again. The launch happens once, for comments if that flag was set and
				// for likes otherwise.
				if (mShowComments || mShowLikes) {
					final boolean showComments = mShowComments;
					mShowComments = false;
					mShowLikes = false;
					new AutoRunnable() {
						@Override
						public void run() {
							launchExtraInfo(showComments);
						}
					};

				}
			}
		});
		// Only when the target is position 0 is the delete button placement run explicitly, after
		// the pager's next layout pass.
		if (info.foundIdx == 0) {
			this.mStatusPager.post(new Runnable() {
				@Override
				public void run() {
					updateDeletePosition();
				}
			});
		}
	}

	@Override
	public void markAsSeen() {
		// Any failure from the lookup, such as a deleted status or an out-of-range index, is
		// logged and ignored.
		try {
			markStatusAsRead(this.mStatusPagerAdapter.getItemAt(this.currentSelectedIndex()));
		} catch (Exception ex) {
			Log.e(TAG, "Status is already deleted or out of bounds: " + ex.getMessage());
		}
	}

	/**
	 * Each strip cell is 112dp wide with its center at 56dp, and half the strip width is
	 * subtracted to center it, clamped at 0. Density 2, position 3 and width 720 give 112 + 672 -
	 * 360 = 424.
	 */
	private int getXOffsetToScrollToPreviewPosition(final int position) {
		float density = this.getResources().getDisplayMetrics().density;
		return Math.max(0, (int) (56 * density + 112 * density * position - this.mStatusPreviews.getWidth() / 2));
	}

	/**
	 * Shows delete only outside failed mode and only when the status's "username@server" equals
	 * the signed-in account's JID. The top margin is 17dp, plus 44dp when the message has a song
	 * entry: at density 3 that is 51px, or 183px with a song.
	 */
	private void updateDeletePosition() {
		final Status24 status = getCurrentStatus();
		if (!this.mIsFailed && new StringBuilder(String.valueOf(status.getUsername())).append("@").append(status.getServer()).toString()
				.equals(RegisterManager.getInstance().getAccount().getJid())) {
			this.mDeleteButton.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.mDeleteButton.getLayoutParams();
			float density = this.getResources().getDisplayMetrics().density;
			int regularPadding = (int) (17 * density);
			if (status.getMessage().hasSongEntry()) {
				lp.setMargins(0, (int) (44 * density) + regularPadding, regularPadding, 0);
			} else {
				lp.setMargins(0, regularPadding, regularPadding, 0);
			}
			this.mDeleteButton.setLayoutParams(lp);
		} else {
			this.mDeleteButton.setVisibility(View.INVISIBLE);
		}
	}

	private void markStatusAsRead(Status24 status) {
		status.setIsUnread(false);
		// Saves through the content resolver right away, so the unread flag is stored and not only
		// kept on the cached object.
		status.save(this.getContentResolver(), true);
	}

	/**
	 * A null status leaves every view unchanged. The like icon is updated only when the status has
	 * a message.
	 */
	private void updateLikesComments(final Status24 status) {
		if (status != null) {
			if (this.numberOfComments != null) {
				this.numberOfComments.setText(String.valueOf(status.getCommentsCount()));
			}
			if (this.numberOfLikes != null) {
				this.numberOfLikes.setText(String.valueOf(status.getLikesCount()));
			}
			Cloud9Message message = status.getMessage();
			if (message != null) {
				if (status.isLikedByMe()) {
					this.buttonLike.setImageResource(R.drawable.mus_like_icon_on);
				} else {
					this.buttonLike.setImageResource(R.drawable.mus_like_icon_off);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		this.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		int count = this.mStatusPagerAdapter.getCount();
		for (int a = 0; a < count; a++) {
			StatusPagerBaseView v = this.mStatusPagerAdapter.getViewAt(a);
			if (v != null) {
				v.setStatusMayShow(false);
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (this.mStatusCursor != null) {
			this.mStatusCursor.close();
			this.mStatusCursor = null;
		}
		super.onDestroy();
	}

	@Override
	protected void finalize() throws Throwable {
		if (this.mStatusCursor != null) {
			this.mStatusCursor.close();
			this.mStatusCursor = null;
		}
		super.finalize();
	}

	/**
	 * Returns null if the adapter lookup throws, for example when the cursor no longer has the
	 * current position.
	 */
	private Status24 getCurrentStatus() {
		Status24 status = null;
		try {
			status = mStatusPagerAdapter.getItemAt(mStatusPager.getCurrentItem());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return status;
	}

	/**
	 * Reloads the current status by id, username and server. It replaces the cached copy, redraws
	 * the counters and marks it read only if the likes or comments version differs. Returns true
	 * only in that case, so callers can skip a redundant redraw.
	 */
	private boolean updateCurrentStatus() {
		boolean result = false;
		final Status24 status = getCurrentStatus();
		if (status != null) {
			Status24 newStatus = Status24.loadFromCursor(String.valueOf(status.getStatusId()), status.getUsername(), status.getServer());
			if ((newStatus != null) && (!status.getLikesVersion().equals(newStatus.getLikesVersion()) || !status.getCommentsVersion().equals(newStatus.getCommentsVersion()))) {
				mStatusPagerAdapter.updateItemAt(mStatusPager.getCurrentItem(), newStatus);
				updateLikesComments(newStatus);
				markStatusAsRead(newStatus);
				result = true;
			}
		}
		return result;
	}

	/**
	 * True opens comments and false opens likes. The current page is held while the other screen
	 * is on top, and onResume lets it show again.
	 */
	private void launchExtraInfo(final boolean whatInformation) {
		setMayShowCurrentStatus(false);
		Status24 status = getCurrentStatus();
		Intent listIntent = new Intent(this, Status24ExtraInfoActivity.class);
		listIntent.putExtra("status_id", String.valueOf(status.getStatusId()));
		listIntent.putExtra("status_jid", new StringBuilder(String.valueOf(status.getUsername())).append("@").append(status.getServer()).toString());
		listIntent.putExtra("is_comment", whatInformation);
		this.startActivity(listIntent);
		mNeedsToUpdateCurrentStatus = whatInformation;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.setMayShowCurrentStatus(true);
		if (this.mNeedsToUpdateCurrentStatus) {
			this.mNeedsToUpdateCurrentStatus = false;
			this.updateCurrentStatus();
		}
		int count = this.mStatusPagerAdapter.getCount();
		for (int a = 0; a < count; a++) {
			StatusPagerBaseView v = this.mStatusPagerAdapter.getViewAt(a);
			if (v != null) {
				v.onResume();
			}
		}
	}

	@Override
	protected void onPause() {
		int count = this.mStatusPagerAdapter.getCount();
		for (int a = 0; a < count; a++) {
			StatusPagerBaseView v = this.mStatusPagerAdapter.getViewAt(a);
			if (v != null) {
				v.onPause();
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		int count = this.mStatusPagerAdapter.getCount();
		for (int a = 0; a < count; a++) {
			StatusPagerBaseView v = this.mStatusPagerAdapter.getViewAt(a);
			if (v != null) {
				v.onStop();
			}
		}
		super.onStop();
	}

	@Override
	public void goToNext() {
		int idx = mStatusPager.getCurrentItem();
		if ((idx + 1) < mStatusPager.getAdapter().getCount()) {
			mStatusPager.setCurrentItem(idx + 1, true);
		} else {
			StatusPagerBaseView v = mStatusPagerAdapter.getViewAt(idx);
			if (v != null) {
				v.setStatusMayShow(false);
				v.setStatusMayShow(true);
			}
		}
	}

	@Override
	public void setMediaProgress(float currentProgress) {
		((StatusPreviewsAdapter) this.mStatusPreviews.getAdapter()).setViewProgress(this.mStatusPager.getCurrentItem(), currentProgress);
	}

	@Override
	public void setMediaProgress(float currentProgress, int viewIndex) {
		if (viewIndex == this.mStatusPager.getCurrentItem()) {
			((StatusPreviewsAdapter) this.mStatusPreviews.getAdapter()).setViewProgress(viewIndex, currentProgress);
		}
	}

	/**
	 * Shows a progress dialog and runs the deletion in the background. With no current status it
	 * dismisses the dialog and reloads the list instead.
	 */
	private void deleteStatus24() {
		deleteProgressDialog = new ProgressDialog(this);
		deleteProgressDialog.setMessage(this.getResources().getString(R.string.deleting));
		deleteProgressDialog.setCancelable(true);
		deleteProgressDialog.setIndeterminate(true);

		deleteProgressDialog.show();
		C9IMAsyncTask<Object, Void, Void> deleteTask = new C9IMAsyncTask<Object, Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				// The parameters are read in the same order they are passed to start below: the id
				// string, this activity, then null.
				String idStatus = (String) getParams()[0];
				Status24Manager.getInstance().deleteStatus24(idStatus, (StatusScrollableReaderActivity) getParams()[1], (String) getParams()[2]);
				return null;
			}

			@Override
			protected void onPostExecute(Exception exception, Void result) {
				mDeleteButton.setClickable(true);
			}
		};
		deleteTask.setTaskName("DeleteStatus24");
		Status24 status = getCurrentStatus();
		if (status == null) {
			deleteProgressDialog.dismiss();
			deleteProgressDialog = null;
			this.updateVisibleStatus(true, false);
			mDeleteButton.setClickable(true);
		} else {
			deleteTask.start(String.valueOf(status.getStatusId()), this, null);
		}
	}

	@Override
	public void statusRemoved(String idStatus, String localPath) {
		if (deleteProgressDialog != null) {
			deleteProgressDialog.dismiss();
		}
		deleteProgressDialog = null;
		Utils.simpleNotification(this, R.string.success_remove);
		this.updateVisibleStatus(true, true);
	}

	/**
	 * Reloads the list up to the created_at of the last entry that remains. With 5 entries and the
	 * last one (index 4) selected, lastIdx is 3. With index 2 selected, lastIdx is 4. With one
	 * entry that is selected, lastIdx is -1 and the activity finishes.
	 */
	public void updateVisibleStatus(boolean updateStatusAdapter, boolean updateStatusPreviewsAdapter) {
		final int idx = this.currentSelectedIndex();
		final int statusCount = this.mStatusCursor.getCount();
		// Upper bound for created_at: skips the last entry when it is the selected one
		final int lastIdx = ((idx + 1) == statusCount) ? (statusCount - 2) : (statusCount - 1);
		if (lastIdx < 0) {
			finish();
			return;
		}

		this.mStatusCursor.moveToPosition(lastIdx);
		Status24 s = Status24.loadFromCursor(this.mStatusCursor, this.getContentResolver());
		TmpStatusHolder tmp = loadStatusToShow(s.getCreatedAt());
		// Keeps the selection in range. If the new cursor has 4 rows and idx was 4, the pager
		// opens at 3. An empty result finishes in processStatusToShow before this index is used.
		tmp.foundIdx = Math.min(idx, tmp.cursor.getCount() - 1);

		this.processStatusToShow(tmp);
	}

	@Override
	public void statusFailedToRemove(String idStatus, String localPath) {
		deleteProgressDialog.dismiss();
		deleteProgressDialog = null;
		Utils.simpleNotification(this, R.string.failed_remove);
		this.setMayShowCurrentStatus(true);
	}

	private int currentSelectedIndex() {
		return this.mStatusPager.getCurrentItem();
	}

	private StatusPagerBaseView currentSelectedStatusView() {
		return this.mStatusPagerAdapter.getViewAt(this.currentSelectedIndex());
	}

	/**
	 * Does nothing when the current page's view has not been created yet or has been collected.
	 */
	private void setMayShowCurrentStatus(boolean mayShow) {
		StatusPagerBaseView v = this.currentSelectedStatusView();
		if (v != null) {
			v.setStatusMayShow(mayShow);
		}
	}

	/**
	 * Deletes only the locally stored status, through the content resolver, then closes the
	 * reader.
	 */
	protected void removeStatus() {
		this.getCurrentStatus().delete(this.getContentResolver());
		finish();
	}

	/**
	 * For uploadable messages with local media, the state is reset to PROCESSING with upload
	 * status NONE and saved before uploading. The file path comes from the URI or, when that file
	 * is gone, from Config.getFilePath of the name derived from the URI. Other messages restart
	 * with no files, and the reader always closes.
	 */
	protected void retryStatus() {
		Status24 status = this.getCurrentStatus();
		UploadStatus24DataTask task = new UploadStatus24DataTask(this, status, false);
		task.setCanPost(true);

		Cloud9Message message = status.getMessage();
		if (message instanceof UploadableMessage) {
			final String localMediaUri = message.getLocalMediaUri();
			if (localMediaUri != null) {
				message.setMessageState(Cloud9Message.MessageState.PROCESSING, null);
				((UploadableMessage) message).setUploadStatus(UploadableMessage.UploadStatus.NONE);
				status.save(getContentResolver(), true);
				Uri uri = Uri.parse(localMediaUri);
				String toUpload = uri.getPath();
				if (!new File(toUpload).exists()) {
					toUpload = Config.getFilePath(EncryptUtils.getFileNameFromUri(localMediaUri));
				}
				task.start(new String[] { toUpload });
			} else {
				Log.e(TAG, "Can't retry status, local media is null");
			}
		} else {
			task.start(new String[0]);
		}

		this.finish();
	}

	/**
	 * Gives one page per cursor row, or a single page in failed mode. Destroyed pages go to a pool
	 * per layout that keeps at most two each, and live pages are tracked by position through weak
	 * references.
	 */
	private class StatusPagerViewAdapter extends PagerAdapter {
		private Map<Long, Status24> mStatusList = null;
		private Cursor mCursor = null;
		private Context mContext = null;
		private LayoutInflater mLayoutInflater = null;
		/**
		 * Weak references keep this map from holding destroyed page views alive; destroyItem
		 * removes the position anyway.
		 */
		private Map<Integer, WeakReference<StatusPagerBaseView>> mBaseViews = null;
		private Map<Integer, List<StatusPagerBaseView>> mReusableViews = null;
		private DisplayImageOptions imageDisplayOptions = ImageUtils.getBasicImageDisplayOptions(R.drawable.cloud_images_download_failed_icon);

		public StatusPagerViewAdapter(Context context, Map<Long, Status24> status, Cursor cursor) {
			this.mStatusList = (status == null) ? new HashMap<Long, Status24>() : status;
			this.mCursor = cursor;
			this.mContext = context;
			this.mLayoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			this.mBaseViews = new HashMap<Integer, WeakReference<StatusPagerBaseView>>();
			this.mReusableViews = new HashMap<Integer, List<StatusPagerBaseView>>();
		}

		@Override
		public int getCount() {
			return (this.mCursor == null) ? 0 : (mIsFailed ? 1 : this.mCursor.getCount());
		}

		/**
		 * Loads a missing position from the cursor and caches it in the shared map. A position at
		 * or past the cursor count returns null.
		 */
		public Status24 getItemAt(final int position) {
			Status24 s = this.mStatusList.get((long) position);
			if (s == null && position < this.mCursor.getCount()) {
				this.mCursor.moveToPosition(position);
				s = Status24.loadFromCursor(this.mCursor, this.mContext.getContentResolver());
				this.mStatusList.put((long) position, s);
			}
			return s;
		}

		public void updateItemAt(final int position, final Status24 status) {
			this.mStatusList.put((long) position, status);
		}

		public void setStatus(Map<Long, Status24> statusList, Cursor cursor) {
			this.mStatusList = statusList;
			this.mCursor = cursor;
			this.notifyDataSetChanged();
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			StatusPagerBaseView sview = (StatusPagerBaseView) view;
			final int layout = sview.getLayout();
			List<StatusPagerBaseView> lst = this.mReusableViews.get(layout);
			if (lst == null) {
				lst = new ArrayList<StatusPagerBaseView>();
				this.mReusableViews.put(layout, lst);
			}
			sview.prepareForReuse();
			// Keeps at most two views per layout for reuse
			if (lst.size() < 2) {
				lst.add(sview);
			}
			this.mBaseViews.remove(position);
			collection.removeView((View) view);
		}

		/**
		 * A newly inflated view gets its layout id recorded, so destroyItem can put it into the
		 * matching pool later.
		 */
		private StatusPagerBaseView getReusableViewWithLayout(int layout, ViewGroup container) {
			StatusPagerBaseView v;
			List<StatusPagerBaseView> lst = this.mReusableViews.get(layout);
			if (lst == null || lst.isEmpty()) {
				v = (StatusPagerBaseView) mLayoutInflater.inflate(layout, container, false);
				v.setLayout(layout);
			} else {
				v = lst.remove(0);
			}
			return v;
		}

		/**
		 * Picks the video or image page from the widget type and then the message type. It then
		 * binds the status, records the position in both the tag and the field, and registers the
		 * view so getViewAt can find it.
		 */
		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			StatusPagerBaseView view = null;
			final Status24 s = this.getItemAt(position);
			Cloud9Message msg = s.getMessage();
			switch (msg.getWidgetType()) {
			case TEXT:
			case STICKER:
				// No media: the image page shows the text over an empty preview.
				view = getReusableViewWithLayout(R.layout.status_view_read_image, container);
				break;
			case BING:
			case GALLERY:
			case CAMERA:
				switch (msg.getMessageType()) {
				case VIDEO:
					view = getReusableViewWithLayout(R.layout.status_view_read_video, container);
					break;
				case IMAGE:
					view = getReusableViewWithLayout(R.layout.status_view_read_image, container);
					break;
				default:
					Log.e("ERROR", "SHOULD NOT PASS HERE");
					break;
				}
				break;
			case MUSIC_VIDEO:
				view = getReusableViewWithLayout(R.layout.status_view_read_video, container);
				break;
			default:
				break;
			}

			view.loadViews();
			view.setReadStatusInterface(StatusScrollableReaderActivity.this);
			view.setStatus(s);
			// The tag holds the position that getItemPosition reads back after
			// notifyDataSetChanged.
			view.setTag(position);
			view.position = position;
			mBaseViews.put(position, new WeakReference<StatusPagerBaseView>(view));
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		public StatusPagerBaseView getViewAt(int position) {
			WeakReference<StatusPagerBaseView> ref = this.mBaseViews.get(position);
			return ref != null ? ref.get() : null;
		}

		@Override
		public int getItemPosition(Object object) {
			StatusPagerBaseView bv = (StatusPagerBaseView) object;
			int position = (Integer) bv.getTag();
			Status24 s = getItemAt(position);
			return s != null && s.equals(bv.getStatus()) ? PagerAdapter.POSITION_UNCHANGED : PagerAdapter.POSITION_NONE;
		}
	}

	/**
	 * Feeds the thumbnail strip; each row shows the age, an image or video frame, a progress wheel
	 * and a selection ring. Video frames are made on one low-priority background thread and kept
	 * in an LRU cache.
	 */
	private class StatusPreviewsAdapter extends BaseAdapter {
		private LruCache<String, Bitmap> mVideoPreviewCache = null;
		/**
		 * Maps each ImageView to the video path it is waiting for, so a frame that arrives after
		 * the view was rebound is dropped.
		 */
		private HashMap<ImageView, String> mAsyncVideoPreviewsBeingGenerated = null;
		private ExecutorService EXECUTOR_SERVICE = null;
		private LayoutInflater mInflater = null;
		private Context mContext = null;
		private Map<Long, Status24> mStatusList = null;
		private Cursor mCursor = null;
		private float currentProgress;
		private int currentActiveIndex;
		/**
		 * -1 means every row is bound. Otherwise only rows within 3 positions of this value are
		 * bound, which processStatusToShow uses while jumping deep into the strip.
		 */
		public int bindViewsNear = -1;
		private ViewGroup mParent;

		public StatusPreviewsAdapter(Context context, Map<Long, Status24> status, Cursor cursor, ViewGroup parent) {
			this.mContext = context;
			this.mParent = parent;
			this.mStatusList = (status == null) ? new HashMap<Long, Status24>() : status;
			this.mCursor = cursor;
			this.mInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Without a sizeOf override, LruCache counts entries, so at most 9 frames are kept.
			this.mVideoPreviewCache = new LruCache<String, Bitmap>(3 * 3);
			this.mAsyncVideoPreviewsBeingGenerated = new HashMap<ImageView, String>();
			this.EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
			// The single-thread executor runs this first task on the thread it keeps, so later
			// frame extraction runs at minimum priority.
			this.EXECUTOR_SERVICE.submit(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				}
			});
		}

		public void setStatus(Map<Long, Status24> status, Cursor cursor) {
			this.mStatusList = status;
			this.mCursor = cursor;
			this.notifyDataSetChanged();
		}

		/**
		 * Rows outside the bindViewsNear window keep whatever they showed before. Bound rows
		 * record their position and status id, cancel pending image and frame loads, clear the
		 * picture, and then load by message type.
		 */
		private void bindView(final View view, final int position) {
			final int bvn = this.bindViewsNear;
			// When bindViewsNear is set, only positions within 3 of it are bound
			if (bvn == -1 || (bvn > position ? (bvn - position) <= 3 : (position - bvn) <= 3)) {
				final StatusPreviewViewHolder holder = (StatusPreviewViewHolder) view.getTag();
				holder.boundPosition = position;
				final Status24 status = getItem(position);
				holder.statusId = status.getStatusId();
				holder.textView.setText(DateUtils.howLongAgo(this.mContext, status.getCreatedAt()));
				this.cancelVideoPreviewGenerationForView(holder.imageView);
				ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
				holder.imageView.setImageBitmap(null);
				Cloud9Message msg = status.getMessage();
				// A status without a message is looked up again by id, username and server to get
				// it.
				if (msg == null) {
					Status24 tempStatus = Status24.loadFromCursor(String.valueOf(status.getStatusId()), status.getUsername(), status.getServer());
					msg = tempStatus.getMessage();
				}
				ImageLoader.getInstance().cancelDisplayTask(holder.imageView);
				this.cancelVideoPreviewGenerationForView(holder.imageView);
				holder.imageView.setImageBitmap(null);

				boolean hasSmallThumbnail = msg.getMessageStatusThumbnailSmall() != null;
				Cloud9Message.MessageType mt = msg.getMessageType();
				if (mt == Cloud9Message.MessageType.IMAGE) {
					try {
						final int finalPosition = position;
						// Images are shown when the status is ready or has a small thumbnail. If
						// the display reports a small local file, a ready status is fetched from
						// the server again, but only if the manager says the download will start.
						// Otherwise the status is downloaded first and the same steps run.
						if (status.getIsReadyToShow() || hasSmallThumbnail) {
							final boolean result = handleDisplayOfStatusPreview(status, false, status.getStatusId(), msg, holder);
							if (!result && status.getIsReadyToShow()) {
								if (Status24Manager.getInstance().statusWillStartDownload(status)) {
									reloadImageFromServer(holder, msg, status, status.getStatusId());
								}
							}
						} else {
							status.downloadIfNeeded(new Status24Manager.StatusDownloaderListener() {
								@Override
								public void downloadHasFinished(Status24 newStatus) {
									// The downloaded status replaces the entry in the shared map,
									// so the pager also picks it up.
									mStatusList.put((long) finalPosition, newStatus);
									final boolean result = handleDisplayOfStatusPreview(newStatus, false, newStatus.getStatusId(), newStatus.getMessage(), holder);
									if (!result && newStatus.getIsReadyToShow() && Status24Manager.getInstance().statusWillStartDownload(newStatus))
										reloadImageFromServer(holder, newStatus.getMessage(), newStatus, newStatus.getStatusId());
								}
							});
						}
					} catch (Exception ex) {
						Log.e(TAG, "Error handling display of status preview: " + ex.getMessage());
						// Any failure while choosing a source falls back to showing the message's
						// media URI directly.
						ImageLoader.getInstance().displayImage(msg.getMediaUri(), holder.imageView, ImageUtils.getMinimalImageDisplayOptions());
					}
				} else if (mt == Cloud9Message.MessageType.VIDEO) {
					try {
						final int finalPosition = position;
						// Videos use the small thumbnail URL when there is one. Otherwise a frame
						// is taken from the local file at Config.getPath() plus the file name
						// derived from the media URI.
						if (status.getIsReadyToShow() || hasSmallThumbnail) {
							if (hasSmallThumbnail) {
								ImageLoader.getInstance().displayImage(msg.getMessageStatusThumbnailSmall(), holder.imageView, ImageUtils.getMinimalImageDisplayOptions());
							} else {
								final String absolutePath = Config.getPath() + "/" + EncryptUtils.getFileNameFromUri(msg.getMediaUri());
								this.generateVideoPreviewIntoView(absolutePath, holder.imageView);
							}
						} else {
							status.downloadIfNeeded(new Status24Manager.StatusDownloaderListener() {
								@Override
								public void downloadHasFinished(Status24 newStatus) {
									mStatusList.put((long) finalPosition, newStatus);
									final String absolutePath = Config.getPath() + "/" + EncryptUtils.getFileNameFromUri(newStatus.getMessage().getMediaUri());
									generateVideoPreviewIntoView(absolutePath, holder.imageView);
								}
							});
						}
					} catch (Exception e) {
						Log.w(TAG, e);
					}
				}
				// Only the active row shows progress, in wheel units of 360: 0.5 gives (int) 50 *
				// 360 / 100 = 180. Other rows get 0.
				final int progress = ((int) ((this.currentActiveIndex == position ? this.currentProgress : 0.0F) * 100)) * 360 / 100;
				holder.progress.setProgress(progress);
				holder.selected.setVisibility(this.currentActiveIndex == position ? View.VISIBLE : View.INVISIBLE);
			}
		}

		/**
		 * After the server copy is fetched, the manager is told the download finished and the row
		 * is redrawn with skipFileTest set, so the size check cannot send it back to the server.
		 */
		public void reloadImageFromServer(final StatusPreviewViewHolder tempHolder, final Cloud9Message tempMsg, final Status24 tempStatus, final long statusId) {
			tempStatus.reloadImageFromServer(tempMsg, new Status24.OnReloadImageFromServer() {
				@Override
				public void onReloadImageFromServerSuccess() {
					Status24Manager.getInstance().statusFinishedDownload(tempStatus);
					handleDisplayOfStatusPreview(tempStatus, true, statusId, tempMsg, tempHolder);
				}
			});
		}

		/**
		 * Works only when the index or progress changed. It walks the strip's current children and
		 * uses each holder's boundPosition, so rows off screen are updated later in bindView.
		 * Progress 0.251 gives 90.36, rounded up to 91.
		 */
		public void setViewProgress(int activeIndex, final float progress) {
			if (this.currentActiveIndex != activeIndex || this.currentProgress != progress) {
				this.currentActiveIndex = activeIndex;
				this.currentProgress = progress;
				int c = this.mParent.getChildCount();
				for (int a = 0; a < c; a++) {
					View v = this.mParent.getChildAt(a);
					if (v != null) {
						StatusPreviewViewHolder holder = (StatusPreviewViewHolder) v.getTag();
						int viewIndex = holder.boundPosition;
						boolean isCurrentView = viewIndex == activeIndex;
						int vis = isCurrentView ? View.VISIBLE : View.INVISIBLE;
						holder.progress.setVisibility(vis);
						holder.selected.setVisibility(vis);
						if (isCurrentView) {
							float progress_float = (progress * 100 * 360 / 100);
							int progress_int = (int) Math.ceil(progress_float);
							holder.progress.setProgress(progress_int);
						} else {
							holder.progress.setProgress(0);
						}
					}
				}
			}
		}

		/**
		 * Returns true when it displayed something, and also when the holder was rebound to
		 * another status, which it skips. Returns false only when skipFileTest is false and the
		 * local file exists below STATUS24_NANO_IMAGE_FILESIZE; the local and remote entries are
		 * cleared from both caches first, so the caller's reload is not served from them.
		 */
		private boolean handleDisplayOfStatusPreview(final Status24 status, final boolean skipFileTest, final long statusId, final Cloud9Message msg, final StatusPreviewViewHolder holder) {
			boolean z = true;
			if (statusId != holder.statusId) {
				return z;
			} else {
				ImageLoader imgLoader = ImageLoader.getInstance();
				String uri = msg.getMediaUri();
				if (UrlUtils.isFileUrl(uri)) {
					File file = new File(URI.create(uri));
					if (!skipFileTest && file != null && file.exists() && file.length() < Status24.STATUS24_NANO_IMAGE_FILESIZE) {
						try {
							MemoryCacheUtils.removeFromCache(uri, imgLoader.getMemoryCache());
							DiskCacheUtils.removeFromCache(uri, imgLoader.getDiscCache());
							MemoryCacheUtils.removeFromCache(msg.getRemoteMediaURL(), imgLoader.getMemoryCache());
							DiskCacheUtils.removeFromCache(msg.getRemoteMediaURL(), imgLoader.getDiscCache());
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return false;
					}
				}
				boolean hasThumbnailSmall = msg.getMessageStatusThumbnailSmall() != null;
				if (hasThumbnailSmall) {
					// The filtered thumbnail is cached as a file. If that file exists it is
					// decoded directly. Otherwise the thumbnail is loaded, given its initial
					// filter unless that is "none", and saved, so the next bind reads the file.
					final String filename = Config.getTempFilePath("", Config.getFilenameForStatusThumbnailCaching(status, true), false);
					boolean fileExists = new File(filename).exists();
					if (fileExists) {
						try {
							holder.imageView.setImageBitmap(ImageUtils.decodeBitmap(Uri.fromFile(new File(filename))));
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						if(msg.getMessageStatusNeedsToApplyFilter()) {
							imgLoader.loadImage(msg.getMessageStatusThumbnailSmall(), ImageUtils.getMinimalImageDisplayOptions(), new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									
								}

								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									
								}

								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									if (!msg.getMessagePingMediaInitialFilter().equalsIgnoreCase("none")) {
										List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
										filters.add(PingTemplate.getFilterByName(mContext, msg.getMessagePingMediaInitialFilter()));
										GPUImage.getBitmapForMultipleFilters(loadedImage, filters, new GPUImage.ResponseListener<Bitmap>() {
											@Override
											public void response(Bitmap item) {
												holder.imageView.setImageBitmap(item);
												ImageUtils.saveBitmaponFile(item, filename);
											}
										});
									} else {
										holder.imageView.setImageBitmap(loadedImage);
									}
								}
								
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
									
								}
							});
						}
						else
							imgLoader.displayImage(msg.getMessageStatusThumbnailSmall(), holder.imageView, ImageUtils.getMinimalImageDisplayOptions());
					}
				} else {
					// Without a small thumbnail the full media URI is displayed.
					imgLoader.displayImage(uri, holder.imageView, ImageUtils.getMinimalImageDisplayOptions());
				}
				return z;
			}
		}

		/**
		 * Builds a row and its holder. The selection ring is filled to 360 once here; afterwards
		 * only its visibility changes.
		 */
		private View newView(ViewGroup container, int position) {
			final StatusPreviewViewHolder holder = new StatusPreviewViewHolder();
			final View view = this.mInflater.inflate(R.layout.fragment_status_scroll_preview, container, false);
			view.setTag(holder);
			holder.imageView = (ImageView) view.findViewById(R.id.image_preview);
			((RoundedImageView) holder.imageView).mutateBackground(true);
			holder.imageView.setBackgroundColor(Color.parseColor("#2b2a36"));
			holder.textView = (TextView) view.findViewById(R.id.preview_date);
			holder.progress = (ProgressWheel) view.findViewById(R.id.progress);
			holder.selected = (ProgressWheel) view.findViewById(R.id.selected);
			holder.selected.setProgress(360);
			holder.textView.setTypeface(FontUtils.getTypefaceHelveticaNeue());
			return view;
		}

		/**
		 * Removing the entry makes a frame still being generated for this view be ignored when it
		 * arrives.
		 */
		private void cancelVideoPreviewGenerationForView(ImageView imgView) {
			synchronized (this.mAsyncVideoPreviewsBeingGenerated) {
				this.mAsyncVideoPreviewsBeingGenerated.remove(imgView);
			}
		}

		/**
		 * A cache hit is set at once. Otherwise the view is registered with its path and the frame
		 * is made on the executor, then posted to the main thread, where it is applied only if the
		 * view still waits for that same path.
		 */
		private void generateVideoPreviewIntoView(final String path, final ImageView imgView) {
			synchronized (this.mAsyncVideoPreviewsBeingGenerated) {
				Bitmap cached;
				synchronized (this.mVideoPreviewCache) {
					cached = this.mVideoPreviewCache.get(path);
				}
				if (cached == null) {
					this.mAsyncVideoPreviewsBeingGenerated.put(imgView, path);
					this.EXECUTOR_SERVICE.submit(new Runnable() {
						@Override
						public void run() {
							final Bitmap bmp = getFrame(path);
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									synchronized (StatusPreviewsAdapter.this.mAsyncVideoPreviewsBeingGenerated) {
										// Only applies the frame if the view still waits for this path
										String currentImagePath = StatusPreviewsAdapter.this.mAsyncVideoPreviewsBeingGenerated.get(imgView);
										if (currentImagePath != null && currentImagePath.equals(path)) {
											if (bmp != null) {
												imgView.setImageBitmap(bmp);
											}
											StatusPreviewsAdapter.this.mAsyncVideoPreviewsBeingGenerated.remove(imgView);
										}
									}
								}
							});
						}
					});
				} else {
					imgView.setImageBitmap(cached);
				}
			}
		}

		/**
		 * Runs on the executor and checks the cache again, because an earlier task may have made
		 * the same frame. A null result is not cached, so it is tried again next time.
		 */
		private Bitmap getFrame(String path) {
			Bitmap cached;
			synchronized (this.mVideoPreviewCache) {
				cached = this.mVideoPreviewCache.get(path);
			}
			if (cached == null) {
				cached = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
				if (cached != null) {
					synchronized (this.mVideoPreviewCache) {
						this.mVideoPreviewCache.put(path, cached);
					}
				}
			}
			return cached;
		}

		@Override
		public int getCount() {
			// Unlike the pager adapter, this ignores failed mode; the strip is hidden in that mode
			// instead.
			return (this.mCursor == null) ? 0 : this.mCursor.getCount();
		}

		@Override
		public Status24 getItem(int position) {
			Status24 s = this.mStatusList.get((long) position);
			if (s == null) {
				this.mCursor.moveToPosition(position);
				s = Status24.loadFromCursor(this.mCursor, this.mContext.getContentResolver());
				this.mStatusList.put((long) position, s);
			}
			return s;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = newView(parent, position);
			}
			bindView(convertView, position);

			return convertView;
		}
	}

	/**
	 * The result of loadStatusToShow. Ownership of the cursor passes to processStatusToShow, which
	 * either keeps it as mStatusCursor or closes it.
	 */
	private class TmpStatusHolder {
		public Map<Long, Status24> statusList;
		public Cursor cursor;
		public int foundIdx;
		public boolean isFailed;
	}

	/**
	 * boundPosition lets setViewProgress match visible rows to pager positions. statusId lets
	 * handleDisplayOfStatusPreview skip results for rows that were rebound.
	 */
	private class StatusPreviewViewHolder {
		public TextView textView;
		public ImageView imageView;
		public ProgressWheel progress;
		public ProgressWheel selected;
		public long statusId;
		public int boundPosition;
	}
}
