/*
 * Plays a recorded video full-screen and lets the user add a styled caption, choose a song, and
 * send the result as a ping to chosen people or post it as a status. onCreate reads the launch
 * intent, binds TypingService and wires the views, then showSendVideoMenu posts message 1 to the
 * handler; that message loads mFilePath into the player and, for new videos, starts a background
 * pre-upload. Send opens MucAddPeople for pings or ShareActivity for statuses, and
 * onActivityResult passes the choices to sendVideoMessage or shareStatusVideoMessage, which build
 * the messages on background tasks and reuse the pre-upload when one exists. Choosing a song
 * merges its audio into the video off the main thread, replaces mFilePath and reloads the player.
 * Typing sends composing and paused-composing notices over the service's XMPP connection, and many
 * callbacks reach the activity through its static instance.
 */
package to.typing.ui.ping;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONException;
import org.json.JSONObject;

import to.typing.App;
import to.typing.Config;
import to.typing.Flags;
import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.core.UploadMessageDataTask;
import to.typing.core.UploadStatus24DataTask;
import to.typing.core.geo.GeofencingManager;
import to.typing.core.geo.GeofencingObject;
import to.typing.core.geo.GeolocationManager;
import to.typing.core.ping.PingChat;
import to.typing.core.status24.Status24;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.CameraMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.GalleryMessage;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.core.widgets.ListeneableUploadableMessage;
import to.typing.core.widgets.MusicVideoMessage;
import to.typing.core.widgets.UploadableMessage;
import to.typing.core.widgets.WidgetManager;
import to.typing.federation.RegisterManager;
import to.typing.ui.MainActivity;
import to.typing.ui.muc.MucAddPeople;
import to.typing.ui.ping.musicVideo.MusicVideoActivity;
import to.typing.ui.ping.share.ShareActivity;
import to.typing.ui.widgets.C9IMMusicVideoView;
import to.typing.ui.widgets.EcoGallery;
import to.typing.ui.widgets.EcoGalleryAdapterView;
import to.typing.ui.widgets.MuSharingFragmentActivity;
import to.typing.ui.widgets.SuperTextViewParentInterface;
import to.typing.ui.widgets.TestImageView;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.C9IMContestManager;
import to.typing.util.EncryptUtils;
import to.typing.util.EndScrollInterface;
import to.typing.util.FacebookSharer;
import to.typing.util.FileUtils;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.KeyboardUtils;
import to.typing.util.PingTemplate;
import to.typing.util.ShareItem;
import to.typing.util.SharerInterface;
import to.typing.util.SuperTextView;
import to.typing.util.Utils;
import to.typing.util.VideoUtils;
import to.typing.util.videoutils.VideoOverlayer;

public class PingComposerVideo extends MuSharingFragmentActivity implements SuperTextViewParentInterface{
	/**
	 * Selects the overlay path in getVideoToExport: NORMAL calls overlay(false) and SQUARED calls
	 * overlay(true). shareVideoAsync is the one caller and always passes NORMAL.
	 */
	private enum VideoExportType {
		NORMAL, SQUARED
	}

	/**
	 * Callback for getVideoToExport. onSuccess receives the path of the overlaid file, and onFail
	 * runs when VideoOverlayer.overlay returns false at start.
	 */
	private interface VideoExportListener {
		void onSuccess(String newFileFullPath);
		void onFail();
	}

	/**
	 * Intent extra keys that onCreate reads. A screen launching this activity must use these exact
	 * names, or the values fall back to their defaults.
	 */
	public static final String EXTRA_IS_STATUS = "is_status";
    public static final String EXTRA_CAME_COMPOSER = "came_composer";
	private static final String TAG = null;
	public static final String EXTRA_URL = "video_url";
	public static final String EXTRA_THUMB_URL = "thumb_url";
	public static final String EXTRA_IS_PHOTO = "is_photo";
	public static final String EXTRA_IS_MEMORY = "is_memory";
 	public static final String EXTRA_GALLERY_MESSAGE = "gallery_message";
 	public static final String EXTRA_CURRENT_JIDS = "current_jids";
 	public static final String EXTRA_JIDS_ADD_FINISH = "current_jids_add_finish";
 	public static final String EXTRA_JIDS_GO_BACK = "current_jids_goback";
	public static final String EXTRA_KEYBOARD_SIZE = "keyboardsize";
	public static final String EXTRA_STATUSBAR_HEIGTH = "Keyboarminus";
	public static final int FLASH_OFF = 0;
	public static final int FLASH_ON = 1;
	/**
	 * Request codes for startActivityForResult. onActivityResult tests the sharing-result codes
	 * first, so a code equal to EXTRA_ON_FINISHED_SHARING_RESULT or the next value would be taken
	 * by that branch.
	 */
	public static final int REQUEST_CODE_START_TALKING = 0;
	public static final int REQUEST_CODE_START_TALKING_VIDEO = 1;
	public static final int REQUEST_CODE_INVITE = 2;
	public static final int REQUEST_CODE_ADD_ELEMENT= 3;
	public static final int REQUEST_CODE_SHARE = 4;
	public static final int REQUEST_CODE_MUSIC_VIDEO_IN_VIDEO = 5;
	public static final String EXTRA_IS_MUSIC_VIDEO = "is_music_video";
	public static final String EXTRA_ARTIST_NAME = "artist_name";
	public static final String EXTRA_TRACK_NAME = "track_name";
	public static final String EXTRA_ITUNES_LINK = "itunes_link";
	public static final String EXTRA_THUMB_LINK = "thumb_link";
	public static final String EXTRA_ITUNES_ID = "itunes_id";
	public static final String EXTRA_MEDIA_LINK = "media_link";
	public static final String EXTRA_ARTIST_ID = "artist_id";
	public static final String EXTRA_TALKING_WITH_JID = "jid";
	public static final String RESULT_JIDS = "jids_array";
	public static final String EXTRA_FROM_CHAT = "from_chat";
    public static final String EXTRA_FINISH_AT_SEND = "finish_at_send";
    public static final String EXTRA_FILE_PATH = "file_path";
	public static final String EXTRA_PARTS_VIDEO = "parts_video";
	public static final String EXTRA_REPLY_TO_STATUS = "r2s";
 	/**
 	 * Holds the instance that most recently ran onCreate or onResume. onDestroy clears it only
 	 * while it still points at the instance being destroyed, so destroying an older composer does
 	 * not unset a newer one.
 	 */
 	private static PingComposerVideo myInstance = null;
	/**
	 * Height of the menu container in dp. It is used when the layout has no usable height and is
	 * converted to pixels wherever it is added to the keyboard height.
	 */
	private static final int TAB_BAR_HEIGHT = 60;
	
	public static final String EXTRA_BITMAP = "bitmap";
	/**
	 * Bundle key for the saved flag that onSaveInstanceState writes and onRestoreInstanceState
	 * reads back.
	 */
	private static final String IS_SAVED = "is_saved";

	private AudioManager audio;
	private Handler handler;
	/**
	 * Set to GALLERY when the intent marks a memory or a gallery message. isGalleryMessage reads
	 * it to choose GalleryMessage over CameraMessage and to decide whether the upload deletes the
	 * source file.
	 */
	private PingMainComposerImageFragment.ComposerWidgetType mType;
	EditText edit;

	// Input values
 	private List<String> mCurrentJidsToSend = new ArrayList<String>();
	private boolean mIsStatus;
	private String mTalkingWithJid = null;
	private boolean mIsMusicVideo = false;
	/**
	 * Read with a default of true, so a launcher that omits the extra gets a cancel result on back
	 * instead of a new PingComposer screen.
	 */
	private boolean mCameFromComposer;
	private boolean mIsFromChat = false;
	private boolean mFinishAtSend = false; 

    /**
     * Song metadata, copied from the intent or from setITunesSongEntry. All four message builders
     * use a non-null mArtistName as the test for building a MusicVideoMessage.
     */
    private String mMediaLink;

    private String mItunesId;

    private String mThumbLink;

    private String mItunesLink;

    private String mTrackName;

    private String mArtistName;

    private String mArtistId;
	
	// Output values
	private File mLocalMediaFile;
	/**
	 * Path of the video that is shown and sent. onCreate finishes the activity when the intent has
	 * no path, and a successful song merge replaces the path with the merged file. mLocalMediaFile
	 * is rebuilt from it each time a message is built, including on the send tasks' background
	 * threads.
	 */
	private String mFilePath = null;
	private String mThumbUrl;
	/**
	 * Remote addresses supplied by the caller. They are read only when the video came from
	 * memories, where they become the message's remote media and thumbnail URLs.
	 */
	private String mVideoUrl;
	/**
	 * Status id this video replies to. When it is non-empty, it is set on each outgoing ping
	 * message.
	 */
	private String mReply2Status;
	
 	private RelativeLayout main;
 	private RelativeLayout mMenuContainer; 

 	
 	private ImageView mRemoveBox; 
 	
 	private LinearLayout mTemplatesButtonHolder;
 	
 	private ImageView mTemplatesImageView;
 	
 	private LinearLayout mTopWatermarks;
 	private ImageView mTopLeftWatermark;
 	private ImageView mTopRightWatermark; 
 	private LinearLayout mBottomWatermarks;
 	private ImageView mBottomLeftWatermark;
 	private ImageView mBottomRightWatermark; 

    private ITunesSongEntry mITunesSongEntry = null;
    private String mITunesSongEntryPath = null;
	private RoundedImageView mMusicVideoImageInBottomHolder = null;
	private RoundedImageView mMusicVideoImage = null;
	private ViewGroup mMusicVideoImageHolder = null;
	private ViewGroup mMusicVideoImageInBottomHolderHolder = null;
	private ViewGroup mProgressContainer = null;
	/**
	 * True while showMenuContainer waits one second for a keyboard height to be measured. A hide
	 * in the meantime clears it, so the delayed show does nothing.
	 */
	private boolean mWaitingToShowMenuContainer = false;

	/**
	 * Pauses playback, then opens recipient picking for pings or the share screen for statuses.
	 * The actual send happens in onActivityResult when that screen returns.
	 */
	private View.OnClickListener mSendVideoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mVideoContainer.pause();
			if (!mIsStatus) {
				if (mTalkingWithJid != null && mTalkingWithJid.length() != 0) {
					startTalking(true, mTalkingWithJid);
				} else {
					startTalking(true);
				}
			} else {
				sendStatusVideoMessage();
			}
		}
	};
	
	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveVideoToGallery();
		}
	};
	
	private View.OnClickListener mAddToMemoriesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addToMemories();
		}
	};
	
	/**
	 * Actions for the save menu, rebuilt on each tap in the same order as the item names. The
	 * trailing cancel item has no listener.
	 */
	private ArrayList<View.OnClickListener> mListeners = new ArrayList<View.OnClickListener>();
	private ImageView mButtonX = null;
	private ViewGroup mSend = null;
	private boolean mIsKeyboardShowing = false;
	private C9IMMusicVideoView mVideoContainer = null;
	private ImageView mBlank = null;
	private ImageView mSaveVideo = null;
	private boolean mIsSaved = false;
	private boolean mIsMemory = false;
	/**
	 * Stops the first onResume from restarting playback, because the prepared listener starts the
	 * video once loading finishes.
	 */
	private boolean mInitial = true;
	private boolean mCameFromMemories; 
	/**
	 * Upload that starts as soon as the video loads, so the file may already be on the server when
	 * the user sends. sendVideoPing hands this task to its background work and clears the field,
	 * and cancelPreUpload stops it.
	 */
	private UploadMessageDataTask mPreUploadPingTask = null;
	private UploadStatus24DataTask mPreUploadStatusTask = null;
	/**
	 * Touch coordinates for swipe detection on the blank overlay. mIgnoreMove latches after one
	 * recognised swipe, so the rest of that gesture, including its ACTION_UP tap handling, is
	 * ignored.
	 */
	protected float mFinalY;
	protected float mInitialY;
	protected float mInitialX;
	protected float mFinalX;
	protected boolean mIgnoreMove;
 	
	/**
	 * Returning false lets the editor also run its default handling for the action.
	 */
	private TextView.OnEditorActionListener mListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				updateLayoutWithoutKeyboard();
			}
			return false;
		}
	};
	 
 	
	private ViewGroup mPickASongTipHolder = null;
	private TextView mPickASongText = null;
	
	private View mPreviewHolder = null;
 	
	/**
	 * Sends a composing notice before each edit. sendComposing limits this to one notice per five
	 * seconds.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			sendComposing();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
    protected TypingService mService = null;
	/**
	 * mService stays null until binding completes, so sendComposing sends nothing before then.
	 */
	ServiceConnection mServConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((TypingService.LocalBinder) service).getService();
		}
	};
	/**
	 * mComposing holds the time in ms of the last composing notice, or 0 when none is outstanding.
	 * The runnable checks it and sends the paused notice five seconds after the last notice.
	 */
	private Handler mIsTypingAndComposingHandler = null;
	private Runnable mIsComposingRunnable = null;
 	private long mComposing = 0L;
	/**
	 * Together these encode three text-box styles, cycled by switchTextBoxVisibility: disabled
	 * with white font, disabled with black font, and enabled with the template background.
	 */
	private boolean mIsTextBoxDisable = true;
	private boolean mMediaTextBlackEnabled = false;
	 
 	/**
 	 * Font overrides. A null value falls back to the current template's value, and
 	 * clearCurrentTemplateValues resets them whenever the template changes.
 	 */
 	private String mCurrentFontSize = DEFAULT_PING_FONT_SIZE;
	private String mCurrentFont = DEFAULT_PING_FONT;
	private String mCurrentFontAlignment = "c";
 	
	/**
	 * True while the template popup is dismissed. toggleTemplatesKeyboard flips it and swaps the
	 * button icon to match.
	 */
	private boolean mTemplatesGalleryHidden = true; 
 	 
	/**
	 * The defaults come from the first configured template and are read once, when the class
	 * loads. Config must already return a non-empty template list at that point.
	 */
	private static final String DEFAULT_PING_TEMPLATE = Config.getPingTemplates().get(0).getName();
	private static final String DEFAULT_PING_FONT = Config.getPingTemplates().get(0).getFontName();
	private static final String DEFAULT_PING_FONT_SIZE = Config.getPingTemplates().get(0).getFontSize();
	private static final String PINGS_IMAGE_TEMPLATE_PREFERENCES_JID = "pings_image_template_preferences_jid";
	private static final String STATUS_IMAGE_TEMPLATE_PREFERENCES = "status_image_template_prefs";

	private static final String TEMPLATE_NAME = "template_name";
	private static final String TEMPLATE_FONT = "template_font";
	private static final String TEMPLATE_SIZE = "template_size";
	private static final String TEMPLATE_ALIGNMENT = "template_align";
 	private PingTemplate mCurrentTemplate = PingTemplate.getPingTemplateByName(DEFAULT_PING_TEMPLATE);
	/**
	 * Stays -1 until a template position has been rendered. The gallery's end-scroll listener
	 * ignores settling while it is -1.
	 */
	private int mLastTemplatePositionRendered = -1;
	private EcoGallery mTemplatesGalleryHolder;
	/**
	 * onActivityResult takes no action for results with this code.
	 */
	private static final int CONTENT_REQUEST  = 1337;
	private RelativeLayout templatePopUp;
	private RelativeLayout templatePopupLayout;
 	PopupWindow popupMessage;
	private PopupWindow mTemplatePopupWindow;
	Button popupButton, insidePopupButton;
	TextView popupText;
	/**
	 * Last known keyboard height in px. The template popup uses this height so that it fills the
	 * keyboard area, and init substitutes 300 dp when the value is 0 or less.
	 */
	int mKeyboardHeight = 0;
	/**
	 * Makes the templates button build the popup on its first tap only.
	 */
	private boolean mInitialPopup = true;
	private TestImageView mTextViewBackground;

	/**
	 * Height difference from the previous layout pass. A change to 0 from a non-zero value is read
	 * as the keyboard closing.
	 */
	private int mLastHeightDiff;

	/**
	 * Returns null before any composer has been created, and again after the current one is
	 * destroyed.
	 */
	public static PingComposerVideo getInstance() {
		return myInstance;
	}
	
	/**
	 * Re-registers the static instance and restarts playback on every resume after the first. It
	 * then rebuilds the composing timer, resets the keyboard and template layout, and on the first
	 * resume schedules the entry animation through AutoRunnable.
	 */
	@Override
	protected void onResume() {
		myInstance = this;
		if (!mInitial) {
			mVideoContainer.start();
		}
		mInitial = false;
		mIsTypingAndComposingHandler = new Handler(getMainLooper());
		mIsComposingRunnable = new Runnable() {
			@Override
			public void run() {
				// Worked case: a notice sent 3 s ago gives elapsed 3000, so the runnable reposts
				// itself for 2100 ms. On the next run elapsed is over 5000 and the paused notice
				// goes out. The extra 100 ms keeps the recheck from landing just short of the
				// limit.
				if(0L != PingComposerVideo.this.mComposing) {
					long elapsed = (new Date().getTime() - PingComposerVideo.this.mComposing);
					// limit to 5 seconds at most
					if(elapsed > 5*1000) {
						PingComposerVideo.this.sendPausedComposing();
					} else {
						PingComposerVideo.this.mIsTypingAndComposingHandler.postDelayed(this, (5*1000-elapsed)+100);
					}
				} else {
					PingComposerVideo.this.mIsTypingAndComposingHandler.removeCallbacks(this);
				}
			}
		};
		super.onResume();
        // Reloads the stored keyboard height so that the template popup is sized to match it.
        mKeyboardHeight = Utils.getKeyboardSize(this);
        updateLayoutWithoutKeyboard();
        prepareTemplateLayoutFromPreferences();  
        // Called for its side effect: on first use it looks up the templates button and installs
        // its click listener.
        getTemplatesButtonHolder();
		if (mMusicVideoImageInBottomHolder != null) {
			mMusicVideoImageInBottomHolder.setAlpha(1.0f);
		}
		
		// Runs once per activity instance. animateIn moves the button bars off-screen and slides
		// them back, so running it again would replay that on every resume.
		if (!mAnimatedIn) {
			mAnimatedIn = true;
			new AutoRunnable() {
				@Override
				public void run() {
					animateIn();					
				}
			};
		}
	 
	}
	
	/**
	 * Returns the screen to its no-keyboard state. It hides the keyboard and shows Send again if
	 * the keyboard was up, and it closes the template popup if that is open.
	 */
	private void updateLayoutWithoutKeyboard() {
		if(mIsKeyboardShowing) {
			hideSoftKeyboard(mSuperTextView.getEditText());
			mSend.setVisibility(View.VISIBLE);
		} 
		if(!mTemplatesGalleryHidden) {
        	toggleTemplatesKeyboard();
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// With handler null, the merge task's onPostExecute skips reloading the player once the
		// activity is gone.
		this.handler = null;
		// Unbinding is wrapped in a try because unbindService throws when the connection is not
		// registered.
		if(this.mServConn!=null) {
			try {
				unbindService(this.mServConn);
			} catch(Exception e) {
				Log.e(PingComposerVideo.TAG, "Error unbinding service", e);
			}
		}
    	if(myInstance == this) {
    		myInstance = null;
    	}
		super.onDestroy();
	}
	
	public void setMStartTalkingWithJid(String jid) {
		this.mTalkingWithJid = jid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BIND_AUTO_CREATE starts TypingService if it is not running. mService becomes usable only
		// when onServiceConnected runs.
		bindService(new Intent(this, TypingService.class), mServConn, Context.BIND_AUTO_CREATE);
		// Lock the volume control on music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Utils.setActivityInFullscreen(this);
		setContentView(R.layout.activity_play_ping);
		main = (RelativeLayout) findViewById(R.id.main_container);

		myInstance = this;
		Intent bundle = getIntent();
		this.mTalkingWithJid = bundle.getStringExtra(EXTRA_TALKING_WITH_JID);
		// Defaults to true, so an intent without this extra makes goBack return a cancel result to
		// the caller.
		this.mCameFromComposer = bundle.getBooleanExtra(EXTRA_CAME_COMPOSER, true);
		if (bundle.hasExtra(EXTRA_CURRENT_JIDS)) {
			ArrayList<String> jArray = bundle.getStringArrayListExtra(EXTRA_CURRENT_JIDS);
			// A null or empty list keeps the initial empty list, so mCurrentJidsToSend stays
			// non-null.
			if (jArray != null && jArray.size() > 0) {
				this.mCurrentJidsToSend = jArray;
			}
		}
		if (bundle.hasExtra(EXTRA_FROM_CHAT)) {
			this.mIsFromChat = bundle.getBooleanExtra(EXTRA_FROM_CHAT, false);
		}
		if (bundle.hasExtra(EXTRA_FINISH_AT_SEND)) {
			this.mFinishAtSend = bundle.getBooleanExtra(EXTRA_FINISH_AT_SEND, false);
		}
		if (bundle.hasExtra(EXTRA_THUMB_URL)) {
			this.mThumbUrl = bundle.getStringExtra(EXTRA_THUMB_URL);
		}
		if (bundle.hasExtra(EXTRA_URL)) {
			this.mVideoUrl = bundle.getStringExtra(EXTRA_URL);
		}
		if (bundle.hasExtra(EXTRA_REPLY_TO_STATUS)) {
			mReply2Status = bundle.getStringExtra(EXTRA_REPLY_TO_STATUS);
		}
 		getMenuContainer();
 		getRemoveBoxImageView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTextBoxVisibility();
			}
		});
		// A memory launch marks the source as gallery, sends through sendMemoryVideoPing, and
		// skips the pre-upload in the handler.
		if (bundle.hasExtra(EXTRA_IS_MEMORY)) {
			mIsMemory = bundle.getBooleanExtra(EXTRA_IS_MEMORY, false);
			mCameFromMemories = true;
			mType = PingMainComposerImageFragment.ComposerWidgetType.GALLERY;
		}
		
		mIsMemory = true;
		if (bundle.hasExtra(EXTRA_IS_MUSIC_VIDEO)) {
			mIsMusicVideo = bundle.getBooleanExtra(EXTRA_IS_MUSIC_VIDEO, false);
			// Song fields are read only when the artist-name extra is present. The entry mirrors
			// them, so the thumbnails and the pick-a-song tip reflect the song.
			if (mIsMusicVideo && bundle.hasExtra(EXTRA_ARTIST_NAME)) {
				mArtistName = bundle.getStringExtra(EXTRA_ARTIST_NAME);
				mTrackName = bundle.getStringExtra(EXTRA_TRACK_NAME);
				mItunesLink = bundle.getStringExtra(EXTRA_ITUNES_LINK);
				mThumbLink = bundle.getStringExtra(EXTRA_THUMB_LINK);
				mItunesId = bundle.getStringExtra(EXTRA_ITUNES_ID);
				mMediaLink = bundle.getStringExtra(EXTRA_MEDIA_LINK);
				mArtistId = bundle.getStringExtra(EXTRA_ARTIST_ID);	
				ITunesSongEntry entry = new ITunesSongEntry();
				entry.artist = mArtistName;
				entry.trackName = mTrackName;
				entry.iTunesLink = mItunesLink;
				entry.thumbLink = mThumbLink;
				entry.ID = mItunesId;
				entry.mediaLink = mMediaLink;
				entry.artistID = mArtistId;
				mITunesSongEntry = entry;
			}
		}
		if (bundle.hasExtra(EXTRA_FILE_PATH)) {
			this.mFilePath = bundle.getStringExtra(EXTRA_FILE_PATH);
		} else {
			// Without a path, the activity shows a notice and calls finish, but onCreate still
			// runs to its end. Code below must therefore cope with a null mFilePath, as the
			// handler does by checking it.
			Utils.simpleNotification(myInstance, "File not found");
			finish();
		}
		if (bundle.hasExtra(EXTRA_GALLERY_MESSAGE)) {
			mType = PingMainComposerImageFragment.ComposerWidgetType.GALLERY;
        }
		
		// Message 1 loads mFilePath into the player and wires its error, prepare and loop
		// listeners, and any other code stops playback. showSendVideoMenu sends 1 at startup,
		// setITunesSongEntry sends 0 before merging, and the merge task sends 1 once mFilePath
		// holds the merged file.
		handler = new Handler() {
			/*
			 * Handler for updating the interface between threads.
			 */
			public void handleMessage(Message msg) {
				if(msg.what==1) {
					if(PingComposerVideo.this.mFilePath!=null) {					
						PingComposerVideo.this.mVideoContainer.setVideoPath(PingComposerVideo.this.mFilePath);
						PingComposerVideo.this.mVideoContainer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								// On a playback error the activity closes after three seconds.
								// Returning false also makes MediaPlayer call the completion
								// listener.
								new AutoRunnable(3000) {
									public void run() {
										finish();
									}
								};
								return false;
							}
						});
						PingComposerVideo.this.mVideoContainer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mVideoContainer.start();
							}
						});
						// Restarting playback on completion makes the preview loop.
						PingComposerVideo.this.mVideoContainer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mVideoContainer.start();
								
							}
						});
						// Memories already have a remote URL, so only new videos are pre-uploaded.
						// This runs again after each song merge, because setITunesSongEntry
						// cancels the earlier pre-upload.
						if (!mCameFromMemories) {
							startPreUpload();
						}
					}
				} else {
					PingComposerVideo.this.mVideoContainer.stopPlayback();
				}
			}
		};
		mSaveVideo = (ImageView) findViewById(R.id.button_saveVideo);
		// Builds the menu on each tap. The gallery entry appears when isSaved is false and, for
		// music videos, only if Flags.CAN_SAVE_MUSIC_VIDEO allows it; the memories entry appears
		// when mIsMemory is false; cancel is last. Items and mListeners are matched by index, so
		// any new item needs its listener added at the same position.
		mSaveVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListeners.clear();
 				Resources res = PingComposerVideo.this.getResources();
				ArrayList<String> items = new ArrayList<String>();
				if (!isSaved() && (!mIsMusicVideo || Flags.CAN_SAVE_MUSIC_VIDEO)) {
					items.add(res.getString(R.string.save_gallery));
					mListeners.add(mSaveClickListener);
				}
				if (!mIsMemory) {
					items.add(res.getString(R.string.add_memories));
					mListeners.add(mAddToMemoriesClickListener);
				}
				items.add(res.getString(R.string.cancel));

				CharSequence[] itemsNames = items.toArray(new CharSequence[items.size()]);
				Utils.genericMenuCreation(myInstance, itemsNames, mListeners);
			}
		});

		mButtonX = (ImageView) findViewById(R.id.button_x);
		// Sends the paused notice and stops playback before the exit animation, because goBack
		// runs only after the animation delay.
		mButtonX.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPausedComposing();
				
				if (mVideoContainer != null && mVideoContainer.isPlaying()) {
					mVideoContainer.stopPlayback();
				}
				onBackPressed();
			}
		});
		mBlank = (ImageView) findViewById(R.id.blank_container);
		// The blank overlay turns taps and swipes over the video into caption actions. A tap opens
		// the empty caption editor when the keyboard is hidden, or closes the editor when the
		// keyboard is up. Horizontal swipes over 100 px change the template, and downward swipes
		// over 15 px call downMovement.
		mBlank.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mInitialX=event.getX();
					mInitialY=event.getY();
					mIgnoreMove = false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!mIgnoreMove && !mIsKeyboardShowing && mSuperTextView.getEditText().getText().length() <= 0) {
						// If the text and the keyboard are not showing,
						// just show the keyboard
						mSuperTextView.onClick();
					} else if (!mIgnoreMove && mIsKeyboardShowing) {
						// If the keyboard is visible and clicked, then
						// dismiss as long as we didn't moved the keyboard
						dismissSuperTextView(false);
					}
				} else if(event.getAction()==MotionEvent.ACTION_MOVE && !mIgnoreMove) {
					mFinalX=event.getX();
					mFinalY=event.getY();
					float diffY = mFinalY - mInitialY;
					float diffX = mFinalX - mInitialX;
					// Horizontal wins when |dx| is larger than |dy|. For example, dx = -120 and dy
					// = 40 is a left swipe and calls leftMovement, while dx = 80 does nothing yet
					// because it is under 100 px.
					if(Math.abs(diffX)>Math.abs(diffY)) {
						if(Math.abs(diffX)>100) {
							if(diffX>0) {
								mSuperTextView.rightMovement();
								mIgnoreMove = true;
							} else {
								mSuperTextView.leftMovement();
								mIgnoreMove = true;
							}
						}
					} else {
						// Vertical movement needs only 15 px. An upward swipe also sets
						// mIgnoreMove, so the ACTION_UP that follows is not taken as a tap.
						if(Math.abs(diffY)>15) {
							if(diffY>0) {
								mSuperTextView.downMovement();
								mIgnoreMove = true;
							} else {
								// Upward swipes are ignored
								mIgnoreMove = true;
							}
						}
					}
				}
				// Every event is consumed, so the whole gesture keeps coming to this listener.
				return true;
			}
		});
				
		mVideoContainer = (C9IMMusicVideoView) findViewById(R.id.video_container);
 		mSuperTextView = (SuperTextView) findViewById(R.id.supertextview);
		mSuperTextView.setFragmentListener(this);
		// The measured height is 0 during onCreate because layout has not run yet. The code then
		// uses the declared height, or TAB_BAR_HEIGHT when that is not positive, and passes the
		// result through convertDpToPixel.
		int heightOfMenuContainer = getMenuContainer().getHeight();
		if (heightOfMenuContainer == 0) {
			heightOfMenuContainer = getMenuContainer().getLayoutParams().height;
			if (heightOfMenuContainer <= 0) {
				heightOfMenuContainer = TAB_BAR_HEIGHT;
			}
			heightOfMenuContainer = (int) Utils.convertDpToPixel(heightOfMenuContainer, this);
		}
		mSuperTextView.setContextActivityAndKeyboard(this, Utils.getKeyboardSize(this) + heightOfMenuContainer);
		// Detects the keyboard by comparing the root view height with the visible frame. A
		// difference over 100 px is taken as a keyboard, and if it differs from the stored size
		// while the keyboard is showing, the new height goes to storage, the caption view, the
		// template popup and the menu container.
		main.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				main.getWindowVisibleDisplayFrame(r);
				int heightDiff = main.getRootView().getHeight() - (r.bottom - r.top);
				int keyboardSize = Utils.getKeyboardSize(myInstance);
				if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
					if (heightDiff != keyboardSize && mIsKeyboardShowing) {
						Utils.setKeyboardHeigth(myInstance, heightDiff);
						mKeyboardHeight = heightDiff;
						mSuperTextView.updateKeyboardHeight(getMenuContainer().getHeight() + heightDiff);
						if (mTemplatePopupWindow != null) {
							if (mTemplatePopupWindow.getHeight() != heightDiff) {
								mTemplatePopupWindow.setHeight(heightDiff);
							} 	
						}
						if (mMenuContainer != null) {
 							// Moves the menu container only by the change. For example, a stored
 							// 600 and a measured 700 move it up 100 px.
 							mMenuContainer.setY(mMenuContainer.getY() - (heightDiff - keyboardSize));
						}
					}
				} else if (heightDiff == 0) {
					// A difference of 0 closes the caption editor only when the previous pass had
					// a non-zero difference. A first pass at 0 with mIsKeyboardShowing already set
					// is not taken as a close.
					if (mIsKeyboardShowing) {
						if(mLastHeightDiff==0) {
						} else {
							dismissSuperTextView(false);
						}
					}
				}
				mLastHeightDiff = heightDiff;
			}
		});  
 		mSend = (ViewGroup) main.findViewById(R.id.button_send);
		// mIsStatus chooses between the recipient picker and the share screen when Send is tapped.
		boolean isStatus = bundle.getBooleanExtra(EXTRA_IS_STATUS, false);
		this.mIsStatus = isStatus;
		mSend.setOnClickListener(mSendVideoClickListener);
		// Both song thumbnails open MusicVideoActivity unless contest mode is on, and its result
		// returns as REQUEST_CODE_MUSIC_VIDEO_IN_VIDEO. The retake extra tells it whether this is
		// already a music video.
		getMusicVideoImageInBottomHolderHolder().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				if(!C9IMContestManager.getInstance().inContestMode) {
					Activity activity = PingComposerVideo.getInstance();
					Intent intent = new Intent(activity, MusicVideoActivity.class);
					intent.putExtra("retake", mIsMusicVideo);
					activity.startActivityForResult(intent, REQUEST_CODE_MUSIC_VIDEO_IN_VIDEO);
					Utils.setEnterAnimation(activity);
				}
			}
		});
		getMusicVideoImageHolder().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!C9IMContestManager.getInstance().inContestMode) {
					Activity activity = PingComposerVideo.getInstance();
					Intent intent = new Intent(activity, MusicVideoActivity.class);
					intent.putExtra("retake", mIsMusicVideo);
					activity.startActivityForResult(intent, REQUEST_CODE_MUSIC_VIDEO_IN_VIDEO);
					Utils.setEnterAnimation(activity);
				}
			}
		});
		// Swallows clicks while the progress overlay is showing
		getProgressContainer().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// showSendVideoMenu needs mButtonX, mSend, mVideoContainer, mBlank and handler, and all of
		// them are assigned above this line.
		showSendVideoMenu();
		TextView doneButton = (TextView) main.findViewById(R.id.done_button);
		doneButton.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
		doneButton.setTextSize(20);
		doneButton.setTextColor(Color.parseColor("#00ffff"));
		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				KeyboardUtils.hideSoftKeyboard(mSuperTextView.getEditText());
			}
		});
		TextView sendText = (TextView) main.findViewById(R.id.button_send_text);
		sendText.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
		sendText.setTextSize(17);
		sendText.setTextColor(Color.WHITE);
		sendText.setText(R.string.composer_send_text);
		mPickASongText = (TextView) main.findViewById(R.id.pick_a_song_text);
		mPickASongText.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
		mPickASongText.setTextSize(15);
		mPickASongText.setTextColor(Color.WHITE);
		mPickASongTipHolder = (ViewGroup) main.findViewById(R.id.pick_a_song_tip_holder);
		// These three calls read mSuperTextView, mSend and the thumbnail views, so they must come
		// after those are set.
		updatePickASongTipVisibility();
		updateTextBoxVisibility();
		updateMusicVideoImage();
		
		// When the device is inside a known region, its watermark info is shown over the preview.
		// Any exception is printed and leaves the watermarks unset.
		try {
			GeofencingObject go = GeofencingManager.getInstance().getFirstRegionInside();
			if (go != null) {
				showWatermarks(go.getWmInfo());
			} 	
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Keeps the screen on while the preview is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Shows the tip only when no song was chosen in MusicVideoActivity and none came with the
	 * intent. The click listener is removed when the tip is hidden.
	 */
	private void updatePickASongTipVisibility() {
		if (!userHasSelectedAnySong() && mITunesSongEntry == null) {
			mPickASongTipHolder.setVisibility(View.VISIBLE);
			mPickASongTipHolder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Activity activity = PingComposerVideo.this;
					Intent intent = new Intent(PingComposerVideo.this, MusicVideoActivity.class);
					intent.putExtra("retake", mITunesSongEntry != null);
					activity.startActivityForResult(intent, 14);
					Utils.setEnterAnimation(activity);
				}
			});
		} else {
			mPickASongTipHolder.setVisibility(View.GONE);
			mPickASongTipHolder.setOnClickListener(null);
		}
	}

	/**
	 * Without a song, both thumbnails show the pick-song image, and any pending load is cancelled
	 * so a late load cannot replace it. With a song, both load the song's thumbnail and Send turns
	 * blue.
	 */
	private void updateMusicVideoImage() {
		if (mITunesSongEntry == null) {
			RoundedImageView imgView = getMusicVideoImageInBottomHolder();
			ImageLoader.getInstance().cancelDisplayTask(imgView);
			imgView.setImageResource(R.drawable.mus_pick_song_preview);
			imgView.setBorderColor(Color.TRANSPARENT);
			imgView = getMusicVideoImage();
			ImageLoader.getInstance().cancelDisplayTask(imgView);
			imgView.setImageResource(R.drawable.mus_pick_song_preview);
			imgView.setBorderColor(Color.TRANSPARENT);
			mSend.setBackgroundColor(Color.TRANSPARENT);
		} else {
			RoundedImageView imgView = getMusicVideoImageInBottomHolder();
			ImageLoader.getInstance().displayImage(mITunesSongEntry.thumbLink, imgView);
			imgView.setBorderColor(Color.parseColor("#212121"));
			imgView = getMusicVideoImage();
			ImageLoader.getInstance().displayImage(mITunesSongEntry.thumbLink, imgView);
			imgView.setBorderColor(Color.parseColor("#212121"));
			mSend.setBackgroundColor(Color.parseColor("#009cff"));
		}
	}

	private boolean userHasSelectedAnySong() {
		return MusicVideoActivity.userHasChosenASong();
	}

	/**
	 * Builds a status from the current file and caption. The message class follows mArtistName and
	 * isGalleryMessage, memories reuse their remote URLs, and setStatusVariableValues fills in
	 * time to live, body, caption placement and packet id. It throws NullPointerException when
	 * mFilePath is null, because getFileToUpload then returns null.
	 */
	private Status24 createStatusForPosting() {
		File f = getFileToUpload();
		System.gc();
		mLocalMediaFile = new File(f.getAbsolutePath());
		
		UploadableMessage message;
		if (mArtistName == null) {
			if (isGalleryMessage()) {
				message = new GalleryMessage();
			} else {
				message = new CameraMessage();
			}
		} else {
			MusicVideoMessage musicmessage = new MusicVideoMessage();
			musicmessage.setItuneslink(mItunesLink);
			musicmessage.setThumbLink(mThumbLink);
			musicmessage.setArtist(mArtistName);
			musicmessage.setTrackName(mTrackName);
			musicmessage.setId(mItunesId);
			musicmessage.setITunesMediaLink(mMediaLink);
			musicmessage.setArtistId(mArtistId);
			message = musicmessage;
		}
		if (mCameFromMemories) {
			message.setRemoteMediaURL(mVideoUrl);
			message.setRemoteThumbnailUri(mThumbUrl);
		}
		
		message.setMessagePingMediaTextDisableTextBox(mIsTextBoxDisable);
		message.setMessagePingMediaTextEnableBlackFont(mMediaTextBlackEnabled);
		
		message.setMessageType(Cloud9Message.MessageType.VIDEO);
		mLocalMediaFile = new File(f.getAbsolutePath());
		message.setLocalMediaUri(Uri.fromFile(mLocalMediaFile).toString());		
		message.setIsPing(true);
		// The preview time is derived from the local URI, so the URI has to be set first.
		String pingPreviewTime = getvideoPreviewTime(message);
		message.setMessagePingPreviewTime(pingPreviewTime);
		message.setIsStatus(true);
		
		Status24 status = new Status24();
		status.setMessage(message);		
		status.setRandomStatusId();
		setStatusVariableValues(status);
		
		return status;
	}

	/**
	 * Caption placement is copied only when there is text. The packet id is set to the status id,
	 * which ties the message to its status.
	 */
	private void setStatusVariableValues(Status24 status) {
		Cloud9Message message = status.getMessage();
		status.setTimeToLive(0);
		status.setStatusToFromValues(status);
		message.removeBody("");
		if (mSuperTextView.getEditText().getText().length() > 0) {
			message.setBody(mSuperTextView.getEditText().getText().toString());
			Map<String, String> result = mSuperTextView.getPropertiesOfEditText();
			message.setMessagePingMediaTextRelativePositionX(result.get("TEXT_CENTER_X"));
			message.setMessagePingMediaTextRelativePositionY(result.get("TEXT_CENTER_Y"));
			message.setMessagePingMediaTextScale(result.get("TEXT_SCALE"));
			message.setMessagePingMediaTextRotationDegrees(result.get("TEXT_ROTATION"));
			message.setMessagePingMediaTextTemplate(result.get("0"));
		} else {
			message.setBody("");
		}
		message.setPacketID(String.valueOf(status.getStatusId()));
	}
 	/**
 	 * Stops playback and opens ShareActivity. Its choices return to onActivityResult as
 	 * REQUEST_CODE_SHARE.
 	 */
 	private void sendStatusVideoMessage() {
		mVideoContainer.stopPlayback();
 		Intent intent = new Intent(myInstance, ShareActivity.class);
 		startActivityForResult(intent, REQUEST_CODE_SHARE);
	}
	
	/**
	 * Posts the video to this service and to Facebook as chosen, then brings MainActivity to the
	 * front with the stack above it cleared.
	 */
	protected void shareStatusVideoMessage(boolean shareFacebook, boolean shareTwitter,
			boolean shareTyping) {
		saveTemplatesPreferences();
		
		File file = getFileToUpload();
		if (shareTyping) {
			Status24 status = createStatusForPosting();
			
			// Memory posts give the upload task the existing remote URL. The cast holds because a
			// memory launch sets GALLERY, so createStatusForPosting builds either a GalleryMessage
			// or a MusicVideoMessage here.
			if (mCameFromMemories) {
				if (status.getMessage() instanceof GalleryMessage) {
					UploadStatus24DataTask task = new UploadStatus24DataTask(myInstance, status, ((GalleryMessage) status.getMessage()).getRemoteMediaURL());
					task.start(file.getAbsolutePath());
				} else {
					UploadStatus24DataTask task = new UploadStatus24DataTask(myInstance, status, ((MusicVideoMessage) status.getMessage()).getRemoteMediaURL());
					task.start(file.getAbsolutePath());
				}
			} else {
				UploadStatus24DataTask task = new UploadStatus24DataTask(myInstance, status, false);
				task.start(file.getAbsolutePath());
			}		
			// The status is saved locally right after its upload starts, without waiting for the
			// upload to finish.
			status.prepareStatusToSave();
			status.moveMessage();
			status.save(myInstance.getContentResolver());
		}
		
		if (shareFacebook) {
			FacebookSharer.getInstance().publishVideo(myInstance, mSuperTextView.getEditText().getText().toString(), file, new SharerInterface.SharerInterfacePublishingListener() {
				@Override
				public void sharerPublishedSuccessfully(SharerInterface sharer) {
					Utils.simpleNotification(myInstance, R.string.share_facebook_success, Toast.LENGTH_LONG);
				}
				
				@Override
				public void sharerFailedToPublish(SharerInterface sharer, Exception error) {
					Utils.simpleNotification(myInstance, R.string.share_facebook_failed, Toast.LENGTH_LONG);
				}
			});
		}
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		startActivity(intent);
		
	}

	/**
	 * Only the saved flag is read back here.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		this.mIsSaved = savedInstanceState.getBoolean(IS_SAVED, false);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(IS_SAVED, isSaved());
		super.onSaveInstanceState(outState);
	}
    /**
     * Fullscreen is applied again on every return, and the result is then dispatched by request
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Utils.setActivityInFullscreen(this);
		// A finished share closes this composer and brings MainActivity forward. When the composer
		// was opened for a specific chat, it stays open instead.
		if (requestCode == EXTRA_ON_FINISHED_SHARING_RESULT || requestCode == EXTRA_ON_FINISHED_SHARING_RESULT + 1) {
			if (mTalkingWithJid == null || mTalkingWithJid.isEmpty()) {
				finish();
				Intent intent = new Intent(this, MainActivity.class);
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			    startActivity(intent);
			}
		} else if (requestCode == REQUEST_CODE_MUSIC_VIDEO_IN_VIDEO) {
			// A song choice is applied only when a local audio path came back. setITunesSongEntry
			// then runs the merge.
			if (data != null && data.hasExtra("music_path")) {
				ITunesSongEntry entry = new ITunesSongEntry();
				entry.artist = data.getStringExtra("artist_name");
				entry.trackName = data.getStringExtra("track_name");
				entry.thumbLink = data.getStringExtra("thumb_link");
				entry.iTunesLink = data.getStringExtra("itunes_link");
				entry.ID = data.getStringExtra("itunes_id");
				entry.mediaLink = data.getStringExtra("media_link");
				entry.artistID = data.getStringExtra("artist_id");
				setITunesSongEntry(entry, data.getStringExtra("music_path"));
			}
		} else if (requestCode == CONTENT_REQUEST) {
		} else {
			// Recipients picked in MucAddPeople arrive under RESULT_JIDS and are sent at once,
			// with chats created for them.
			if (requestCode == REQUEST_CODE_START_TALKING_VIDEO) {
				if(data!=null) {
					if(data.hasExtra(RESULT_JIDS)) {
						ArrayList<String> jids = data.getStringArrayListExtra(RESULT_JIDS);
						sendVideoMessage(true, jids);
					}
				} else {
					Log.e(PingComposerVideo.TAG, "The data returned null START TALKING VIDEO");
				}
			} else if (requestCode == REQUEST_CODE_INVITE){
				finishSend();
			} else if(requestCode == REQUEST_CODE_ADD_ELEMENT){
				if(data!=null) {
					if(data.hasExtra("new_jid")) {
						ArrayList<String> stringArrayListExtra = data.getStringArrayListExtra("new_jid");
						mCurrentJidsToSend = stringArrayListExtra == null ? new ArrayList<String>() : stringArrayListExtra;
						updateNameTextView(mCurrentJidsToSend);
					}
				} else {
 					Log.e(PingComposerVideo.TAG, "The data returned null ADD ELEMENT");
				}
			} else if (requestCode == REQUEST_CODE_SHARE && resultCode == Activity.RESULT_OK) {
				// Each share target is a boolean extra that is false when absent.
				boolean shareTyping = data.getBooleanExtra("result_typing", false);
				boolean shareTwitter = data.getBooleanExtra("result_twitter", false);
				boolean shareFacebook = data.getBooleanExtra("result_facebook", false);
				shareStatusVideoMessage(shareFacebook, shareTwitter, shareTyping);
			}
		}
    }
	
	private void updateNameTextView(List<String> jids) {
	}

	/**
	 * Returns the first stored chat with the given jid, or null when there is none, and closes the
	 * cursor in both cases. The send tasks call it on background threads.
	 */
	private PingChat loadChatWithJid(String jid) {
		PingChat chat = null;
		Cursor cursor = getContentResolver().query(PingChatContract.CONTENT_URI, null, "chat_with = ?", new String[]{jid}, null);
		if (cursor.moveToFirst()) {
			chat = PingChat.loadFromCursor(cursor, this);
		}
		cursor.close();
		return chat;
	}

	/**
	 * Sending message 1 loads the video and, for new videos, starts the pre-upload.
	 */
	public void showSendVideoMenu() { 
 		mButtonX.setVisibility(View.VISIBLE);
		mSend.setVisibility(View.VISIBLE); 
		mVideoContainer.setVisibility(View.VISIBLE);
		handler.sendEmptyMessage(1);
		mBlank.setVisibility(View.VISIBLE);
 	}

	/**
	 * Sends to the chat partner only. With no partner, the list is empty.
	 */
	public void sendVideoMessage(boolean createChat) {
		List<String> jids = new ArrayList<String>();
		
		if (mTalkingWithJid != null && mTalkingWithJid.length() > 0) {
			jids.add(mTalkingWithJid);
		}
		
		sendVideoMessage(createChat, jids);
	}
	
	private List<String> mJidsToSend = null;
	public void sendVideoMessage(boolean createChat, List<String> jids) {
		List<String> socialJids = new ArrayList<String>();
		List<String> tempJids = new ArrayList<String>();
		String myJid = RegisterManager.getInstance().getAccount().getJid();
		
		if (jids != null) {
			for (String jid: jids) {
				if (jid.contains("@sharing")) {
					socialJids.add(jid);
				} else {
					// Once written, the sent-to-self flag is never cleared here.
					if (jid != null && jid.equalsIgnoreCase(myJid)) {
						// Remember that a ping was sent to self
						SharedPreferences sp = this.getSharedPreferences("sharedpreferences_main_activity", Context.MODE_PRIVATE);
						sp.edit().putBoolean("sharedpreferences_sent_to_self", true).commit();
					}
					tempJids.add(jid);
				}
			}
		}
		
		// From this point, jids holds only the recipients that are not social targets.
		jids = tempJids;
			
		if (socialJids.size() > 0) {
			
			ShareItem shItem = new ShareItem(getFileToUpload(), mSuperTextView.getEditText().getText().toString(), "", mITunesSongEntry);
			shareVideoAsync(socialJids, shItem);
		}
		
		mJidsToSend = jids;
		saveTemplatesPreferences();
		mVideoContainer.stopPlayback();
		// Memories already have a remote file, so they take the path that does no upload.
		if (mCameFromMemories) {
			sendMemoryVideoPing(jids);
		} else {
			sendVideoPing(jids);
		}
	
		// Each temporary user gets the notice once, tracked in the process-wide
		// MainActivity.mTempUsersPingsNotified.
		handleUsersTempDialogIfNeeded(jids, this);
		
		// The activity closes when there are no social targets, or when the first one contains
		// facebook. When the first social target is any other service, the composer stays open for
		// that share.
		boolean shouldFinish = ((socialJids.size() == 0 ) || (socialJids.size() > 0 && socialJids.get(0).contains("facebook")));
		
		if (shouldFinish) {
			finish();
			MainActivity main = MainActivity.getInstance();
			if (main != null) {
				main.deactivateComposerPager();
			}
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			startActivity(intent);
		}
	}	
	
	/**
	 * Background task that saves and sends one message per recipient, each pointing at mVideoUrl
	 * so that nothing is uploaded, and then updates each chat's last message. The parameters
	 * arrive in start's order: activity, jids, createChat, resolver, text-box flag.
	 */
	private void sendMemoryVideoPing(List<String> jids) {
		C9IMAsyncTask<Object, Void, Void> sendPingVideoTask = new C9IMAsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				final PingComposerVideo self = (PingComposerVideo)getParams()[0];
				final List<String> jids = (List<String>) getParams()[1];
				boolean createChat = (Boolean) getParams()[2];
				ContentResolver cr = (ContentResolver) getParams()[3];
				boolean isDisabled = (Boolean) getParams()[4];
				
				final File file = self.getFileToUpload();
				System.gc();
				String fileAbsolutePath = file.getAbsolutePath();
				self.mLocalMediaFile = new File(fileAbsolutePath);
				String localMediaUri = Uri.fromFile(self.mLocalMediaFile).toString();

				String msgBody;
				if (self.mSuperTextView.getEditText().getText().length() > 0) {
					msgBody = self.mSuperTextView.getEditText().getText().toString();
				} else {
					msgBody = "";
				}

				List<UploadableMessage> messagesToSend = new ArrayList<UploadableMessage>();				
				
				for (String jid : jids) {
					UploadableMessage message;
					if (mArtistName == null) {
						message = new GalleryMessage();
					} else {						
						MusicVideoMessage musicmessage = new MusicVideoMessage();
						musicmessage.setItuneslink(mItunesLink);
						musicmessage.setThumbLink(mThumbLink);
						musicmessage.setArtist(mArtistName);
						musicmessage.setTrackName(mTrackName);
						musicmessage.setId(mItunesId);
						musicmessage.setITunesMediaLink(mMediaLink);
						musicmessage.setArtistId(mArtistId);
						message = musicmessage;
					}
					message.setTo(jid);
					String myJid = RegisterManager.getInstance().getAccount().getJid();
					// The sender is filled in only for messages addressed to yourself.
					if (message.getFrom() == null && (jid != null && jid.equalsIgnoreCase(myJid))) {
						message.setFrom(myJid);
					}
					message.setMessageType(Cloud9Message.MessageType.VIDEO);
					message.setRemoteMediaURL(mVideoUrl);
					message.setLocalMediaUri(localMediaUri);		
					message.setIsPing(true);
					message.setBody(msgBody);
					
					if (msgBody.length() > 0) {
						Map<String, String> result = self.mSuperTextView.getPropertiesOfEditText();
						message.setMessagePingMediaTextRelativePositionX(result.get("TEXT_CENTER_X"));
						message.setMessagePingMediaTextRelativePositionY(result.get("TEXT_CENTER_Y"));
						message.setMessagePingMediaTextScale(result.get("TEXT_SCALE"));
						message.setMessagePingMediaTextRotationDegrees(result.get("TEXT_ROTATION"));
						message.setMessagePingMediaTextTemplate(result.get("0"));
					}
					
					String pingPreviewTime = getvideoPreviewTime(message);
					message.setMessagePingPreviewTime(pingPreviewTime);
					
				    if (mReply2Status != null && !"".equals(mReply2Status)) {
				    	message.setReplyToStatus(mReply2Status);
					}
				    
					message.setMessagePingMediaTextDisableTextBox(isDisabled);
					message.setMessagePingMediaTextEnableBlackFont(mMediaTextBlackEnabled);
					
					messagesToSend.add(message);
					// A save or send failure for one recipient is logged, and the loop moves on to
					// the next one.
					try {
						message.save(cr);
						WidgetManager wm = WidgetManager.getInstance();
						wm.sendChatMessageTroughtXMPP(message);
					} catch(Exception e) {
						Log.e(PingComposerVideo.TAG, "Error sending/saving ping: ", e);
					}
				} 
				
				// messagesToSend gets exactly one entry per jid, in the same order, so index i
				// pairs each recipient with its message.
				int i, count;
				if (createChat) {
					count = jids.size();
					for (i = 0; i < count; ++i) {
						String jid = jids.get(i);
						Cloud9Message message = messagesToSend.get(i);
						PingChat chat = loadChatWithJid(jid);
						if (chat == null) {
							chat = new PingChat();
							chat.withJid = jid;
						}
						chat.lastMessage = message;
						chat.setLastMessageActivityDate(message.getDate());
						chat.setLastMessagePacketId(message.getPacketID());
						chat.save(cr);						
					}
				}
				
				if (createChat) {
					count = jids.size();
					for (i = 0; i < count; ++i) {
						String jid = jids.get(i);
						UploadableMessage message = messagesToSend.get(i);
						PingChat chat = self.loadChatWithJid(jid);
						if (chat == null) {
							chat = new PingChat();
							chat.withJid = jid;
						}
						chat.lastMessage = message;
						chat.setLastMessageActivityDate(message.getDate());
						chat.setLastMessagePacketId(message.getPacketID());
						chat.save(cr);		
					}
				}
				
			
				return null;
			}
			@Override
			protected void onPostExecute(Exception exception, Void result) {
			}
		};
		sendPingVideoTask.setTaskName("SendPingVideoTask");
		// The arguments must stay in the order doInBackground unpacks them.
		sendPingVideoTask.start(this, jids, true, getContentResolver(), mIsTextBoxDisable );
		mPreUploadPingTask = null;
	}
	
	/**
	 * Builds one message per recipient on a background task and uploads the video once for all of
	 * them. Caption text and properties, flags and the song are captured on the main thread at
	 * start and passed in a fixed order. Status jids become Status24 rows addressed to yourself,
	 * and a pending pre-upload task is reused so the file is not uploaded twice.
	 */
	private void sendVideoPing(List<String> jids) {
			C9IMAsyncTask<Object, Void, Void> sendPingVideoTask = new C9IMAsyncTask<Object, Void, Void>() {
				@Override
				protected Void doInBackground() throws Exception {
					final PingComposerVideo self = (PingComposerVideo)getParams()[0];
					final List<String> jids = (List<String>) getParams()[1];
					boolean createChat = (Boolean) getParams()[2];
					UploadMessageDataTask uploadTask = (UploadMessageDataTask) getParams()[3];
					boolean isGallery = (Boolean) getParams()[4];
					boolean isBoxDisabled = (Boolean) getParams()[5];
					boolean isBlackFontEnabled = (Boolean) getParams()[6];
					String stvText = (String) getParams()[7];
					Map<String, String> stvProps = (Map<String, String>) getParams()[8];
					ITunesSongEntry songEntry = (ITunesSongEntry) getParams()[9];
					boolean isFromChat = (Boolean) getParams()[10];
					String reply2status = (String) getParams()[11];

					final File file = self.getFileToUpload();
					System.gc();
					String fileAbsolutePath = file.getAbsolutePath();
					self.mLocalMediaFile = new File(fileAbsolutePath);
					String localMediaUri = Uri.fromFile(self.mLocalMediaFile).toString();

					String msgBody;
					if (stvText != null && stvText.length() > 0) {
						msgBody = stvText;
					} else {
						msgBody = "";
					}
					final List<UploadableMessage> messagesToUpload = new ArrayList<UploadableMessage>();	
					boolean isSendingToSelf = false;
					UploadableMessage messageToSelf = null;
					// A dummy account drops the pre-upload task, so it always takes the new-task
					// branch below.
					final boolean accountIsDummy = RegisterManager.getInstance().getAccount().isDummy();
					if (accountIsDummy) {
						uploadTask = null;
					}
					for (String tempJidForLoop : jids) {
						boolean isStatusJid = UserManager.isStatusJid(tempJidForLoop);
						UploadableMessage message;
						if (songEntry == null) {
							if (isGallery) {
								message = new GalleryMessage();
							} else {
								message = new CameraMessage();
							}
						} else {						
							MusicVideoMessage musicmessage = new MusicVideoMessage();
							musicmessage.setSongEntry(songEntry);
							message = musicmessage;
						}
						String myJid = RegisterManager.getInstance().getAccount().getJid();
						// A status jid is readdressed to your own jid and marked as a status, not
						// a ping.
						if (isStatusJid) {
							message.setTo(myJid);
						} else {
							message.setTo(tempJidForLoop);
						}
						// Only the last self-addressed message is kept in messageToSelf.
						if (message.getFrom() == null && (isStatusJid || (tempJidForLoop != null && tempJidForLoop.equalsIgnoreCase(myJid)))) {
							message.setFrom(myJid);
							message.setIsMyMessage(true);
							isSendingToSelf = true;
							messageToSelf = message;
						}
						GeolocationManager.setWatermarksInMessage(message);
						if (isStatusJid) {
							message.setChatWithJid(myJid);
						}
						
						message.setMessageType(Cloud9Message.MessageType.VIDEO);
						message.setLocalMediaUri(localMediaUri);
						// Messages sent from an open chat are neither pings nor statuses. They get
						// a JPEG thumbnail instead of a preview time.
						message.setIsPing(!isFromChat && !isStatusJid);
						message.setIsStatus(isStatusJid);

						// Grabs a frame from the local file, passes it through aspectFitBitmap
						// with 182 by 224, and writes it to the external cache as a JPEG at
						// quality 95. If the write fails, the error is logged and the message has
						// no local thumbnail.
						if (isFromChat) { 
							MediaMetadataRetriever retriever = new MediaMetadataRetriever();
							Bitmap bmp;
							try {
								retriever.setDataSource(URI.create(localMediaUri).getPath());
								bmp = retriever.getFrameAtTime();
							} finally {
								retriever.release();
							}
							bmp = ImageUtils.aspectFitBitmap(bmp, 182, 224);
							ImageSize thumbSize = new ImageSize(bmp.getWidth(), bmp.getHeight());
							
							message.setThumbSize(thumbSize);
							
							try {
								File thumbFile = File.createTempFile("gallery_thumb_", ".jpg", self.getExternalCacheDir());
								FileOutputStream fos = new FileOutputStream(thumbFile);
								boolean result;
								try {
									result = bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
									fos.flush();
								} finally {
									fos.close();
								}
								Log.i(TAG, "result:" + result);
								message.setLocalThumbUri(Uri.fromFile(thumbFile).toString());
							} catch (Exception e) {
								Log.e(TAG, "error generating thumbnail for video file");
							}   
						} else {
							String pingPreviewTime = getvideoPreviewTime(message);
							message.setMessagePingPreviewTime(pingPreviewTime);
						}
						message.setBody(msgBody);
						
						if (msgBody.length() > 0) {
							// A copy is made for each message, so one recipient's scaled centre
							// does not feed into the next recipient's calculation.
							Map<String, String> result = new HashMap<String, String>(stvProps);
							
							float cx = Float.valueOf(result.get("TEXT_CENTER_X"));
							float cy = Float.valueOf(result.get("TEXT_CENTER_Y"));
							View ph = self.getPreviewHolder();
							// The content root is the first child of android.R.id.content. Its
							// size is the target of the scaling below.
							ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
							
							// Scales the text centre from preview-holder coordinates to the size
							// of the content root. For example, cx = 360 in a 720 px wide holder
							// with a 1080 px wide root becomes 540. The result is written into
							// a copy, so stvProps keeps the original values.
							cx = viewGroup.getWidth() * cx / ph.getWidth();
							cy = viewGroup.getHeight() * cy / ph.getHeight();
							
							result.put("TEXT_CENTER_X", String.valueOf(cx));
							result.put("TEXT_CENTER_Y", String.valueOf(cy));
														
							message.setMessagePingMediaTextRelativePositionX(result.get("TEXT_CENTER_X"));
							message.setMessagePingMediaTextRelativePositionY(result.get("TEXT_CENTER_Y"));
							message.setMessagePingMediaTextScale(result.get("TEXT_SCALE"));
							message.setMessagePingMediaTextRotationDegrees(result.get("TEXT_ROTATION"));
							message.setMessagePingMediaTextTemplate(result.get("0"));
						}
						 
						message.setMessagePingMediaTextDisableTextBox(isBoxDisabled);
						message.setMessagePingMediaTextEnableBlackFont(isBlackFontEnabled);
						if (reply2status != null && !"".equals(reply2status)) {
							message.setReplyToStatus(reply2status);
						}
						
						// Status messages are saved as Status24 rows right away, with the packet
						// id set to the status id.
						if (isStatusJid) {
							Status24 status = new Status24();
							status.setRandomStatusId();
							status.setMessage(message);							
							message.tmpStatusRef = status;
							status.setStatusToFromValues(status);
							message.setPacketID(String.valueOf(status.getStatusId()));	
							status.prepareStatusToSave();
							status.moveMessage();
							status.save(self.getContentResolver());
						}
						
						messagesToUpload.add(message);
					}
					// Without a reused task, a new one is built. Its third argument is false for
					// gallery sources and true otherwise, which matches the delete-on-finish
					// choice made in the reuse branch.
					if (uploadTask == null) {
						if (isGallery) {
							uploadTask = new UploadMessageDataTask(self, messagesToUpload, false);	
						} else {
							uploadTask = new UploadMessageDataTask(self, messagesToUpload, true);
						}
						if (!accountIsDummy) {
							if (isSendingToSelf) {
								final UploadableMessage message = uploadTask.getMessages().get(0);
								// For sends to yourself, a MessageToSelf built from the first
								// message's local URI is added to the same upload.
								uploadTask.addMessage(new MessageToSelf(message.getLocalMediaUri(), false));
							}
							uploadTask.start(fileAbsolutePath);
						} else if (accountIsDummy) {
							if (isSendingToSelf) {
								final UploadableMessage message = messageToSelf;
								message.setRemoteMediaURL(Config.getVideoGalleryPath().getAbsolutePath());
							}
							if (isSendingToSelf) {
								final UploadableMessage message = messageToSelf;
								final String name = EncryptUtils.getFileNameFromUri(message.getRemoteMediaURL());

								FileUtils.copy(new File(Uri.parse(message.getLocalMediaUri()).getPath()), new File(message.getRemoteMediaURL()));
								EncryptUtils.encryptFile(new File(message.getRemoteMediaURL()), name, message.getPacketID());
								message.setUploadStatus(UploadableMessage.UploadStatus.COMPLETED);
								message.setFrom(RegisterManager.getInstance().getAccount().getJid());
								message.setTo(RegisterManager.getInstance().getAccount().getJid());
								message.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER, getContentResolver());
								message.setLocalMediaUri("file://" + message.getRemoteMediaURL());
								GeolocationManager.setWatermarksInMessage(message);
								if (songEntry != null) {
									MusicVideoMessage musicmessage = (MusicVideoMessage) message;
									musicmessage.setSongEntry(songEntry);						
								}
								message.setIsPing(true);
								message.setBody(msgBody);
								if (msgBody.length() > 0) {
									Map<String, String> result = stvProps;
									
									float cx = Float.valueOf(result.get("TEXT_CENTER_X"));
									float cy = Float.valueOf(result.get("TEXT_CENTER_Y"));
									View ph = self.getPreviewHolder();
									ViewGroup viewGroup = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
									
									// This branch writes the scaled centre back into stvProps
									// itself, where the per-message branch above works on a copy.
									cx = viewGroup.getWidth() * cx / ph.getWidth();
									cy = viewGroup.getHeight() * cy / ph.getHeight();
									
									result.put("TEXT_CENTER_X", String.valueOf(cx));
									result.put("TEXT_CENTER_Y", String.valueOf(cy));
									
									message.setMessagePingMediaTextRelativePositionX(result.get("TEXT_CENTER_X"));
									message.setMessagePingMediaTextRelativePositionY(result.get("TEXT_CENTER_Y"));
									message.setMessagePingMediaTextScale(result.get("TEXT_SCALE"));
									message.setMessagePingMediaTextRotationDegrees(result.get("TEXT_ROTATION"));
									message.setMessagePingMediaTextTemplate(result.get("0"));
								}
								message.save(self.getContentResolver());
								// The message is put at the front only when it is not already in
								// the list.
								if (!messagesToUpload.contains(message)) {
									messagesToUpload.add(0, message);
								}
							}
						}
					} else { 
						if (!accountIsDummy) {
							uploadTask.addMessages(messagesToUpload);
							if (isSendingToSelf) {
								final UploadableMessage message = uploadTask.getMessages().get(0);
							}
							if (isSendingToSelf) {
								final UploadableMessage message = messageToSelf;
								String remoteMediaURL = message.getRemoteMediaURL(); 
								if (remoteMediaURL == null) {
									Log.e(TAG, "Upload Failed. Trying backup option");
									remoteMediaURL = Config.getVideoGalleryPath().getAbsolutePath();
									message.setRemoteMediaURL(remoteMediaURL);
								}
								final String name = EncryptUtils.getFileNameFromUri(remoteMediaURL);
						 
								FileUtils.copy(new File(Uri.parse(message.getLocalMediaUri()).getPath()), new File(Config.getFilePath(name)));
								message.setUploadStatus(UploadableMessage.UploadStatus.COMPLETED);
								 
								message.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER, getContentResolver());
							}
							// Gallery originals stay on disk after upload, while camera recordings
							// are deleted.
							if (isGallery) {
								uploadTask.setDeleteUploadFileOnFinish(false);
							} else {
								uploadTask.setDeleteUploadFileOnFinish(true);
							}
						} else {
							if (isSendingToSelf) {
								final UploadableMessage message = uploadTask.getMessages().get(0);
								message.setRemoteMediaURL(Config.getVideoGalleryPath().getAbsolutePath());
							}
							if (isSendingToSelf) {
								final UploadableMessage message = uploadTask.getMessages().get(0);
								final String name = EncryptUtils.getFileNameFromUri(message.getRemoteMediaURL());
								
								FileUtils.copy(new File(Uri.parse(message.getLocalMediaUri()).getPath()), new File(Config.getFilePath(name)));
								message.setUploadStatus(UploadableMessage.UploadStatus.COMPLETED);
								message.setFrom(RegisterManager.getInstance().getAccount().getJid());
								message.setTo(RegisterManager.getInstance().getAccount().getJid());
								message.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER, getContentResolver());
								message.setLocalMediaUri(message.getRemoteMediaURL());
								message.save(self.getContentResolver());
								messagesToUpload.add(0, message);
								GeolocationManager.setWatermarksInMessage(message);
							}
							if (isGallery) {
								uploadTask.setDeleteUploadFileOnFinish(false);
							} else {
								uploadTask.setDeleteUploadFileOnFinish(true);
							}
							uploadTask.addMessages(messagesToUpload);
						}
					}
				
					// Chats are updated only for sends that did not come from an open chat, and
					// status messages are skipped.
					if (createChat && !isFromChat) {
						final int count = jids.size();
						final ContentResolver cr = App.getInstance().getContentResolver();
						for (int i = 0; i < count; ++i) {
							String jid = jids.get(i);
							UploadableMessage message = messagesToUpload.get(i);
							if (!message.isStatus()) {
								PingChat chat = self.loadChatWithJid(jid);
								if (chat == null) {
									chat = new PingChat();
									chat.withJid = jid;
								}
								chat.lastMessage = message;
								chat.setLastMessageActivityDate(message.getDate());
								chat.setLastMessagePacketId(message.getPacketID());
								chat.save(cr);	
							}
						}
					}
					return null;
				}
				@Override
				protected void onPostExecute(Exception exception, Void result) {
				}
			};
			// Caption text and properties are read here on the main thread, so the background work
			// uses a snapshot of them.
			sendPingVideoTask.setTaskName("SendPingVideoTask");
			ITunesSongEntry songEntry = null;
			if(mArtistName != null) {
				songEntry = new ITunesSongEntry();
				songEntry.iTunesLink = mItunesLink;
				songEntry.thumbLink = mThumbLink;
				songEntry.artist = mArtistName;
				songEntry.trackName = mTrackName;
				songEntry.ID = mItunesId;
				songEntry.mediaLink = mMediaLink;
				songEntry.artistID = mArtistId;
			}
			sendPingVideoTask.start(this, jids, true, mPreUploadPingTask, isGalleryMessage(), mIsTextBoxDisable, mMediaTextBlackEnabled, mSuperTextView.getEditText().getText().toString(), mSuperTextView.getPropertiesOfEditText(), songEntry, mIsFromChat, mReply2Status);
			// Clearing the field hands the pre-upload to the send task. A later cancelPreUpload,
			// such as the one in goBack, then no longer cancels it.
			mPreUploadPingTask = null;
	}
	 
	private void finishSend() {
		finish();
	}
	
	/**
	 * Starts uploading the file before the user sends. The placeholder message skips upload
	 * processing and is not sent over XMPP when the upload ends, and sendVideoPing later appends
	 * the real messages to this task. If a pre-upload already exists, this logs and does nothing.
	 */
	private void startPreUpload() {
		if(mPreUploadPingTask != null) {
			Log.e(TAG, "Task to preupload ping already exists!");
		} else {
			File file = getFileToUpload();
			System.gc();
			String fileAbsolutePath = file.getAbsolutePath();
			// Nothing starts when the path is empty.
			if (fileAbsolutePath != null && fileAbsolutePath.length() > 0) {
				File fLocalMediaFile = new File(fileAbsolutePath);
				String localMediaUri = Uri.fromFile(fLocalMediaFile).toString();
	
				UploadableMessage message;

				if (mArtistName == null) {
					if (isGalleryMessage()) {
						message = new GalleryMessage();
					} else {
						message = new CameraMessage();
					}
				} else {
					message = new MusicVideoMessage();
					MusicVideoMessage mvMessage = (MusicVideoMessage) message;
					mvMessage.setItuneslink(mItunesLink);
					mvMessage.setThumbLink(mThumbLink);
					mvMessage.setArtist(mArtistName);
					mvMessage.setTrackName(mTrackName);
					mvMessage.setId(mItunesId);
					mvMessage.setITunesMediaLink(mMediaLink);
					mvMessage.setArtistId(mArtistId);
				}
				
				message.setMessageType(Cloud9Message.MessageType.VIDEO);
				message.setLocalMediaUri(localMediaUri);		
				message.setIsPing(true);
				// Together with the next line, this makes the task upload only and leaves delivery
				// to the messages added later.
				message.setSkipUploadProcessing(true);
				message.setSendThroughXMPPWhenUploadFinishes(false, null);
				mPreUploadPingTask = new UploadMessageDataTask(this, message, false);
				mPreUploadPingTask.start(fileAbsolutePath);
			}
		}
	}

	/**
	 * Cancels both pre-upload tasks and drops them. Once both are null, calling it again does
	 * nothing.
	 */
	private void cancelPreUpload() {
		if(mPreUploadPingTask != null) {
			mPreUploadPingTask.cancelUpload(false);
			mPreUploadPingTask = null;
		}
		if (mPreUploadStatusTask != null) {
			mPreUploadStatusTask.cancelUpload(false);
			mPreUploadStatusTask = null;
		}
	}
	
    protected String getvideoPreviewTime(UploadableMessage message) {
    	String previewTime = null;
	    // Duration of the video preview, in seconds with one decimal
		if (message.getMessageType() == Cloud9Message.MessageType.VIDEO) {
			String uri = message.getLocalMediaUri();
			// Truncates to tenths. With a reported duration of 12345, durationInHundreds is 123
			// and the result is "12.3". Non-video messages get null.
			int durationInHundreds = Utils.getVideoDuration(myInstance, uri)/100 ;
			double durationInSec = durationInHundreds / 10.0;
			previewTime = String.valueOf(durationInSec);					
		}
		return previewTime;
	}
	
	/**
	 * Opens MucAddPeople to pick recipients. The video branch passes the clip duration and returns
	 * as REQUEST_CODE_START_TALKING_VIDEO, which sends. A non-null jid is passed as in_chat_with.
	 */
	private void startTalking(boolean is_video, String jid) {
		Intent intent = new Intent(this, MucAddPeople.class);
		intent.putExtra("is_ping", false);
		if(!is_video) {
			/*
			 * If it was a simple picture we set the variable
			 */
			intent.putExtra("is_ping_photo", true);
			if (jid != null) {
				intent.putExtra("in_chat_with", jid);
			}
			startActivityForResult(intent, REQUEST_CODE_START_TALKING);
		} else {
			intent.putExtra("is_ping_video", true);
			intent.putExtra(MucAddPeople.EXTRA_VIDEO_DURATION, mVideoContainer.getDuration());
			if (jid != null) {
				intent.putExtra("in_chat_with", jid);
			}
			startActivityForResult(intent, REQUEST_CODE_START_TALKING_VIDEO);
		}
		 
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.animation_do_nothing);
	}
	
	private void startTalking(boolean is_video) {
		startTalking(is_video, null);
	}
	/**
	 * Passes the partner as the member list and the other recipients as added jids. jidsToPass is
	 * the same object as mCurrentJidsToSend, so after the partner is removed and added back, the
	 * added list includes the partner.
	 */
	private void startTalkingAddElement(boolean is_video) {
		Intent intent = new Intent(this, MucAddPeople.class);
		mCurrentJidsToSend.remove(mTalkingWithJid);
		List<String> jidsToPass = mCurrentJidsToSend;
		if (mTalkingWithJid != null && mTalkingWithJid.length() > 0) {
			if (!mCurrentJidsToSend.contains(mTalkingWithJid)) {
				mCurrentJidsToSend.add(mTalkingWithJid);
			}
		}
		List<String> jidsMembers = new ArrayList<String>();
		if (mTalkingWithJid != null && mTalkingWithJid.length() > 0) {
			jidsMembers.add(mTalkingWithJid);
		}
		intent.putExtra("members_jid", (ArrayList<String>) jidsMembers); 
		intent.putExtra("added_jid", (ArrayList<String>) jidsToPass);
		intent.putExtra("in_chat_with", mTalkingWithJid);
		startActivityForResult(intent, REQUEST_CODE_ADD_ELEMENT);
		overridePendingTransition(R.anim.enter_from_bottom, R.anim.animation_do_nothing);
	}
	
	/**
	 * super is not called. The exit animation ends in goBack, which finishes the activity or opens
	 * PingComposer.
	 */
	@Override
	public void onBackPressed() {
		dismissSuperTextView(true);
		animateOut();
    }
	
	/**
	 * Acts only while a PingComposer instance exists. It starts a pre-upload when none is running,
	 * marks it non-cancellable, and appends a listener message whose status listener gets the
	 * task's first message and a mini video thumbnail.
	 */
	private void addToMemories() {
		mIsMemory = true;
		
		PingComposer activity =  PingComposer.getInstance();
		if(activity!=null) {
			if(mPreUploadStatusTask==null && mPreUploadPingTask==null) {
				startPreUpload(); 
			}
			
			// Start new messages
			ListeneableUploadableMessage message = new ListeneableUploadableMessage();
			
			List<UploadableMessage> msgs;
			if(activity!=null && activity.isStatus()) {
				mPreUploadStatusTask.setDisableCancel(true);
				message.setIsStatus(true);
				msgs = mPreUploadStatusTask.getMessages();
			} else {
				mPreUploadPingTask.setDisableCancel(true);
				message.setIsPing(true); 
				msgs = mPreUploadPingTask.getMessages();
			}
			
			Cloud9Message original;
			// The first message is read while holding the list's monitor.
			synchronized(msgs) {
				original = msgs.get(0);
			}
			

			File file = getFileToUpload();
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
			MemoryUploadableMessageUploadStatusChangedListener listener = new MemoryUploadableMessageUploadStatusChangedListener(activity, original, thumb, null);
			message.setUploadableMessageUploadStatusChangedListener(listener);
			
			if(activity!=null && activity.isStatus()) {
				mPreUploadStatusTask.addMessage(message);
			} else {
				mPreUploadPingTask.addMessage(message);
			}
		}
	}
 	
	/**
	 * Returns null when no path is set.
	 */
	public File getFileToUpload() {
		File file = null;
		if (mFilePath != null) {
			file = new File(mFilePath);
		} 
		return file; 
	}
	
 	
	/**
	 * Marks the video as saved and copies the file to the gallery through FileUtils.
	 */
	public void saveVideoToGallery() {
		mIsSaved = true;
		FileUtils.saveToGallery(getFileToUpload(), myInstance, true);
 	}
	
	private boolean isGalleryMessage() {
		return mType != null && mType == PingMainComposerImageFragment.ComposerWidgetType.GALLERY;
	}

	/**
	 * Collects the names of temporary users not yet notified in this process, marks them as
	 * notified, and shows a single dialog listing them all.
	 */
	private void handleUsersTempDialogIfNeeded(List<String> jidsToSend, Activity activity) {
		ArrayList<String> tempUsersNames = new ArrayList<String>();
		for (String jid : jidsToSend) {
			if (User.isTemporaryUserJid(jid)) {
				User user = User.findByJid(jid);
				if (!MainActivity.mTempUsersPingsNotified.containsKey(jid)) {
					tempUsersNames.add(user.getRealName());
					MainActivity.mTempUsersPingsNotified.put(jid, "1");
				}
			}
		}
		int count = tempUsersNames.size();
		if (count > 0) {
			Utils.showTemporaryUserDialog(tempUsersNames, activity);
		}
	}
	
	// IsComposing & ChatStatus START
	/** Step 1: If user typed send a "User is composing..." message to others
    	Step 2: If after 5 seconds the user is still typing, send another "User is composing..." message to others
    	Step 3: If user stops typing send a "User has paused typing" message to others
	 */
	@Override
	public void sendComposing() {
		// Nothing is sent until the service is bound. The partner is added to the recipients so
		// that the notice reaches the open chat too.
		if(this.mService != null) {
 			if (mCurrentJidsToSend == null) {
 	        	mCurrentJidsToSend = new ArrayList<String>();
 	        }
 			if (mTalkingWithJid != null && mTalkingWithJid.length() > 0) {
 				if (!mCurrentJidsToSend.contains(mTalkingWithJid)) {
 					mCurrentJidsToSend.add(mTalkingWithJid);
 				}
 			}
            
			long now = new Date().getTime();
			long difference = now - PingComposerVideo.this.mComposing;
			// Throttle: when mComposing is 0 the difference is huge, so the first keystroke sends
			// at once, and keystrokes within the next five seconds send nothing. Each send also
			// schedules the check that may send the paused notice.
			if(difference > 5*1000) {
				// limit to 5 seconds at most
				PingComposerVideo.this.mIsTypingAndComposingHandler.postDelayed(PingComposerVideo.this.mIsComposingRunnable, 5*1000);
				XMPPConnection conn = mService.getConnection();
				if(conn!=null) {
					for(String jid : mCurrentJidsToSend) {
						if(jid!=null && jid.length()>0) {
							conn.sendPingComposingMessage(jid);
						}
					}
				}
				// The timestamp moves only when a notice goes out, so the five-second window runs
				// from the last notice sent.
				PingComposerVideo.this.mComposing = now;
			}
		}
	}
	
	/**
	 * Acts only while a composing notice is outstanding. It cancels the pending check, sends
	 * paused to every recipient, and resets mComposing to 0, so a repeat call does nothing.
	 */
	private void sendPausedComposing() {
		if (mCurrentJidsToSend == null) {
        	mCurrentJidsToSend = new ArrayList<String>();
        }
		if (mTalkingWithJid != null && mTalkingWithJid.length() > 0) {
			if (!mCurrentJidsToSend.contains(mTalkingWithJid)) {
				mCurrentJidsToSend.add(mTalkingWithJid);
			}
		}
		if(0L != PingComposerVideo.this.mComposing) {
			PingComposerVideo.this.mIsTypingAndComposingHandler.removeCallbacks(PingComposerVideo.this.mIsComposingRunnable);
			XMPPConnection conn = mService.getConnection();
			if(conn!=null && mCurrentJidsToSend != null) {
				for(String jid : mCurrentJidsToSend) {
					if(jid!=null && jid.length()>0) {
						conn.sendPingPausedComposingMessage(jid);
					}
				}
			}
			PingComposerVideo.this.mComposing = 0L;
		}
	}
	
	// IsComposing & ChatStatus END
	
    private RelativeLayout getMenuContainer() {
        // The container is looked up once and cached on first use.
        if(mMenuContainer==null) {
        	mMenuContainer = (RelativeLayout) main.findViewById(R.id.menu_container);
        	mMenuContainer.setOnClickListener(new View.OnClickListener() {// Consumes clicks so they don't reach the views below
				@Override
				public void onClick(View v) {
					
				}
			});
        }
        return this.mMenuContainer;
    }
	
	
	/**
	 * With the keyboard up, the menu sits just above it, at screen height minus keyboard height
	 * minus the tab bar. For example, a 1920 px screen, an 800 px keyboard and a 180 px tab bar
	 * give y = 940. Without the keyboard, the menu is hidden.
	 */
	@Override
	public void showMenuContainer(boolean withKeyboard) {
		if (getMenuContainer() != null) {
			if(withKeyboard) {
				DisplayMetrics displaymetrics = new DisplayMetrics();
		        myInstance.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		        int height = displaymetrics.heightPixels;
				// Keyboard height (if showing) plus the tab bar height
				int distanceFromTopToTab = (withKeyboard ? Utils.getKeyboardSize(myInstance) : 0);
				distanceFromTopToTab += (int)Utils.convertDpToPixel(TAB_BAR_HEIGHT, myInstance);
				
				float currentY = getMenuContainer().getY();
				float newPositionY = height - distanceFromTopToTab;
				if (currentY != newPositionY) {
					getMenuContainer().setY(height - distanceFromTopToTab);
				}

				// With a stored keyboard height the menu appears at once. Otherwise it appears
				// after one second, unless it was hidden in the meantime.
				if (Utils.hasKeyboardHeightStored(this)) {
					mWaitingToShowMenuContainer = false;
					getMenuContainer().setVisibility(View.VISIBLE);
				} else {
					mWaitingToShowMenuContainer = true;
					new AutoRunnable(1000) {
						@Override
						public void run() {
							if (mWaitingToShowMenuContainer) {
								mWaitingToShowMenuContainer = false;
								getMenuContainer().setVisibility(View.VISIBLE);	
							}
						}
					};
				}
			} else {
				mWaitingToShowMenuContainer = false;
				getMenuContainer().setVisibility(View.INVISIBLE);
			}
			updateTextBoxVisibility();
		}
	}
 
	/**
	 * Lazy lookups like this one cache the view on the first call. They need main, so they work
	 * only after setContentView in onCreate.
	 */
	private ImageView getTemplatesImageView() {
		if (mTemplatesImageView == null) {
			mTemplatesImageView = (ImageView) main.findViewById(R.id.templates_image);
		}
		return mTemplatesImageView;
	}

	private LinearLayout getTemplatesButtonHolder() {
		if (mTemplatesButtonHolder == null) {
			mTemplatesButtonHolder = (LinearLayout) main.findViewById(R.id.templates_holder);
			mTemplatesButtonHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first tap builds the popup, and every tap then toggles it.
					if (mInitialPopup) {
						mInitialPopup = !mInitialPopup;
						loadPopUp();
					}
					toggleTemplatesKeyboard();
				}
			});
		}
		return mTemplatesButtonHolder;
	}

	private ImageView getRemoveBoxImageView() {
		if (mRemoveBox == null) {
			mRemoveBox = (ImageView) main.findViewById(R.id.remove_box_image);
		}
		return mRemoveBox;
	}

	/**
	 * The icon follows the three style states. The button is visible only while there is caption
	 * text or the keyboard is up.
	 */
	public void updateTextBoxVisibility() {
		int r;
		if (mIsTextBoxDisable) {
			if (mMediaTextBlackEnabled) {
				r = R.drawable.mus_bucket_black;
			} else {
				r = R.drawable.mus_bucket_white;
			}
		} else {
			r = R.drawable.mus_bucket_fill;
		}
		
		ImageView imgView = getRemoveBoxImageView();
		imgView.setImageResource(r);
		mSuperTextView.customizeEditText();
		if (mSuperTextView.getEditText().getText().length() > 0 || mIsKeyboardShowing) {
			imgView.setVisibility(View.VISIBLE);
		} else {
			imgView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Cycles through disabled/white, then disabled/black, then enabled, then back to
	 * disabled/white. Each outgoing message records the current state.
	 */
	public void switchTextBoxVisibility() {
		if (mIsTextBoxDisable) {
			if (mMediaTextBlackEnabled) {
				mIsTextBoxDisable = false;
				mMediaTextBlackEnabled = false;
			} else {
				mIsTextBoxDisable = true;
				mMediaTextBlackEnabled = true;
			}
		} else {
			mIsTextBoxDisable = true;
			mMediaTextBlackEnabled = false;
		}
		updateTextBoxVisibility();
	}
	
	public int getTabBarHeightInPixels() {
		return (int) Utils.convertDpToPixel(TAB_BAR_HEIGHT, myInstance);
	}

	/**
	 * Built once, inflating the popup first when needed. A selection becomes mCurrentTemplate in
	 * two ways: onItemSelected during slow motion (velocity 3000 or below), and the end-scroll
	 * listener once a faster fling settles.
	 */
	private EcoGallery getTemplatesGallery() {
		if(mTemplatesGalleryHolder == null) {
			if(templatePopUp == null) {
				loadPopUp();
			}
			mTemplatesGalleryHolder = (EcoGallery) templatePopUp.findViewById(R.id.gallery);
			mTemplatesGalleryHolder.setAdapter(new TemplatesGalleryAdapter(this));
			mTemplatesGalleryHolder.setCallbackDuringFling(true);
			
			EndScrollInterface lastPositionListener = new EndScrollInterface() {
				@Override
				public void handleLastPositionScroll() {
					if (mTemplatesGalleryHolder != null) {
						int position = mTemplatesGalleryHolder.getSelectedItemPosition();
						// Skips settling before the first render, and when the settled item is the
						// one already applied.
						if (mLastTemplatePositionRendered != -1 && mLastTemplatePositionRendered != position) {
							mCurrentTemplate = Config.getPingTemplates().get(position);
							clearCurrentTemplateValues();
							customizeComposerForTemplates();
						}
					}
				    
				}
			};
			mTemplatesGalleryHolder.setLastPositionListener(lastPositionListener);
			mTemplatesGalleryHolder.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
					// Fast flings pass over intermediate items without restyling the caption for
					// each of them.
					if(mLastTemplatePositionRendered != position && mTemplatesGalleryHolder.getCurrentVelocity() <= 3000) {
						mLastTemplatePositionRendered = position;
						mCurrentTemplate = Config.getPingTemplates().get(position);
						clearCurrentTemplateValues();
						customizeComposerForTemplates();
					}
				}
				@Override
				public void onNothingSelected(EcoGalleryAdapterView<?> parent) {

				}
			});
		}
		return mTemplatesGalleryHolder;
	}
	
	/**
	 * Inflates the gallery layout once, builds the gallery, then wraps it in a new popup window
	 * sized to the keyboard.
	 */
	public void loadPopUp() {
		int templatePopupId = R.layout.templates_gallery;

		if (templatePopUp == null) {
			templatePopUp = (RelativeLayout) getLayoutInflater().inflate(templatePopupId, null);
		}
		
		getTemplatesGallery();
		init(mKeyboardHeight);
	}
	
	/**
	 * A height of 0 or less becomes 300 dp. Each call creates a new wrapper layout and popup
	 * window. The gallery view is detached from any earlier parent first, because a view can have
	 * only one parent.
	 */
	public void init(int height) {
		if (height <= 0) {
			height = (int) Utils.convertDpToPixel(300, PingComposerVideo.this);
		}
		mKeyboardHeight = height;
		popupText = new TextView(PingComposerVideo.this);
		insidePopupButton = new Button(PingComposerVideo.this);
		templatePopupLayout = new RelativeLayout(PingComposerVideo.this);

		insidePopupButton.setText("OK");
		
		popupText.setText("This is Popup Window.press OK to dismiss it.");
		popupText.setBackgroundColor(Color.RED);
		popupText.setHeight(height);

		popupText.setPadding(0, 0, 0, 20);

		 templatesPopUpInit(height);
		 templatePopupLayout.removeView(templatePopUp);
		ViewGroup parent = (ViewGroup) templatePopUp.getParent();
		if (parent != null) {
			parent.removeView(templatePopUp);
		}
		templatePopupLayout.addView(templatePopUp);

	}

	// Size of popup window
	private void templatesPopUpInit(int height) {
		 
		 // The popup is created non-focusable (last argument false), so focus stays with the
		 // window underneath while it is shown.
		 int h = height > 0 ? height : (int) Utils.convertDpToPixel(300, PingComposerVideo.this);

		 mTemplatePopupWindow = new PopupWindow(templatePopupLayout, ViewGroup.LayoutParams.MATCH_PARENT, h, 
				 false);
		 mTemplatePopupWindow.setContentView(templatePopupLayout);
		 showMenuContainer(mIsKeyboardShowing);
	}
	
	private void customizeComposerForTemplates() {
		boolean useDarkElements = mCurrentTemplate.isUseDarkText(); 
		prepareIconsForTemplates(useDarkElements);
		mSuperTextView.customizeEditText();
	}
	
	private void prepareIconsForTemplates(boolean useDarkText) {
		Drawable templatesDrawable = Utils.getDrawableFromTheme(this, R.attr.theme_DrawablePingComposerTemplates);
		Drawable keyboardDrawable = Utils.getDrawableFromTheme(this, R.attr.theme_DrawablePingComposerKeyboard);
		
		int r;
		if (mIsTextBoxDisable) {
			if (mMediaTextBlackEnabled) {
				r = R.drawable.mus_bucket_black;
			} else {
				r = R.drawable.mus_bucket_white;
			}
		} else {
			r = R.drawable.mus_bucket_fill;
		}
		getRemoveBoxImageView().setImageResource(r);
		
		if (!mTemplatesGalleryHidden) {
			getTemplatesImageView().setImageDrawable(keyboardDrawable);
		} else {
			getTemplatesImageView().setImageDrawable(templatesDrawable);
		}
		updateMusicVideoImage();
	}
	
	/**
	 * Shows the popup at the bottom of main at the keyboard height, or dismisses it, and swaps the
	 * icon between keyboard and templates. It needs mTemplatePopupWindow, which loadPopUp creates.
	 */
	private void toggleTemplatesKeyboard() {
		if(this.mTemplatesGalleryHidden) {
			Drawable d = Utils.getDrawableFromTheme(this, R.attr.theme_DrawablePingComposerKeyboard);
			getTemplatesImageView().setImageDrawable(d);
			
			// Resizes the popup when the keyboard height changed after it was created.
			if(mTemplatePopupWindow!= null && mTemplatePopupWindow.getHeight() != mKeyboardHeight) {
				mTemplatePopupWindow.setHeight(mKeyboardHeight);
			}
			mTemplatePopupWindow.showAtLocation(main, Gravity.BOTTOM, 0, 0);
			mTemplatesGalleryHidden = false;
 		} else {
			Drawable d = Utils.getDrawableFromTheme(this, R.attr.theme_DrawablePingComposerTemplates);
			getTemplatesImageView().setImageDrawable(d);
			mTemplatePopupWindow.dismiss();
 			mTemplatesGalleryHidden = true;
 		}
 		customizeComposerForTemplates();
	}
	
	private void prepareTemplateLayoutFromPreferences() {
		loadColorPingsPreferences();
		customizeComposerForTemplates();
    	placeScrollerAccordingToTemplate();
	}
	
	/**
	 * Finds the current template's index by equals (the last match wins), selects it in the
	 * gallery, and records it as rendered so that selection callbacks for that position do
	 * nothing. Calling getTemplatesGallery here builds the popup on the first resume.
	 */
	private void placeScrollerAccordingToTemplate() {
		int currentPosition = -1;
    	int size = Config.getPingTemplates().size();
    	for (int i = 0; i < size; ++i) {
        	if(Config.getPingTemplates().get(i).equals(mCurrentTemplate)) {
        		currentPosition = i;
        	}
    	}
    	if (currentPosition != -1) {
    		getTemplatesGallery().setSelection(currentPosition);
    		mLastTemplatePositionRendered = currentPosition;
    	}
	}
	
	private void saveTemplatesPreferences() {
	}
	
	private void loadColorPingsPreferences() {
	}
	
	private String getCurrentFont() {
		return mCurrentFont != null ? mCurrentFont : mCurrentTemplate.getFontName();
	}
	
	/**
	 * The font is white whenever the text box is disabled, whatever the template says.
	 */
	private int getCurrentFontColor() {
		return (mIsTextBoxDisable) ? Color.WHITE : mCurrentTemplate.getFontColorColor();
	}
	
	private String getCurrentFontAlignment() {
		return mCurrentFontAlignment != null ? mCurrentFontAlignment : mCurrentTemplate.getAlign();
	}
	
	private String getCurrentFontSize() {
		return mCurrentFontSize != null ? mCurrentFontSize : mCurrentTemplate.getFontSize();
	}
	
	/**
	 * Alignment resets to centred rather than to null, so getCurrentFontAlignment keeps returning
	 * "c" after a template change.
	 */
	private void clearCurrentTemplateValues() {
		mCurrentFont = null;
		mCurrentFontAlignment = "c";
		mCurrentFontSize = null;
	}
	
	private TestImageView getTextViewBackground() {
		if (mTextViewBackground == null) {
			mTextViewBackground = (TestImageView) main.findViewById(R.id.textViewBackground);
		}
		return mTextViewBackground;
	}

	/**
	 * A left swipe moves to the next template and scrolls the gallery one cell (160 − 6 dp) with a
	 * fling. When the new template is at index 0, the gallery jumps to it instead.
	 */
	@Override
	public void leftMovement() {
		PingTemplate pt = mCurrentTemplate.getNextTemplate();
		mCurrentTemplate = pt;
		clearCurrentTemplateValues();
		customizeComposerForTemplates();
		if (mCurrentTemplate.getIndex() == 0) {
			getTemplatesGallery().setSelection(mCurrentTemplate.getIndex(), true);
		} else {
			getTemplatesGallery().getFlingRunnable().startUsingDistance(-(int)Utils.convertDpToPixel(160-6, this));
		}
	}

	/**
	 * A right swipe moves to the previous template. When that template is the last one, the
	 * gallery jumps to it instead of flinging one cell.
	 */
	@Override
	public void rightMovement() {
		PingTemplate pt = mCurrentTemplate.getPreviousTemplate();
		mCurrentTemplate = pt;
		clearCurrentTemplateValues();
		customizeComposerForTemplates();
		if (mCurrentTemplate.getIndex() == Config.getPingTemplates().size() - 1) {
			getTemplatesGallery().setSelection(mCurrentTemplate.getIndex(), true);
		} else {
			getTemplatesGallery().getFlingRunnable().startUsingDistance((int)Utils.convertDpToPixel(160-6, this));
		}
	}
	@Override
	public void moveSuperTextY(int yDiff) {
	}
	 
	/**
	 * The input mode is set before the keyboard is shown, and the menu is then moved above it.
	 * Because of the mIsKeyboardShowing guard, repeated calls do nothing.
	 */
	@Override
	public void showSoftKeyboard(View view) {
		if (!mIsKeyboardShowing) {
			mIsKeyboardShowing = true;
			if (myInstance != null) {
				myInstance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			} 
			KeyboardUtils.showSoftKeyboard(view);
			showMenuContainer(mIsKeyboardShowing);
		}
	}

	/**
	 * Mirrors showSoftKeyboard: the input mode is set to always hidden and the menu container is
	 * hidden.
	 */
	@Override
	public void hideSoftKeyboard(View view) {
		if (mIsKeyboardShowing) {
			mIsKeyboardShowing = false;
			if (myInstance != null) {
				myInstance.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
			KeyboardUtils.hideSoftKeyboard(view);
			showMenuContainer(mIsKeyboardShowing);
		}
	}

	@Override
	public PingTemplate getCurrentTemplate() {
		return mCurrentTemplate;
	}

	/**
	 * The caption view reads these to style itself. An active background means the text box is
	 * enabled.
	 */
	@Override
	public boolean getTextBoxBackgroundActive() {
		return !mIsTextBoxDisable;
	}

	@Override
	public boolean getTextBoxFontColorIsBlack() {
		return mMediaTextBlackEnabled;
	}
	
	@Override 
	public ViewGroup getParentView() {
		return this.main;
	}

	SuperTextView mSuperTextView;

	private boolean mAnimatedIn = false;

	/**
	 * Fills the template popup with one cell per configured template, showing each template's name
	 * in its own font and colour over its background.
	 */
	private class TemplatesGalleryAdapter extends BaseAdapter {
		private Context context;
    	
    	private ArrayList<PingTemplate> mTemplates;
        private LayoutInflater mInflater; 
        private RoundedImageView mBackground;
        private TextView mText;
        
        /**
         * The template list is taken from Config once, but getCount asks Config each time, so both
         * must report the same length.
         */
        TemplatesGalleryAdapter(Activity activity) {
            context = activity;
    		mTemplates = Config.getPingTemplates();
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * The number of items is the number of ping templates.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return Config.getPingTemplates().size();
        }

        /**
         * Returns the template at the given position.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return mTemplates.get(position);
        }
 
        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each template.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.templates_gallery_cell, parent, false);
            } 
            // Views are looked up on every call, recycled or not. The background's pending image
            // load is cancelled so that a recycled cell does not show the previous template's
            // image.
            mText = (TextView) convertView.findViewById(R.id.text);

            
			mBackground = (RoundedImageView) convertView.findViewById(R.id.background);
			mBackground.setCornerRadius(Utils.convertDpToPixel(10, context));
			mBackground.mutateBackground(true);
 			mBackground.setImageDrawable(null); 
            ImageUtils.cancelImageLoad(mBackground);
            
            PingTemplate pt = mTemplates.get(position);
            if(pt.isIsColor()) {
            	mBackground.setBackgroundColor(pt.getBackgroundColorColor());
            } else {
            	mBackground.setBackgroundColor(Color.TRANSPARENT);
            	ImageUtils.loadImageAsynchronously(mBackground, pt.getBackgroundImageGallery(), context);
            }
            mText.setText(pt.getName());
            mText.setTextColor(pt.getFontColorColor());
            // If a template's typeface cannot be set, the error is logged and the cell keeps its
            // current typeface.
            try {
            	mText.setTypeface(pt.getTypeface());
            } catch(Exception e) {
            	Log.e(TAG, "Error setting the font of action bar");
            }
            mText.setTextSize(pt.getFontSizeSize());
            
            return convertView;
        }
	}
	
	/**
	 * Applies a new song. It updates the fields and thumbnails, stops playback with message 0,
	 * cancels the pre-upload, and merges the audio into the current mFilePath on a background task
	 * while the progress overlay blocks taps. On success mFilePath becomes the merged file and
	 * message 1 reloads it; on failure the overlay hides and the old file stays.
	 */
	public void setITunesSongEntry(ITunesSongEntry entry, String localPath) {
		this.mITunesSongEntry = entry;
		this.mITunesSongEntryPath = localPath;
		updateMusicVideoImage();
		this.mIsMusicVideo = true;
		this.mArtistName = entry.artist;
		this.mTrackName = entry.trackName;
		this.mItunesLink = entry.iTunesLink;
		this.mThumbLink = entry.thumbLink;
		this.mItunesId = entry.ID;
		this.mMediaLink = entry.mediaLink;
		this.mArtistId = entry.artistID;
		handler.sendEmptyMessage(0);
		cancelPreUpload();
		showSpinner();
		C9IMAsyncTask<Object, Void, VideoUtils.MergeVideoWithSoundResult> mergeTask = new C9IMAsyncTask<Object, Void, VideoUtils.MergeVideoWithSoundResult>() {
			@Override
			protected VideoUtils.MergeVideoWithSoundResult doInBackground() throws Exception {
				return VideoUtils.mergeVideoWithSound((Context)getParams()[0], (String)getParams()[1], (String)getParams()[2]);
				
			}
			@Override
			protected void onPostExecute(Exception exception, VideoUtils.MergeVideoWithSoundResult result) {
				PingComposerVideo ppa = (PingComposerVideo)getParams()[0];
				if (exception != null || result == null) {
					Log.e(TAG, "Error merging video with sound");
					ppa.hideSpinner();
					return;
				}
				ppa.mFilePath = result.filename;
				// handler is null after onDestroy, so a merge that finishes later leaves the
				// player alone.
				if (ppa.handler != null) {
					ppa.handler.sendEmptyMessage(1);
				}
				hideSpinner();
			} 
		};
		mergeTask.setTaskName("MergeVideoWithMusicTask");
		mergeTask.setTaskPriority(10);
		mergeTask.start(this, mFilePath, localPath);
		updatePickASongTipVisibility();
	}

	private void showSpinner() {
		getProgressContainer().setVisibility(View.VISIBLE);
	}

	private void hideSpinner() {
		getProgressContainer().setVisibility(View.GONE);
	}

	private ViewGroup getMusicVideoImageInBottomHolderHolder() {
		if (mMusicVideoImageInBottomHolderHolder == null) {
			mMusicVideoImageInBottomHolderHolder = (ViewGroup) findViewById(R.id.music_video_image_in_bottom_holder_holder);
		}
		return mMusicVideoImageInBottomHolderHolder;
	}

	private RoundedImageView getMusicVideoImageInBottomHolder() {
		if (mMusicVideoImageInBottomHolder == null) {
			mMusicVideoImageInBottomHolder = (RoundedImageView) findViewById(R.id.music_video_image_in_bottom_holder);
		}
		return mMusicVideoImageInBottomHolder;
	}
	
	private ViewGroup getProgressContainer() {
		if (mProgressContainer == null) {
			mProgressContainer = (ViewGroup) findViewById(R.id.progress_container);
		}
		return mProgressContainer;
	}
	
	private RoundedImageView getMusicVideoImage() {
		if (mMusicVideoImage == null) {
			mMusicVideoImage = (RoundedImageView) findViewById(R.id.music_video_image);
		}
		return mMusicVideoImage;
	}
	
	private ViewGroup getMusicVideoImageHolder() {
		if (mMusicVideoImageHolder == null) {
			mMusicVideoImageHolder = (ViewGroup) findViewById(R.id.music_video_image_holder);
		}
		return mMusicVideoImageHolder;
	}

	@Override
	public void textChanged(String s) {
	}
	
	private boolean isSaved() {
		return false;
	}
	

	/**
	 * Shows a non-cancellable spinner, renders the caption and watermark into a new video, and
	 * passes the result to handleShare. A null path from the overlayer falls back to the
	 * unmodified item. Caption text and song are captured before the export begins.
	 */
	private void shareVideoAsync(final List<String> socialJids, final ShareItem item) {
		String s1 = socialJids.get(0);
		
		final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Processing your awesome tape");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        // show and dismiss are wrapped in try blocks because they can throw when the activity
        // window is no longer attached.
        try { 
        	progress.show();
        } catch (Exception e) {
        }
        final ITunesSongEntry songEntry = mITunesSongEntry;
        final String message = mSuperTextView.getEditText().getText().toString();
        getVideoToExport(VideoExportType.NORMAL, new VideoExportListener() {
			@Override
			public void onSuccess(String newFileFullPath) {
				try {
					progress.dismiss();
				} catch (Exception e) {
					
				}
				
				// The rendered file replaces the original only when the overlayer returned a path.
				ShareItem item2 = newFileFullPath != null ? new ShareItem(new File(newFileFullPath), message, "", songEntry) : item;
				
				handleShare(socialJids, item2, MuSharingFragmentActivity.SharingType.VIDEO);
			}
			@Override
			public void onFail() {
				try {
					progress.dismiss();
				} catch (Exception e) {
					
				}
				Utils.addSimpleDialog(PingComposerVideo.this, "Error processing tape. Please try again later");
			}
		});
	}
 

	/**
	 * Both branches build the same overlay: a transparent bitmap the size of the frame, the
	 * caption drawn with the caption view's matrix, then the region watermark or the default white
	 * one. They differ only in the flag passed to overlay. A false return from overlay calls
	 * onFail, while overlayFailed logs and shows a toast.
	 */
	private void getVideoToExport(VideoExportType exportType, final VideoExportListener listener) {
		if (exportType == VideoExportType.NORMAL) {
			VideoOverlayer vo = new VideoOverlayer(mFilePath, new VideoOverlayer.VideoOverlayerListener() {
				private int mh;
				private int mw;
		
				@Override
				public void videoOverlayerDetectedFrameSize(int width, int height) {
					// Stores the frame size that is later used to create the overlay bitmap.
					this.mw = width;
					this.mh = height;
				}
				@Override 
				public Bitmap imageToOverlay() {
					Bitmap img = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);
					if (mSuperTextView.getEditText().getText().length() > 0) {
						Bitmap text = mSuperTextView.getAsImage();
						if (text != null) {
							text.setHasAlpha(true);
							img = ImageUtils.overlaySpecial(img, text, mSuperTextView.mMatrix);		
						}						
					}
					
 					// The region watermark is scaled using the widths w and mw set when it loaded.
 					if (watermarkGeoImage != null) {
						img = ImageUtils.watermarkImage(img, watermarkGeoImage, mw, (int)w);
					} else {
						img = ImageUtils.watermarkImage(img, R.drawable.mu_watermark_white);
					}
 					
 					return img;
				}
				@Override
				public void overlaySuccess(String newFileFullPath) {
					Log.e(TAG, "overlay success");
					listener.onSuccess(newFileFullPath);
				}
				@Override
				public void overlayFailed() {
					Log.e(TAG, "overlay failed");
					Toast.makeText(getApplicationContext(), "overlay failed", Toast.LENGTH_LONG).show();
				}
			});
			boolean videoOverlayerSuccess = vo.overlay(false);
			if (!videoOverlayerSuccess) {
				Log.e(TAG, "overlay failed"); 
				listener.onFail();
			}
		} else if (exportType == VideoExportType.SQUARED) {
			VideoOverlayer vo = new VideoOverlayer(mFilePath, new VideoOverlayer.VideoOverlayerListener() {
				private int mh;
				private int mw;

				@Override
				public void videoOverlayerDetectedFrameSize(int width, int height) {
					this.mw = width;
					this.mh = height;
				}

				@Override
				public Bitmap imageToOverlay() {
					Bitmap img = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888);

					if (mSuperTextView.getEditText().getText().length() > 0) {
						Bitmap text = mSuperTextView.getAsImage();
						if (text != null) {
							text.setHasAlpha(true);
							img = ImageUtils.overlaySpecial(img, text, mSuperTextView.mMatrix);		
						}	
					}
					
					if (watermarkGeoImage != null) {
						img = ImageUtils.watermarkImage(img, watermarkGeoImage, mw, (int) w);
					} else {
						img = ImageUtils.watermarkImage(img, R.drawable.mu_watermark_white);
					}

					return img;
				}

				@Override
				public void overlaySuccess(String newFileFullPath) {
					Log.e(TAG, "overlay success");
					listener.onSuccess(newFileFullPath);
				}

				@Override
				public void overlayFailed() {
					Log.e(TAG, "overlay failed");
					Toast.makeText(getApplicationContext(), "overlay failed", Toast.LENGTH_LONG)
							.show();
				}
			});
			boolean videoOverlayerSuccess = vo.overlay(true);
			if (!videoOverlayerSuccess) {
				Log.e(TAG, "overlay failed");
				listener.onFail();
			}
		} else {
			Log.e(TAG, "Unknown video export type " + exportType);
		} 
	}

 	
	/**
	 * Set by loadImageViewFittingWidth when a region watermark loads. mw and w hold that region's
	 * _madeForWidth and _watermarkWidthMadeForWidth values. When several corners load, the last
	 * one to finish is kept.
	 */
	Bitmap watermarkGeoImage;
 	float mw = 0f;
 	float w = 0f;
	private View getPreviewHolder() {
		if (mPreviewHolder == null) {
			mPreviewHolder = findViewById(R.id.previewHolder);
		}
		return mPreviewHolder;
	}

	private Rect mPreviewHolderRect = null;
	private Rect mStvRect = null;
	private Rect mAllowedFrame = null;
	/**
	 * Allows a caption move only if its bounds, centred on the point, stay inside an allowed
	 * frame: a centred square of the preview, made up to 70 px taller. Both rects are computed
	 * once and cached.
	 */
	@Override
	public boolean superTextViewCanMoveToPoint(SuperTextView superTextView, PointF point) {
		if (mPreviewHolderRect == null) {
			View ph = getPreviewHolder();
			mPreviewHolderRect = new Rect(ph.getLeft(), ph.getTop(), ph.getRight(), ph.getBottom());
		}
		Rect stvRect = superTextView.getSuperTextViewBounds();
		
		// Update the STV Rect to point-focused coordinates
		int w = stvRect.width();
		int h = stvRect.height();
		stvRect.left = (int) (point.x - w/2f);
		stvRect.top = (int) (point.y - h/2f);
		stvRect.right = stvRect.left + w;
		stvRect.bottom = stvRect.top + h;
		
		// The shifted rect is kept so that superTextViewFallbackMoveForPoint can clamp the same
		// rect.
		this.mStvRect = stvRect;
		
		// Calculate the allowed frame rect if not yet done
		if (mAllowedFrame == null) {
			// Example with a 1080x1920 preview: s = 1080 and zoom = 1 + 70/1920 ≈ 1.036, so sh =
			// min(420 + 1080, 1119) = 1119. The frame is 1080 wide and 1119 tall, centred on the
			// preview.
			Rect phrec = mPreviewHolderRect;
			int phw = phrec.width();
			int phh = phrec.height();
			
			// Centered square of the preview holder, extended by a few pixels in height
			int s = Math.min(phw, phh);
			int sw = s;
			float extraHeight = 70f;
			float zoom = 1f + extraHeight/phh;
			int sh = Math.min(((phh-s)/2)+s, (int) (s*zoom));

			float cx = phrec.exactCenterX();
			float cy = phrec.exactCenterY();
			float hsw = sw/2f;
			float hsh = sh/2f;

			this.mAllowedFrame = new Rect((int)(cx-hsw), (int)(cy-hsh), (int)(cx+hsw), (int)(cy+hsh));
		}
		
		// If the stv is completely inside the allowed frame, allow it 
		return this.mAllowedFrame.contains(stvRect); 
	}

	/**
	 * Shifts rectInside, keeping its size, so that its edges lie within allowedFrame, and returns
	 * whether it moved. For example, a frame from 0 to 100 and a rect from 90 to 130 give a rect
	 * from 60 to 100. Left and top are fixed before right and bottom, so a rect larger than the
	 * frame ends up aligned to the right and bottom edges.
	 */
	private static boolean tryFixRect(Rect rectInside, Rect allowedFrame) {
		int rectW = rectInside.width();
		int rectH = rectInside.height();
		
		boolean changed = false;
		if (rectInside.left < allowedFrame.left) {
			rectInside.left = allowedFrame.left;
			rectInside.right = rectInside.left + rectW;
			changed = true;
		}

		if (rectInside.top < allowedFrame.top) {
			rectInside.top = allowedFrame.top;
			rectInside.bottom = rectInside.top + rectH;
			changed = true;
		}
		if (rectInside.right > allowedFrame.right) {
			rectInside.right = allowedFrame.right;
			rectInside.left = rectInside.right - rectW;
			changed = true;
		}
		if (rectInside.bottom > allowedFrame.bottom) {
			rectInside.bottom = allowedFrame.bottom;
			rectInside.top = rectInside.bottom - rectH;
			changed = true;
		}
		return changed;
	}
	
	/**
	 * Uses mAllowedFrame and mStvRect from the last superTextViewCanMoveToPoint call. If a second
	 * pass still moves the rect, it is larger than the frame, so it is replaced by the frame
	 * itself. The returned point is the centre of the result.
	 */
	@Override
	public PointF superTextViewFallbackMoveForPoint(SuperTextView superTextView, PointF point) {
		Rect phb = mAllowedFrame;
		Rect stvRect = this.mStvRect;
		boolean changed = tryFixRect(stvRect, phb);

		if (changed) {
			if (tryFixRect(stvRect, phb)) {
				stvRect.set(phb);
			}
		}
		return new PointF(stvRect.exactCenterX(), stvRect.exactCenterY());
	}

	/**
	 * Once the account stops being a dummy, a failed pre-upload is cancelled and started again.
	 */
	public void changedFromDummyToNewUser() {
		if (mPreUploadPingTask != null && !mPreUploadPingTask.isCancelled()) {
			UploadableMessage m = mPreUploadPingTask.getMessages().get(0);
			if (m.getUploadStatus() == UploadableMessage.UploadStatus.FAILED) {
				cancelPreUpload();
				startPreUpload();
			}
		}
	}

	/**
	 * Moves each bar off-screen by its own height, then animates it back over 200 ms after a 300
	 * ms delay. The pick-a-song tip fades in when it is visible.
	 */
	public void animateIn() {
		long delay = 300;
		long duration = 200;
		{
			View topBtns = findViewById(R.id.top_buttons_holder);
			float y = topBtns.getY();
			int h = topBtns.getHeight();
 			topBtns.setY(y - h);
			ObjectAnimator anim = ObjectAnimator.ofFloat(topBtns, "y", y - h, y);
			anim.setStartDelay(delay);
			anim.setDuration(duration);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.start();
		}{
			View bottomBtns = findViewById(R.id.bottom_buttons_holder);
			float y = bottomBtns.getY();
			int h = bottomBtns.getHeight();
			bottomBtns.setY(y + h);
			ObjectAnimator anim = ObjectAnimator.ofFloat(bottomBtns, "y", y + h, y);
			anim.setStartDelay(delay);
			anim.setDuration(duration);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.start();
		}
		
 		 
		if (mPickASongTipHolder.getVisibility() == View.VISIBLE) {
			mPickASongTipHolder.setAlpha(0f);
			ObjectAnimator anim = ObjectAnimator.ofFloat(mPickASongTipHolder, "alpha", 0f, 1f);
			anim.setStartDelay(delay);
			anim.setDuration(duration);
			anim.setInterpolator(new LinearInterpolator());
			anim.start();
		}
 	}
	
	/**
	 * Reverses animateIn with no delay. goBack runs once the 200 ms animation time has passed.
	 */
	public void animateOut() {
		long delay = 0;
		long duration = 200;
		{
			View topBtns = findViewById(R.id.top_buttons_holder);
			float y = topBtns.getY();
			int h = topBtns.getHeight();
			ObjectAnimator anim = ObjectAnimator.ofFloat(topBtns, "y", y, y - h);
			anim.setStartDelay(delay);
			anim.setDuration(200);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.start();
		}{
			View bottomBtns = findViewById(R.id.bottom_buttons_holder);
			float y = bottomBtns.getY();
			int h = bottomBtns.getHeight();
			ObjectAnimator anim = ObjectAnimator.ofFloat(bottomBtns, "y", y, y + h);
			anim.setStartDelay(delay);
			anim.setDuration(200);
			anim.setInterpolator(new DecelerateInterpolator());
			anim.start();
		}
		if (mPickASongTipHolder.getVisibility() == View.VISIBLE) {
			ObjectAnimator anim = ObjectAnimator.ofFloat(mPickASongTipHolder, "alpha", 1f, 0f);
			anim.setStartDelay(delay);
			anim.setDuration(duration);
			anim.setInterpolator(new LinearInterpolator());
			anim.start();
		}
		new AutoRunnable(delay+duration) {
			@Override
			public void run() {
				goBack();
			}
		};
	}

	/**
	 * Cancels the pre-upload and clears the caption. When opened from the composer it returns the
	 * recipients with RESULT_CANCELED and finishes; otherwise it starts PingComposer, and this
	 * activity stays open.
	 */
	private void goBack() {
		cancelPreUpload();
		dismissSuperTextView(true);
		if (mCameFromComposer) {
			Intent intent = new Intent();
	        intent.putStringArrayListExtra(EXTRA_JIDS_GO_BACK, (ArrayList<String>) mCurrentJidsToSend);
	        setResult(Activity.RESULT_CANCELED, intent);
	        finish();
		} else {
			Intent intent = new Intent(this, PingComposer.class);
			intent.putExtra("status", mIsStatus);
		    intent.putExtra("from_beggining", false);
			startActivity(intent);
		} 

		if (!mTemplatesGalleryHidden) {
			toggleTemplatesKeyboard();
		}
		
	}

	/**
	 * Closes the template popup first, so it is not left covering the keyboard area.
	 */
	private void dismissSuperTextView(boolean withCleaning) {
		if (!mTemplatesGalleryHidden) {
			toggleTemplatesKeyboard();
		}
		mSuperTextView.dismissSuperTextView(withCleaning);
	}

/**
 * Each corner with a URL loads its image, and each corner without one is cleared. When a row has
 * only one corner, the row's weight sum becomes 1 and the missing side's weight becomes 0, giving
 * the present corner the full width.
 */
public void showWatermarks(JSONObject wmInfo) throws JSONException {
	if (wmInfo != null) {
		boolean hasBL = wmInfo.has("bl_url");
		boolean hasBR = wmInfo.has("br_url");
		boolean hasTL = wmInfo.has("tl_url");
		boolean hasTR = wmInfo.has("tr_url");
		watermarkGeoImage = null;
			
		if (hasBL) {
			if (!hasBR) {
				getBottomWatermarks().setWeightSum(1);
				changeWeight(getBottomRightWatermark(), 0);
			}
			loadImageViewFittingWidth("bl", getBottomLeftWatermark(), wmInfo);	
		} else {
			getBottomLeftWatermark().setImageBitmap(null);
		}
		if (hasBR) {
			if (!hasBL) {
				getBottomWatermarks().setWeightSum(1);
				changeWeight(getBottomLeftWatermark(), 0);
			}
			loadImageViewFittingWidth("br", getBottomRightWatermark(), wmInfo);
		} else {
			getBottomRightWatermark().setImageBitmap(null);
		}
			
		if (hasTL) {
			if (!hasTR) {
				getTopWatermarks().setWeightSum(1);
				changeWeight(getTopRightWatermark(), 0);
			}
			loadImageViewFittingWidth("tl", getTopLeftWatermark(), wmInfo);
		} else {
			getTopLeftWatermark().setImageBitmap(null);
		}
		if (hasTR) {
			if (!hasTL) {
				getTopWatermarks().setWeightSum(1);
				changeWeight(getTopLeftWatermark(), 0);
			} 
			loadImageViewFittingWidth("tr", getTopRightWatermark(), wmInfo);
		} else {
			getTopRightWatermark().setImageBitmap(null); 
		}
	}
}

private void loadImageViewFittingWidth(final String prefix, final ImageView imageView, final JSONObject wmInfo) {
	try {
		ImageLoader.getInstance().loadImage(wmInfo.getString(prefix + "_url"), new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				try {
					mw = wmInfo.getInt(prefix + "_madeForWidth");
					w = wmInfo.getInt(prefix + "_watermarkWidthMadeForWidth");	
					 
					// The image width is the screen width times the smaller of w and mw divided by
					// the larger, and the height keeps the image's aspect ratio. For example, mw
					// 1080 and w 270 on a 1440 px screen give 360 px wide, and a 200x100 image
					// then gets 180 px of height. Missing keys are logged.
					float newWidth = w > mw ? (mw/w)*Utils.getScreenSize().x : (w/mw)*Utils.getScreenSize().x;
					float newHeight = (float)loadedImage.getHeight()/loadedImage.getWidth()*newWidth;
					watermarkGeoImage = loadedImage;
					imageView.setImageBitmap(ImageUtils.aspectFitBitmap(loadedImage, (int)newWidth, (int)newHeight));
				} catch (Exception e) {
					Log.e(TAG, "Error loading (imageloader) fitting" + e.getMessage());
				}
			}
		});
	} catch (JSONException e) {
		Log.e(TAG, "Error loading fitting" + e.getMessage());	
	}
}

/**
 * The width is set to 0 so that the weight alone sizes the view along the row. A weight of 0
 * collapses it.
 */
private void changeWeight(View view, int weight) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
    view.setLayoutParams(lp);
}

private LinearLayout getBottomWatermarks() {
	if (mBottomWatermarks == null) {
		mBottomWatermarks = (LinearLayout) findViewById(R.id.bottom_watermarks);
	}
	return mBottomWatermarks;
}

private ImageView getBottomLeftWatermark() {
	if (mBottomLeftWatermark == null) {
		mBottomLeftWatermark = (ImageView) findViewById(R.id.bottom_watermarks_left);
	}
	return mBottomLeftWatermark;
}

private ImageView getBottomRightWatermark() {
	if (mBottomRightWatermark == null) {
		mBottomRightWatermark = (ImageView) findViewById(R.id.bottom_watermarks_right);
	}
	return mBottomRightWatermark;
}

private LinearLayout getTopWatermarks() {
	if (mTopWatermarks == null) {
		mTopWatermarks = (LinearLayout) findViewById(R.id.top_watermarks);
	}
	return mTopWatermarks;
}

private ImageView getTopLeftWatermark() {
	if (mTopLeftWatermark == null) {
		mTopLeftWatermark = (ImageView) findViewById(R.id.top_watermarks_left);
	}
	return mTopLeftWatermark;
}

private ImageView getTopRightWatermark() {
	if (mTopRightWatermark == null) {
		mTopRightWatermark = (ImageView) findViewById(R.id.top_watermarks_right);
	}
	return mTopRightWatermark;
}

public C9IMMusicVideoView getMusicVideoView() {
	return this.mVideoContainer;
}
}
