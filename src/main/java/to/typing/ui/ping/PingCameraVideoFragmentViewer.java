/*
 * Plays a received ping video or a 24-hour status video inside a reader activity, with its caption
 * drawn over it. onActivityCreated reads the fragment arguments, then seeMessage and playVideo
 * pick the local file. If that file is not ready, the fragment waits for endedDecoding or a
 * download callback. Message 1 on handler then sets up MUVideoPlayerView, or rewinds it on later
 * requests. For statuses, setStatusMayShow gates playback, and startTimer drives the reader's
 * progress bar and moves to the next page. The settings menu on your own pings offers delete, save
 * to gallery and add to memories, each reporting back through a listener.
 */
package to.typing.ui.ping;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

import to.typing.Config;
import to.typing.Flags;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.MessageContract;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.core.memories.MemoriesManager;
import to.typing.core.memories.Memory;
import to.typing.core.ping.PingChat;
import to.typing.core.status24.Status24;
import to.typing.core.widgets.Cloud9Message;
import to.typing.ui.status.StatusReaderFragment;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.C9IMVideoDownloadManager;
import to.typing.util.EmojiUtils;
import to.typing.util.EncryptUtils;
import to.typing.util.FileUtils;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.MUVideoPlayerView;
import to.typing.util.PingTemplate;
import to.typing.util.Utils;

public class PingCameraVideoFragmentViewer extends PingCameraFragmentViewer implements C9IMDownloadManagerListener, Status24Manager.Status24ManagerInterfaceListener,
		StatusReaderFragment {
	private static final String TAG = "PingCameraVideoFragmentViewer";
	/**
	 * Keys read from the fragment arguments in onActivityCreated; other keys there (bg_color,
	 * use_dark_font, text_positionx and the like) are written as literal strings.
	 */
	public static final String EXTRA_MESSAGE = "text";
	public static final String EXTRA_VIDEO = "image";
	public static final String EXTRA_VIDEO_EXTERNAL = "video_external";
	public static final String EXTRA_TALKING_JID = "talking_jid";
	public static final String EXTRA_TALKING_NAME = "talking_name";
	public static final String EXTRA_IS_MUSIC_VIDEO = "isMusicVideo";
	public static final String EXTRA_TRACKNAME = "track_name";
	public static final String EXTRA_ARTIST = "artist";
	public static final String EXTRA_ARTIST_ID = "artist_id";
	public static final String EXTRA_IS_STATUS = "is_status_camera";
	public static final String EXTRA_HAS_NEXT = "see_next";
	/**
	 * Length in milliseconds of the caption alpha fade run by showIcons once the player is
	 * prepared.
	 */
	private static final int DURATION_ANIMATION_ICONS = 200;
	public static final String EXTRA_MESSAGE_ID = "message_id_image";
	public static final String EXTRA_ITUNESLINK = "itunes";
	public static final String EXTRA_THUMBLINK = "thumb_link";
	public static final String EXTRA_IS_MINE = "is_mine_video";
	public static final String EXTRA_TEXT_BOX_DISABLED = "extra_text_box_video_disabled";
	public static final String EXTRA_DO_TIMEOUT = "do_timeout";
	/**
	 * Holds the chat-row cursor for mTalkingWithJid only so mObserver stays registered; onResume
	 * replaces it and onDestroy closes it.
	 */
	private Cursor mCursor;
	/**
	 * On each change it checks the chat's unread count and reveals the hidden "see next" button
	 * when new messages have arrived during viewing.
	 */
	ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Queries a fresh cursor instead of reading mCursor, reads only its first row, and
			// closes it before returning.
			Cursor c = PingChat.getPingChatCursorByJid(mTalkingWithJid);
			if (c.moveToFirst()) {
				PingChat pc = PingChat.loadFromCursor(c);
				if (pc.unreadMessageCount > 0) {
					if (getSeeNextView().getVisibility() == View.GONE
							|| getSeeNextView().getVisibility() == View.INVISIBLE) {
						showSeeNextDuringPingFade();
					}
				}
			}
			c.close();
		}
	};
	private View mView;
	private boolean mFadeFinished;
	private long mSeeNextTimeAppeared;
	private boolean isToDeleteFile = false;
	private LinearLayout mSeeNextReplyHolder;
	private boolean mNextHasSound;
	private boolean mIsStatus = false;
	private boolean mHasNext = false;
	private boolean mIsMine = false;
	/**
	 * File chosen by playVideo; whether it exists decides between playing at once and starting a
	 * download.
	 */
	private File cacheFile = null;
	private RelativeLayout mSeeNextView;
	private ImageView mSeeNextImage;
	private TextView mSeeNextTextView;
	private RelativeLayout mReplyView;
	private ImageView mReplyImage;
	private TextView mReplyTextView;
	private FragmentActivity mSherlockActivity;
	/**
	 * videoUri drives every local path through EncryptUtils.getFileNameFromUri; videoUriExternal
	 * is only handed to the memories manager.
	 */
	private String videoUri = null;
	private String videoUriExternal = null;
	C9IMVideoDownloadManager mVideoDownloadManager = null;
	Cloud9Message mCloud9Message = null;
	private C9IMTextView mTextMessage;
	private MUVideoPlayerView mPingVideo;
	private ImageView mPingBack;
	private View mTextArea;
	private RelativeLayout mToolTipsArea;
	private RelativeLayout mProgressContainer;
	private String mMessageId;
	/**
	 * Set after a successful gallery save so later settings menus no longer offer Save.
	 */
	private boolean mSaved = false;
	/**
	 * Recomputed each time createMenuDialog runs; also set true by memoryAdded so the option
	 * disappears in the same session.
	 */
	private boolean mIsMemory = false;
	private Context mContext = null;
	private View mSongDetails;
	private View mSongPresentation;
	private ImageView mSettings;
	private String miTunesLink;
	private String mTrackName;
	private String mArtist;
	private String mArtistId;
	private String mThumbLink;
	private boolean mIsMusicVideo;
	private int mDuration;
	private boolean mVideoClick = false;
	/**
	 * False until handler message 1 first configures the player; after that, message 1 rewinds and
	 * restarts instead of setting the path again.
	 */
	private boolean mDidSetVideoPlayer = false;
	private View mTextRotationGroup;
	private View mTextGroup;
	private ImageView mTextBG;
	private boolean mUseDarkFont;
	/**
	 * Caption placement values parsed in positionTextView: positions in percent, a scale factor,
	 * rotation in degrees, and a PingTemplate name.
	 */
	private String mTextPosX;
	private String mTextPosY;
	private String mTextScale;
	private String mTextRotation;
	private String mTextTemplate;
	private boolean mIsTextBoxDisabled;
	/**
	 * Shared by the delete and save flows; the delete dialog stays up until statusRemoved or
	 * statusFailedToRemove dismisses it.
	 */
	ProgressDialog ringProgressDialog;
	/**
	 * Lets anonymous listeners pass this fragment along, since "this" inside them refers to the
	 * listener object.
	 */
	private PingCameraVideoFragmentViewer self;
	/**
	 * Yes shows an indeterminate dialog and starts the background deletion; nothing else happens
	 * until the Status24Manager callbacks arrive.
	 */
	private Utils.YesNoDialogListener yesNoListener = new Utils.YesNoDialogListener() {
		@Override
		public void yesPressed(DialogInterface dialog) {
			ringProgressDialog = new ProgressDialog(mSherlockActivity);
			ringProgressDialog.setMessage(getResources().getString(R.string.deleting));
			ringProgressDialog.setCancelable(true);
			ringProgressDialog.setIndeterminate(true);
			ringProgressDialog.show();
			deleteStatus24(mMessageId, self);
		}

		@Override
		public void noPressed(DialogInterface dialog) {
			dialog.dismiss();
		}
	};
	private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showAlertDialog();
		}
	};
	private View.OnClickListener mAddToMemoriesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addToMemories(mIsStatus);
		}
	};
	private View.OnClickListener mSaveToGalleryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveToGallery();
		}
	};
	/**
	 * Only the add outcomes act: both show a notification through the application context, and
	 * success also marks the video as a memory.
	 */
	private MemoriesManager.MemoriesManagerInterfaceListener mMemoriesListener = new MemoriesManager.MemoriesManagerInterfaceListener() {
		@Override
		public void memoryFailedToAdd(Cloud9Message message) {
			Utils.simpleNotification(mContext, mContext.getResources().getString(R.string.memories_add_failed));
		}

		@Override
		public void memoryAdded(Cloud9Message message, Memory memory) {
			Utils.simpleNotification(mContext, mContext.getResources().getString(R.string.memories_add_success));
			mIsMemory = true;
		}

		@Override
		public void memoriesRemoved(List<Memory> removed) {
		}

		@Override
		public void memoriesFailedToRemove(List<Memory> failed) {
		}
	};
	private boolean mDoTimeout = true;
	/**
	 * True only while the host says this status page may be shown; it gates playback, markAsSeen
	 * and timer ticks.
	 */
	private boolean mStatusMayShow = false;
	private Timer mTimer = null;
	private long mStartTime = 0;
	/**
	 * Remembers the last timer length so a replay through message 1 restarts the progress with the
	 * same duration.
	 */
	private long mMaxTimerDur = 0;

	/**
	 * Acts only when the value changes, so repeated calls with the same value do nothing. Showing
	 * marks the item seen and posts message 1, which either does first-time player setup or
	 * restarts from the beginning. Hiding stops playback and cancels the progress timer.
	 */
	@Override
	public void setStatusMayShow(boolean mayShow) {
		if (mayShow != mStatusMayShow) {
			mStatusMayShow = mayShow;
			if (mayShow) {
				markAsSeen();
				if (mPingVideo != null) {
					handler.sendEmptyMessage(1);
				}
			} else {
				if (mPingVideo != null) {
					mPingVideo.stopPlayback();
				}
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		}
	}

	/**
	 * Ticks every 100 ms on the Timer's own thread. Each tick computes elapsed time over duration,
	 * clamped to [0, 1]. Example: with duration 5000 and 2500 ms elapsed, progress is 0.5; at 5000
	 * ms or later it is 1.0, the timer cancels itself and the reader goes to the next page. Ticks
	 * while the page may not show update nothing, but startTime stays fixed, so the clock keeps
	 * running.
	 */
	private void startTimer(long duration) {
		// Cancels any earlier timer so two timers never drive the same progress bar.
		if (mTimer != null) {
			mTimer.cancel();
		}
		((ReadStatusInterface) mSherlockActivity).setMediaProgress(0.0f);
		mStartTime = System.currentTimeMillis();
		mMaxTimerDur = duration;
		final Timer timer = new Timer();
		// Final copies tie each task to its own timer, start time and duration, so cancel() stops
		// that instance even after mTimer is replaced.
		final long startTime = mStartTime;
		final long maxDur = duration;
		mTimer = timer;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (mSherlockActivity != null && mIsStatus && mStatusMayShow) {
					long now = System.currentTimeMillis();
					final float progress = Math.max(0f,
							(float) Math.min(maxDur, now - startTime) / (float) maxDur);
					if (progress == 1.0f) {
						timer.cancel();
					}
					// The activity update is handed to an AutoRunnable instead of being done
					// directly on the Timer thread.
					new AutoRunnable() {
						@Override
						public void run() {
							ReaderActivity reader = (ReaderActivity) mSherlockActivity;
							reader.setMediaProgress(progress);
							if (progress == 1.0f) {
								reader.goToNext();
							}
						}
					};
				}
			}
		}, 0, 100);
	}

	/**
	 * mContext holds the application context, which the memories listener uses for its
	 * notifications.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		mSherlockActivity = getActivity();
		mContext = mSherlockActivity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_read_video_ping, container, false);
		mTextGroup = mView.findViewById(R.id.ping_video_group);
		mTextRotationGroup = mView.findViewById(R.id.ping_video_rotation_group);
		mTextBG = (ImageView) mView.findViewById(R.id.ping_video_bg);
		mProgressContainer = (RelativeLayout) mView.findViewById(R.id.progress_container);
		getPingVideoView();
		getPingBackView();
		mView.post(new Runnable() {
			@Override
			public void run() {
				positionTextView();
			}
		});
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mSherlockActivity = getActivity();
		Bundle bundle = getArguments();
		mVideoDownloadManager = C9IMVideoDownloadManager.getInstance_2();
		mCloud9Message = new Cloud9Message();
		String textMessage = bundle.getString(EXTRA_MESSAGE);
		videoUri = bundle.getString(EXTRA_VIDEO);
		videoUriExternal = bundle.getString(EXTRA_VIDEO_EXTERNAL);
		mTalkingWithJid = bundle.getString(EXTRA_TALKING_JID);
		mIsMusicVideo = bundle.getBoolean(EXTRA_IS_MUSIC_VIDEO, false);
		miTunesLink = bundle.getString(EXTRA_ITUNESLINK);
		if (mIsMusicVideo) {
			mThumbLink = bundle.getString(EXTRA_THUMBLINK);
			mTrackName = bundle.getString(EXTRA_TRACKNAME);
			mArtist = bundle.getString(EXTRA_ARTIST);
			mArtistId = bundle.getString(EXTRA_ARTIST_ID);
		}
		mIsStatus = bundle.getBoolean(EXTRA_IS_STATUS, false);
		mHasNext = bundle.getBoolean(EXTRA_HAS_NEXT);
		// prepareSeeNextReplyHolder reads mIsStatus, mHasNext and mNextHasSound, so it must run
		// after these three reads.
		mNextHasSound = bundle.getBoolean("second", false);
		prepareSeeNextReplyHolder();
		if (bundle.containsKey(EXTRA_MESSAGE_ID)) {
			mMessageId = bundle.getString(EXTRA_MESSAGE_ID);
		}
		if (!isWarningView()) {
			getToolTipAreaView().setVisibility(View.VISIBLE);
		} else {
			getToolTipAreaView().setVisibility(View.GONE);
		}
		if (bundle.containsKey(EXTRA_IS_MINE)) {
			mIsMine = bundle.getBoolean(EXTRA_IS_MINE);
			// For your own video, the song details sit at the bottom and are raised 85 dp when
			// there is a caption, so they do not overlap it.
			if (mIsMine) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getSongDetailsView().getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				if (textMessage != null && textMessage.length() > 0) {
					int bottom = (int) Utils.convertDpToPixel(85, mSherlockActivity.getApplicationContext());
					params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, bottom);
				}
				getSongDetailsView().setLayoutParams(params);
			}
			// The settings menu (delete/save/memories) is offered only for your own pings, never
			// for statuses.
			if (mIsMine && !mIsStatus) {
				getSettingsView().setVisibility(View.VISIBLE);
			} else {
				getSettingsView().setVisibility(View.GONE);
			}
		}
		if (bundle.containsKey(EXTRA_DO_TIMEOUT)) {
			mDoTimeout = bundle.getBoolean(EXTRA_DO_TIMEOUT);
		}
		// For others' videos, the song details move to the top, to the right of the back button.
		if (!mIsMine) {
			getSettingsView().setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getSongDetailsView().getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.RIGHT_OF, R.id.ping_back_button);
			getSongDetailsView().setLayoutParams(params);
		}
		if (bundle.containsKey("bg_color")) {
			getTextAreaView().setBackgroundColor(Color.parseColor((bundle.getString("bg_color"))));
		}
		// With no use_dark_font key, mUseDarkFont stays false, which positionTextView turns into
		// white text when the text box is disabled.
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
		mIsTextBoxDisabled = bundle.getBoolean(EXTRA_TEXT_BOX_DISABLED, false);
		mTextPosX = bundle.getString("text_positionx");
		mTextPosY = bundle.getString("text_positiony");
		mTextRotation = bundle.getString("text_rotation");
		mTextScale = bundle.getString("text_scale");
		mTextTemplate = bundle.getString("text_template");
		// Clears the text area background to transparent; the caption's visible backing comes from
		// mTextBG in positionTextView.
		getTextAreaView().setBackgroundColor(0);
		seeMessage(new SpannableString(textMessage), videoUri);
		// A JSON error in the watermark data is only printed; it does not stop playback, which
		// seeMessage has already started.
		try {
			showWatermarks(getWatermarkObject(getCloud9Message(mMessageId, mIsStatus)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on the fragment's creating thread; what 1 is the only message it acts on. The first
	 * time, it picks the path the same way playVideo does: for a status, the cached file name as
	 * is; for a failed upload, the file URI itself; otherwise the "/dec"-prefixed decoded copy.
	 * Later messages rewind and replay.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			int pos = msg.what;
			if (pos == 1) {
				if (mDidSetVideoPlayer) {
					mPingVideo.seekToStart();
					mPingVideo.start();
					if (mIsStatus) {
						startTimer(mMaxTimerDur);
					}
				} else {
					String videoPath;
					if (mIsStatus) {
						videoPath = Config.getFilePath(EncryptUtils.getFileNameFromUri(videoUri));
					} else if (isFailedUpload()) {
						File file = new File(URI.create(videoUri));
						videoPath = file.getAbsolutePath();
					} else {
						videoPath = Config.getFilePath("/dec" + EncryptUtils.getFileNameFromUri(videoUri));
					}
					mPingVideo.setVideoPath(videoPath);
					// A status that may not be shown yet gets its path set but neither focus nor
					// playback; setStatusMayShow posts message 1 again later.
					if (!mIsStatus || mStatusMayShow) {
						mPingVideo.requestFocus();
					}
					if (mIsMusicVideo) {
						loadMusicData(getSongDetailsView(), mArtist, mArtistId, mThumbLink, mTrackName, miTunesLink);
					}
					markAsSeen();
					// When prepared, the video loops, the caption fades in and the placeholder
					// background is cleared. Playback starts only if visible, and the status timer
					// uses the media duration in milliseconds.
					mPingVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.setLooping(true);
							showIcons();
							getPingVideoView().setBackgroundColor(0);
							if (!mIsStatus || mStatusMayShow) {
								mPingVideo.start();
							}
							if (mIsStatus) {
								startTimer(mp.getDuration());
							}
						}
					});
					// Set right after the listener is attached, so the next message 1 takes the
					// rewind branch.
					mDidSetVideoPlayer = true;
				}
			}
		}

		// Shows the song panel, makes it open the iTunes link, and loads the cover with memory and
		// disk caching. It then sets an "artist - track" line and selects it.
		private void loadMusicData(View view, String artist, String artistId, String thumbLink, String trackName,
				final String iTunesLink) {
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iTunesLink));
					startActivity(browserIntent);
				}
			});
			ImageView songImage = (ImageView) view.findViewById(R.id.songDetailImage);
			DisplayImageOptions displayITunesPhotoOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
			ImageLoader.getInstance().displayImage(thumbLink, songImage, displayITunesPhotoOptions,
					ImageUtils.getBasicImageLoadingListener(TAG));
			C9IMTextView songArtistAndTrack = (C9IMTextView) view.findViewById(R.id.songDetailArtistAndTrack);
			songArtistAndTrack.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
			songArtistAndTrack.setText(artist + " - " + trackName);
			songArtistAndTrack.setSelected(true);
			// Measures an off-screen copy with the same font and size without limits to get the
			// text's natural width. If it fits within the real view it is right-aligned, otherwise
			// start-aligned.
			TextView tmp = new TextView(songArtistAndTrack.getContext());
			tmp.setTypeface(songArtistAndTrack.getTypeface());
			tmp.setTextSize(songArtistAndTrack.getTextSize());
			tmp.setText(songArtistAndTrack.getText());
			tmp.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			tmp.measure(widthMeasureSpec, heightMeasureSpec);
			int tw = tmp.getMeasuredWidth();
			int vw = songArtistAndTrack.getMeasuredWidth();
			if (tw <= vw) {
				songArtistAndTrack.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
			} else {
				songArtistAndTrack.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			}
			C9IMTextView songLabel = (C9IMTextView) view.findViewById(R.id.songDetailView);
			songLabel.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
		}
	};

	/**
	 * Places, scales and rotates the caption from the stored strings. Example: x "50",
	 * previewHolder 900 px wide inside a 1080 px root on a 1080 px screen gives 50*900/1080 ≈
	 * 41.67, so the center is at 0.4167*1080 ≈ 450 px; y is mapped the same way with heights.
	 */
	public void positionTextView() {
		float scale = Float.parseFloat(mTextScale);
		float rotation = Float.parseFloat(mTextRotation);
		PingTemplate template = PingTemplate.getPingTemplateByName(mTextTemplate);
		C9IMTextView txtView = getTextMessageView();
		// With the text box disabled, only the dark-font choice sets the color and no template
		// background is applied.
		if (mIsTextBoxDisabled) {
			txtView.setTextColor((mUseDarkFont) ? Color.BLACK : Color.WHITE);
		} else {
			txtView.setTextColor(template.getFontColorColor());
		}
		txtView.setTextSize(template.getFontSizeSize());
		txtView.setTypeface(template.getTypeface());
		if (!mIsTextBoxDisabled) {
			if (template.isIsColor()) {
				mTextBG.setBackgroundColor(template.getBackgroundColorColor());
			} else {
				mTextBG.setBackgroundResource(template.getBackgroundImage());
			}
		}
		int dw = Utils.getScreenSize().x;
		// Caps the caption width at the screen width times the scale, for example 1080 * 0.5 = 540
		// px.
		txtView.setMaxWidth((int) (dw * scale));
		Double x = Double.valueOf(mTextPosX);
		Double y = Double.valueOf(mTextPosY);
		// Falls back to mView when getView() still returns null.
		View v = getView();
		if (v == null) {
			v = mView;
		}
		View ph = v.findViewById(R.id.previewHolder);
		x = x * ph.getWidth() / v.getWidth();
		y = y * ph.getHeight() / v.getHeight();
		int centerPointX = (int) (x / 100f * dw);
		int centerPointY = (int) (y / 100f * Utils.getScreenSize().y);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mTextGroup.getLayoutParams());
		// Margins are the center point minus 1000 dp, so the point 1000 dp in from the group's
		// top-left corner lands on the computed center.
		final double offset = Utils.convertDpToPixel(1000, mSherlockActivity);
		lp.topMargin = (int) (centerPointY - offset);
		lp.leftMargin = (int) (centerPointX - offset);
		mTextGroup.setLayoutParams(lp);
		// Applied after the template size is set, so the scale multiplies the template's pixel
		// size.
		txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtView.getTextSize() * scale);
		mTextRotationGroup.setRotation(rotation);
		mTextBG.setRotation(rotation);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Drops the previous registration first, so at most one cursor carries mObserver at a
		// time.
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mObserver);
			mCursor.close();
		}
		mCursor = PingChat.getPingChatCursorByJid(mTalkingWithJid);
		// The observer stays registered until the next onResume or onDestroy unregisters it and
		// closes the cursor.
		mCursor.registerContentObserver(mObserver);
	}

	@Override
	public void onDestroy() {
		if (android.os.Build.VERSION.SDK_INT == 10) {
			mPingVideo.setVideoPathNonReadable();
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mObserver);
			mCursor.close();
		}
		// The decoded copy is removed here only when isToDeleteFile was set.
		if (isToDeleteFile && videoUri != null)
			EncryptUtils.deleteFile("/dec" + EncryptUtils.getFileNameFromUri(videoUri));
		super.onDestroy();
	}

	/**
	 * Statuses hide the whole holder. Pings pick a see-next icon with or without sound, show
	 * Reply, and show See next only if a next item was known at open; mObserver can reveal it
	 * later.
	 */
	private void prepareSeeNextReplyHolder() {
		if (mIsStatus) {
			getSeeNextReplyHolder().setVisibility(View.GONE);
		} else {
			Drawable seeNext;
			if (mNextHasSound)
				seeNext = Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawableMediaSeeNextPingsSound);
			else
				seeNext = Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawableMediaSeeNextPings);
			getSeeNextImage().setImageDrawable(seeNext);
			getSeeNextTextView().setText(getResources().getString(R.string.see_next_text));
			getReplyTextView().setText(getResources().getString(R.string.reply_text));
			if (mIsStatus) {
				getSeeNextReplyHolder().setVisibility(View.GONE);
			} else {
				Drawable reply = Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawableMediaReplyPings);
				getReplyImage().setImageDrawable(reply);
				getSeeNextReplyHolder().setVisibility(View.VISIBLE);
				if (mHasNext) {
					getSeeNextView().setVisibility(View.VISIBLE);
				} else {
					getSeeNextView().setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The LayoutTransition animates the button's appearance; nothing happens once mFadeFinished is
	 * true.
	 */
	private void showSeeNextDuringPingFade() {
		if (!mFadeFinished) {
			mSeeNextTimeAppeared = new Date().getTime();
			LayoutTransition t = new LayoutTransition();
			getSeeNextReplyHolder().setLayoutTransition(t);
			getSeeNextView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Delegates to the activity, then deletes the "/dec" decoded copy for pings; statuses keep
	 * their cached file.
	 */
	protected void onBackPressed() {
		mSherlockActivity.onBackPressed();
		if (!mIsStatus)
			EncryptUtils.deleteFile("/dec" + EncryptUtils.getFileNameFromUri(videoUri));
	}

	/**
	 * An empty caption after emoji conversion hides the text group, so the later fade and
	 * positioning have nothing visible to move.
	 */
	private void seeMessage(Spannable wordtoSpan, String imageMessage) {
		getTextMessageView().setText(EmojiUtils.getInstance().emojifyTaggedText(wordtoSpan.toString()));
		if (getTextMessageView().length() == 0) {
			mTextGroup.setVisibility(View.GONE);
		}
		playVideo();
	}

	/**
	 * Resolves the file by the same three rules as handler message 1. For a decoded ping still
	 * being decoded, it shows the progress overlay and leaves playback to endedDecoding. If the
	 * file is missing otherwise, it downloads, and downloadFinishedWithSuccess posts message 1.
	 */
	private void playVideo() {
		if (mIsStatus) {
			cacheFile = new File(Config.getFilePath(EncryptUtils.getFileNameFromUri(videoUri)));
		} else if (isFailedUpload()) {
			cacheFile = new File(URI.create(videoUri));
		} else {
			cacheFile = new File(Config.getFilePath("/dec" + EncryptUtils.getFileNameFromUri(videoUri)));
			if (!mIsDecoded && !cacheFile.exists()) {
				mProgressContainer.setVisibility(View.VISIBLE);
				mIsToPlayAfterDecoding = true;
				return;
			}
		}
		if (cacheFile.exists()) {
			handler.sendEmptyMessage(1);
		} else {
			Log.d(TAG, "Should not pass here");
			mVideoDownloadManager.download(Uri.parse(videoUri), this, mCloud9Message, false, true);
		}
	}

	@Override
	public void downloadFinishedWithSuccess(Uri uri, File cacheFile, Cloud9Message message) {
		handler.sendEmptyMessage(1);
	}

	@Override
	public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
		mVideoDownloadManager.download(Uri.parse(videoUri), this, mCloud9Message);
	}

	@Override
	public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {
	}

	/**
	 * Makes doneViewing run its body once; later calls return without pausing or navigating again.
	 */
	private boolean doneViewing = false;

	/**
	 * A status with a next item advances through the reader; everything else leaves through
	 * onBackPressed.
	 */
	public synchronized void doneViewing() {
		Activity activity = mSherlockActivity;
		if (!doneViewing) {
			doneViewing = true;
			if (mPingVideo != null) {
				if (mPingVideo.isPlaying()) {
					mPingVideo.pause();
				}
			}
			if (mHasNext && mIsStatus) {
				((ReaderActivity) activity).animateAndSeeNext(null);
			} else {
				onBackPressed();
			}
		}
	}

	/**
	 * Runs Status24Manager.deleteStatus24 on a C9IMAsyncTask with params [statusId, viewer]. The
	 * outcome comes only through statusRemoved or statusFailedToRemove on the viewer, not through
	 * onPostExecute.
	 */
	public void deleteStatus24(String statusId, PingCameraVideoFragmentViewer videoViewer) {
		C9IMAsyncTask<Object, Void, Void> sendTask = new C9IMAsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				String idStatus = (String) getParams()[0];
				Status24Manager.getInstance()
						.deleteStatus24(idStatus, (PingCameraVideoFragmentViewer) getParams()[1], null);
				return null;
			}

			@Override
			protected void onPostExecute(Exception exception, Void result) {
			}
		};
		sendTask.setTaskName("DeleteStatus24");
		sendTask.start(statusId, videoViewer);
	}

	@Override
	public void statusRemoved(String statusId, String path) {
		File f = new File(Config.getPath() + "/" + EncryptUtils.getFileNameFromUri(videoUri));
		if (f.exists()) {
			f.delete();
		}
		ringProgressDialog.dismiss();
		Utils.simpleNotification(mSherlockActivity, R.string.success_remove);
		mSherlockActivity.finish();
	}

	@Override
	public void statusFailedToRemove(String statusId, String path) {
		ringProgressDialog.dismiss();
		Utils.simpleNotification(mSherlockActivity, R.string.failed_remove);
		mSherlockActivity.finish();
	}

	/**
	 * Pings are always marked. Statuses are marked only while they may show, so a page loaded off
	 * screen is not reported as seen.
	 */
	public void markAsSeen() {
		if (mSherlockActivity != null) {
			if (!mIsStatus || mStatusMayShow) {
				((ReadStatusInterface) mSherlockActivity).markAsSeen();
			}
		}
	}

	/**
	 * Runs synchronously, so the progress dialog is shown and dismissed within this one call. It
	 * copies from Config.getPath() plus the file name, not from the "/dec" copy.
	 */
	public void saveToGallery() {
		ringProgressDialog = new ProgressDialog(mSherlockActivity);
		ringProgressDialog.setMessage(getResources().getString(R.string.saving));
		ringProgressDialog.setCancelable(true);
		ringProgressDialog.setIndeterminate(true);
		ringProgressDialog.show();
		File src = new File(Config.getPath() + "/" + EncryptUtils.getFileNameFromUri(videoUri));
		boolean saved = FileUtils.saveToGallery(src, mSherlockActivity, true);
		if ((ringProgressDialog != null) && ringProgressDialog.isShowing()) {
			ringProgressDialog.dismiss();
		}
		if (saved) {
			mSaved = true;
		}
	}

	/**
	 * Copies in 1 KB chunks until read returns 0 or less. Example: a 2500-byte file takes reads of
	 * 1024, 1024 and 452 bytes, then -1 ends the loop.
	 */
	public void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
	}

	/**
	 * Finds the row by status_id or packet_id depending on isStatus and builds its Cloud9Message.
	 * It makes a MINI_KIND thumbnail from the cached file and passes both to MemoriesManager with
	 * the external URI. If no row matches, nothing is added, but the cursor is still closed.
	 */
	private void addToMemories(boolean isStatus) {
		MemoriesManager manager = MemoriesManager.getInstance();
		ContentResolver cr = mSherlockActivity.getContentResolver();
		Cursor c;
		if (isStatus) {
			c = mSherlockActivity.getContentResolver().query(Status24Contract.CONTENT_URI, null,
					"status_id=?", new String[] { mMessageId }, null);
		} else {
			c = mSherlockActivity.getContentResolver().query(MessageContract.CONTENT_URI, null,
					"packet_id=?", new String[] { mMessageId }, null);
		}
		if (c.moveToFirst()) {
			Cloud9Message message = isStatus ? Status24.loadFromCursor(c, cr).getMessage() : Cloud9Message
					.loadFromCursor(c);
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(
					Config.getPath() + "/" + EncryptUtils.getFileNameFromUri(videoUri),
					MediaStore.Video.Thumbnails.MINI_KIND);
			manager.addMemoryForMessage(message, videoUriExternal, thumb, mMemoriesListener, cr);
		}
		c.close();
	}

	/**
	 * Builds labels and listeners in parallel. Delete always comes first. Save is offered when not
	 * yet saved and either this is not a music video or Flags.CAN_SAVE_MUSIC_VIDEO allows it. Add
	 * to memories is offered when isMemory, checked as "mv" or "v", is false. Cancel gets a label
	 * but no listener, so items is one longer than mListeners.
	 */
	public void createMenuDialog() {
		Cloud9Message message = null;
		ContentResolver cr = mSherlockActivity.getContentResolver();
		Cursor c;
		if (mIsStatus) {
			c = mSherlockActivity.getContentResolver().query(Status24Contract.CONTENT_URI, null,
					"status_id=?", new String[] { mMessageId }, null);
			if (c.moveToFirst()) {
				Status24 status = Status24.loadFromCursor(c, cr);
				message = status.getMessage();
			}
		} else {
			c = mSherlockActivity.getContentResolver().query(MessageContract.CONTENT_URI, null,
					"packet_id=?", new String[] { mMessageId }, null);
			if (c.moveToFirst()) {
				message = Cloud9Message.loadFromCursor(c);
			}
		}
		c.close();
		if (message == null) {
			mIsMemory = false;
		} else {
			if (mIsMusicVideo) {
				mIsMemory = MemoriesManager.getInstance().isMemory(message, cr, "mv");
			} else {
				mIsMemory = MemoriesManager.getInstance().isMemory(message, cr, "v");
			}
		}
		ArrayList<View.OnClickListener> mListeners = new ArrayList<View.OnClickListener>();
		Resources res = getResources();
		ArrayList<String> items = new ArrayList<String>();
		items.add(res.getString(R.string.delete));
		mListeners.add(mDeleteClickListener);
		if (!mSaved && (!mIsMusicVideo || Flags.CAN_SAVE_MUSIC_VIDEO)) {
			items.add(res.getString(R.string.save_gallery));
			mListeners.add(mSaveToGalleryClickListener);
		}
		if (!mIsMemory) {
			items.add(res.getString(R.string.add_memories));
			mListeners.add(mAddToMemoriesClickListener);
		}
		items.add(res.getString(R.string.cancel));
		CharSequence[] itemsNames = items.toArray(new CharSequence[items.size()]);
		Utils.genericMenuCreation(mSherlockActivity, itemsNames, mListeners);
	}

	private void showAlertDialog() {
		Utils.addYesNoCustomTitleDialog(mSherlockActivity, getResources()
				.getString(R.string.delete_confirmation), R.layout.alert_dialog_builder_title, yesNoListener);
	}

	@SuppressLint("NewApi")
	private void showIcons() {
		ObjectAnimator.ofFloat(mTextGroup, "alpha", 0, 1).setDuration(DURATION_ANIMATION_ICONS).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.settings:
				createMenuDialog();
				break;
			case R.id.ping_back_button:
				mPingVideo.pause();
				onBackPressed();
				break;
			default:
				break;
		}
	}

	@Override
	public void animateandSeeNext() {
		if (android.os.Build.VERSION.SDK_INT == 10) {
			mPingVideo.setVideoPathNonReadable();
		}
		if (mPingVideo.isPlaying()) {
			mPingVideo.stopPlayback();
		}
	}

	@Override
	public void reply() {
		if (android.os.Build.VERSION.SDK_INT == 10) {
			mPingVideo.setVideoPathNonReadable();
		}
		if (mPingVideo.isPlaying()) {
			mPingVideo.stopPlayback();
		}
	}

	@Override
	public void endedDecoding(String mediaUri) {
		mIsDecoded = true;
		if (mProgressContainer != null) {
			mProgressContainer.setVisibility(View.GONE);
		}
		if (mIsToPlayAfterDecoding) {
			mSherlockActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PingCameraVideoFragmentViewer.this.playAfterDecoding();
				}
			});
		}
	}

	private void playAfterDecoding() {
		handler.sendEmptyMessage(1);
	}

	/**
	 * The getters below find their view in mView on first use and cache it, so they only work
	 * after onCreateView has set mView.
	 */
	private C9IMTextView getTextMessageView() {
		if (mTextMessage == null) {
			mTextMessage = (C9IMTextView) mView.findViewById(R.id.ping_video_text);
		}
		return mTextMessage;
	}

	private View getTextAreaView() {
		if (mTextArea == null) {
			mTextArea = mView.findViewById(R.id.ping_text_area);
		}
		return mTextArea;
	}

	private View getSongDetailsView() {
		if (mSongDetails == null) {
			mSongDetails = mView.findViewById(R.id.songDetails);
		}
		return mSongDetails;
	}

	private View getSongPresentationView() {
		if (mSongPresentation == null) {
			mSongPresentation = mView.findViewById(R.id.music_video_data_displays);
		}
		return mSongPresentation;
	}

	private MUVideoPlayerView getPingVideoView() {
		if (mPingVideo == null) {
			mPingVideo = (MUVideoPlayerView) mView.findViewById(R.id.ping_video_area);
		}
		return mPingVideo;
	}

	private RelativeLayout getToolTipAreaView() {
		if (mToolTipsArea == null) {
			mToolTipsArea = (RelativeLayout) mView.findViewById(R.id.tooltips_area);
		}
		return mToolTipsArea;
	}

	/**
	 * The pressed state is added before the empty state set, because StateListDrawable uses the
	 * first match and the empty set matches every state.
	 */
	private ImageView getPingBackView() {
		if (mPingBack == null) {
			mPingBack = (ImageView) mView.findViewById(R.id.ping_back_button);
			StateListDrawable states = new StateListDrawable();
			states.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(
					R.drawable.c9im_ping_receive_photo_back_btn_p));
			states.addState(new int[] {}, getResources().getDrawable(R.drawable.c9im_ping_receive_photo_back_btn));
			mPingBack.setImageDrawable(states);
		}
		return mPingBack;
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

	@SuppressWarnings("unused")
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
}
