/*
 * Shows one received photo ping or one status photo, with a caption overlay, an optional looping
 * song and buttons to go back, see the next ping, reply or open a settings menu. handleArguments
 * reads the fragment arguments into fields, then calls seeMessage. seeMessage either decodes a
 * local file directly, waits for endedDecoding while a decrypted copy is being produced, or falls
 * back to the image loader. For statuses, the host activity controls playback through
 * setStatusMayShow, which starts the song or a timer that reports progress and moves to the next
 * status. The lifecycle methods share mediaPlayer, mTimer and mCursor; onResume re-queries the
 * chat cursor, whose observer reveals "see next" when unread pings arrive, and onDestroy releases
 * all three.
 */
package to.typing.ui.ping;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.json.JSONException;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.MessageContract;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.core.memories.MemoriesManager;
import to.typing.core.memories.Memory;
import to.typing.core.ping.PingChat;
import to.typing.core.status24.Status24;
import to.typing.core.user.User;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.ui.status.StatusReaderFragment;
import to.typing.ui.widgets.C9IMMusicMediaPlayer;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.C9IMAudioDownloadManager;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.EmojiUtils;
import to.typing.util.EncryptUtils;
import to.typing.util.FileUtils;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.PingTemplate;
import to.typing.util.Utils;

/**
 * The host activity must implement ReadStatusInterface, because startTimer and markAsSeen cast
 * mSherlockFragmentActivity to it; markAsSeen does so for plain pings too.
 */
public class PingCameraImageFragmentViewer extends PingCameraFragmentViewer implements Status24Manager.Status24ManagerInterfaceListener, StatusReaderFragment {

	/**
	 * Chat cursor for mTalkingWithJid, observed by mObserver; it is replaced on each resume and
	 * closed in onDestroy.
	 */
	private Cursor mCursor;

	/**
	 * Argument keys read by handleArguments. EXTRA_TIME_TO_SHOW defaults to 3 seconds and
	 * EXTRA_DO_TIMEOUT to true; the other boolean flags default to false. Further keys ("second",
	 * "bg_color", "use_dark_font", "text_position*", "text_rotation", "text_scale",
	 * "text_template", "image_filter") are read as string literals.
	 */
	public static final String EXTRA_IMAGE = "image";
	public static final String EXTRA_IMAGE_EXTERNAL = "image_external";
	public static final String EXTRA_MESSAGE = "text";
	public static final String EXTRA_TIME_TO_SHOW = "show";
	public static final String EXTRA_TALKING_JID = "talking_jid";
	public static final String EXTRA_HAS_NEXT = "see_next";
	public static final String EXTRA_TALKING_NAME = "talking_name";
	public static final String EXTRA_IS_STATUS = "is_status_camera";
	public static final String EXTRA_MESSAGE_ID = "id_status_photo";
	public static final String EXTRA_PATH = "path_image";
	public static final String EXTRA_IS_MINE = "is_mine_media";
	public static final String EXTRA_DO_TIMEOUT = "do_timeout";
	public static final String EXTRA_TEXT_BOX_DISABLED = "text_box_disabled";
	public static final String EXTRA_SONG_ENTRY = "song_entry";

	/**
	 * Milliseconds for the caption group's fade-in in showIcons.
	 */
	private static final int DURATION_ANIMATION_ICONS = 200;

	private static final String TAG = "PingCameraImageFragmentViewer";

	private ImageView mPingImage;
	private ImageView mPingBackgroundImage;
	private ImageView mPingBack;
	private C9IMTextView mTextMessage;
	private RelativeLayout mProgressContainer;
	/**
	 * Shared by the delete and save flows. statusRemoved, statusFailedToRemove and the save
	 * callbacks dismiss whichever dialog was created last.
	 */
	ProgressDialog ringProgressDialog;

	private View mTextArea;
	private View mTextGroup;
	private View mTextRotationGroup;

	private ImageView mTextBG;
	private ImageView mSettings;
	private RelativeLayout mToolTipsArea;

	/**
	 * Numeric strings from the arguments. positionTextView parses them with Float.parseFloat and
	 * Double.valueOf, which throw on null or non-numeric text, so every text_* key must be
	 * present.
	 */
	private String mTextScale;
	private String mTextRotation;
	private String mTextTemplate;
	/**
	 * Caption centre as a percentage of the preview area. positionTextView rescales it to the
	 * whole display.
	 */
	private String mTextPosX;
	private String mTextPosY;

	private ImageView mSeeNextImage = null;
	private ImageView mReplyImage = null;
	private LinearLayout mSeeNextReplyHolder = null;
	private TextView mSeeNextTextView = null;
	private TextView mReplyTextView = null;
	private RelativeLayout mSeeNextView;
	private RelativeLayout mReplyView;

	private C9IMAsyncTask<Void, Void, Void> mTask = null;

	private View mView;

	private String imageMessage;

	private String imageMessageExternal;

	private FragmentActivity mSherlockFragmentActivity;

	/**
	 * Handed to deleteStatus24 from inside the anonymous dialog listener, where "this" would mean
	 * the listener.
	 */
	private PingCameraImageFragmentViewer self;

	private boolean mHasNext = false;
	private boolean mIsMine = false;

	/**
	 * Once true, finished song downloads no longer start playback and a failed download no longer
	 * starts the fallback timer. It is set by doneViewing() and onBackPressed.
	 */
	private boolean doneViewing = false;

	private String mImageFilter;

	/**
	 * Wall-clock milliseconds when "see next" was revealed. closePingReader uses it to keep the
	 * button visible for at least 2 seconds.
	 */
	private long mSeeNextTimeAppeared;

	/**
	 * When true, showSeeNextDuringPingFade returns without revealing the button.
	 */
	private boolean mFadeFinished;

	private Context mContext = null;

	private boolean mIsTextBoxDisabled = false;
	private boolean mNextHasSound;

	private boolean mUseDarkFont = false;

	private boolean mIsStatus = false;
	private String mMessageId;
	private String mPathImage;
	/**
	 * True while the host lets this status be active. It gates markAsSeen, timer ticks and the
	 * start of music for statuses.
	 */
	private boolean mStatusMayShow = false;

	private ImageLoader mImageLoader;

	/**
	 * Status progress timer state: start time and total duration in milliseconds, shared with each
	 * tick of the TimerTask.
	 */
	private Timer mTimer = null;
	private long mStartTime = 0l;
	private long mMaxTimerDur = 0l;

	/**
	 * Acts only on a change of value, so repeated calls with the same flag do nothing. On true it
	 * marks the status as seen, then plays the attached song if one downloads, or runs a 5-second
	 * timer when there is no song, the image is a screenshot or the upload failed. On a song
	 * download error it also falls back to the 5-second timer. On false it releases the player and
	 * cancels the timer, so a later true starts from zero.
	 */
	@Override
	public void setStatusMayShow(boolean b) {
		if (b != mStatusMayShow) {
			mStatusMayShow = b;

			if (b) {
				markAsSeen();

				if (mSongEntry != null && !isScreenshot() && !isFailedUpload()) {
					C9IMAudioDownloadManager.getInstance_2().download(Uri.parse(mSongEntry.mediaLink), new C9IMDownloadManagerListener() {

						@Override
						public void downloadDidHaveProgress(Uri audioUri, Integer progress, Cloud9Message message) {

						}

						@Override
						public void downloadFinishedWithSuccess(Uri audioUri, File cacheFile, Cloud9Message message) {
							if (!doneViewing) {
								playMusic(cacheFile.getAbsolutePath());
							}
						}

						@Override
						public void downloadFinishedWithError(Uri audioUri, Cloud9Message message) {
							// The error callback defers the timer start through AutoRunnable and
							// checks doneViewing at run time, so a viewer that was closed
							// meanwhile starts nothing.
							new AutoRunnable() {
								public void run() {
									if (!doneViewing) {
										startTimer(5000);
									}
								}
							};
						}
					}, null, true);
				} else {
					startTimer(5000);
				}
			} else {
				if (mediaPlayer != null) {
					shutdownMediaPlayer();
				}
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		}
	}

	/**
	 * Reports progress to the host every 100 ms from the moment it starts, and calls goToNext once
	 * the full duration has passed. Calling it again cancels the previous timer and resets the
	 * progress bar to 0. Ticks that arrive while the status may not show return early without
	 * cancelling, so the timer keeps running until completion or an explicit cancel.
	 */
	private void startTimer(long duration) {
		if (mTimer != null) {
			mTimer.cancel();
		}
		((ReadStatusInterface) mSherlockFragmentActivity).setMediaProgress(0f);
		mStartTime = System.currentTimeMillis();
		mMaxTimerDur = duration;
		// The local reference lets the task cancel the timer it belongs to, even after mTimer has
		// been replaced by a newer one.
		final Timer timer = new Timer();
		mTimer = timer;
		// java.util.Timer runs tasks on its own background thread, so the host calls inside the
		// task go through AutoRunnable instead of being made directly.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				if (mSherlockFragmentActivity == null || !mIsStatus || !mStatusMayShow) {
					return;
				}

				long now = System.currentTimeMillis();

				// Elapsed time is capped at the duration, then divided. Example: duration 5000 and
				// 2500 ms elapsed gives 0.5; at 5000 ms or later it gives exactly 1, which ends
				// the timer.
				final float progress = Math.max(0, Math.min(mMaxTimerDur, (now - mStartTime)) / (float) mMaxTimerDur);

				if (progress == 1) {
					timer.cancel();
				}

				new AutoRunnable() {
					public void run() {
						ReadStatusInterface reader = ((ReadStatusInterface) mSherlockFragmentActivity);
						reader.setMediaProgress(progress);
						if (progress == 1) {
							reader.goToNext();
						}
					}
				};
			}
		}, 0, 100);
	}

	/**
	 * Keeps references to the activity and the shared ImageLoader instance; handleArguments later
	 * needs the activity for its application context.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;
		wasPlaying = false;

		mImageLoader = ImageLoader.getInstance();

		mSherlockFragmentActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// mView must be assigned before handleArguments runs, because every lazy view getter looks
		// views up inside it.
		mView = inflater.inflate(R.layout.fragment_read_image_ping, container, false);

		mTextArea = mView.findViewById(R.id.ping_text_area);

		mTextGroup = mView.findViewById(R.id.ping_text_group);
		mTextRotationGroup = mView.findViewById(R.id.ping_text_rotation_group);
		mTextBG = (ImageView) mView.findViewById(R.id.ping_text_bg);
		mProgressContainer = (RelativeLayout) mView.findViewById(R.id.progress_container);

		handleArguments();

		// Statuses skip the back button setup; for pings, getPingBack installs the pressed and
		// normal drawables.
		if (!mIsStatus) {
			getPingBack();
		}
		
		// Posted so that it runs after layout. positionTextView divides by the widths of the root
		// and of previewHolder, which are zero before the first layout pass.
		mView.post(new Runnable() {
			public void run() {
				positionTextView();
			}
		});

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSherlockFragmentActivity = getActivity();

		// Watermarks come from the stored message for mMessageId. A JSON error is only printed,
		// and the view is shown without watermarks.
		try {
			showWatermarks(getWatermarkObject(getCloud9Message(mMessageId, mIsStatus)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		mSherlockFragmentActivity = getActivity();

		// A fresh cursor is queried on every resume and watched by mObserver. The previous one is
		// released first.
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mObserver);
			mCursor.close();
		}
		mCursor = PingChat.getPingChatCursorByJid(mTalkingWithJid);
		mCursor.registerContentObserver(mObserver);
		// Hides the decoding spinner that seeMessage may have shown.
		mProgressContainer.setVisibility(View.GONE);
		// Restarts the song only if onPause found it playing.
		resumeMediaPlayer();
	}

	/**
	 * Releases the timer, the player and the cursor. For pings whose image was displayed
	 * (isToDelete), it also deletes the decrypted copy that seeMessage read, under the same "/dec"
	 * plus file-name path.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		shutdownMediaPlayer();

		if (mCursor != null) {
			mCursor.unregisterContentObserver(mObserver);
			mCursor.close();
		}

		if (!mIsStatus) {
			if (isToDelete && imageMessage != null) {
				EncryptUtils.deleteFile("/dec" + EncryptUtils.getFileNameFromUri(imageMessage));
			}
		}
	}

	/**
	 * The Handler is created when this field is initialised, so onChange runs on the thread that
	 * constructed the fragment. Each change re-queries the chat and reveals "see next" if unread
	 * pings exist and the button is hidden. The fresh cursor is closed before returning.
	 */
	ContentObserver mObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {

			super.onChange(selfChange);

			Cursor c = PingChat.getPingChatCursorByJid(mTalkingWithJid);

			if (c.moveToFirst()) {
				PingChat pc = PingChat.loadFromCursor(c);

				if (pc.unreadMessageCount > 0) {
					if ((getSeeNextView().getVisibility() == View.GONE) || (getSeeNextView().getVisibility() == View.INVISIBLE)) {
						showSeeNextDuringPingFade();
					}
				}
			}

			c.close();
		}

	};
	private String mExtraTextMessage = null;

	/**
	 * Must run after onCreate, since it reads mSherlockFragmentActivity for the application
	 * context. It also needs mView, because several view getters run here. It ends by starting the
	 * display through seeMessage, directly or after a status download.
	 */
	private void handleArguments() {
		Bundle bundle = getArguments();

		String textMessage = bundle.getString(EXTRA_MESSAGE);
		// A missing caption becomes empty text, so seeMessage hides the caption group instead of
		// failing on null.
		if (textMessage == null) {
			textMessage = "";
		}

		mExtraTextMessage = textMessage;

		imageMessage = bundle.getString(EXTRA_IMAGE);
		imageMessageExternal = bundle.getString(EXTRA_IMAGE_EXTERNAL);
		mShowSeconds = bundle.getFloat(EXTRA_TIME_TO_SHOW, 3f);
		mTalkingWithJid = bundle.getString(EXTRA_TALKING_JID);
		mContext = mSherlockFragmentActivity.getApplicationContext();
		mIsStatus = bundle.getBoolean(EXTRA_IS_STATUS, false);

		if (bundle.containsKey(EXTRA_MESSAGE_ID)) {
			mMessageId = bundle.getString(EXTRA_MESSAGE_ID);
		}

		if (bundle.containsKey(EXTRA_PATH)) {
			mPathImage = bundle.getString(EXTRA_PATH);
		}

		if (!isWarningView()) {
			getTooltipsArea().setVisibility(View.VISIBLE);
		} else {
			getTooltipsArea().setVisibility(View.GONE);
		}

		mIsMine = bundle.getBoolean(EXTRA_IS_MINE, false);
		mDoTimeout = bundle.getBoolean(EXTRA_DO_TIMEOUT, true);

		// The settings menu, with delete, save and memories, is offered only for the user's own
		// pings, not for statuses.
		if (mIsMine && !mIsStatus) {
			getSettingsView().setVisibility(View.VISIBLE);
		} else {
			getSettingsView().setVisibility(View.GONE);
		}

		mHasNext = bundle.getBoolean(EXTRA_HAS_NEXT, false);
		// Chooses the "see next" icon variant with sound in prepareSeeNextReplyHolder.
		mNextHasSound = bundle.getBoolean("second", false);
		mIsTextBoxDisabled = bundle.getBoolean(EXTRA_TEXT_BOX_DISABLED, false);

		prepareSeeNextReplyHolder();

		if (bundle.containsKey("bg_color")) {
			getTextArea().setBackgroundColor(android.graphics.Color.parseColor(bundle.getString("bg_color")));
		}

		// The font colour is chosen only when the key is present. Without it, mUseDarkFont is
		// false, and positionTextView later uses white text when the text box is disabled.
		if (bundle.containsKey("use_dark_font")) {
			mUseDarkFont = bundle.getBoolean("use_dark_font", true);
			if (!mUseDarkFont) {
				getTextMessageView().setTextColor(Color.WHITE);
			} else {
				getTextMessageView().setTextColor(Color.BLACK);
			}
		} else {
			mUseDarkFont = false;
		}

		mTextPosX = bundle.getString("text_positionx");
		mTextPosY = bundle.getString("text_positiony");
		mTextRotation = bundle.getString("text_rotation");
		mTextScale = bundle.getString("text_scale");
		mTextTemplate = bundle.getString("text_template");

		getTextArea().setBackgroundColor(0);

		mImageFilter = bundle.getString("image_filter");

		// The song download starts here, while the arguments are read. Playback waits until the
		// download succeeds and stops if viewing has ended. For statuses, playMusic itself refuses
		// to create a player until mStatusMayShow is true.
		if (bundle.containsKey(EXTRA_SONG_ENTRY)) {
			mSongEntry = (ITunesSongEntry) bundle.getParcelable(EXTRA_SONG_ENTRY);

			if (!isScreenshot() && !isFailedUpload()) {
				C9IMAudioDownloadManager.getInstance_2().download(Uri.parse(mSongEntry.mediaLink), new C9IMDownloadManagerListener() {

					@Override
					public void downloadDidHaveProgress(Uri audioUri, Integer progress, Cloud9Message message) {

					}

					@Override
					public void downloadFinishedWithSuccess(Uri audioUri, File cacheFile, Cloud9Message message) {
						if (!doneViewing) {
							playMusic(cacheFile.getAbsolutePath());
						}
					}

					@Override
					public void downloadFinishedWithError(Uri audioUri, Cloud9Message message) {

					}
				}, null, true);

				loadMusicData(mView.findViewById(R.id.songDetails), mSongEntry.artist, mSongEntry.thumbLink, mSongEntry.trackName, mSongEntry.iTunesLink);
			}
		}

		// A status is loaded by its id plus the username and server parts of the jid. If the media
		// is not ready yet, the status is reloaded after the download so that seeMessage receives
		// the new media URI instead of the stale one from the arguments.
		if (mIsStatus) {
			mStatus24 = Status24.loadFromCursor(mMessageId, User.breakJID(mTalkingWithJid, User.JID_PARTS.JID_USERNAME_PART), User.breakJID(mTalkingWithJid, User.JID_PARTS.JID_SERVER_PART));
			
			if (mStatus24.getIsReadyToShow()) {
				seeMessage(new SpannableString(textMessage), imageMessage);
			} else {
				final String textMessageFinal = textMessage;
				mStatus24.downloadIfNeeded(new Status24Manager.StatusDownloaderListener() {

					@Override
					public void downloadHasFinished(Status24 status) {
						mStatus24 = Status24.loadFromCursor(mMessageId, User.breakJID(mTalkingWithJid, User.JID_PARTS.JID_USERNAME_PART), User.breakJID(mTalkingWithJid, User.JID_PARTS.JID_SERVER_PART));
						imageMessage = mStatus24.getMessage().getMediaUri();
						seeMessage(new SpannableString(textMessageFinal), imageMessage);
					}
				});
			}
		} else {
			seeMessage(new SpannableString(textMessage), imageMessage);
		}

	}

	/**
	 * Makes the song panel visible. Tapping it opens the song link with an ACTION_VIEW intent, and
	 * the thumbnail is loaded through the image loader with memory and disk caching, stretched to
	 * the view. The artist and track text is selected so that a marquee can scroll it.
	 */
	private void loadMusicData(View view, String artist, String thumbLink, String trackName, final String iTunesLink) {
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iTunesLink));
				startActivity(browserIntent);
			}
		});

		ImageView songImage = (ImageView) view.findViewById(R.id.songDetailImage);

		DisplayImageOptions displayITunesPhotoOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();

		ImageLoader.getInstance().displayImage(thumbLink, songImage, displayITunesPhotoOptions, ImageUtils.getBasicImageLoadingListener("PingCameraImageFragmentViewer"));

		C9IMTextView songArtistAndTrack = (C9IMTextView) view.findViewById(R.id.songDetailArtistAndTrack);
		songArtistAndTrack.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
		songArtistAndTrack.setText(artist + " - " + trackName);
		songArtistAndTrack.setSelected(true);
		TextView tmp = new TextView(songArtistAndTrack.getContext());
		tmp.setTypeface(songArtistAndTrack.getTypeface());
		tmp.setTextSize(songArtistAndTrack.getTextSize());
		tmp.setText(songArtistAndTrack.getText());
		tmp.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.EXACTLY);
		tmp.measure(widthMeasureSpec, heightMeasureSpec);
		int tw = tmp.getMeasuredWidth();
		int vw = songArtistAndTrack.getMeasuredWidth();

		if (tw <= vw) {
			songArtistAndTrack.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		} else {
			songArtistAndTrack.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		}

		Utils.getWidthOfSingleLineTextView(songArtistAndTrack);
		Utils.getDisplayWidth(getActivity());

		C9IMTextView songDetailView = (C9IMTextView) view.findViewById(R.id.songDetailView);
		songDetailView.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
	}
	
	private Bitmap image2Blur = null;
	
	/**
	 * Styles and places the caption. Template colours apply unless the text box is disabled; then
	 * only black or white text is used, with no template background. Example: scale 0.8 on a 1080
	 * px display caps the width at 864 px. If x is 50, previewHolder is 900 px wide and the root
	 * is 1080 px, x becomes 41.67, and the centre lands at 450 px.
	 */
	public void positionTextView() {
		// The method is posted from onCreateView and may run after the fragment has detached, so
		// it returns early when there is no activity.
		if (getActivity() == null) {
			return;
		}
		float scale = Float.parseFloat(mTextScale);
		float rotation = Float.parseFloat(mTextRotation);
		PingTemplate template = PingTemplate.getPingTemplateByName(mTextTemplate);
		final C9IMTextView txtView = getTextMessageView();

		if (mIsTextBoxDisabled) {
			txtView.setTextColor(mUseDarkFont ? Color.BLACK : Color.WHITE);
		} else {
			txtView.setTextColor(template.getFontColorColor());
		}

		txtView.setTextSize(template.getFontSizeSize());
		txtView.setTypeface(template.getTypeface());

		if (!mIsTextBoxDisabled) {
			if (template.isIsColor()) {
				mTextBG.setBackgroundColor(template.getBackgroundColorColor());
			} else {
				mTextBG.setBackgroundResource(template.getBackgroundImageSmall());
			}
		}

		Activity act = getActivity();
		int dw = Utils.getDisplayWidth(act);
		txtView.setMaxWidth((int) (dw * scale));

		Double x = Double.valueOf(mTextPosX);
		Double y = Double.valueOf(mTextPosY);

		View v = getView();
		View ph = v.findViewById(R.id.previewHolder);

		x = x * ph.getWidth() / v.getWidth();
		y = y * ph.getHeight() / v.getHeight();

		int centerPointX = (int) ((x / 100.0) * dw);
		int centerPointY = (int) ((y / 100.0) * Utils.getDisplayHeight(act));
		
		// Both margins equal the centre point minus the pixel size of 1000 dp, so the group's
		// top-left corner sits that far above and to the left of the computed centre.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mTextGroup.getLayoutParams());

		final double dpOffset = Utils.convertDpToPixel(1000, mSherlockFragmentActivity);

		lp.topMargin = (int) (centerPointY - dpOffset);
		lp.leftMargin = (int) (centerPointX - dpOffset);

		mTextGroup.setLayoutParams(lp);

		// Reads back the size that the template just set, so the template size must be applied
		// first. Example: 20 px times 0.8 gives 16 px.
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtView.getTextSize() * scale);

		// The rotation group and the background image are rotated separately, by the same angle,
		// so they stay aligned.
		mTextRotationGroup.setRotation(rotation);
		mTextBG.setRotation(rotation);
	}

	/**
	 * Turns off child clipping on this view, if it is a ViewGroup, and on every ancestor that is a
	 * View. The walk stops when a parent is missing or is not a View, as at the top of the
	 * hierarchy.
	 */
	public void disableClipOnParents(View v) {
		if (v.getParent() == null) {
			return;
		}

		if (v instanceof ViewGroup) {
			((ViewGroup) v).setClipChildren(false);
		}

		if (v.getParent() instanceof View) {
			disableClipOnParents((View) v.getParent());
		}
	}

	/**
	 * Statuses hide the whole button row. Pings get theme drawables and labels, and "see next" is
	 * shown only when the arguments say more pings follow; mObserver can reveal it later.
	 */
	private void prepareSeeNextReplyHolder() {
		if (mIsStatus) {
			getSeeNextReplyHolder().setVisibility(View.GONE);
		} else {
			Drawable seeNext;

			if (mNextHasSound) {
				seeNext = Utils.getDrawableFromTheme(mSherlockFragmentActivity, R.attr.theme_DrawableMediaSeeNextPingsSound);
			} else {
				seeNext = Utils.getDrawableFromTheme(mSherlockFragmentActivity, R.attr.theme_DrawableMediaSeeNextPings);
			}

			getSeeNextImage().setImageDrawable(seeNext);
			getSeeNextTextView().setText(getResources().getString(R.string.see_next_text));
			getReplyTextView().setText(getResources().getString(R.string.reply_text));
			Drawable reply = Utils.getDrawableFromTheme(mSherlockFragmentActivity, R.attr.theme_DrawableMediaReplyPings);
			getReplyImage().setImageDrawable(reply);

			getSeeNextReplyHolder().setVisibility(View.VISIBLE);

			if (mHasNext) {
				getSeeNextView().setVisibility(View.VISIBLE);
			} else {
				getSeeNextView().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The labels and click listeners are built as parallel lists. Delete is always offered, Save
	 * only if the image has not been saved yet, and Add to memories only if the message is not
	 * already a memory. Cancel is added to the labels only, so the label list is one entry longer
	 * than the listener list. Example: saved and already a memory gives labels [Delete, Cancel]
	 * and listeners [delete].
	 */
	private void createMenuDialog(boolean saved) {
		Cloud9Message message = null;
		ContentResolver cr = mSherlockFragmentActivity.getContentResolver();
		Cursor c = mSherlockFragmentActivity.getContentResolver().query(MessageContract.CONTENT_URI, null, "packet_id=?", new String[] { mMessageId }, null);
		if (c.moveToFirst()) {
			message = Cloud9Message.loadFromCursor(c);
		}
		c.close();

		// If no message row matches the packet id, the memory check is skipped and the Add to
		// memories entry is offered.
		if (message != null) {
			mIsMemory = MemoriesManager.getInstance().isMemory(message, cr, "i");
		} else {
			mIsMemory = false;
		}

		ArrayList<View.OnClickListener> mListeners = new ArrayList<View.OnClickListener>();

		Resources res = getResources();

		ArrayList<String> items = new ArrayList<String>();

		items.add(res.getString(R.string.delete));

		mListeners.add(mDeleteClickListener);

		if (!saved) {
			items.add(res.getString(R.string.save_gallery));
			mListeners.add(mSaveToGalleryClickListener);
		}

		if (!mIsMemory) {
			items.add(res.getString(R.string.add_memories));
			mListeners.add(mAddToMemoriesClickListener);
		}

		items.add(res.getString(R.string.cancel));

		CharSequence[] itemsNames = items.toArray(new CharSequence[items.size()]);
		Utils.genericMenuCreation(mSherlockFragmentActivity, itemsNames, mListeners);
	}

	/**
	 * Yes shows an indeterminate progress dialog and starts the background deletion. The dialog
	 * stays up until statusRemoved or statusFailedToRemove dismisses it. No only closes the
	 * confirmation.
	 */
	private Utils.YesNoDialogListener yesNoListener = new Utils.YesNoDialogListener() {

		@Override
		public void yesPressed(DialogInterface dialog) {
			ringProgressDialog = new ProgressDialog(PingCameraImageFragmentViewer.this.mSherlockFragmentActivity);
			ringProgressDialog.setMessage(getResources().getString(R.string.deleting));
			ringProgressDialog.setCancelable(true);
			ringProgressDialog.setIndeterminate(true);
			ringProgressDialog.show();
			deleteStatus24(mMessageId, self, mPathImage);
		}

		@Override
		public void noPressed(DialogInterface dialog) {
			dialog.dismiss();
		}

	};

	private void showAlertDialog() {
		Utils.addYesNoCustomTitleDialog(mSherlockFragmentActivity, getResources().getString(R.string.delete_confirmation), R.layout.alert_dialog_builder_title, yesNoListener);
	}

	private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			showAlertDialog();
		}
	};

	private View.OnClickListener mAddToMemoriesClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			addToMemories(false);
		}
	};

	private View.OnClickListener mSaveToGalleryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			saveToGallery();
		}
	};

	/**
	 * On success it sets mIsMemory, so the next settings menu leaves out Add to memories.
	 */
	private MemoriesManager.MemoriesManagerInterfaceListener mMemoriesListener = new MemoriesManager.MemoriesManagerInterfaceListener() {

		@Override
		public void memoryAdded(Cloud9Message message, Memory memory) {
			Utils.simpleNotification(mContext, R.string.memories_add_success);

			mIsMemory = true;
		}

		@Override
		public void memoryFailedToAdd(Cloud9Message message) {
			Utils.simpleNotification(mContext, R.string.memories_add_failed);
		}

		@Override
		public void memoriesRemoved(List<Memory> memories) {

		}

		@Override
		public void memoriesFailedToRemove(List<Memory> memories) {

		}

	};

	private boolean mSaved = false;
	private boolean mIsMemory = false;
	/**
	 * Seconds from EXTRA_TIME_TO_SHOW. The display paths round it before calling markAsSeenTimer,
	 * so 2.6 becomes 3.
	 */
	private float mShowSeconds = 0f;

	/**
	 * The image loader shows this icon when the download fails.
	 */
	private DisplayImageOptions imageDisplayOptions = ImageUtils.getBasicImageDisplayOptions(R.drawable.cloud_images_download_failed_icon);

	/**
	 * Handles the image-loader fallback in seeMessage. On completion it repeats the steps of the
	 * direct-decode path: optional filter, caption fade-in, marking the file for deletion, the
	 * background task and marking as seen, except for failed uploads.
	 */
	private ImageLoadingListener imageLoadedListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			image2Blur = loadedImage;
			
			// "none", in any letter case, or a missing filter shows the bitmap unchanged. Any
			// other name is applied through GPUImage to a filtered copy.
			if (mImageFilter != null && !mImageFilter.equalsIgnoreCase("none")) {
				GPUImage gpi = new GPUImage(getActivity());
				gpi.setImage(loadedImage);
				gpi.setFilter(PingTemplate.getFilterByName(getActivity(), mImageFilter));
				getPingImage().setImageBitmap(gpi.getBitmapWithFilterApplied());
			} else {
				getPingImage().setImageBitmap(loadedImage);
			}
			
			showIcons();

			isToDelete = true;

			blurImageLoader.start();
			if (!isFailedUpload()) {
				markAsSeenTimer(Math.round(mShowSeconds));
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

	/**
	 * Runs in the background once an image is shown; onPostExecute puts its result into the
	 * background image view.
	 */
	private C9IMAsyncTask<Void, Void, Bitmap> blurImageLoader = new C9IMAsyncTask<Void, Void, Bitmap>() {

		@Override
		protected Bitmap doInBackground() throws Exception {
			return null;
		}

		@Override
		protected void onPostExecute(Exception exception, final Bitmap bmpBlurred) {
			getPingBackgroundImage().setImageBitmap(bmpBlurred);
		}
	};

	/**
	 * Set once an image has been displayed. onDestroy then deletes the decrypted copy of a ping.
	 */
	private boolean isToDelete = false;
	/**
	 * Recorded in onPause and consumed by resumeMediaPlayer. shutdownMediaPlayer clears it, so a
	 * released player is not resumed.
	 */
	private boolean wasPlaying = false;

	private ITunesSongEntry mSongEntry = null;
	private C9IMMusicMediaPlayer mediaPlayer = null;
	private Status24 mStatus24 = null;

	/**
	 * Sets the emoji-converted caption and picks an image source. Pings that did not fail to
	 * upload read the decrypted file. If that file is missing and decoding has not finished, it
	 * shows the spinner and returns; endedDecoding then calls playAfterDecoding. Statuses and
	 * failed uploads read imageMessage as a file URI. The early return leaves isShowingStatus
	 * false, so showStatusIfNotShowing can still trigger the display.
	 */
	private void seeMessage(Spannable wordtoSpan, String imageMessage) {

		getTextMessageView().setText(EmojiUtils.getInstance().emojifyTaggedText(wordtoSpan.toString()));

		if (getTextMessageView().length() == 0) {
			mTextGroup.setVisibility(View.GONE);
		}

		long sizeOfImagePath;
		String imagePath;
		if (!mIsStatus && !isFailedUpload()) {
			imagePath = Config.getFilePath("/dec" + EncryptUtils.getFileNameFromUri(imageMessage));
			File cacheFile = new File(imagePath);
			if (cacheFile != null && cacheFile.exists()) {
				sizeOfImagePath = cacheFile.length();
			} else {
				sizeOfImagePath = 0l;
			}

			// Not decoded yet: wait for endedDecoding()
			if (!cacheFile.exists() && !mIsDecoded) {
				mIsToPlayAfterDecoding = true;
				mProgressContainer.setVisibility(View.VISIBLE);
				return;
			}
		} else {
			// File(URI) accepts only an absolute hierarchical "file:" URI and throws
			// IllegalArgumentException for anything else, so imageMessage must have that form
			// here.
			File fileOfImagePath = new File(URI.create(imageMessage));
			sizeOfImagePath = fileOfImagePath.length();
			imagePath = fileOfImagePath.getAbsolutePath();
		}

		final String fImagePath = imagePath;
		final long fSizeOfImagePath = sizeOfImagePath;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(fImagePath, options);

		// A file is shown directly only when it decodes and is larger than 90000 bytes. Example: a
		// 120 KB file is decoded here, while a 60 KB file, or one that does not decode, goes to
		// the image loader.
		if (bitmap != null && fSizeOfImagePath > 90000) {
			image2Blur = bitmap;
			if (mImageFilter != null && !mImageFilter.equalsIgnoreCase("none") && getActivity() != null) {
				GPUImage gpi = new GPUImage(getActivity());
				gpi.setImage(bitmap);
				gpi.setFilter(PingTemplate.getFilterByName(getActivity(), mImageFilter));
				getPingImage().setImageBitmap(gpi.getBitmapWithFilterApplied());
			} else {
				getPingImage().setImageBitmap(bitmap);
			}

			new AutoRunnable() {
				public void run() {
					showIcons();
				}
			};

			isToDelete = true;
			blurImageLoader.start();

			if (!isFailedUpload()) {
				markAsSeenTimer(Math.round(mShowSeconds));
			}
		} else {
			File file = mImageLoader.getDiscCache().get(imageMessage);
			// A disk-cache entry of 90000 bytes or less is logged, then removed from both caches
			// under both keys. This forces the loader below to fetch the image again instead of
			// reusing that entry.
			if (file != null && file.exists() && file.length() <= 90000) {
				try {
					FileUtils.log2LiquidFileSizeDebugging(imageMessage, file.length());
					MemoryCacheUtils.removeFromCache(imageMessage, ImageLoader.getInstance().getMemoryCache());
					DiskCacheUtils.removeFromCache(imageMessage, ImageLoader.getInstance().getDiscCache());
					MemoryCacheUtils.removeFromCache(fImagePath, ImageLoader.getInstance().getMemoryCache());
					DiskCacheUtils.removeFromCache(fImagePath, ImageLoader.getInstance().getDiscCache());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			mImageLoader.displayImage(imageMessage, getPingImage(), imageDisplayOptions, imageLoadedListener);
		}
		
		isShowingStatus = true;
	}

	boolean isShowingStatus = false;

	/**
	 * Lets a status that arrives later be shown with the caption saved by handleArguments. It does
	 * nothing once a display path has run.
	 */
	public void showStatusIfNotShowing(Status24 status24) {
		if (!isShowingStatus) {
			mStatus24 = status24;
			imageMessage = mStatus24.getMessage().getMediaUri();
			seeMessage(new SpannableString(mExtraTextMessage), imageMessage);
		}
	}

	public void markAsSeenTimer(final int showSeconds) {
		markAsSeen();
	}

	/**
	 * Plain pings are reported to the host at once. Statuses are reported only while the host
	 * allows them to show.
	 */
	public void markAsSeen() {
		if (mSherlockFragmentActivity != null && (!mIsStatus || mStatusMayShow)) {
			((ReadStatusInterface) mSherlockFragmentActivity).markAsSeen();
		}
	}

	/**
	 * Closes the viewer, keeping "see next" on screen for at least 2 seconds. Example: shown 500
	 * ms ago gives a delay of 1500 ms; shown 3 s ago, or never shown, gives a delay of 0.
	 */
	private void closePingReader() {
		Date currentDate = new Date();
		long now = currentDate.getTime();
		long differenceInMilliseconds = now - mSeeNextTimeAppeared;

		long delay = 0;

		// Wait until at least 2 seconds have passed since "see next" appeared
		if (differenceInMilliseconds <= (1000 * 2)) {
			delay = ((1000 * 2) - differenceInMilliseconds);
		}

		new AutoRunnable(delay) {
			@Override
			public void run() {
				doneViewing();
			}
		};
	}

	private boolean mPressed;

	/**
	 * Synchronized, so concurrent closes run one after the other. Both buttons stop taking clicks
	 * first. It returns early only when viewing is already done and a button was pressed;
	 * otherwise it stops the music and backs out of the activity.
	 */
	private synchronized void doneViewing() {
		getSeeNextView().setClickable(false);
		getReplyView().setClickable(false);

		if (doneViewing && mPressed) {
			return;
		}

		doneViewing = true;
		
		shutdownMediaPlayer();

		onBackPressed();
	}

	/**
	 * The three arguments travel as the task's parameter array, and doInBackground casts them by
	 * position: 0 is the status id, 1 the viewer, 2 the path. start must pass them in that order.
	 */
	public void deleteStatus24(String statusId, PingCameraImageFragmentViewer videoViewer, String pathImage) {
		C9IMAsyncTask<Object, Void, Void> sendTask = new C9IMAsyncTask<Object, Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				String idStatus = (String) getParams()[0];

				Status24Manager.getInstance().deleteStatus24(idStatus, (PingCameraImageFragmentViewer) getParams()[1], (String) getParams()[2]);
				return null;
			}

			@Override
			protected void onPostExecute(Exception exception, Void result) {
			}

		};

		sendTask.setTaskName("DeleteStatus24");
		sendTask.start(statusId, videoViewer, pathImage);
	}

	/**
	 * Requires ringProgressDialog to have been created by the delete confirmation. It drops the
	 * image from the memory cache, dismisses the dialog, notifies the user and finishes the
	 * activity; the failure callback also finishes it.
	 */
	@Override
	public void statusRemoved(String statusId, String path) {
		MemoryCacheUtils.removeFromCache(mPathImage, ImageLoader.getInstance().getMemoryCache());
		ringProgressDialog.dismiss();
		Utils.simpleNotification(mSherlockFragmentActivity, R.string.success_remove);
		mSherlockFragmentActivity.finish();
	}

	@Override
	public void statusFailedToRemove(String statusId, String path) {
		ringProgressDialog.dismiss();
		Utils.simpleNotification(mSherlockFragmentActivity, R.string.failed_remove);
		mSherlockFragmentActivity.finish();
	}

	/**
	 * Loads the full bitmap through the image loader, possibly from its cache, and saves it when
	 * loading completes. A load failure dismisses the dialog and reports the failure, but only
	 * while the dialog is still showing.
	 */
	public void saveToGallery() {
		ringProgressDialog = new ProgressDialog(mSherlockFragmentActivity);
		ringProgressDialog.setMessage(getResources().getString(R.string.saving));
		ringProgressDialog.setCancelable(true);
		ringProgressDialog.setIndeterminate(true);
		ringProgressDialog.show();
		mImageLoader.loadImage(imageMessage, imageDisplayOptions, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
					ringProgressDialog.dismiss();
					Utils.simpleNotification(mSherlockFragmentActivity, R.string.failed_save);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

				saveBitmaponFile(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});

	}

	/**
	 * mSaved changes only on success, so after a failed save the menu still offers Save.
	 */
	public void saveBitmaponFile(Bitmap bitmap) {
		boolean saved = FileUtils.saveToGallery(bitmap, mSherlockFragmentActivity);

		if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
			ringProgressDialog.dismiss();
		}

		if (saved) {
			mSaved = true;
		}
	}

	/**
	 * isStatus selects the status table, matched by status_id, or the message table, matched by
	 * packet_id. The memory uses the bitmap currently on screen, so the image view must hold a
	 * BitmapDrawable, as setImageBitmap produces. If no row matches, nothing is added.
	 */
	private void addToMemories(boolean isStatus) {
		MemoriesManager manager = MemoriesManager.getInstance();
		ContentResolver cr = mSherlockFragmentActivity.getContentResolver();
		Cursor c;
		if (isStatus) {
			c = mSherlockFragmentActivity.getContentResolver().query(Status24Contract.CONTENT_URI, null, "status_id=?", new String[] { mMessageId }, null);
		} else {
			c = mSherlockFragmentActivity.getContentResolver().query(MessageContract.CONTENT_URI, null, "packet_id=?", new String[] { mMessageId }, null);
		}
		if (c.moveToFirst()) {
			Cloud9Message message = isStatus ? Status24.loadFromCursor(c, cr).getMessage() : Cloud9Message.loadFromCursor(c);
			manager.addMemoryForMessage(message, imageMessageExternal, ((BitmapDrawable) getPingImage().getDrawable()).getBitmap(), mMemoriesListener, cr);
		}
		c.close();
	}

	/**
	 * Stamps the time used by closePingReader. It installs a LayoutTransition on the button row so
	 * the button animates in.
	 */
	private void showSeeNextDuringPingFade() {
		if (mFadeFinished) {
			return;
		}

		Date currentDate = new Date();
		mSeeNextTimeAppeared = currentDate.getTime();

		getSeeNextReplyHolder().setLayoutTransition(new LayoutTransition());
		getSeeNextView().setVisibility(View.VISIBLE);
	}

	/**
	 * Fades the caption group from transparent to opaque over DURATION_ANIMATION_ICONS
	 * milliseconds.
	 */
	private void showIcons() {
		ObjectAnimator.ofFloat(mTextGroup, "alpha", 0.0f, 1.0f).setDuration(DURATION_ANIMATION_ICONS).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ping_back_button:
				onBackPressed();
				break;
			case R.id.settings:
				createMenuDialog(mSaved);
				break;
		}
	}

	/**
	 * Cancels any pending task and records the press. doneViewing is set, and the activity's back
	 * handling runs, only when an activity is attached.
	 */
	protected void onBackPressed() {
		if (mTask != null) {
			mTask.cancel(true);
		}

		mPressed = true;

		Activity activity = mSherlockFragmentActivity;
		if (activity != null) {
			doneViewing = true;
			activity.onBackPressed();
		}
	}

	/**
	 * A second press is ignored through mPressed. The first press only cancels the pending task
	 * and records itself.
	 */
	@Override
	public void animateandSeeNext() {
		if (mPressed) {
			return;
		}

		if (mTask != null) {
			mTask.cancel(true);
		}

		mPressed = true;
	}

	/**
	 * Like animateandSeeNext, but without the early return on a repeated press.
	 */
	@Override
	public void reply() {
		if (mTask != null) {
			mTask.cancel(true);
		}

		mPressed = true;
	}

	private boolean mDoTimeout;

	/**
	 * Marks decoding as finished, so a later seeMessage no longer waits. If seeMessage already
	 * returned early to wait, the display is resumed on the UI thread through playAfterDecoding.
	 */
	@Override
	public void endedDecoding(String mediaUri) {
		mIsDecoded = true;
		if (mProgressContainer != null) {
			mProgressContainer.setVisibility(View.GONE);
		}
		if (mIsToPlayAfterDecoding) {
			mSherlockFragmentActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					playAfterDecoding();

				}
			});
		}
	}

	/**
	 * Reads the decrypted file at the same path that seeMessage checks. Unlike seeMessage, it has
	 * no size threshold; if the file does not decode, nothing is displayed.
	 */
	private void playAfterDecoding() {
		String imagePath = Config.getFilePath("/dec" + EncryptUtils.getFileNameFromUri(imageMessage));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		
		if (bitmap != null) {
			image2Blur = bitmap;
			if (mImageFilter != null && !mImageFilter.equalsIgnoreCase("none")) {
				GPUImage gpi = new GPUImage(mSherlockFragmentActivity);
				gpi.setImage(bitmap);
				gpi.setFilter(PingTemplate.getFilterByName(getActivity(), mImageFilter));
				getPingImage().setImageBitmap(gpi.getBitmapWithFilterApplied());
			} else {
				getPingImage().setImageBitmap(bitmap);
			}
			showIcons();

			isToDelete = true;

			blurImageLoader.start();
			if (!isFailedUpload()) {
				markAsSeenTimer(Math.round(mShowSeconds));
			}
		}

	}

	/**
	 * This and the following getters look views up in mView on first use and keep them. They must
	 * not be called before onCreateView has assigned mView.
	 */
	private C9IMTextView getTextMessageView() {
		if (mTextMessage == null) {
			mTextMessage = (C9IMTextView) mView.findViewById(R.id.ping_image_text);
		}

		return mTextMessage;
	}

	private View getTextArea() {
		if (mTextArea == null) {
			mTextArea = mView.findViewById(R.id.ping_text_area);
		}

		return mTextArea;
	}

	private ImageView getPingImage() {
		if (mPingImage == null) {
			mPingImage = (ImageView) mView.findViewById(R.id.ping_image_area);
		}

		return mPingImage;
	}
	
	private ImageView getPingBackgroundImage() {
		if (mPingBackgroundImage == null) {
			mPingBackgroundImage = (ImageView) mView.findViewById(R.id.background_image_area);
		}

		return mPingBackgroundImage;
	}

	/**
	 * StateListDrawable uses the first state set that matches. The empty set matches every state,
	 * so it is added after the pressed state, as the fallback.
	 */
	private ImageView getPingBack() {
		if (mPingBack == null) {
			mPingBack = (ImageView) mView.findViewById(R.id.ping_back_button);

			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(R.drawable.c9im_ping_receive_photo_back_btn_p));
			states.addState(new int[] {}, getResources().getDrawable(R.drawable.c9im_ping_receive_photo_back_btn));
			mPingBack.setImageDrawable(states);
		}

		return mPingBack;
	}

	private RelativeLayout getTooltipsArea() {
		if (mToolTipsArea == null) {
			mToolTipsArea = (RelativeLayout) mView.findViewById(R.id.tooltips_area);
		}

		return mToolTipsArea;
	}

	private ImageView getSettingsView() {
		if (mSettings == null) {
			mSettings = (ImageView) mView.findViewById(R.id.settings);
		}

		return mSettings;
	}

	private LinearLayout getSeeNextReplyHolder() {
		if (mSeeNextReplyHolder == null) {
			mSeeNextReplyHolder = (LinearLayout) mView.findViewById(R.id.button_holder);
		}

		return mSeeNextReplyHolder;
	}

	private RelativeLayout getSeeNextView() {
		if (mSeeNextView == null) {
			mSeeNextView = (RelativeLayout) mView.findViewById(R.id.see_next_button);
		}

		return mSeeNextView;
	}

	private RelativeLayout getReplyView() {
		if (mReplyView == null) {
			mReplyView = (RelativeLayout) mView.findViewById(R.id.ping_reply_button);
		}

		return mReplyView;
	}

	private ImageView getSeeNextImage() {
		if (mSeeNextImage == null) {
			mSeeNextImage = (ImageView) mView.findViewById(R.id.ping_see_next_image);
		}

		return mSeeNextImage;
	}
	
	private ImageView getReplyImage() {
		if (mReplyImage == null) {
			mReplyImage = (ImageView) mView.findViewById(R.id.ping_reply_image);
		}

		return mReplyImage;
	}

	private TextView getSeeNextTextView() {
		if (mSeeNextTextView == null) {
			mSeeNextTextView = (TextView) mView.findViewById(R.id.ping_see_next_text);
		}

		return mSeeNextTextView;
	}


	private TextView getReplyTextView() {
		if (mReplyTextView == null) {
			mReplyTextView = (TextView) mView.findViewById(R.id.ping_reply_text);
		}

		return mReplyTextView;
	}

	/**
	 * Releases any previous player first, so repeated downloads do not stack players. A looping
	 * player is created only if the fragment is a ping or a status allowed to show. The prepared
	 * listener checks again before starting. For a status it starts the progress timer with the
	 * track length in milliseconds: a 30000 ms track reaches 0.5 at 15 s and moves to the next
	 * status at 30 s. Errors are logged and leave no player playing.
	 */
	public void playMusic(String path) {
		try {
			shutdownMediaPlayer();			

			if (!mIsStatus || mStatusMayShow) {
				mediaPlayer = new C9IMMusicMediaPlayer();
				mediaPlayer.setLooping(true);
				mediaPlayer.setDataSource(path);
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {				   
				    public void onPrepared(MediaPlayer mp) {
							if (!mIsStatus || mStatusMayShow) {
								mp.start();
								if (mIsStatus) {
									startTimer(mp.getDuration());
								}
							}
					    }
					});
				mediaPlayer.prepare();
			}			
		} catch (Exception e) {
			Log.e(TAG, "error playing music", e);
		}
	}
	
	/**
	 * A MediaPlayer that has been stopped must be prepared again before start. prepareAsync does
	 * this without blocking, and playback begins in the listener if still allowed. Requires
	 * mediaPlayer to be non-null.
	 */
	public void startPlayingAfterPreparing() {
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {				   
		    public void onPrepared(MediaPlayer mp) {
					if (!mIsStatus || mStatusMayShow) {
						mp.start();
					}
			    }
			});
		mediaPlayer.prepareAsync();
	}

	/**
	 * Resumes only a song that was playing at the last pause, and clears the flag so a second
	 * resume does nothing.
	 */
	public void resumeMediaPlayer() {
		if ((mediaPlayer != null) && !mediaPlayer.isPlaying() && wasPlaying) {
			startPlayingAfterPreparing();
			wasPlaying = false;
		}
	}
	
	/**
	 * stop keeps the player object, which then needs startPlayingAfterPreparing to play again.
	 */
	public void stopMediaPlayer() {
		if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}
	
	/**
	 * Releases the player completely and nulls it, so the other media methods treat it as absent.
	 */
	public void shutdownMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			wasPlaying = false;
		}
	}
	
	@Override
	public void onPause() {
		// Recorded before stopping, because after stop isPlaying reports false and the resume
		// would be lost.
		wasPlaying = (mediaPlayer != null) && mediaPlayer.isPlaying();
		
		stopMediaPlayer();
			
		super.onPause();
	}

	@Override
	public void onStop() {
		// Stops playback again at onStop; the playing state was already recorded in onPause.
		stopMediaPlayer();
		super.onStop();
	}

}
