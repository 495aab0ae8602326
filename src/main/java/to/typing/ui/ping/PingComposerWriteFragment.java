/*
 * Composes and sends a text ping: the user types into a multiline edit text styled by the selected
 * PingTemplate, adds smileys and stickers from popup panels, and may attach a song preview.
 * sendMessage turns the tagged text into TextMessage or StickerMessage objects, saves them with
 * their chats through a ContentResolver and sends them over XMPP on a background task. Recipients
 * whose jid contains "@sharing" go to the parent PingComposer's share flow instead, rendered as an
 * image or, with a song, as a video. Lifecycle callbacks bind TypingService and observe chat and
 * user rows, and a global layout listener measures the soft keyboard to place the menu, edit text
 * and popups. Chat-state callbacks raise a typing indicator that a 30-second runnable clears; the
 * fragment expects its activity to be a PingComposer.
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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.C9IMChatStateListener;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.UploadStatus24DataTask;
import to.typing.core.ping.PingChat;
import to.typing.core.status24.Status24;
import to.typing.core.user.User;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.core.widgets.Sticker;
import to.typing.core.widgets.StickerMessage;
import to.typing.core.widgets.TextMessage;
import to.typing.core.widgets.WidgetManager;
import to.typing.federation.RegisterManager;
import to.typing.ui.MainActivity;
import to.typing.ui.ping.history.HistoryAdapter;
import to.typing.ui.ping.musicVideo.MusicVideoActivity;
import to.typing.ui.ping.share.ShareFragment;
import to.typing.ui.widgets.C9IMMediaPlayer;
import to.typing.ui.widgets.C9IMMusicMediaPlayer;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.EcoGallery;
import to.typing.ui.widgets.EcoGalleryAdapterView;
import to.typing.ui.widgets.MuSharingFragmentActivity;
import to.typing.ui.widgets.MultilineActionEditText;
import to.typing.ui.widgets.TestImageView;
import to.typing.ui.widgets.smiley.SmileyKeyboard;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.EmojiUtils;
import to.typing.util.EndScrollInterface;
import to.typing.util.FacebookSharer;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.KeyboardUtils;
import to.typing.util.PingTemplate;
import to.typing.util.ShareItem;
import to.typing.util.SharerInterface;
import to.typing.util.TypingGestureDetector;
import to.typing.util.Utils;
import to.typing.util.VideoUtils;

/**
 * The smiley panel reports picks through onSmileyClicked, menu icons come through onClick, and the
 * TypingGestureDetector callbacks switch templates. Chat-state events arrive once the service
 * connection registers this fragment as a ping state listener.
 */
public class PingComposerWriteFragment extends Fragment implements SmileyKeyboard.OnSmileyClickedListener, View.OnClickListener, TypingGestureDetector.TypingGestureDetectorInterface, C9IMChatStateListener {

	public static final int REQUEST_CODE_START_TALKING = 0;
	public static final String EXTRA_TALKING_WITH_NAME = "name";
	/**
	 * Also used as the intent extra key when onClickUnreadPings opens ReadPingActivity for the
	 * current chat.
	 */
	public static final String EXTRA_TALKING_WITH_JID = "jid";
	public static final String RESULT_JIDS = "jids_array";

	private static final String TAG = "WritePingActivity";
	/**
	 * Per-contact template preferences use this prefix followed by the contact's jid as the
	 * preferences file name; saveTemplatesPreferences and loadColorPingsPreferences pick that
	 * file, the generic one or the status one.
	 */
	private static final String PINGS_TEMPLATE_PREFERENCES_JID = "pings_template_preferences_jid";
	private static final String PINGS_TEMPLATE_PREFERENCES = "pings_template_prefs";
	private static final String STATUS_TEMPLATE_PREFERENCES = "status_template_prefs";
	/**
	 * These keys name the template attributes both in the SharedPreferences files and in the map
	 * built by getTemplateParamsForSending, which the send task reads back by the same keys.
	 */
	private static final String TEMPLATE_NAME = "template_name";
	private static final String TEMPLATE_FONT = "template_font";
	private static final String TEMPLATE_SIZE = "template_size";
	private static final String TEMPLATE_ALIGNMENT = "template_align";

	/**
	 * Defaults are read from the first configured template when the class loads, so
	 * Config.getPingTemplates() must be non-empty by then or class initialisation fails.
	 */
	private static final String DEFAULT_PING_TEMPLATE = Config.getPingTemplates().get(0).getName();
	private static final String DEFAULT_PING_FONT = Config.getPingTemplates().get(0).getFontName();
	private static final String DEFAULT_PING_FONT_SIZE = Config.getPingTemplates().get(0).getFontSize();
	private static final String DEFAULT_PING_FONT_ALIGNMENT = Config.getPingTemplates().get(0).getAlign();


	/**
	 * saveKeyboardSize stores the measured soft keyboard height under KEYBOARD_SIZE in this file.
	 */
	protected static final String KEYBOARD_HEIGHT_PREFS = "keyobard_size_prefs";
	private static final String KEYBOARD_SIZE = "keyboard_size";
	/**
	 * saveKeyboardState writes the last known keyboard visibility here; getKeyboardState reads it
	 * back, treating a missing value as visible.
	 */
	private static final String KEYBOARD_VISIBILITY_PREFS = "keyboard_visibility_prefs";
	private static final String KEYBOARD_STATE = "keyboard_visibility";

	/**
	 * Millisecond durations used by the history popup animations in downMovement.
	 */
	private static final int historyBackgroundFadeDuration = 500;
	private static final int historyShowAnimationDuration = 300;
	private static final int historyStartFadeDelay = 250;

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this fragment, so a
	 * newer fragment's registration is not wiped by an older one being destroyed.
	 */
	private static PingComposerWriteFragment mInstance;
	public PingChat mChat;
	/**
	 * Starts empty; wasOnCreateView replaces it with the parent composer's jid and maps a null jid
	 * back to "".
	 */
	public String mTalkingWithJid = "";
	public int mOrigin = 0;
	private Cursor mPingsCursor;
	public User mUser;

	/**
	 * Static and refreshed in each onCreate; when true the smiley and template toggles shrink the
	 * edit text themselves instead of raising the soft keyboard.
	 */
	private static boolean mHardwareKeyboardPresent = false;

	private EmojiUtils mEmojiUtils = null;
	private WidgetManager mWidgetManager = null;

	private RelativeLayout mMainView = null;
	protected TypingService mService;

	/**
	 * firstTime and initialGap record the first small height difference seen by
	 * mainViewLayoutListener; that baseline is subtracted from later keyboard measurements.
	 */
	private boolean firstTime = true;
	private int initialGap;
	protected int layoutgap;

	PopupWindow popupMessage;
	private PopupWindow mHistoryPopupWindow;
	private PopupWindow mTemplatePopupWindow;

	private RelativeLayout popup, templatePopUp, historyPopUp;
	LinearLayout layoutOfPopup;
	private RelativeLayout templatePopupLayout;
	private RelativeLayout layoutOfPopupHistory;
	TextView popupText;
	Button insidePopupButton;
	private ListView mHistorypopList;
	private HistoryAdapter mHistoryAdapter;
	private ImageView mHistoryBackground;

	/**
	 * Any change under the user rows drops the cached mUser so getUser queries again, then redraws
	 * the profile picture or initials.
	 */
	ContentObserver mUserObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			mUser = null;
			setupUserProfile();
			super.onChange(selfChange);
		}
	};
	/**
	 * Fires when the unread-chat data changes and refreshes the unread badge through
	 * onPingsUpdated.
	 */
	ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			onPingsUpdated();
			super.onChange(selfChange);
		}
	};
	/**
	 * Registers this fragment as a ping state listener only once the bound service exposes a
	 * connection; onDestroy removes it the same way.
	 */
	ServiceConnection mServConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((TypingService.LocalBinder) service).getService();
			if (mService != null && mService.getConnection() != null)
				mService.getConnection().addPingStateListener(PingComposerWriteFragment.this);
		}
	};
	public MultilineActionEditText mEditText;
	private LinearLayout mTemplatesHolder,mSmileHolder;
	private ImageView mTemplatesImage;
	public ImageView mSmileImage = null;
	private EcoGallery mTemplatesGalleryHolder;
	private LinearLayout mMusicVideoHolder;
	private ImageView mMusicVideoImage;
	private LinearLayout mCameraHolder;
	private ImageView mCameraImage;
	private TextView mSendText;
	private RelativeLayout mReplyMenu;
	private C9IMTextView mNameActionBar;
	private ImageView mExampleSticker;
	private ImageView mProfileIsTypingBalls;
	private RelativeLayout mProfileImageHolder;
	private RoundedImageView mProfileImage;
	private RoundedImageView mProfileImageBackground;
	private RoundedImageView mProfileMask;
	private TextView mProfileUnreadCount;
	private ImageView mProfileUnreadType;
	private boolean mProfileUserLeft;
	private ImageView mBackButtonImage;
	private TestImageView mMainBackgroundImage;
	/**
	 * -1 means no template position has been rendered yet; the gallery's end-scroll listener does
	 * nothing until placeScrollerAccordingToTemplate or onItemSelected sets it.
	 */
	private int mLastTemplatePositionRendered = -1;
	public ArrayList<String> mJids;
	/**
	 * Null or empty means sendMessage falls back to mTalkingWithJid; sendMessage itself replaces
	 * this list with the non-social recipients.
	 */
	private ArrayList<String> mJidsToSend = null;
	private RelativeLayout menuContainer;
	private boolean mInitial = true;
	/**
	 * Set by setUserVisibleHint; updateEditTextPositionAndHeight and mainViewLayoutListener do
	 * nothing while this page is not shown.
	 */
	private boolean mIsVisibleToUser = false;
	private boolean mInitiatedWithoutJid = false;
	private Handler mIsTypingAndComposingHandler = null;
	private Runnable mIsTypingRunnable = null;
	/**
	 * 0 means no typing indicator is running; otherwise it holds the time in milliseconds of the
	 * last composing event from the contact.
	 */
	private long mStartedTyping = 0;
	private DisplayMetrics metrics;

	/**
	 * Template state: a null font, size or alignment field means the current template's own value
	 * is used, see the getCurrentFont family of getters.
	 */
	private PingTemplate mCurrentTemplate = PingTemplate.getPingTemplateByName(DEFAULT_PING_TEMPLATE);
	private String mCurrentFontSize = DEFAULT_PING_FONT_SIZE;
	private String mCurrentFont = DEFAULT_PING_FONT;
	private String mCurrentFontAlignment = DEFAULT_PING_FONT_ALIGNMENT;
	/**
	 * The attached song and the local file path used for playback and for merging into a shared
	 * video; both are restored from PingComposer in onActivityCreated.
	 */
	private ITunesSongEntry mITunesSongEntry = null;
	private String mITunesSongEntryPath = null;
	private C9IMMediaPlayer mediaPlayer = null;
	private AssetManager mAm;
	private boolean mIsMenuVisible = false;
	private Point screenSize = null;
	public int mScreenHeight,mScreenWidth;
	private Cursor mUserCursor = null;

	/**
	 * Touch tracking shared by the edit text's touch listener: mIgnoreMove becomes true once a
	 * swipe has acted and stays so until the next ACTION_DOWN.
	 */
	protected float mFinalX;
	protected float mFinalY;
	protected float mInitialX = -1.0f;
	protected float mInitialY = -1.0f;
	protected boolean mIgnoreMove;
	private boolean mIsShowingHistory = false;
	private TextView mUserInitialsView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Other classes reach this fragment through getInstance, so it is published before
		// anything else is set up.
		mInstance = this;
		mSherlockActivity = getActivity();
		mSherlockActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		metrics =  new DisplayMetrics();
		mSherlockActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mScreenHeight = metrics.heightPixels;
		mScreenWidth = metrics.widthPixels;

		mEmojiUtils = EmojiUtils.getInstance();
		mWidgetManager = WidgetManager.getInstance();

		// Bind Service to create the connection
		getActivity().bindService(new Intent(getActivity(), TypingService.class), mServConn, Context.BIND_AUTO_CREATE);

		// A QWERTY configuration is taken as a hardware keyboard, which changes how the smiley and
		// template panels resize the edit text.
		mHardwareKeyboardPresent = getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;

		// The count result is not read here; the cursor stays open so mObserver is notified when
		// unread chat data changes, and onDestroy closes it.
		mPingsCursor = (mTalkingWithJid != null) ? getActivity().getContentResolver().query(PingChatContract.CONTENT_URI, new String[] {"Count(*)"}, "unread_message_count > ? AND chat_with = ?", new String[] { "0", mTalkingWithJid }, null) :
				getActivity().getContentResolver().query(PingChatContract.CONTENT_URI, new String[] {"Count(*)"}, "unread_message_count > ?", new String[] { "0" }, null);
		
		mPingsCursor.registerContentObserver(mObserver);

		// Requires a registered account, since its jid selects the user row; mUserObserver then
		// tracks changes to user data.
		mUserCursor = getActivity().getContentResolver().query(UserContract.CONTENT_URI, new String[] { "*" }, "jid = ?", new String[] { RegisterManager.getInstance().getAccount().getJid() }, null);
		mUserCursor.registerContentObserver(mUserObserver);
	}

	@Override
	public void onDestroy() {
		if (mInstance == this)
			mInstance = null;

		// Unbinding and closing both cursors mirror the binding and queries made in onCreate, so
		// each happens once per fragment instance.
		getActivity().unbindService(mServConn);

		mPingsCursor.unregisterContentObserver(mObserver);
		mPingsCursor.close();

		mUserCursor.unregisterContentObserver(mUserObserver);
		mUserCursor.close();
		if (mService != null && mService.getConnection() != null)
			mService.getConnection().removePingStateListener(this);

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		mSherlockActivity = getActivity();

		// Views are looked up again on every resume because clearViewElements drops them whenever
		// the view is recreated.
		wasOnCreateView();

		// Reapplies the stored template, font, size and alignment before the following check
		// restarts the song preview when this page is shown, a song is attached and no player
		// exists.
		prepareTemplateLayoutFromPreferences();

		// check if music is playing and update. 
		if (mIsMenuVisible && mediaPlayer == null && mITunesSongEntry != null && mITunesSongEntryPath != null)
			playMusic(mITunesSongEntryPath);


		// The handler runs on the main looper so the runnable and the stopIsTyping it calls touch
		// views on the UI thread.
		mIsTypingAndComposingHandler = new Handler(getActivity().getMainLooper());
		// Clears the typing indicator about 30 s after the last composing event. For example, if
		// the last event came 20,000 ms before this runs, it reposts itself after 30,000 - 20,000
		// + 100 = 10,100 ms; a 0 or negative timestamp stops it.
		mIsTypingRunnable = new Runnable() {
			@Override
			public void run() {
				if (!(mStartedTyping < 0) && !(0 == mStartedTyping)) { 
					long elapsed = (new Date()).getTime() - mStartedTyping;
					if (elapsed > 30 * 1000) { // around 30s
						stopIsTyping(mTalkingWithJid);
					} else {
						// Delay till 30s
						mIsTypingAndComposingHandler.postDelayed(this, (30 * 1000) - elapsed + 100);
					}
				}
			}};

		if (mIsTypingAndComposingHandler != null)
			mIsTypingAndComposingHandler.removeCallbacks(mIsTypingRunnable);

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Cached view references belong to the previous view, so they are cleared before the
		// getters look anything up in the new one.
		View v = inflater.inflate(R.layout.activity_write_ping_frag, container, false);
		mView = v;
		clearViewElements();
		return v;
	}

	public void wasOnCreateView() {
		
		// In status mode the title shows the Status24 text; a non-null composer instance below
		// then overrides it with the contact's name.
		if (((PingComposer)mSherlockActivity).mIsStatus) {
			getNameActionBarView().setText(getResources().getString(R.string.Status24));
		}

		PingComposer parentActivity = (PingComposer)PingComposer.getInstance();
		if(parentActivity!=null){
			mTalkingWithJid=parentActivity.getTalkingJid();
			getNameActionBarView().setText(parentActivity.getName());
		}
		getProfileImageMask().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickUnreadPings();
			}
		});
		
		// Without a contact there is no profile to show, so the avatar, typing balls and unread
		// mask are hidden.
		if(mTalkingWithJid == null) {
			mTalkingWithJid="";
			getProfileImageHolder().setVisibility(View.GONE);
			getProfileIsTypingBalls().setVisibility(View.GONE);
			getProfileImageMask().setVisibility(View.GONE);
		} else {
			// Uses the saved chat when one exists; otherwise an unsaved PingChat with only the
			// jid, so onClickUnreadPings and onPingsUpdated have a chat to read.
			mChat = loadChat();
			if(mChat==null) {
				mChat = new PingChat();
				mChat.withJid = mTalkingWithJid;
			}
		
			setupUserProfile();
		}
		
		
		getProfileImageBackground().mutateBackground(true);
		int colorUser;
		// mProfileUserLeft, copied from the composer in onActivityCreated, chooses one of two
		// fixed colours for the initials and the unread mask.
		if(mProfileUserLeft)
			colorUser = Color.parseColor("#00ffff");
		else
			colorUser = Color.parseColor("#ff237e");

		getUserInitialsView().setTextColor(colorUser);

		getProfileImageBackground().setCornerRadius(Utils.convertDpToPixel(94, getActivity()));
		getUserInitialsView().setTextColor(colorUser);
		getProfileImageMask().mutateBackground(true);
		getProfileImageMask().setBackgroundColor(colorUser);
		getProfileImageMask().setCornerRadius(Utils.convertDpToPixel(94, getActivity()));

		setupEditText();

		// Removing before adding keeps a single copy of the layout listener across repeated
		// resumes.
		getMainView().getViewTreeObserver().removeGlobalOnLayoutListener(mainViewLayoutListener);
		getMainView().getViewTreeObserver().addOnGlobalLayoutListener(mainViewLayoutListener);

		// The smiley keyboard holds one static listener, so the fragment that resumed last
		// receives the picks.
		SmileyKeyboard.setOnSmileyClickedListener(this);
		
		updateUI();

	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Assumes PingComposer.getInstance() is already set; the song is restored without playback
		// (false) so it starts only when the page becomes visible.
		PingComposer composer = PingComposer.getInstance();
		ITunesSongEntry entry = composer.getITunesSongEntry();
		if(entry != null) {
			setITunesSongEntry(entry,composer.getITunesSongEntryPath(),false);
		}

		// Colours are reapplied here because onResume may have run wasOnCreateView before this
		// value was copied from the composer.
		mProfileUserLeft = composer.getProfileUserLeft();

		if (mView != null)
		{
			getProfileImageBackground().mutateBackground(true);
			int colorUser;
			if(mProfileUserLeft)
				colorUser = Color.parseColor("#00ffff");
			else
				colorUser = Color.parseColor("#ff237e");

			getProfileImageBackground().setBackgroundColor(colorUser);
			getProfileImageBackground().setCornerRadius(Utils.convertDpToPixel(94, getActivity()));
			getUserInitialsView().setTextColor(colorUser);
			getProfileImageMask().mutateBackground(true);
			getProfileImageMask().setBackgroundColor(colorUser);
			getProfileImageMask().setCornerRadius(Utils.convertDpToPixel(94, getActivity()));
		}

		super.onActivityCreated(savedInstanceState);
	}

	public PingChat loadChat() {
		return loadChat(mTalkingWithJid);
	}

	public PingChat loadChat(String jid) {
		ContentResolver cr = mSherlockActivity.getContentResolver();
		return loadChat(jid, cr);
	}

	/**
	 * Returns the first chat whose chat_with equals jid, or null when no row matches; the cursor
	 * is closed on both paths.
	 */
	public PingChat loadChat(String jid, ContentResolver cr) {
		PingChat chat = null;
		Cursor cursor = cr.query(PingChatContract.CONTENT_URI, null, "chat_with = ?", new String[] { jid }, null);
		if (cursor.moveToFirst()) {
			chat = PingChat.loadFromCursor(cursor, cr);
		}
		cursor.close();
		return chat;
	}

	@Override
	public void onDestroyView() {

		clearViewElements();

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Closes any open smiley or template panel without reporting whether the back press was
	 * consumed.
	 */
	public void onBackPressedAux(){

		if (!mSmileyKeyboardHidden || !mTemplatesGalleryHidden) {
			hidePopUpViews();
		}
	}
	
	protected boolean consumed = false;
	/**
	 * Returns true when something handled the back press: an open panel was closed, the history
	 * popup is showing, or the stored keyboard state says visible and the keyboard is hidden.
	 * Because getKeyboardState defaults to true, the first press with nothing stored is consumed
	 * too.
	 */
	public boolean onBackPressed() {
		boolean isConsumed = false;
		if (!mSmileyKeyboardHidden || !mTemplatesGalleryHidden) {
			hidePopUpViews();
			isConsumed = true;
		}
		
		if(mIsShowingHistory)
			isConsumed = true;
		else {
			if(getKeyboardState(mSherlockActivity)) {
				hideSoftKeyboard();
				isConsumed = true;
			}
		}
		
		return isConsumed;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// With an activity present, back is always reported consumed and also forwarded to the
			// activity's onBackPressed with the leave animation.
			if (mSherlockActivity != null) {
					if (!mSmileyKeyboardHidden || !mTemplatesGalleryHidden) {
						hidePopUpViews();
					}
					isConsumed = true;
					mSherlockActivity.onBackPressed();
					Utils.setLeaveAnimation(mSherlockActivity);
			}
			
			break;
		default:
			// Other keys go to the edit text when it has focus but are still reported as not
			// consumed.
			if (getEditText().hasFocus()) {
				getEditText().onKeyDown(keyCode, event);
			}
			break;
		}

		return isConsumed;
	}

	/**
	 * The first jid becomes the current contact, so jids must hold at least one entry.
	 */
	public boolean sendMessage(boolean clean,ArrayList<String> jids){
		setTalkingJidsToSend(jids);
		mTalkingWithJid=jids.get(0);
		return sendMessage(clean);
	}


	/**
	 * Fallback text for sendMessage and sendStatus24 when the edit text is empty.
	 */
	public String mSendingMessage;
	/**
	 * Returns whether the caller may finish now: false only when a music share has been started in
	 * the background. The edit text content is captured before any clearing so the share and the
	 * sent message use the same text.
	 */
	public boolean sendMessage(boolean clean) {
		boolean finish = true;
		String text = getEditText().getText().toString();
		if (text.length() == 0 && mSendingMessage != null && mSendingMessage.length() > 0) {
			text = mSendingMessage;
		}

		String myJid = RegisterManager.getInstance().getAccount().getJid();

		// VALIDATE IF JIDS TO SEND ARE SOCIAL AND WHICH TO SHARE...

		List<String> socialJids = new ArrayList<String>();
		List<String> tempJids = new ArrayList<String>();

		// Splits recipients: jids containing "@sharing" go to the share flow, the rest become XMPP
		// recipients.
		if (mJidsToSend != null) {
			for (String jid : mJidsToSend) {

				if (jid.contains("@sharing")) {
					socialJids.add(jid);

				} else {
					// Sending to one's own jid is recorded as a flag in the main activity's
					// preferences; the message is still sent.
					if (jid != null && jid.equalsIgnoreCase(myJid)) {
						// User trying to send message to himself
						SharedPreferences sp = getActivity().getSharedPreferences("sharedpreferences_main_activity", Context.MODE_PRIVATE);
						sp.edit().putBoolean("sharedpreferences_sent_to_self", true).commit();
					}

					tempJids.add(jid);
				}

			}
		}

		// From here on mJidsToSend holds only XMPP recipients, which saveTemplatesPreferences
		// later writes a template file for.
		mJidsToSend = (ArrayList<String>)tempJids;

		// The share image is rendered before clean can empty the edit text.
		if (socialJids.size() > 0) {
			ShareItem shItem = new ShareItem(getBitmapToExport(BitmapExportType.NORMAL), text, "#teste");
			// With a song attached the share becomes a video built in the background, so the
			// caller is told not to finish yet.
			if (mITunesSongEntry != null && mITunesSongEntryPath != null) {
				finish = false;
				shareTextMusicAsync(socialJids, shItem);
			} else {

				((PingComposer)getActivity()).handleShare(socialJids, shItem, MuSharingFragmentActivity.SharingType.IMAGE);    
			}
		}

		// Clearing happens after the text and share bitmap were captured, so neither is affected.
		if (clean) {
			getEditText().setText("");
		}

		//Send message
		if (text.length() < 1) 
			return finish;

		// Decide to which Jids to send

		HashSet<String> jids = new HashSet<String>();

		// The HashSet drops duplicate recipients; when none remain the current contact is the only
		// one.
		if (mJidsToSend != null)
			jids.addAll(mJidsToSend);

		if (jids.size() == 0)
			jids.add(mTalkingWithJid);

		// The parameter order must match the casts in doInBackground: text, jids, activity,
		// template map and song entry.
		getMessageTask("SendTextMessageTask").start(text, jids, mSherlockActivity, getTemplateParamsForSending(), mITunesSongEntry);

		// After handing the song to the task the preview stops and the composer activity forgets
		// it, so the next message starts without a song.
		shutdownMediaPlayer();

		PingComposer.getInstance().setITunesSongEntry(null,null,false);

		saveTemplatesPreferences();

		return finish;
	}

	/**
	 * Builds an unstarted task; all inputs arrive through start(...) so the work does not read
	 * fields that the UI may change meanwhile.
	 */
	private C9IMAsyncTask<Object, Void, Void> getMessageTask(String taskName) {
		C9IMAsyncTask<Object, Void, Void> t = new C9IMAsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground() {
				// The activity passed in must be a PingComposer, since the reply-to-status value
				// is read from it.
				String text = (String) getParams()[0];
				HashSet<String> jids = (HashSet<String>) getParams()[1];
				PingComposer activity = (PingComposer) getParams()[2];
				Map<String, String> templateParams = (Map<String, String>) getParams()[3];
				ITunesSongEntry songEntry = (ITunesSongEntry) getParams()[4];  
				EmojiUtils eu = EmojiUtils.getInstance();
				WidgetManager wm = WidgetManager.getInstance();
				ContentResolver cr = activity.getContentResolver();
				String reply2Status = activity.getReplyToStatus();

				// Sticker tags "<[sp_...]>" are renamed to "<{sp_...}>" first so the next
				// replacement, which turns every other "<[x]>" into an img tag, leaves them alone.
				// For example "hi<[sp_a]><[b]>" becomes "hi<{sp_a}><img src=\"b\"/>".
				text = text.replaceAll("<\\[(sp_[^\\]]*)\\]>", "<{$1}>");
				text = text.replaceAll("<\\[", "<img src=\"").replaceAll("\\]>", "\"/>");

				text = eu.taggedTextToRegularText(text);
				
				ArrayList<Sticker> stickers = new ArrayList<Sticker>();
				ArrayList<Integer> drawablesStickersPositionsAux = new ArrayList<Integer>();
				boolean hasStickers = false;
				// Each pass takes the first "<{sp_", reads the name up to the first "}>", and
				// replaces that tag with one space so the next indexOf finds the following
				// sticker. For "a<{sp_meme_x}>b": idx 1, ii 12, name "sp_meme_x", group meme, text
				// becomes "a b" and the sticker's position 1 points at the space.
				for (int idx = text.indexOf("<{sp_"); idx != -1; idx = text
						.indexOf("<{sp_")) {
					int ii = text.indexOf("}>");

					if (ii != -1) {

						String name = text.substring(idx + 2, ii);
						String group, url;
						// The group comes from substrings of the name, and the URL is built under
						// Config.STATIC_URL from the group and the name without its "sp_" prefix.
						if (name.contains("lion")) {
							group = "lion";
							url = Config.STATIC_URL + "/lion/" + name.replace("sp_", "") + ".png";
						} else if (name.contains("world_cup_2014")) {
							group = "world_cup_2014";
							url = Config.STATIC_URL + "/world_cup_2014/" + name.replace("sp_", "") + ".png";
						} else {
							group = "meme";
							url = Config.STATIC_URL + "/meme/" + name.replace("sp_", "") + ".png";
						}
						Sticker st = new Sticker(name.replace("sp_", ""), group,
								url, idx);
						stickers.add(st);
						drawablesStickersPositionsAux.add(idx);
						text = text.replaceFirst("<\\{sp_[^\\}]*\\}>", " ");
					} else {
						// A sticker opening without a closing "}>" ends the scan and leaves the
						// rest of the text as it is.
						break;
					}
					hasStickers = true;
				}

				ArrayList<Cloud9Message> messages = new ArrayList<Cloud9Message>();
				// Each recipient gets its own message object with a fresh packet ID, built from
				// the same text and sticker list, and its chat is loaded or created as needed.
				for (String talkingWith : jids) {
					try {
						PingChat chat = loadChat(talkingWith, cr);
						if (chat == null) {
							chat = new PingChat();
							chat.withJid = talkingWith;
						}

						// Text with at least one sticker becomes a StickerMessage, otherwise a
						// TextMessage.
						Cloud9Message m = null;

						if (hasStickers)
							m = new StickerMessage(text, stickers);
						else
							m = new TextMessage(text);
						m.setPacketID(Packet.nextID());
						m.setIsPing(true);
						// A reply-to-status value is attached only when the composer holds a
						// non-empty one.
						if(reply2Status!=null && !"".equals(reply2Status)){
							m.setReplyToStatus(reply2Status);
						}

						m.setTo(talkingWith);

						// The sender is filled in only when the recipient is the user's own jid
						// and the message has none yet.
						if (m.getFrom() == null) {
							if (talkingWith.equalsIgnoreCase(RegisterManager.getInstance().getAccount().getJid()))
								m.setFrom(RegisterManager.getInstance().getAccount().getJid());
						}

						// save template metadata

						m.setMessagePingTextTemplate(templateParams.get(TEMPLATE_NAME));// Template name
						// Template metadata travels with the message so the receiver can render
						// the same template, size, font and alignment.
						m.setMessagePingTextFontSize(templateParams.get(TEMPLATE_SIZE));// Font size name
						m.setMessagePingTextFont(templateParams.get(TEMPLATE_FONT));// Font name
						m.setMessagePingTextAlignment(templateParams.get(TEMPLATE_ALIGNMENT));// alignment name

						// send ITunes Song

						if (songEntry != null) {
							m.setSongEntry(songEntry);
						}

						// save message
						m.save(cr);

						// The message is saved first, then the chat's last-message fields and date
						// are updated and the chat saved, so the chat points at a stored message.
						chat.lastMessage = m;
						chat.setLastMessageActivityDate(m.getDate());
						chat.setLastMessagePacketId(m.getPacketID());
						chat.save(cr);
						messages.add(m);
					} catch (Exception e) {
						// A failure for one recipient is logged and skipped; that message is not
						// added to the send list, and the other recipients are still processed.
						Log.e(TAG, "Error sending/saving ping: ", e);
					}
				}

				// Sending starts only after every recipient has been processed, and only for
				// messages that were saved.
				for (Cloud9Message m : messages) {
					wm.sendChatMessageTroughtXMPP(m);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Exception ex, Void result) {
			}
		};

		t.setTaskName(taskName);
		return t;
	}

	/**
	 * Null before onCreate and after onDestroy of the registered instance.
	 */
	public static PingComposerWriteFragment getInstance() {
		return mInstance;
	}

	private FragmentActivity mSherlockActivity;
	private View mView;

	protected int mKeyboardHeightFinal;

	/**
	 * Order matters: hide the keyboard, lay the edit text out for zero keyboard height, drop the
	 * menu to the bottom, then record the state that getKeyboardState and onBackPressed read.
	 */
	public void hideSoftKeyboard() {		
		KeyboardUtils.hideSoftKeyboard(getEditText());
		updateEditTextPositionAndHeight(true,0);
		changeMenuLocation(0);
		saveKeyboardState(false);
	}

	/**
	 * Uses mKeyboardHeightFinal, measured by mainViewLayoutListener, to lift the menu and size the
	 * edit text before the keyboard has finished appearing.
	 */
	public void showSoftKeyboard() {
		getEditText().requestFocus();
		KeyboardUtils.showSoftKeyboard(getEditText());
		updateEditTextPositionAndHeight(true,mKeyboardHeightFinal);
		changeMenuLocation(mKeyboardHeightFinal);
		saveKeyboardState(true);
	}

	public void init(int height) {

		// A non-positive height, such as the initial -1 before the keyboard was measured, is
		// replaced with 300dp in pixels.
		if(height<=0){
			height= (int) Utils.convertDpToPixel(300, getActivity());
		}

		mKeyboardHeight = height;

		popupText = new TextView(mSherlockActivity);
		insidePopupButton = new Button(mSherlockActivity);
		layoutOfPopup = new LinearLayout(mSherlockActivity);
		templatePopupLayout = new RelativeLayout(mSherlockActivity);
		layoutOfPopupHistory = new RelativeLayout(mSherlockActivity);
		insidePopupButton.setText("OK");
		popupText.setText("This is Popup Window.press OK to dismiss it.");
		popupText.setBackgroundColor(Color.RED);
		popupText.setHeight(height);
		popupText.setPadding(0, 0, 0, 20);
		layoutOfPopup.setOrientation(1);
		smileyPopupInit(height);

		templatesPopUpInit(height);
		Rect rectgle= new Rect();
		Window window= getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

		// The history popup spans the display height minus a positive status bar height.
		historyPopUpInit(Utils.getDisplayHeight(mSherlockActivity) - (mStatusBarHeigth>0? mStatusBarHeigth:0));

		layoutOfPopup.addView(popup);
		// A view can have only one parent, so templatePopUp is detached from any earlier container
		// before being added here; the history popup below is handled the same way.
		templatePopupLayout.removeView(templatePopUp);
		ViewGroup parent=(ViewGroup)templatePopUp.getParent();
		if(parent!=null){
			parent.removeView(templatePopUp);
		}
		templatePopupLayout.addView(templatePopUp);

		layoutOfPopupHistory.removeView(historyPopUp);
		ViewGroup parentHistory=(ViewGroup)historyPopUp.getParent();
		if(parentHistory!=null){
			parentHistory.removeView(historyPopUp);
		}
		layoutOfPopupHistory.addView(historyPopUp);

		// Requires the history popup to have been inflated inside a RelativeLayout parent, since
		// its layout params are cast to RelativeLayout.LayoutParams.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) historyPopUp.getLayoutParams();

		params.height = Utils.getDisplayHeight(mSherlockActivity) - mStatusBarHeigth;
		historyPopUp.setLayoutParams(params);

		RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) mHistorypopList.getLayoutParams();
		mHistorypopList.setLayoutParams(params2);

		// The list is transparent so the translucent colour on mHistoryBackground shows through
		// behind the messages.
		int alphaColor = Color.parseColor("#D8000000");
		mHistorypopList.setBackgroundColor(Color.TRANSPARENT);
		mHistoryBackground.setBackgroundColor(alphaColor);
	}

	/**
	 * Builds a new non-focusable popup each call so focus and typing stay with the edit text;
	 * resetPopUp relies on this to resize the panel.
	 */
	private void smileyPopupInit(int height) {

		int heightToUse = ((height>0)?height: (int) Utils.convertDpToPixel(300, getActivity()));

		popupMessage = new PopupWindow(layoutOfPopup, ViewGroup.LayoutParams.MATCH_PARENT, heightToUse,false);
		popupMessage.setContentView(layoutOfPopup);

		// The edit text is laid out as if a panel of this height occupied the bottom of the
		// screen.
		updateEditTextPositionAndHeight(false,height);
	}

	private void templatesPopUpInit(int height) {
		int heightToUse = ((height>0)?height: (int) Utils.convertDpToPixel(300, getActivity()));

		mTemplatePopupWindow = new PopupWindow(templatePopupLayout, ViewGroup.LayoutParams.MATCH_PARENT, heightToUse,false);
		mTemplatePopupWindow.setContentView(templatePopupLayout);

		updateEditTextPositionAndHeight(false,height);
	}
	
	private void historyPopUpInit(int height) {
		mHistoryPopupWindow = new PopupWindow(layoutOfPopupHistory, ViewGroup.LayoutParams.MATCH_PARENT, height,false);
		mHistoryPopupWindow.setContentView(layoutOfPopupHistory);
	}

	/**
	 * After dismissing, the edit text is laid out as if nothing occupied the bottom of the screen.
	 */
	public void dismissPopup() {
		if(popupMessage!=null)
			popupMessage.dismiss();
		if(mTemplatePopupWindow!= null)
			mTemplatePopupWindow.dismiss();

		updateEditTextPositionAndHeight(false,0);
	}

	public boolean mSmileyKeyboardHidden = true;
	protected boolean mSameMessage = false;
	protected boolean mSkipTextWatcherEvents = false;
	protected String mMessageBeingEdited = null;

	@Override
	public void onSmileyClicked(String smiley, String category, boolean isSpecial) {
		mSmileyKeyboardHidden = true;
		getSmileyImage().setImageDrawable(
				Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawablePingComposerSmiley));

		// Smileys are stored in the text as "<[name]>" tags; the text watcher then draws them as
		// images.
		String smileyCode = "<[" + smiley + "]>";
		
		// The selection may run backwards, so min and max give the range to replace; for start 5
		// and end 2 the tag replaces characters 2 to 5.
		int start = getEditText().getSelectionStart();
        int end = getEditText().getSelectionEnd();
		// Forcing watcher events makes beforeTextChanged treat the edit as new text even if the
		// string happens to match the previous one.
		mForceTextWatcherEvents = true;
		getEditText().getText().replace(Math.min(start, end), Math.max(start, end), 
		        smileyCode, 0, smileyCode.length());
		mForceTextWatcherEvents = false;

		if(popupMessage!=null)
			popupMessage.dismiss();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

		case R.id.icon_btn_ping: 
		case R.id.back_btn_ping_fake: 
			// Coming from the start of the flow simply finishes the activity; otherwise
			// MainActivity is reopened over the stack on the status tab or the pings tab.
			if ((getActivity()!= null && ((PingComposer)getActivity()).mFromBeggining)) {
				getActivity().finish();
				Utils.setLeaveAnimation(getActivity());
			} else {
				if (((PingComposer)getActivity()).mIsStatus) {
					MainActivity.MAIN_TAB = 0;
				} else {
					MainActivity.MAIN_TAB = MainActivity.PINGS_TAB;
					Utils.saveConversationTabOnPreferences(mSherlockActivity, "conversation_tab_prefs", "conversation_is_ping_selected", true);
				}
				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
			break;

		case R.id.templates_holder:
		case R.id.templates_image:

			// Opening templates also sends a composing notice to the contact.
			sendComposing();

			// The popup layouts are inflated on first use only; loadPopUp also builds the template
			// gallery and popup windows.
			if (mInitial) {
				loadPopUp();
				mInitial = false;
			}

			toggleTemplatesKeyboard();

			break;
		case R.id.music_video_image:
		case R.id.music_video_holder:
			// The song picker's result goes to the activity, which passes it on; "retake" tells
			// the picker a song is already attached.
			Activity activity = getActivity();
			Intent intent = new Intent(activity, MusicVideoActivity.class);
			intent.putExtra("retake", mITunesSongEntry != null);
			activity.startActivityForResult(intent, PingComposer.REQUEST_CODE_MUSIC_VIDEO_IN_TEXT);
			Utils.setEnterAnimation(activity);

			break;

		case R.id.smile_holder:
		case R.id.smile_image:
			if(mInitial){
				loadPopUp();
				mInitial = false;
			}
			toggleSmileyKeyboard();
			break;

		}
	}

	/**
	 * Requires loadPopUp to have built popupMessage. Opening closes the template panel first so
	 * only one panel shows; the two toggles call each other only when the other is open, so they
	 * cannot loop.
	 */
	private void toggleSmileyKeyboard() {
		if (!mTemplatesGalleryHidden)
			toggleTemplatesKeyboard();

		if (mSmileyKeyboardHidden) {
			// With a hardware keyboard the edit text shrinks by the panel height; otherwise the
			// soft keyboard is shown if the stored state says it is hidden.
			if (mHardwareKeyboardPresent) {
				updateEditTextPositionAndHeight(false,mKeyboardHeight);
			} else {
				if(!getKeyboardState(mSherlockActivity))
					showSoftKeyboard();
			}

			getSmileyImage().setImageDrawable(Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawablePingComposerKeyboard));
			// The panel is resized to the latest measured keyboard height before being shown at
			// the bottom of the main view.
			if(popupMessage!=null && popupMessage.getHeight()!=mKeyboardHeight){
				popupMessage.setHeight(mKeyboardHeight);
			}
			popupMessage.showAtLocation(getMainView(), Gravity.BOTTOM, 0, 0);
			mSmileyKeyboardHidden = false;
		} else {
			// Closing restores the full edit text with a hardware keyboard, then dismisses the
			// panel and restores the smiley icon.
			if (mHardwareKeyboardPresent) {
				updateEditTextPositionAndHeight(true,mKeyboardHeight);
			}
			popupMessage.dismiss();
			mSmileyKeyboardHidden = true;
			getSmileyImage().setImageDrawable(Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawablePingComposerSmiley));
		}
	}

	/**
	 * Mirrors toggleSmileyKeyboard for the template gallery popup and requires
	 * mTemplatePopupWindow to have been built by loadPopUp.
	 */
	private void toggleTemplatesKeyboard() {
		if (!mSmileyKeyboardHidden)
			toggleSmileyKeyboard();

		if (mTemplatesGalleryHidden) {
			if (mHardwareKeyboardPresent) {
				updateEditTextPositionAndHeight(false,mKeyboardHeight);
			} else {
				if(!getKeyboardState(mSherlockActivity))
					showSoftKeyboard();
			}

			getTemplatesImage().setImageDrawable(Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawablePingComposerKeyboard));
			if(mTemplatePopupWindow!= null && mTemplatePopupWindow.getHeight() != mKeyboardHeight){
				mTemplatePopupWindow.setHeight(mKeyboardHeight);
			}
			mTemplatePopupWindow.showAtLocation(mMainView, Gravity.BOTTOM, 0, 0);
			mTemplatesGalleryHidden = false;
		} else {
			if (mHardwareKeyboardPresent) {
				updateEditTextPositionAndHeight(true,mKeyboardHeight);
			}

			getTemplatesImage().setImageDrawable(Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawablePingComposerTemplates));

			mTemplatePopupWindow.dismiss();
			mTemplatesGalleryHidden = true;
		}
	}

	/**
	 * mKeyboardHeight stays -1 until mainViewLayoutListener measures a keyboard; init then falls
	 * back to 300dp.
	 */
	protected int mKeyboardHeight = -1,mStatusBarHeigth = 0;
	private boolean mTemplatesGalleryHidden = true;
	
	/**
	 * A bottom margin of keyboardHeight lifts both the main menu and the reply menu above the
	 * keyboard; 0 puts them at the bottom edge.
	 */
	public void changeMenuLocation(int keyboardHeight) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getMenuContainer().getLayoutParams();
		lp.setMargins(0, 0, 0, keyboardHeight);
		getMenuContainer().setLayoutParams(lp);
		getMenuContainer().setVisibility(View.VISIBLE);
		
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) getReplyMenu().getLayoutParams();
		lp2.setMargins(0, 0, 0, keyboardHeight);
		getReplyMenu().setLayoutParams(lp2);
		
		
		// The send label's colour tracks whether there is text to send.
		updateSendTextColors(getEditText().getText().length() > 0);
		getMenuContainer().setVisibility(View.VISIBLE);
		updateEditTextPositionAndHeight(true,keyboardHeight);
	}

	private void updateMenuLocation(int keyboardOrMenuHeight) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getMenuContainer().getLayoutParams();
		lp.setMargins(0, 0, 0, keyboardOrMenuHeight);
		getMenuContainer().setLayoutParams(lp);
	}
	
	/**
	 * Sizes the edit text between the fake action bar and the menu. With isKeyboard false it gets
	 * a fixed height: display height minus the 58dp menu, the given height and the action bar; for
	 * example 1920 - (174 + 800 + 168) = 778 px at a density of 3.
	 */
	private void updateEditTextPositionAndHeight(boolean isKeyboard,int keyboardOrMenuHeight) {

		// Does nothing while the page is hidden, so calls from init or dismissPopup then have no
		// effect.
		if (mIsVisibleToUser) {
			// hardcoded, convert 58dp to pixel.
			int menuHeight = (int) Utils.convertDpToPixel(58, mSherlockActivity.getApplicationContext());
			int diffF = Utils.getDisplayHeight(mSherlockActivity) 
					- (menuHeight 
					+ keyboardOrMenuHeight 
					+ Utils.actionBarHeight 
					);

			RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) getEditText().getLayoutParams();
			
			lp3.addRule(RelativeLayout.BELOW, R.id.fakeActionBar);
			lp3.addRule(RelativeLayout.ABOVE, R.id.menu_container);
			// addRule with 0 removes CENTER_VERTICAL, which the keyboard branch adds.
			if(!isKeyboard)
				lp3.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			if (!isKeyboard) {
				lp3.height = diffF;
				getEditText().setLayoutParams(lp3);
				getEditText().setGravity(Gravity.CENTER); // Vertical alignment
				getEditText().setHeight(diffF);
				getEditText().setMaxHeight(diffF);
			} else {
				// In keyboard mode the height matches the space the layout rules leave, with a
				// 30dp minimum.
				lp3.addRule(RelativeLayout.CENTER_VERTICAL);
				lp3.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				getEditText().setLayoutParams(lp3);
				if (mInstance != null && mSherlockActivity != null) {
					getEditText().setMinHeight((int)Utils.convertDpToPixel(30, mSherlockActivity));
				}
			}
			// With a hardware keyboard the menu sits above the panel height when a panel is open
			// and at the bottom in keyboard mode.
			if (mHardwareKeyboardPresent) {
				updateMenuLocation((isKeyboard) ? 0 : keyboardOrMenuHeight);
			}
		}
	}

	@Override
	public void onPause() {

		shutdownMediaPlayer();

		// Open panels are closed when pausing so they are not left showing over another screen.
		if (!mSmileyKeyboardHidden || !mTemplatesGalleryHidden) {
			hidePopUpViews();
		}

		super.onPause();
	}

	@Override
	public void onStop() {
		shutdownMediaPlayer();

		super.onStop();
	}

	/**
	 * Called as the pager shows or hides this page; the cast assumes the activity is a
	 * PingComposer.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		mIsVisibleToUser = isVisibleToUser;
		
		// When shown: clear the composer's current recipient list, go fullscreen, force the soft
		// keyboard and, unless the composer holds a media URI, lift the menu and rebuild the
		// popups at the measured height.
		if (isVisibleToUser) {

			((PingComposer)mSherlockActivity).mCurrentJidToSend.clear();
			PingComposer parentActivity = (PingComposer)mSherlockActivity;
			if (parentActivity != null) {

				Utils.setActivityInFullscreen(parentActivity);
				mSherlockActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				
				if (parentActivity.mMediaUri == null) {
					if (mView != null && getEditText() != null)
						showSoftKeyboard();

					if (mView != null && getMenuContainer() != null) {
						changeMenuLocation(mKeyboardHeightFinal);
						resetPopUp();
					}
				}
			}
			
			// The stored state is updated even when no view exists yet, so getKeyboardState
			// reflects the page state.
			saveKeyboardState(true);

		} else if (!isVisibleToUser) {

			if (mSherlockActivity != null) {
				// Hidden pages keep the soft keyboard hidden and have their panels closed.
				mSherlockActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
			if (mView != null && getEditText() != null) {

				hideSoftKeyboard();
				hidePopUpViews();

			}
			
			saveKeyboardState(false);
		}
	}

	private void hidePopUpViews() {
		if (!mSmileyKeyboardHidden)
			toggleSmileyKeyboard();
		if (!mTemplatesGalleryHidden)
			toggleTemplatesKeyboard();
	}

	/**
	 * Sends the same text to each jid in mJids by changing the current contact; clean is false so
	 * the text stays for the next pass, and the activity then goes back.
	 */
	public void broadcastMessage() {
		for (String jid : mJids) {
			mTalkingWithJid = jid;
			sendMessage(false);
		}
		mSherlockActivity.onBackPressed();
	}

	public void loadPopUp(){
		int popUpId = R.layout.popup_window;
		int templatePopupId=R.layout.templates_gallery;
		int historyPopupId = R.layout.history_window;
		// The smiley popup content is inflated again on every call, while the template and history
		// layouts are kept until clearViewElements drops them.
		popup = (RelativeLayout) mSherlockActivity.getLayoutInflater().inflate(popUpId, null);

		if (templatePopUp == null) {
			templatePopUp = (RelativeLayout) mSherlockActivity.getLayoutInflater().inflate(templatePopupId, null);
		}

		if (historyPopUp == null) {
			historyPopUp = (RelativeLayout) mSherlockActivity.getLayoutInflater().inflate(historyPopupId, null);
			mHistorypopList = (ListView) historyPopUp.findViewById(R.id.history_content2);
			mHistoryBackground = (ImageView) historyPopUp.findViewById(R.id.background_history);
			mHistoryBackground.setAlpha(0.0f);

			// The history adapter is filled once with the chat history for the contact current at
			// inflation time.
			mHistoryAdapter = new HistoryAdapter(mSherlockActivity, PingChat.getHistoryMessagesFromChatWithJid(mTalkingWithJid), mSherlockActivity.getLayoutInflater());
			mHistorypopList.setAdapter(mHistoryAdapter);

			View.OnTouchListener popListTouchLis = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					boolean valueToReturn=false;

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mInitialX = event.getX();
						mInitialY = event.getY();
						mIgnoreMove = false;
						valueToReturn =  false; 
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						valueToReturn =  false;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (!mIgnoreMove) {
							mFinalX = event.getX();
							mFinalY = event.getY();
	
							float diffY = mFinalY - mInitialY;
							float diffX = mFinalX - mInitialX;
	
							if (Math.abs(diffX) > Math.abs(diffY)) {
								if (Math.abs(diffX) > 100) {
									if (diffX > 0) {
										mIgnoreMove = true;
										valueToReturn =  false;
									} else {
										mIgnoreMove = true;
										valueToReturn =  false;
									}
								}
							} else {
								if (Math.abs(diffY) > 100) {
									if (diffY > 0) {
										mIgnoreMove = true;
										valueToReturn =  false;
									} else {
										if(mHistoryAdapter.canScrollUp()){
											valueToReturn =  true;
											mIgnoreMove = true;
										}else{
											valueToReturn =  false;
										}
									}
								}
							}
						}
					}
		
					return valueToReturn;
		
				}
			};
			View.OnTouchListener popTouchLis = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mInitialX = event.getX();
						mInitialY = event.getY();
						mIgnoreMove = false;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (!mIgnoreMove) {
							mFinalX = event.getX();
							mFinalY = event.getY();
		
							float diffY = mFinalY - mInitialY;
							float diffX = mFinalX - mInitialX;
		
							if (Math.abs(diffX) > Math.abs(diffY)) {
								if (Math.abs(diffX) > 100) {
									if (diffX > 0) {
										mIgnoreMove = true;
									} else {
										mIgnoreMove = true;
									}
								}
							} else {
								if (diffY > 0) {
									mIgnoreMove = true;
								} else {
									mIgnoreMove = true;
								}
							}
						}
					}
					return true;
				}
			};
		}
		// Builds the template gallery inside the just-inflated templatePopUp before init places
		// that layout into its popup window.
		getTemplatesGallery();

		init(mKeyboardHeight);

	}

	/**
	 * Rebuilds the panel windows at the current mKeyboardHeight; an open panel is closed, rebuilt
	 * and reopened so the visible window is the resized one.
	 */
	public void resetPopUp(){
		if(popup!=null){
			if (!mSmileyKeyboardHidden) {
				toggleSmileyKeyboard();
				smileyPopupInit(mKeyboardHeight);
				toggleSmileyKeyboard();
			} else {
				smileyPopupInit(mKeyboardHeight);
			}
		}
		if(templatePopUp!=null){
			if (!mTemplatesGalleryHidden) {
				toggleTemplatesKeyboard();
				templatesPopUpInit(mKeyboardHeight);
				toggleTemplatesKeyboard();
			} else {
				templatesPopUpInit(mKeyboardHeight);
			}
		}
	}

	/**
	 * mDrawablesStickers and mDrawablesStickersPositions are read pairwise by showSticker, so they
	 * must have the same length.
	 */
	public ArrayList<Sticker> mStickers = new ArrayList<Sticker>();
	public ArrayList<Drawable> mDrawablesStickers = new ArrayList<Drawable>();

	public ArrayList<Integer> mDrawablesStickersPositions = new ArrayList<Integer>();
	public ArrayList<Integer> mDrawablesStickersPositionsAux = new ArrayList<Integer>();
	/**
	 * Running total of extra characters added by addSpace2Stickers, used to shift later sticker
	 * positions.
	 */
	public int addSpace2Stickers;
	/**
	 * Set only around smiley insertion in onSmileyClicked.
	 */
	private boolean mForceTextWatcherEvents = false;

	/**
	 * Records a sticker at the end of the emojified text: position = text length + stickers
	 * already counted + extra spaces. For example 10 + 2 + 1 = 13. The URL points into the app
	 * directory by group and tag name.
	 */
	public void addStickerPosition(String tag) {
		String appDir = "file://" + App.getAppDir();
		String eText = getEditText().getText().toString();

		Spannable span = new SpannableString(mEmojiUtils.emojifyTaggedText(eText));

		int length = span.length();

		int numberStickers = mDrawablesStickersPositionsAux.size(); 

		int pos = length + numberStickers + addSpace2Stickers;
		
		String group, url;
		if (tag.contains("lion")) {
			group = "lion";
		} else if (tag.contains("world_cup_2014")) {
			group = "world_cup_2014";
		} else {
			group = "meme";
		}

		url = appDir + "/" + group + "/" + tag + ".png";

		Sticker st = new Sticker(tag.replace("sp_", ""), group, url,
				pos);

		mStickers.add(st);
	}
	
	public void addSpace2Stickers(int sum) {
		addSpace2Stickers += sum;
	}

	/**
	 * Rebuilds the edit text from its emojified content and places each sticker drawable as an
	 * image span over the one character before its stored position, centred; each position must be
	 * at least 1 and within the text.
	 */
	public void showSticker() {
		String eText = getEditText().getText().toString();

		Spannable span = new SpannableString(mEmojiUtils.emojifyTaggedText(eText));
		for (int i = 0; i < mDrawablesStickers.size(); i++) {
			ImageSpan imageSpan = new ImageSpan(mDrawablesStickers.get(i), ImageSpan.ALIGN_BOTTOM);
			span.setSpan(imageSpan, mDrawablesStickersPositions.get(i) - 1, mDrawablesStickersPositions.get(i),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			span.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
					mDrawablesStickersPositions.get(i) - 1,
					mDrawablesStickersPositions.get(i),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		getEditText().setText(span);
	}

	/**
	 * Fits the drawable within 182 wide by 224 high keeping its ratio, scales by screen density,
	 * then caps the height at 155dp. For 400x300: tmpW = 224*400/300 = 298 > 182, so h =
	 * 182*300/400 = 136 and w = 182; at density 2 that becomes 364x272. The drawable must be a
	 * BitmapDrawable.
	 */
	public Drawable getResizedDrawable(Drawable resource) {
		int w = resource.getIntrinsicWidth();
		int h = resource.getIntrinsicHeight();
		final int MAX_HEIGHT = 224; // max width and height values while keeping
		// aspect ratio
		final int MAX_WIDTH = 182;

		if (h > MAX_HEIGHT && w > MAX_WIDTH) {
			int tmpW = MAX_HEIGHT * w / h;
			if (tmpW <= MAX_WIDTH) {
				w = tmpW;
				h = MAX_HEIGHT;
			} else {
				h = MAX_WIDTH * h / w;
				w = MAX_WIDTH;
			}
		} else if (h > MAX_HEIGHT || w > MAX_WIDTH) {
			if (h > MAX_HEIGHT) {
				w = MAX_HEIGHT * w / h;
				h = MAX_HEIGHT;
			} else {
				h = MAX_WIDTH * h / w;
				w = MAX_WIDTH;
			}
		}

		// w and h are ints, so multiplying by the float density truncates the result.
		final float scale = mSherlockActivity.getResources().getDisplayMetrics().density;
		w *= scale;
		h *= scale;

		// The height is capped at 155dp converted to pixels, and the width is scaled with it.
		int maxAllowed = (int) Utils.convertDpToPixel(155, mSherlockActivity);

		if (h > maxAllowed) {
			w = w * maxAllowed / h;
			h = maxAllowed;
		}

		Bitmap bitmapOrg = ((BitmapDrawable) resource).getBitmap();

		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		int newWidth = w;
		int newHeight = h;

		// calculate the scale
		float scaleWidth = ((float) newWidth) / width;
		// Width and height are scaled separately, so the bitmap takes exactly the computed size.
		float scaleHeight = ((float) newHeight) / height;

		// createa matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bitmap
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

		// make a Drawable from Bitmap to allow to set the Bitmap to the
		// ImageView, ImageButton or what ever
		Drawable d = new BitmapDrawable(mSherlockActivity.getResources(), resizedBitmap);

		return d;
	}

	public void sendStatus24() {
		Intent intent = new Intent(mSherlockActivity, ShareFragment.class);
		mSherlockActivity.startActivityForResult(intent, 11);
	}

	/**
	 * Posts the text as a status when shareTyping is set, and separately renders the composer
	 * image for the shareFacebook branch; both branches may run in one call.
	 */
	public void sendStatus24(boolean shareFacebook, boolean shareTwitter, boolean shareTyping) {

		String text = getEditText().getText().toString();

		if (shareTyping) {

			// The same empty-text fallback and early return as sendMessage; the return only skips
			// the status, so the shareFacebook branch is not reached either.
			if (text.length() == 0 && mSendingMessage != null && mSendingMessage.length() > 0) {
				text = mSendingMessage;
			}

			//Send message
			if (text.length() < 1) 
				return;

			Cloud9Message m = null;

			// Text without sticker tags becomes a TextMessage with emoji tags converted; otherwise
			// the sticker scan used by the send task runs here as well.
			if (text.indexOf("<[sp_") == -1) {

				text = text.replaceAll("<\\[", "<img src=\"").replaceAll("\\]>", "\"/>");
				text = mEmojiUtils.taggedTextToRegularText(text);

				m = new TextMessage(text);
			} else {

				text = text.replaceAll("<\\[(sp_[^\\]]*)\\]>", "<{$1}>");
				text = text.replaceAll("<\\[", "<img src=\"").replaceAll("\\]>", "\"/>");

				text = mEmojiUtils.taggedTextToRegularText(text);

				// Only this status's stickers: an earlier status's list stays with its message.
				mStickers = new ArrayList<Sticker>();
				for (int idx = text.indexOf("<{sp_"); idx != -1; idx = text
						.indexOf("<{sp_")) {
					int ii = text.indexOf("}>");

					if (ii != -1) {

						String name = text.substring(idx + 2, ii);
						String group, url;
						if (name.contains("lion")) {
							group = "lion";
							url = Config.STATIC_URL + "/lion/" + name.replace("sp_", "") + ".png";
						} else if (name.contains("world_cup_2014")) {
							group = "world_cup_2014";
							url = Config.STATIC_URL + "/world_cup_2014/" + name.replace("sp_", "") + ".png";
						} else {
							group = "meme";
							url = Config.STATIC_URL + "/meme/" + name.replace("sp_", "") + ".png";
						}
						Sticker st = new Sticker(name.replace("sp_", ""), group,
								url, idx);
						mStickers.add(st);
						mDrawablesStickersPositionsAux.add(idx);
						text = text.replaceFirst("<\\{sp_[^\\}]*\\}>", " ");
					} else {
						break;
					}
				}

				m = new StickerMessage(text, mStickers);
			}

			// The status gets a random ID and a time to live of 0, and the message's packet ID is
			// the status's string form.
			Status24 status  = new Status24();
			status.setRandomStatusId();
			status.setTimeToLive(0);
			m.setPacketID(String.valueOf(status));
			m.setIsPing(true);
			m.setIsStatus(true);

			// Template metadata is written onto the message and the current template choice is
			// saved to preferences.
			prepareTemplateMessage(m);
			saveTemplatesPreferences();

			status.setMessage(m);

			// The upload is started before the status is prepared and saved locally.
			new UploadStatus24DataTask(mSherlockActivity.getApplicationContext(), status,false).start();
			status.prepareStatusToSave();
			status.save(mSherlockActivity.getContentResolver());
		}

		if (shareFacebook) {
			Bitmap result = getBitmapToExport(BitmapExportType.NORMAL);
			// The rendered bitmap is published and a toast reports success or failure from the
			// listener callbacks.
			FacebookSharer.getInstance().publish(mSherlockActivity, null, result, "teste.png", new SharerInterface.SharerInterfacePublishingListener() {

				@Override
				public void sharerPublishedSuccessfully(SharerInterface sharer) {
					Utils.simpleNotification(mSherlockActivity, R.string.share_facebook_success, Toast.LENGTH_LONG);
				}
				@Override
				public void sharerFailedToPublish(SharerInterface sharer, Exception error) {
					Utils.simpleNotification(mSherlockActivity, R.string.share_facebook_failed, Toast.LENGTH_LONG);
				}
			});
		}
	}

	// save keyboard size to preferences

	private boolean saveKeyboardSize(int size) {
		// commit writes synchronously; failure is logged and reported as false.
		boolean result = false;
		SharedPreferences prefs = mSherlockActivity.getSharedPreferences(KEYBOARD_HEIGHT_PREFS, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		editor.putInt(KEYBOARD_SIZE, size);
		if (!editor.commit()) {
			Log.e("ThemeActivity", "Failed to save keyboard size to preferences: " + size);
		} else {
			result = true;
		}
		return result;
	}

	// save keyboard state to preferences

	public boolean saveKeyboardState(boolean visibility) {
		// With no activity nothing is written and true is returned; an Error thrown by commit is
		// logged and counted as a failure.
		boolean result = true;
		if(mSherlockActivity!= null){
			SharedPreferences prefs = mSherlockActivity.getSharedPreferences(KEYBOARD_VISIBILITY_PREFS, Context.MODE_PRIVATE);
			Editor editor = prefs.edit();

			editor.putBoolean(KEYBOARD_STATE, visibility);

			boolean commited = false;
			try {
				commited = editor.commit();
			} catch (java.lang.Error e) {
				Log.e(TAG, "Error commiting", e);
			}

			if (!commited) {
				Log.e(TAG, "Failed to save keyboard state to preferences: " + visibility);
				result = false;
			}

		}
		return result;
	}

	//############################## TEMPLATES ################################################################

	private Map<String, String> getTemplateParamsForSending() {
		// The font file name loses its extension, for example "Name.ttf" becomes "Name"; values
		// are read now so later template changes do not affect the message being sent.
		Map<String, String> templateParams = new HashMap<String, String>();

		templateParams.put(TEMPLATE_NAME, mCurrentTemplate.getName());// Template name
		templateParams.put(TEMPLATE_SIZE, getCurrentFontSize());// Font size name
		templateParams.put(TEMPLATE_FONT, getCurrentFont().split("\\.")[0]);// Font name
		templateParams.put(TEMPLATE_ALIGNMENT, getCurrentFontAlignment());// alignment name

		return templateParams;
	}

	/**
	 * Writes the same four values as getTemplateParamsForSending straight onto a message.
	 */
	private void prepareTemplateMessage(Cloud9Message m) {
		m.setMessagePingTextTemplate(mCurrentTemplate.getName());// Template name
		m.setMessagePingTextFontSize(getCurrentFontSize());// Font size name
		m.setMessagePingTextFont(getCurrentFont().split("\\.")[0]);// Font name
		m.setMessagePingTextAlignment(getCurrentFontAlignment());// alignment name

		saveTemplatesPreferences();
	}

	public boolean getKeyboardState(Context context) {
		// Defaults to visible when nothing was stored or no context is given.
		boolean notify = true;
		if (context != null) {        	
			SharedPreferences prefs = context.getSharedPreferences(KEYBOARD_VISIBILITY_PREFS, Context.MODE_PRIVATE);
			notify = prefs.getBoolean(KEYBOARD_STATE, notify);
		}
		return notify;
	}
	@Override
	public void leftMovement() {
		if (!mIsShowingHistory) {
			// A left swipe moves to the next template unless the current one is last, drops font
			// overrides, restyles the composer and scrolls the gallery one cell to the left.
			if (mCurrentTemplate.getIndex() != Config.getPingTemplates().size() - 1) {
				PingTemplate pt = mCurrentTemplate.getNextTemplate();
				mCurrentTemplate = pt;
				clearCurrentTemplateValues();
				customizeComposerForTemplates();
				// The negative distance scrolls the gallery toward the next item; rightMovement
				// passes the positive one.
				getTemplatesGallery().getFlingRunnable().startUsingDistance(-(int) Utils.convertDpToPixel(PingComposer.GALLERY_CELL_WIDTH_DP, mSherlockActivity));
			}
		}
	}

	@Override
	public void rightMovement() {
		if (!mIsShowingHistory) {
			// A right swipe does the reverse, stopping at the first template.
			if (mCurrentTemplate.getIndex() != 0) {
				PingTemplate pt = mCurrentTemplate.getPreviousTemplate();
				mCurrentTemplate = pt;
				clearCurrentTemplateValues();
				customizeComposerForTemplates();
				getTemplatesGallery().getFlingRunnable().startUsingDistance((int) Utils.convertDpToPixel(PingComposer.GALLERY_CELL_WIDTH_DP, mSherlockActivity));
			}
		}
	}

	@Override
	public void downMovement() {
		boolean showHistory = false;
		if (showHistory) {
			mHistoryAdapter.setSendListenerNotification(false);

			mHistoryBackground.setAlpha(0.0f);

			mHistoryPopupWindow.setAnimationStyle(R.style.Animation);
			mHistoryPopupWindow.showAtLocation(getMainView(), Gravity.TOP, -2000, 0);

			mIsShowingHistory = true;

			new AutoRunnable(historyStartFadeDelay) {
				@Override
				public void run() {
					ObjectAnimator f = ObjectAnimator.ofFloat(mHistoryBackground, "alpha", 0.0f, 1.0f).setDuration(historyBackgroundFadeDuration);
					f.start();
				}
			};

			new AutoRunnable(historyShowAnimationDuration + 100) {
				@Override
				public void run() {
					mHistoryAdapter.setSendListenerNotification(true);
				}
			};
		}
	}

	private void upMovement() {
	}

	@Override
	public void pinched() {
	}

	/**
	 * Applies the current template: action bar text colour, icons, background colour or image,
	 * font colour, hint colour, typeface, size and alignment.
	 */
	private void customizeComposerForTemplates() {
		boolean useDarkElements = mCurrentTemplate.isUseDarkText();

		if (useDarkElements) {
			mNameActionBar.setTextColor(Color.parseColor("#000000"));
		} else {
			mNameActionBar.setTextColor(Color.parseColor("#FFFFFF"));
		}

		prepareIconsForTemplates(useDarkElements);

		// Any pending image load is cancelled first so a slower earlier load cannot replace the
		// new background.
		ImageUtils.cancelImageLoad(getBackgroundImageView());
		if (mCurrentTemplate.isIsColor()) {
			getBackgroundImageView().setImageDrawable(null);
			getBackgroundImageView().setBackgroundColor(mCurrentTemplate.getBackgroundColorColor());
		} else {
			// The screen size is read once and reused as the target size for background images.
			if (screenSize == null) {

			 WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		        Display display = wm.getDefaultDisplay();
		        screenSize = new Point();
		        display.getSize(screenSize);
			}
			ImageUtils.loadImageAsynchronously(getBackgroundImageView(), mCurrentTemplate.getBackgroundImage(), mSherlockActivity, screenSize);
		}

		getEditText().setTextColor(mCurrentTemplate.getFontColorColor());
		getEditText().setHintTextColor(mCurrentTemplate.getHintColorColor());

		String font = getCurrentFont();
		// A font that fails to load is logged and the previous typeface stays in place.
		try {
			Typeface themeFont = Typeface.createFromAsset(getAssetManager(), "fonts/" + font);
			getEditText().setTypeface(themeFont);
		} catch (Exception e) {
			Log.e(TAG, "Error setting font on customizeTemplateComposer with font "+font, e);
		}

		// The size string must parse as an integer, otherwise parseInt throws.
		getEditText().setTextSize(Integer.parseInt(getCurrentFontSize()));

		// "l" and "r" align left and right, both centred vertically; any other value centres the
		// text.
		String currentGravity = getCurrentFontAlignment();
		if (currentGravity.equals("l")) {
			getEditText().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		} else if (currentGravity.equals("r")) {
			getEditText().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		} else {
			getEditText().setGravity(Gravity.CENTER);
		}
	}

	private void saveTemplatesPreferences() {
		if(mSherlockActivity!=null){
			// With explicit recipients each one's file gets the current choice; in status mode the
			// one status file is written once per recipient.
			if(mJidsToSend != null && mJidsToSend.size() > 0) {
				for(String jid : mJidsToSend) {
					SharedPreferences prefs;
					// The file is the status file in status mode, the per-jid file for a chat
					// started with a contact, or the generic file when started without one.
					if(((PingComposer)mSherlockActivity).mIsStatus)
						prefs = mSherlockActivity.getSharedPreferences(STATUS_TEMPLATE_PREFERENCES, Context.MODE_PRIVATE);
					else if(!mInitiatedWithoutJid){
						prefs = mSherlockActivity.getSharedPreferences(PINGS_TEMPLATE_PREFERENCES_JID+ jid, Context.MODE_PRIVATE);

					}else
						prefs = mSherlockActivity.getSharedPreferences(PINGS_TEMPLATE_PREFERENCES, Context.MODE_PRIVATE);
					Editor editor = prefs.edit();

					editor.putString(TEMPLATE_ALIGNMENT, getCurrentFontAlignment());
					editor.putString(TEMPLATE_FONT, getCurrentFont());
					editor.putString(TEMPLATE_SIZE, getCurrentFontSize());
					editor.putString(TEMPLATE_NAME, mCurrentTemplate.getName());
					editor.commit();
	
				}
			} else {
				SharedPreferences prefs;
				if(((PingComposer)mSherlockActivity).mIsStatus)
					prefs = mSherlockActivity.getSharedPreferences(STATUS_TEMPLATE_PREFERENCES, Context.MODE_PRIVATE);
				else if(!mInitiatedWithoutJid){
					prefs = mSherlockActivity.getSharedPreferences(PINGS_TEMPLATE_PREFERENCES_JID+ mTalkingWithJid, Context.MODE_PRIVATE);

				}else
					prefs = mSherlockActivity.getSharedPreferences(PINGS_TEMPLATE_PREFERENCES, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();

				editor.putString(TEMPLATE_ALIGNMENT, getCurrentFontAlignment());
				editor.putString(TEMPLATE_FONT, getCurrentFont());
				editor.putString(TEMPLATE_SIZE, getCurrentFontSize());
				editor.putString(TEMPLATE_NAME, mCurrentTemplate.getName());
				editor.commit();
			}
		}
	}

	/**
	 * Reads from the same file choice as saveTemplatesPreferences; a missing template name falls
	 * back to the first configured template.
	 */
	private void loadColorPingsPreferences() {
		if(mSherlockActivity!=null){
			SharedPreferences prefs;
			if(((PingComposer)mSherlockActivity).mIsStatus)
				prefs = mSherlockActivity.getSharedPreferences(STATUS_TEMPLATE_PREFERENCES, Context.MODE_PRIVATE);
			else if(!mInitiatedWithoutJid){
				prefs = mSherlockActivity.getSharedPreferences(PINGS_TEMPLATE_PREFERENCES_JID+ mTalkingWithJid, Context.MODE_PRIVATE);

			}else
				prefs = mSherlockActivity.getSharedPreferences(PINGS_TEMPLATE_PREFERENCES, Context.MODE_PRIVATE);
			mCurrentTemplate = PingTemplate.getPingTemplateByName(prefs.getString(TEMPLATE_NAME, Config.getPingTemplates().get(0).getName()));

			// Missing values load as null, so the getters fall back to the template's own font,
			// size and alignment.
			mCurrentFont = prefs.getString(TEMPLATE_FONT, null);
			mCurrentFontSize = prefs.getString(TEMPLATE_SIZE, null);
			mCurrentFontAlignment = prefs.getString(TEMPLATE_ALIGNMENT, null);
		}
	}


	private void prepareTemplateLayoutFromPreferences() {
		loadColorPingsPreferences();
		customizeComposerForTemplates();
		placeScrollerAccordingToTemplate();
	}

	/**
	 * Finds the index of mCurrentTemplate in the configured list and selects it in the gallery;
	 * with no match the gallery and the rendered position are left unchanged.
	 */
	private void placeScrollerAccordingToTemplate() {
		int size = Config.getPingTemplates().size();
		int currentPosition = -1;
		for(int i = 0; i < size; i++) {
			if (Config.getPingTemplates().get(i).equals(mCurrentTemplate)) 
				currentPosition = i;
		}
		if(currentPosition != -1) {
			getTemplatesGallery().setSelection(currentPosition);
			mLastTemplatePositionRendered = currentPosition;
		}
	}

	/**
	 * Only the camera and back icons have dark variants; the templates and keyboard icons stay the
	 * same on every template.
	 */
	private void prepareIconsForTemplates(boolean useDarkText) {

		Drawable templatesDrawable = Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawablePingComposerTemplates);
		Drawable cameraDrawable = Utils.getDrawableFromTheme(mSherlockActivity, useDarkText ? R.attr.theme_DrawablePingComposerCameraDark : R.attr.theme_DrawablePingComposerCamera);
		Drawable keyboardDrawable =  Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawablePingComposerKeyboard);
		Drawable backButtonDrawable = Utils.getDrawableFromTheme(mSherlockActivity, useDarkText ? R.attr.theme_DrawablePingComposerBackButtonDark : R.attr.theme_DrawablePingComposerBackButton);


		// The templates icon shows the keyboard icon while its panel is open; the smiley icon is
		// changed only while its panel is open.
		if (!mSmileyKeyboardHidden) {
			getSmileyImage().setImageDrawable(keyboardDrawable);
		}

		if (!mTemplatesGalleryHidden) {
			getTemplatesImage().setImageDrawable(keyboardDrawable);
		} else {
			getTemplatesImage().setImageDrawable(templatesDrawable);
		}


		getCameraImage().setImageDrawable(cameraDrawable);
		getBackButtonImage().setImageDrawable(backButtonDrawable);

		// The music icon is reset only when no song is attached, so a song's thumbnail is not
		// overwritten.
		if (mITunesSongEntry == null){

			Drawable musicVideoDrawable = Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawablePingComposerMusicVideo);
			getMusicVideoImage().setImageDrawable(musicVideoDrawable);
		}
	}

	public void setTalkingJidsToSend(ArrayList<String> jids) {
		mJidsToSend=jids;
	}

	/**
	 * Sends a composing notice for the current contact only, through the parent activity.
	 */
	public void sendComposing() {
		PingComposer parentActivity = (PingComposer)mSherlockActivity;
		List<String> talkingJids = new ArrayList<String>();
		talkingJids.add(mTalkingWithJid);
		parentActivity.sendComposing(talkingJids);
	}

	/**
	 * The three getters prefer a stored override and fall back to mCurrentTemplate;
	 * clearCurrentTemplateValues makes them follow the template again.
	 */
	private String getCurrentFont() {
		return (mCurrentFont != null) ? mCurrentFont : mCurrentTemplate.getFontName();
	}

	private String getCurrentFontAlignment() {
		return (mCurrentFontAlignment != null) ? mCurrentFontAlignment : mCurrentTemplate.getAlign();
	}

	private String getCurrentFontSize() {
		return (mCurrentFontSize != null) ? mCurrentFontSize : mCurrentTemplate.getFontSize();
	}

	private void clearCurrentTemplateValues() {
		 mCurrentFont = null;
		 mCurrentFontAlignment = null;
		 mCurrentFontSize = null;
	}

	//############################## FIELDS ################################################################

	private ImageView getBackgroundImageView() {
		// Each getter below looks its view up once in mView and caches it; they require
		// onCreateView to have run, and clearViewElements forces a fresh lookup in a new view.
		if(mMainBackgroundImage == null) {
			mMainBackgroundImage = (TestImageView) mView.findViewById(R.id.backgroundImage);
		}
		return mMainBackgroundImage;
	}

	/**
	 * Builds the gallery lazily inside templatePopUp, inflating it through loadPopUp if needed,
	 * attaches the adapter and listeners, and moves the gallery to the current template while the
	 * panel is hidden.
	 */
	private EcoGallery getTemplatesGallery() {
		if(mTemplatesGalleryHolder == null) {
			if(templatePopUp == null){
				loadPopUp();
			}
			mTemplatesGalleryHolder = (EcoGallery) templatePopUp.findViewById(R.id.gallery);

			TemplatesGalleryAdapter templatesAdapter = new TemplatesGalleryAdapter(mSherlockActivity);
			mTemplatesGalleryHolder.setAdapter(templatesAdapter);

			// While the panel is hidden the gallery is kept on the current template, so swipes
			// made on the edit text are reflected when it opens.
			if(mTemplatesGalleryHidden){
				mTemplatesGalleryHolder.setSelection(mCurrentTemplate.getIndex());
			}
			
			// report selection changes while flinging
			mTemplatesGalleryHolder.setCallbackDuringFling(true);

			EndScrollInterface lastPositionListener = new EndScrollInterface() {

				@Override
				public void handleLastPositionScroll() {

					if (mTemplatesGalleryHolder != null) {
						int position = mTemplatesGalleryHolder.getSelectedItemPosition();
						// When a scroll stops on a different item than the last rendered one, that
						// item's template is applied.
						if (mLastTemplatePositionRendered != -1 && mLastTemplatePositionRendered != position) {
							mCurrentTemplate = (PingTemplate)Config.getPingTemplates().get(position);
							clearCurrentTemplateValues();
							customizeComposerForTemplates();
						}
					}

				}

			};

			mTemplatesGalleryHolder.setLastPositionListener(lastPositionListener);

			mTemplatesGalleryHolder.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position,
						long id) {
					// customize layout values here from position
					if (mLastTemplatePositionRendered != position) {
						// Items passed while getCurrentVelocity() is above 3000 are not applied,
						// so a fast fling does not restyle the composer for every item; the
						// end-scroll listener applies the item it stops on.
						if (mTemplatesGalleryHolder.getCurrentVelocity() <= 3000) {
							mLastTemplatePositionRendered = position;


							mCurrentTemplate = (PingTemplate)Config.getPingTemplates().get(position);
							clearCurrentTemplateValues();
							customizeComposerForTemplates();
						}
					}
				}

				@Override
				public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
				}


			});

		} else if(mTemplatesGalleryHidden){
			// An existing gallery is only resynchronised to the current template while hidden.
			mTemplatesGalleryHolder.setSelection(mCurrentTemplate.getIndex());
		}		
		return mTemplatesGalleryHolder;
	}

	private RelativeLayout getMainView() { 

		if (mMainView == null) {
			mMainView = (RelativeLayout) mView.findViewById(R.id.main);
		}

		return mMainView;

	}
	private C9IMTextView getNameActionBarView() {

		if (mNameActionBar == null) {
			mNameActionBar = (C9IMTextView) mView.findViewById(R.id.name_display);
			mNameActionBar.setTypeface(FontUtils.getTypefaceFuturaMediumItalic());
		}

		return mNameActionBar;

	}

	private TextWatcher mTextWatcher;

	/**
	 * Every editor action behaves like a back press and is reported as handled.
	 */
	private TextView.OnEditorActionListener mListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			onBackPressed();
			return true;
		}
	};

	private void setupEditText() {

		if (mInstance != null && mSherlockActivity != null) {
			getEditText().setListener(mSherlockActivity);
		}

		getEditText().setOnEditorActionListener(mListener);
		getEditText().requestFocus();

		// The old watcher is removed before a new one is added, so repeated calls from
		// wasOnCreateView leave one watcher.
		if (mTextWatcher != null)
			getEditText().removeTextChangedListener(mTextWatcher);
		mTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// mSkipTextWatcherEvents guards against re-entry from the watcher's own setText
				// and replace calls; mSameMessage skips edits that leave the text unchanged.
				if(!mSkipTextWatcherEvents && !mSameMessage) {
					EditText txt = getEditText();
					int initialSelStart = txt.getSelectionStart();
					int selStart = initialSelStart;
					int initialSelEnd = txt.getSelectionEnd();
					int selEnd = initialSelEnd;

					mSkipTextWatcherEvents = true;

					// A single deleted character may have broken a "<[name]>" tag; the regex
					// removes a tag whose closing ">" is gone. For "ab<[x]>" minus its last ">",
					// "ab<[x]" becomes "ab".
					if (before == 1 && count == 0) {
						String tmp = s.toString();
						if (tmp.contains("<[")) {
							String fixed = tmp.replaceAll("<\\[[^<]+\\]([^>]|$)", "$1");
							if (!fixed.equals(tmp)) {
								txt.setText(fixed);
								int oldLen = tmp.length();
								int newLen = fixed.length(); 
								// The selection keeps its distance from the end, plus one, and is
								// later clamped: old length 6, new length 2, start 6 gives 2 - 0 +
								// 1 = 3, clamped to 2.
								selStart = newLen - (oldLen - selStart) + 1;
								selEnd = newLen - (oldLen - selEnd) + 1;
							}
						}
					}

					Editable e = txt.getText();
					String eString = e.toString();

					// Multi-character insertions such as pastes are converted to emoji tags,
					// except when the change looks like recomposition: fewer than 2 characters of
					// length difference and an unchanged shared prefix.
					if (count > 1) {

						boolean skipCheck = false;

						if (before > 0) {
							if (before > count) {
								if (before - count < 2) {
									String beforeSub = mMessageBeingEdited.substring(start, start + count);
									String countSub = s.subSequence(start, start + count).toString();
									if (beforeSub.equals(countSub)) {
										skipCheck = true;
									}
								}
							} else {
								if (count - before < 2) {
									String beforeSub = mMessageBeingEdited.substring(start, start + before);
									String countSub = s.subSequence(start, start + before).toString();
									if (beforeSub.equals(countSub)) {
										skipCheck = true;
									}
								}
							}
						} else if(before == 0 && count == 1) {
							skipCheck = true;
						}

						if (!skipCheck) {
							String sub = s.subSequence(start, start + count).toString();

							// Emoji in the inserted range become tags; img tags are rewritten to
							// the "<[src]>" form that the rest of the composer uses.
							String tagged = mEmojiUtils.tagText(sub);

							if (tagged.contains("<img src=\"")) 
								tagged = tagged.replaceAll("<img src=\"([^\"]+)\"/>", "<\\[$1\\]>");

							if (!tagged.equals(sub)) {
								e.replace(start, start + count, tagged);
								eString = e.toString();
							}
						}
					}

					// Only text containing tags needs the emoji images drawn as spans.
					if (eString.contains("<["))
						mEmojiUtils.emotifySpannable(e);
					
					//keep text selection/cursor position
					int spanLen = e.length();
					// The selection is clamped to the new length and set only if it moved, since
					// setting it on an unchanged range is not needed.
					int newSelStart = Math.min(selStart, spanLen); 
					int newSelEnd = Math.min(selEnd, spanLen);
					if (newSelStart != initialSelStart || newSelEnd != initialSelEnd) {
						txt.setSelection(newSelStart, newSelEnd);
					}
					
					// The guard is released only after all of the watcher's own edits are done.
					mSkipTextWatcherEvents = false;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

				if(!mSkipTextWatcherEvents) {
					String newMessage = s.toString();
					// Compares the text before the change with the last recorded message; equal
					// text skips onTextChanged processing unless a smiley insert forces it.
					mSameMessage = newMessage.equals(mMessageBeingEdited) && !mForceTextWatcherEvents;  //used to avoid unnecessary updates

					if(!mSameMessage)
						mMessageBeingEdited = newMessage;

					// Every edit outside the watcher's own changes sends a composing notice.
					sendComposing();
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// With text the camera is made invisible while keeping its space, and the send
				// label switches colour.
				if(getEditText().getText().length() > 0){
					getSmileHolder().setVisibility(View.VISIBLE);
					getTemplatesHolder().setVisibility(View.VISIBLE);
					getCameraHolder().setVisibility(View.INVISIBLE);
					updateSendTextColors(true);
				} else {
					getSmileHolder().setVisibility(View.VISIBLE);
					getTemplatesHolder().setVisibility(View.VISIBLE);
					getCameraHolder().setVisibility(View.VISIBLE);
					updateSendTextColors(false);
				}
			}
		};

		getEditText().addTextChangedListener(mTextWatcher);
	}

	/**
	 * Cached after the first call.
	 */
	private AssetManager getAssetManager() {
		if (mAm == null)
			mAm = mSherlockActivity.getAssets();
		return 	mAm;
	}

	private LinearLayout getSmileHolder() {
		if (mSmileHolder== null) {
			mSmileHolder = (LinearLayout) mView.findViewById(R.id.smile_holder);
		}

		return mSmileHolder;
	}

	private ImageView getSmileyImage() {
		if (mSmileImage== null) {
			mSmileImage = (ImageView) mView.findViewById(R.id.smile_image);
		}

		return mSmileImage;
	}


	private RelativeLayout getMenuContainer() {
		if (menuContainer== null) {
			menuContainer = (RelativeLayout) mView.findViewById(R.id.menu_container);
		}

		return menuContainer;
	}

	private LinearLayout getTemplatesHolder() {
		if (mTemplatesHolder== null) {
			mTemplatesHolder = (LinearLayout) mView.findViewById(R.id.templates_holder);
		}

		return mTemplatesHolder;
	}

	private ImageView getTemplatesImage() {
		if (mTemplatesImage== null) {
			mTemplatesImage = (ImageView) mView.findViewById(R.id.templates_image);
		}

		return mTemplatesImage;
	}

	private LinearLayout getMusicVideoHolder() {
		if (mMusicVideoHolder== null) {
			mMusicVideoHolder = (LinearLayout) mView.findViewById(R.id.music_video_holder);
		}

		return mMusicVideoHolder;
	}

	private ImageView getMusicVideoImage() {
		if (mMusicVideoImage== null) {
			mMusicVideoImage = (ImageView) mView.findViewById(R.id.music_video_image);
		}

		return mMusicVideoImage;
	}

	private LinearLayout getCameraHolder() {
		if (mCameraHolder== null) {
			mCameraHolder = (LinearLayout) mView.findViewById(R.id.record_holder);
		}

		return mCameraHolder;
	}

	private ImageView getCameraImage() {
		if (mCameraImage== null) {
			mCameraImage = (ImageView) mView.findViewById(R.id.record_image);
		}

		return mCameraImage;
	}

	private ImageView getBackButtonImage() {
		if (mBackButtonImage== null) {
			mBackButtonImage = (ImageView) mView.findViewById(R.id.back_btn_ping_fake);
		}

		return mBackButtonImage;
	}

	private TextView getSendTextView() {
		if (mSendText== null) {
			mSendText = (TextView) mView.findViewById(R.id.send_text);
		}
		
		return mSendText;
		
	}
	
	private RelativeLayout getReplyMenu() {
		if (mReplyMenu== null) {
			mReplyMenu = (RelativeLayout) mView.findViewById(R.id.menuReply);
		}

		return mReplyMenu;
	}


	
	public ImageView getExampleSticker() {

		if (mExampleSticker== null) {
			mExampleSticker = (ImageView) mView.findViewById(R.id.example_Sticker);
		}

		return mExampleSticker;
	}

	private ImageView getProfileIsTypingBalls() {
		
		if (mProfileIsTypingBalls== null) {
			mProfileIsTypingBalls = (ImageView) mView.findViewById(R.id.profile_is_typing_balls);
		}

		return mProfileIsTypingBalls;
		
	}

	private RelativeLayout getProfileImageHolder() {
		if (mProfileImageHolder== null) {
			mProfileImageHolder = (RelativeLayout) mView.findViewById(R.id.profile_image_holder);
		}
		return mProfileImageHolder;
	}
	
	private RoundedImageView getProfileImage() {
		if (mProfileImage== null) {
			mProfileImage = (RoundedImageView) mView.findViewById(R.id.profile_image);
			mProfileImage.setTag(getUserInitialsView());
		}
			
		return mProfileImage;
	}

	private TextView getUserInitialsView() {
		if (mUserInitialsView == null) {
			mUserInitialsView = (TextView) mView.findViewById(R.id.user_initials);
			mUserInitialsView.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
		}

		return mUserInitialsView;
	}

	private RoundedImageView getProfileImageBackground() {
		if (mProfileImageBackground== null) {
			mProfileImageBackground = (RoundedImageView) mView.findViewById(R.id.profile_image_background);
		}
		return mProfileImageBackground;
	}
	private RoundedImageView getProfileImageMask() {
		if (mProfileMask== null) {
			mProfileMask = (RoundedImageView) mView.findViewById(R.id.profile_mask);
		}

		return mProfileMask;
	}
	
	private TextView getProfileUnreadTextview() {
		if (mProfileUnreadCount == null) {
			mProfileUnreadCount = (TextView) mView.findViewById(R.id.profile_unread_count);
		}

		return mProfileUnreadCount;
	}
	
	private ImageView getProfileUnreadType() {
		if (mProfileUnreadType== null) {
			mProfileUnreadType = (ImageView) mView.findViewById(R.id.profile_unread_count_type);
		}

		return mProfileUnreadType;
	}

	private MultilineActionEditText getEditText() {

		if (mEditText == null) {

			mEditText = (MultilineActionEditText) mView.findViewById(R.id.ping_send_message_text);

			// The touch listener turns a horizontal drag into one template switch per touch and
			// shows the keyboard on a plain tap.
			mEditText.setOnTouchListener(new View.OnTouchListener() {				

				// horizontal swipes switch templates
				boolean consume= false;


				@Override
				public boolean onTouch(View v, MotionEvent event) {



					// ACTION_DOWN resets the gesture so a new swipe can act.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mInitialX = event.getX();
						mInitialY = event.getY();
						mIgnoreMove = false;

					} else if (event.getAction() == MotionEvent.ACTION_UP) {

						// A tap that did not swipe shows the soft keyboard if the stored state
						// says it is hidden.
						if (!mIgnoreMove) {

							if (!getKeyboardState(mSherlockActivity))
								showSoftKeyboard();

						}

						// consume stays true after a swipe until this ACTION_UP, so the rest of
						// that gesture is not passed to the edit text.
						consume = false;

					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

						if (!mIgnoreMove) {
							mFinalX = event.getX();
							mFinalY = event.getY();

							float diffY = mFinalY - mInitialY;
							float diffX = mFinalX - mInitialX;

							// A move counts as a swipe when its horizontal distance exceeds the
							// vertical one and 100 pixels; right goes to the previous template,
							// left to the next.
							if (Math.abs(diffX) > Math.abs(diffY)) {
								if (Math.abs(diffX) > 100) {
									if (diffX > 0) {
										rightMovement();
										mIgnoreMove = true;

									} else {
										leftMovement();
										mIgnoreMove = true;

									}

									// The selection is removed so the drag does not leave text
									// selected.
									Selection.removeSelection(getEditText().getText());
									consume = true;

								}
							}

						}



					}

					return consume;
				}
			});
		}

		return mEditText;
	}


	/**
	 * Drops cached views and the popup layout roots so the getters and loadPopUp rebuild them for
	 * the next view; the PopupWindow objects themselves are kept.
	 */
	private void clearViewElements() {    
		mUserInitialsView = null;
		mMainView = null;
		mNameActionBar =null;
		mSmileHolder = null;
		mSmileImage = null;
		menuContainer = null;
		mTemplatesHolder = null;
		mTemplatesImage = null;
		mMusicVideoHolder = null;
		mMusicVideoImage = null;
		mCameraHolder = null;
		mCameraImage = null;
		mSendText = null;
		mReplyMenu = null;
		mExampleSticker = null;
		mEditText = null;
		mBackButtonImage = null;
		mProfileImage = null;
		mProfileImageBackground = null;
		mProfileIsTypingBalls = null;
		mProfileImageHolder = null;
		mProfileMask = null;
		mProfileUnreadCount = null;
		mProfileUnreadType = null;

		mMainBackgroundImage = null;
		mTemplatesGalleryHolder = null;

		templatePopUp = null;
		historyPopUp = null;
	}

	// ITunesSongEntry
	public void setITunesSongEntry(ITunesSongEntry itunessong, String path) {
		// This form also starts playback of the song at path.
		setITunesSongEntry(itunessong, path, true);  
	}

	// ITunesSongEntry
	public void setITunesSongEntry(ITunesSongEntry itunessong, String path, boolean playSong) {

		// Any current playback stops before the song changes; a null song cancels the thumbnail
		// load and restores the default icon, otherwise the song's thumbnail is loaded into the
		// icon.
		shutdownMediaPlayer();

		mITunesSongEntry = itunessong;
		mITunesSongEntryPath = path;
		ImageView imgView = getMusicVideoImage();

		if (itunessong == null) {
			ImageLoader.getInstance().cancelDisplayTask(imgView);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imgView.setImageDrawable(Utils.getDrawableFromTheme(getActivity(), R.attr.theme_DrawablePingCameraMusicVideo));
		} else {
			imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			ImageLoader.getInstance().displayImage(itunessong.thumbLink, imgView);
		}

		// Playback is optional so onActivityCreated can restore a song silently.
		if (playSong) {
			playMusic(path);
		}

	}

	/**
	 * Replaces any current player with a new one on path; exceptions from the data source or
	 * preparation are only logged.
	 */
	public void playMusic(String path) {
		try {
			shutdownMediaPlayer();
			mediaPlayer = new C9IMMusicMediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaPlayer.start();
				}
			});

			// When the song ends the player is released and cleared.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					shutdownMediaPlayer();
				}
			});

		} catch(Exception e) {
			Log.e(TAG, "error playing music", e);
		}
	}

	/**
	 * Does nothing when no player exists; after release the field is null so onResume and
	 * setMenuVisibility can start a new player.
	 */
	public void shutdownMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Playback follows the fragment's menu visibility: it stops when hidden and resumes when shown
	 * with a song attached and no player.
	 */
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		mIsMenuVisible = menuVisible;

		if (!menuVisible) {
			shutdownMediaPlayer();
		} else {
			if (mediaPlayer == null && mITunesSongEntry != null && mITunesSongEntryPath != null) {
				playMusic(mITunesSongEntryPath);
			}
		}
		super.setMenuVisibility(menuVisible);
	}

	public void updateSendTextColors(boolean hasText) {
		
		int color = Utils.getColorFromTheme(getActivity(), hasText ? R.attr.theme_ColorPingcomposerReplyOn : R.attr.theme_ColorPingcomposerReplyOff);
		
		getSendTextView().setTextColor(color);
	}

	/**
	 * Looks the contact up once; mUserObserver clears the cache when user data changes.
	 */
	public User getUser() {
		if (mUser == null)
			mUser = User.findByJid(mTalkingWithJid);
		return mUser;
	}

	public DisplayImageOptions mUserDisplayOptions;

	private void loadUserImage(String photoURL, ImageView imageView) {
		// The user is stored on the initials view as its tag before the image load starts.
		getUserInitialsView().setTag(getUser());
		ImageLoader.getInstance().displayImage(photoURL, imageView, getUserDisplayOptions(), ImageUtils.getUserInitialsImageLoadingListener());
	}

	/**
	 * Shows the contact's photo, or a black pixel with initials when there is none; does nothing
	 * when the user is unknown.
	 */
	private void setupUserProfile() {
		User u = getUser();

		if (u != null) {
			if(u.hasPhoto()) {
				loadUserImage(u.getPhotoURL(), getProfileImage());
			} else {
				getProfileImage().setImageResource(R.drawable.black_pixel);
				// getProfileImage, on its first lookup, fills mUserInitialsView through its setTag
				// call, which this field access relies on.
				mUserInitialsView.setText(u.getInitials());
			}
		}
	}
	
	private DisplayImageOptions getUserDisplayOptions() {
		if (mUserDisplayOptions == null)
			mUserDisplayOptions = ImageUtils.getUserInitialsImageDisplayOptions();
		return mUserDisplayOptions;
	}

	@Override
	public void onComposingMessageFrom(String from) {
		// Only composing events whose bare address matches the current contact count, and only
		// when the timestamp is not negative.
		if (mTalkingWithJid != null 
				&& mTalkingWithJid.equalsIgnoreCase(StringUtils.parseBareAddress(from)) 
				&& !(mStartedTyping < 0)) {
			// The first event schedules the expiry runnable 30,100 ms later; later events only
			// refresh the timestamp, which the runnable rechecks.
			if (0 == mStartedTyping) {
				// start running
				mIsTypingAndComposingHandler.postDelayed(mIsTypingRunnable, 30100);
			}
			mStartedTyping = (new Date()).getTime();
			if (0 != mStartedTyping)
				startIsTyping(StringUtils.parseBareAddress(from));
		}
	}

	@Override
	public void onPausedComposingMessageFrom(String from) {
		if (mTalkingWithJid != null && mTalkingWithJid.equalsIgnoreCase(StringUtils.parseBareAddress(from))) {
			stopIsTyping(StringUtils.parseBareAddress(from));
		}
	}

	/**
	 * Handles updates made to a ping
	 */

	private void onPingsUpdated() {
		// Reloads the chat; without a first message to read the count is treated as 0.
		mChat = loadChat(mTalkingWithJid);
		if (mChat != null) {
			Cloud9Message c9m = mChat.firstToReadMessage;

			int unreadCount = (c9m != null) ? mChat.unreadMessageCount : 0;

			// The badge is shown, and its type icon chosen, only on the change from hidden to
			// shown; the video or audio icon depends on which side the profile sits.
			if (unreadCount > 0
					&& getProfileImageMask().getVisibility() != View.VISIBLE) {
				getProfileImageMask().setVisibility(View.VISIBLE);
				getProfileUnreadTextview().setVisibility(View.VISIBLE);

				Cloud9Message.MessageType messageType = c9m.getMessageType();
				Drawable image = null;
				if (messageType == Cloud9Message.MessageType.VIDEO || messageType == Cloud9Message.MessageType.AUDIO) {
					if (mProfileUserLeft) {
						image = Utils.getDrawableFromTheme(getActivity(), R.attr.theme_NewPingVideoSoundBlack);
					} else {
						image = Utils.getDrawableFromTheme(getActivity(), R.attr.theme_NewPingVideoSoundWhite);
					}

				}

				getProfileUnreadType().setImageDrawable(image);
				getProfileUnreadType().setVisibility(View.VISIBLE);

			} else if (unreadCount == 0
					&& getProfileImageMask().getVisibility() == View.VISIBLE) {

				// Hidden again on the change to zero unread messages.
				getProfileImageMask().setVisibility(View.INVISIBLE);
				getProfileUnreadTextview().setVisibility(View.INVISIBLE);
				getProfileUnreadType().setImageDrawable(null);
				getProfileUnreadType().setVisibility(View.INVISIBLE);
			}
			// The count text is refreshed on every update even when visibility does not change.
			getProfileUnreadTextview().setText(String.valueOf(unreadCount));
		}
	}

	public void startIsTyping(String jid) {
		// Ignored while detached or not visible; the view work is posted to the UI thread because
		// chat-state callbacks may arrive on another thread.
		if (getActivity() == null || !isVisible())
			return;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getProfileIsTypingBalls().setVisibility(View.VISIBLE);
				Integer tag = (Integer) getProfileImageHolder().getTag();

				// Tag 1 marks the avatar as raised, so repeated composing events do not animate it
				// again; it moves up 20 px over 250 ms and stays there.
				if (tag == null || tag == 0) {
					getProfileImageHolder().setTag(1);
					Animation anim = new TranslateAnimation(getProfileImageHolder().getX(), getProfileImageHolder().getX(), getProfileImageHolder().getY(), getProfileImageHolder().getY() - 20.0f);
					anim.setDuration(250);
					anim.setFillAfter(true);
					getProfileImageHolder().setAnimation(anim);
					anim.start();
				}
			}
		});
	}

	/**
	 * Unlike startIsTyping this runs while hidden, so the timestamp and pending runnable are
	 * always reset when an activity exists.
	 */
	public void stopIsTyping(String jid) {
		if (getActivity() == null)
			return;

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStartedTyping = 0;
				mIsTypingAndComposingHandler.removeCallbacks(mIsTypingRunnable);

				getProfileIsTypingBalls().setVisibility(View.INVISIBLE);
				Integer tag = (Integer) getProfileImageHolder().getTag();
				// The avatar moves back down only when it was raised.
				if (tag != null && tag == 1) {
					getProfileImageHolder().setTag(0);
					Animation anim = new TranslateAnimation(getProfileImageHolder().getX(), getProfileImageHolder().getX(), getProfileImageHolder().getY() - 20.0f, getProfileImageHolder().getY());
					anim.setDuration(250);
					anim.setFillAfter(true);
					getProfileImageHolder().setAnimation(anim);
					anim.start();
				}
			}
		});
	}

	/**
	 * Opens ReadPingActivity for the first unread message unless it is FAILED or PROCESSING;
	 * requires mChat, which is set when the chat has a contact jid.
	 */
	public void onClickUnreadPings() {



		Activity activity = getActivity();

		Rect rectgle= new Rect();
		Window window= activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

		int StatusBarHeight= 0;

		int unreadCount = mChat.unreadMessageCount;
		boolean openPing= true;
		if (unreadCount > 0) { 
			Cloud9Message messageToRead = mChat.firstToReadMessage;
			if (messageToRead != null) {
				Cloud9Message.MessageState state = messageToRead.getMessageState();
				switch (state) {
				case FAILED:
				case PROCESSING:
					openPing = false;
					break;
				default:
					break;
				}
				if (openPing) {
					Intent intent = new Intent(activity, ReadPingActivity.class);
					intent.putExtra(EXTRA_TALKING_WITH_JID, mChat.withJid);
					// The status bar height extra is passed as 0.
					intent.putExtra("status_height", StatusBarHeight);
					startActivity(intent);
					Utils.setEnterAnimation(activity);
				}
			}
		}		
	}

		/**
		 * Feeds the template gallery: one cell per configured template with its background, name,
		 * colour, typeface and size.
		 */
		private class TemplatesGalleryAdapter extends BaseAdapter {

			private Context context;
			private ArrayList<PingTemplate> mTemplates;
			private RoundedImageView mBackground;
			private TextView mText;
			private LayoutInflater mInflater;
			TemplatesGalleryAdapter(Activity activity) {
				context = activity;
				mTemplates = Config.getPingTemplates();
				mInflater = LayoutInflater.from(context);
			}

			@Override
			public int getCount() {
				// The count is read from Config on each call while items come from the list taken
				// at construction.
				return Config.getPingTemplates().size();
			}

			@Override
			public Object getItem(int position) {
				return mTemplates.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {


				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.templates_gallery_cell,  parent, false);
				}

				mText = (TextView) convertView.findViewById(R.id.text);
				mBackground = (RoundedImageView) convertView.findViewById(R.id.background);
				mBackground.setCornerRadius(Utils.convertDpToPixel(10, context));
				mBackground.mutateBackground(true);

				// A recycled cell may still be loading another template's image, so its drawable
				// is cleared and the load cancelled before the new one is set.
				mBackground.setImageDrawable(null);
				ImageUtils.cancelImageLoad(mBackground);
				PingTemplate pt = mTemplates.get(position);
				if (pt.isIsColor()) {
					mBackground.setBackgroundColor(pt.getBackgroundColorColor());
				} else {
					mBackground.setBackgroundColor(Color.TRANSPARENT);
					ImageUtils.loadImageAsynchronously(mBackground, pt.getBackgroundImageGallery(), context);
				}

				mText.setText(pt.getName());
				mText.setTextColor(pt.getFontColorColor());
				try {
					mText.setTypeface(pt.getTypeface());
				} catch (Exception e) {
					Log.e(TAG, "Error setting the font on templates gallery. The template is " + pt.getName());
				}
				mText.setTextSize(pt.getFontSizeSize());
				return convertView;
			}
		}

		/**
		 * Measures the soft keyboard as the difference between the root view height and the bottom
		 * of the visible frame, and only while the page is shown.
		 */
		private ViewTreeObserver.OnGlobalLayoutListener mainViewLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				if (mIsVisibleToUser) {
					boolean applyMenuLocation = false;
					Rect r = new Rect();
					getMainView().getWindowVisibleDisplayFrame(r);

					int heightDiff = getMainView().getRootView().getHeight() - r.bottom;

					// More than 100 px is taken as a keyboard: its height is the difference minus
					// the initial gap, for example 848 - 48 = 800, and it is saved, passed to the
					// camera fragment and used for the smiley popup.
					if (heightDiff > 100) {
						// keyboard shown: track its height without the initial layout gap
						if (heightDiff - initialGap != mKeyboardHeight) {

							mKeyboardHeight = heightDiff - initialGap;
							saveKeyboardSize(mKeyboardHeight);
							
							if(mIsVisibleToUser && PingMainComposerCameraFragment.getInstance() != null){
								PingMainComposerCameraFragment.getInstance().setIntentValues(mTalkingWithJid,mStatusBarHeigth,mTalkingWithJid,mStatusBarHeigth, mKeyboardHeightFinal);
							}
							
							applyMenuLocation = true;

							// The smiley popup is sized to the raw difference, without subtracting
							// the initial gap.
							if(popupMessage!=null)
								popupMessage.setHeight(heightDiff);

							mKeyboardHeightFinal = mKeyboardHeight;
						}
					}
					else if (heightDiff != initialGap) {
						// small gap: the first one seen is taken as the initial layout gap
						layoutgap = heightDiff;
						// The first small difference becomes the baseline gap and the stored
						// keyboard size from Utils is taken as the final height.
						if (firstTime) {
							initialGap = heightDiff;
							firstTime = false;
							mKeyboardHeightFinal = Utils.getKeyboardSize(getActivity());

							applyMenuLocation = true;
						} else {
							// Later small differences that are not the baseline are added to
							// mKeyboardHeight.
							mKeyboardHeight = mKeyboardHeight + heightDiff;
						}
					}


					// When a new height was taken, the menu moves, the height is stored through
					// Utils and the popups are rebuilt at that size.
					if (applyMenuLocation) {
						changeMenuLocation(mKeyboardHeightFinal);
						Utils.setKeyboardHeigth(getActivity(),mKeyboardHeightFinal);
						resetPopUp();
					}

				}
			}
		};
		protected boolean firstHeight = true;

		/**
		 * Applies the shared fonts to the send label, unread count and title, only when a view
		 * exists.
		 */
		public void updateUI(){
			if(mView!=null){
				getSendTextView().setTypeface(
						FontUtils.getTypefaceRobotoCondensedRegular());
				getProfileUnreadTextview().setTypeface(
						FontUtils.getTypefaceRobotoCondensedRegular());
				getNameActionBarView().setTypeface(
						FontUtils.getTypefaceRobotoCondensedRegular());
			}

		}
			
		private Bitmap getBitmapFromTextView() {
			EditText text = getEditText();
			// The cursor is hidden while the view is drawn into a bitmap so it does not appear in
			// the exported image.
			text.setCursorVisible(false);
			Bitmap bmp = ImageUtils.loadBitmapFromView(mSherlockActivity, text);
			text.setCursorVisible(true);
			return bmp;
		}
		
		/**
		 * Searches for a width where the wrapped text is about as tall as it is wide. For minSide
		 * 600 and a text height of 200, the width moves halfway toward the height, to 400, and the
		 * search repeats until the two differ by under 50 px or ten tries are used.
		 */
		private Bitmap getSquaredBitmapFromTextView() {
			EditText text = getEditText();
			text.setCursorVisible(false);
			int minSide = Math.min(text.getWidth(), text.getHeight());
			
			boolean isAlmostSquared = false;
			int maxIterations = 10;
			int pl = text.getPaddingLeft();
			int pt = text.getPaddingTop();
			int pr = text.getPaddingRight();
			int pb = text.getPaddingBottom();
			// Padding is removed during measuring and rendering and restored afterwards.
			text.setPadding(0, 0, 0, 0);
			Point s = new Point(minSide, -2); 
			do {
				s.y = getHeightOfMultiLineText(text, s.x);
				if (Math.abs(s.x - s.y) < 50)
					isAlmostSquared = true;
				else if (s.x < s.y) {
					s.x = (int) (s.x + (s.y - s.x) / 2.0f);
					s.y = -2;
				} else {
					s.x = (int) (s.x - (s.x - s.y) / 2.0f);
					s.y = -2;
				}

				maxIterations--;
			} while (!isAlmostSquared && maxIterations != 0);
			
			s.x += 0;
			s.y += 0;
			// The final side is the larger of the found width and height, but never below the edit
			// text's shorter side.
			int ms = Math.max(s.x, s.y);
			ms = Math.max(ms + 0, minSide);
			
			Bitmap bmp = ImageUtils.loadBitmapFromView(mSherlockActivity, text, ms, ms);
			text.setPadding(pl, pt, pr, pb);
			text.setCursorVisible(true);
			return bmp;
		}

		public int getHeightOfMultiLineText(EditText target, int maxWidth) {
			return getHeightOfMultiLineText(target.getPaint(), target.getText().toString(), target.getLineHeight(), maxWidth);
		}

		/**
		 * Counts wrapped lines with Paint.breakText and multiplies by the line height; empty text
		 * gives 0. When a break falls inside a word and the line has whitespace, the break moves
		 * back to just after that whitespace, as word wrapping does.
		 */
		public int getHeightOfMultiLineText(Paint paint, String text, float lineHeight, int maxWidth) {

			int i = 0, lines = 0, lps = 0, len = text.length();
			while (i < len) {
				i += paint.breakText(text, i, len, true, maxWidth, null);
				if (i < len) {
					if (Character.isWhitespace(text.charAt(i - 1)))
						lps = i;
					else if (Character.isWhitespace(text.charAt(i)))
						lps = i + 1;
					else if (text.substring(lps, i).matches(".*\\s.*")) {
						// Walks back to the last whitespace of the line so the next line starts at
						// the word's first character.
						for (i--; !Character.isWhitespace(text.charAt(i)) && i > 0; --i) ;
						lps = ++i;
					} else { 
						lps = i;
					}
				}
				++lines;
			}
			return (int)(lines * lineHeight); 
		}


		private Bitmap getBitmapFromBackground(int width, int height) {
			return ImageUtils.loadBitmapFromView(mSherlockActivity, getBackgroundImageView(), width, height);
		}

		/**
		 * Renders the background as a square of the given side: an image is temporarily replaced
		 * by its top-left square crop of side min(width, height) and stretched, then the original
		 * drawable and scale type are restored.
		 */
		private Bitmap getBitmapFromBackgroundForSquaredText(int side) {
			ImageView imgView = getBackgroundImageView();
			boolean needsBitmapAdjust = false;
			Drawable orig = imgView.getDrawable();
			ImageView.ScaleType s = imgView.getScaleType();
			if (orig != null) {
				needsBitmapAdjust = true;
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				int bmpSide = Math.min(orig.getIntrinsicWidth(), orig.getIntrinsicHeight());
				imgView.setImageBitmap(Bitmap.createBitmap(ImageUtils.drawableToBitmap(orig), 0, 0, bmpSide, bmpSide));
			}
			Bitmap bmp = ImageUtils.loadBitmapFromView(mSherlockActivity, imgView, side, side);
			if (needsBitmapAdjust) {
				imgView.setImageDrawable(orig);
				imgView.setScaleType(s);
			}
			return bmp;
		}

		private Bitmap getBitmapToExport(BitmapExportType exportType) {
			Bitmap bitmap;
			if (exportType == BitmapExportType.NORMAL) {
				Bitmap bmp = getBitmapFromTextView();
				// NORMAL: the background is rendered at the text bitmap's width and at least the
				// fragment view's height, the text is overlaid, and a dark or light watermark is
				// chosen by the template.
				Bitmap bmpBackground = getBitmapFromBackground(bmp.getWidth(), Math.max(bmp.getHeight(), getView().getHeight()));
				Bitmap textAndBackground = ImageUtils.overlay(bmpBackground, bmp);
				bitmap = ImageUtils.watermarkImage(textAndBackground, mCurrentTemplate.isUseDarkText() ? R.drawable.mu_watermark_black : R.drawable.mu_watermark_white);
			} else if (exportType == BitmapExportType.SQUARED) { 
				Bitmap bmp = getSquaredBitmapFromTextView();
				EditText text = getEditText();
				// SQUARED: padding is twice the largest edit text padding, and the background side
				// adds that padding on both sides; a padding of 20 gives 40, so the side is the
				// bitmap's longer side plus 80.
				int padding = Math.max(text.getPaddingLeft(), Math.max(text.getPaddingRight(), Math.max(text.getPaddingTop(), text.getPaddingBottom()))) * 2;
				Bitmap bmpBackground = getBitmapFromBackgroundForSquaredText(Math.max(bmp.getWidth(), bmp.getHeight()) + (padding * 2));
				Bitmap textAndBackground = ImageUtils.overlay(bmpBackground, bmp);
				bitmap = ImageUtils.watermarkImage(textAndBackground, mCurrentTemplate.isUseDarkText() ? R.drawable.mu_watermark_black : R.drawable.mu_watermark_white);
			} else {
				Log.e(TAG, "Unknown bitmap export type " + exportType);
				bitmap = null;
			}
			return bitmap;
		}

		private enum BitmapExportType {
			NORMAL,
			SQUARED
		}

		/**
		 * The task takes no parameters, so the recipients and share item pass through these
		 * fields; onPostExecute clears them.
		 */
		private void shareTextMusicAsync(List<String> socialJids, ShareItem item) {
			auxSocialJids = socialJids;
			auxShareItem = item;
			new shareTextMusicAsyncTask().execute();
		}

		List<String> auxSocialJids = null;
		ShareItem auxShareItem = null;
		class shareTextMusicAsyncTask extends AsyncTask<Void, Void, Boolean> {
			ProgressDialog progress;
			File finalResult = null;
			// song entry and path captured before the task runs
			ITunesSongEntry pItunesSongEntry = null;
			String pItunesSongEntryPath = null;
			Bitmap pBitmap = null;

			/**
			 * Runs on the UI thread before the background work: shows a non-cancelable spinner and
			 * copies the song, path and rendered bitmap so later changes to the fields do not
			 * affect this share.
			 */
			@Override
			protected void onPreExecute(){
				// show progress dialog
				progress = new ProgressDialog(getActivity());
				progress.setMessage("Processing your awesome tape");
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setIndeterminate(true);
				progress.setCancelable(false);
				progress.show();

				pItunesSongEntry = mITunesSongEntry;
				pItunesSongEntryPath = mITunesSongEntryPath;
				pBitmap = getBitmapToExport(BitmapExportType.NORMAL);
			}

			@Override
			protected Boolean doInBackground(Void ... params) {
				if (auxSocialJids != null && auxSocialJids.size() > 0) {
					String dd = auxSocialJids.get(0);
				}

				File file = null;

				// Builds a video from the rendered image; the result is true only when that video
				// exists and a song path is present, after merging the song into it.
				String outFile = VideoUtils.createVideoFromImage(pBitmap, 15.0f);
				Boolean b = false;
				if (outFile != null) {
					if (pItunesSongEntryPath != null) {
						VideoUtils.MergeVideoWithSoundResult res = VideoUtils.mergeVideoWithSound(getActivity(), outFile, pItunesSongEntryPath);  
						file = new File(res.filename);
						b = true;   
					}
				}
				finalResult = file;

				return b;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				progress.dismiss();
				// On success the merged video is shared with the original message and hashtags;
				// otherwise the share falls back to the image item.
				if (result) {
					ShareItem shareItem = new ShareItem(finalResult, auxShareItem.getMessage(), auxShareItem.getUnparsedHashtags(), pItunesSongEntry);
					((PingComposer)getActivity()).handleShare(auxSocialJids, shareItem, MuSharingFragmentActivity.SharingType.VIDEO);
				} else {
					((PingComposer)getActivity()).handleShare(auxSocialJids, auxShareItem, MuSharingFragmentActivity.SharingType.IMAGE);
				}
				// The fields are cleared so a later share cannot reuse these recipients.
				auxShareItem = null;
				auxSocialJids = null;
			}
		}

		enum MediaType {
			Video,Image,Audio
		}

	}
