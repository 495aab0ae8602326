/*
 * Runs the ping composer screen. onCreate reads the intent extras into fields and builds a pager
 * whose adapter holds the write page. Clicks, back presses and activity results are then routed to
 * the write, camera, image and share fragments through their static getInstance accessors. A
 * static field exposes the live activity; it is set in onCreate and cleared in onDestroy only if
 * it still points at this instance. The activity binds to TypingService, whose connection carries
 * composing and paused-composing notices to the jids in mCurrentJidToSend. A handler runnable
 * created in onResume sends the paused notice once about five seconds pass with no new composing
 * notice.
 */
package to.typing.ui.ping;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;

import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.ui.MainActivity;
import to.typing.ui.NonSwipeableViewPager;
import to.typing.ui.muc.MucAddPeople;
import to.typing.ui.ping.musicVideo.MusicVideoActivity;
import to.typing.ui.ping.share.ShareFragment;
import to.typing.ui.widgets.MuSharingFragmentActivity;
import to.typing.util.DummyFragment;
import to.typing.util.Utils;
import to.typing.util.VideoUtils;

/**
 * The sharing request code, the hashtag result key and updateHashTags used in onActivityResult are
 * not declared in this class and are inherited from MuSharingFragmentActivity.
 */
public class PingComposer extends MuSharingFragmentActivity  {
	public static final String TAG = PingComposer.class.getSimpleName(); 
	/**
	 * Keys for the extras that onCreate reads from the starting intent. Each key has its own
	 * default when absent: the name falls back to "", status to false, from-beginning to true,
	 * start-in-camera to false and the profile flag to true.
	 */
	public static final String EXTRA_MEDIA_URI = "media_uri";
	public static final String EXTRA_IS_STATUS = "status";
	public static final String EXTRA_TALKING_NAME = "name";
	public static final String EXTRA_TALKING_WITH_JID = "jid";
	public static final String EXTRA_REPLY_TO_STATUS = "r2s";
	public static final String EXTRA_FROM_BEGGINING = "from_beggining";
	public static final String EXTRA_START_IN_CAMERA = "start_in_camera";
	public static final String EXTRA_INIT_TAB = "init_tab";
	public static final String EXTRA_CALLED_FROM = "from";
	public static final String EXTRA_USERPROFILE_COLOR = "user_profile_color";
	public static final String EXTRA_FROM_MEMORIES = "from_memories";
	
	/**
	 * Page indices of the composer pager. Index 2 has no constant; onBackPressed treats it as the
	 * share page.
	 */
	public static final int CAMERA_TAB = 1;
	public static final int WRITE_TAB = 0;
	public static final int VIEWER_TAB = 3;
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult dispatches on these values,
	 * so each one must stay distinct from the others and from the inherited sharing codes it tests
	 * first.
	 */
	public static final int REQUEST_CODE_START_TALKING_VIDEO = 1;
	public static final int REQUEST_CODE_START_TALKING_PHOTO = 2;
	public static final int REQUEST_CODE_MUSIC_VIDEO = 3;
	public static final int REQUEST_CODE_BACK = 4;
	
	public static final int REQUEST_CODE_INVITE = 5;
	public static final int REQUEST_CODE_ADD_ELEMENTS = 6;
	public static final int REQUEST_CODE_WEB_IMAGES = 7;
	public static final int REQUEST_CODE_GALLERY = 8;
	public static final int REQUEST_CODE_MEMORIES = 9;
	
	public static final int REQUEST_CODE_SHARE_TEXT = 10;
	public static final int REQUEST_CODE_SHARE_IMAGE = 11;
	
	public static final int REQUEST_CODE_START_TALKING = 12;
	
	public static final int REQUEST_CODE_MUSIC_VIDEO_IN_TEXT = 13;
	public static final int REQUEST_CODE_MUSIC_VIDEO_IN_IMAGE = 14;
	
	
	
	/**
	 * Request code used when the memories branch starts PingComposerVideo for a result.
	 */
	private static final int PLAY_VIDEO = 0;

	/**
	 * Result extra keys. RESULT_JIDS carries the picked recipients and RESULT_MUSIC_PATH the
	 * chosen track's local file. The remaining keys name the song fields that onActivityResult
	 * copies into an ITunesSongEntry and that handleMusicVideoInfo writes onto a video intent.
	 */
	public static final String RESULT_JIDS = "jids_array";
	public static final String RESULT_MUSIC_PATH = "music_path";
	public static final String TRACK_NAME = "track_name";
	public static final String ARTIST_NAME = "artist_name";
	public static final String THUMB_LINK = "thumb_link";
	public static final String ITUNES_LINK = "itunes_link";
	public static final String ITUNES_ID = "itunes_id";
	public static final String MEDIA_LINK = "media_link";
	public static final String ARTIST_ID = "artist_id";
	public static final int GALLERY_CELL_WIDTH_DP = 154;
	
	/**
	 * One-shot copy of mStartInCamera. The first onResume that jumps to the camera tab clears it,
	 * so later resumes do not jump again.
	 */
	private boolean hasStartedInCamera;
	
	/**
	 * Defaults to true. When false, onCreate points MainActivity.MAIN_TAB at the pings tab, and
	 * onResultFromShareImage restarts MainActivity instead of just finishing.
	 */
	public boolean mFromBeggining;
	public boolean mStartInCamera;
	public boolean mIsStatus;
	public TabsAdapter mTabsAdapter;
	/**
	 * Read from EXTRA_USERPROFILE_COLOR with a default of true and exposed through
	 * getProfileUserLeft.
	 */
	private boolean mProfileUserLeft;
	
	/**
	 * The constant names must also exist in MainActivity.MediaType. The gallery branch converts
	 * between the two enums with valueOf(toString()), which throws IllegalArgumentException for a
	 * name the other enum lacks.
	 */
	public static enum MediaType { Video, Image , Audio};
	/**
	 * Chooses between the image and video handling when a REQUEST_CODE_GALLERY result arrives.
	 * Whoever launches the gallery must set it first.
	 */
	public MediaType mMediaType;
	
	private static PingComposer mActivity=null;
	
	public NonSwipeableViewPager mViewPager;
	
	/**
	 * Returns null before the first onCreate and after the current instance has been destroyed.
	 */
	public static PingComposer getInstance() {
		return mActivity;
	}
	
	/**
	 * Handed to TabsAdapter as its camera page. While it is null, the adapter instantiates every
	 * page from its TabInfo.
	 */
	PingMainComposerCameraFragment cameraFrag = null;
	
	private String mName;
	
	/**
	 * Null unless EXTRA_REPLY_TO_STATUS was supplied.
	 */
	private String mReplyToStatus = null;
	

	/**
	 * Null when the intent has no EXTRA_TALKING_WITH_JID. When it holds a dummy account jid and
	 * the registered account is no longer a dummy, onResume replaces it with the account's jid.
	 */
	private String mTalkingJid;

	/**
	 * Recipients for composing notices and media sends. addTalkingJidToCurrentJids adds
	 * mTalkingJid without duplicates, and the picker results in onActivityResult replace the whole
	 * list.
	 */
	public ArrayList<String> mCurrentJidToSend= new ArrayList<String>();

	public String getName() {
		return mName;
	}

	public String getTalkingJid() {
		return mTalkingJid;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Requires the starting intent to carry an extras bundle, because extras is dereferenced
	 * without a null check.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The binding completes asynchronously. mService stays null until
		// mServConn.onServiceConnected runs, and sendComposing returns early while it is null.
		bindService(	new Intent(this, TypingService.class), mServConn,Context.BIND_AUTO_CREATE);
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		System.gc();
		// The static instance is published before the adapter is built, because TabsAdapter
		// receives mActivity as its context.
		mActivity = this;
		Utils.setActivityInFullscreen(this);
		setContentView(R.layout.activity_action_bar_tabs_pager);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Bundle extras = getIntent().getExtras();
		// A missing name becomes "", but onStart later re-reads the extra without that default.
		if (extras.containsKey(EXTRA_TALKING_NAME))
			mName = extras.getString(EXTRA_TALKING_NAME);
		else
			mName = "";
		
		if (extras.containsKey(EXTRA_IS_STATUS))
			setIsStatus(extras.getBoolean(EXTRA_IS_STATUS));
		else
			setIsStatus(false);
		
		if (extras.containsKey(EXTRA_TALKING_WITH_JID))
			mTalkingJid = extras.getString(EXTRA_TALKING_WITH_JID);
		
		if (extras.containsKey(EXTRA_REPLY_TO_STATUS))
			mReplyToStatus = extras.getString(EXTRA_REPLY_TO_STATUS);
		
		mFromBeggining = extras.getBoolean(EXTRA_FROM_BEGGINING, true);
		
		// Opened from somewhere other than the start, so MainActivity is told to show its pings
		// tab when it comes back.
		if (!mFromBeggining) {
			MainActivity.MAIN_TAB = MainActivity.PINGS_TAB;
		}
		mStartInCamera = extras.getBoolean(EXTRA_START_IN_CAMERA, false);
		hasStartedInCamera = mStartInCamera;
		
		// Despite the key name, this is stored as a boolean and only returned by
		// getProfileUserLeft.
		mProfileUserLeft = extras.getBoolean(EXTRA_USERPROFILE_COLOR, true);

		setContentView(R.layout.activity_action_bar_tabs_pager);
	
		mViewPager = (NonSwipeableViewPager) findViewById(R.id.pager);

		mViewPager.requestTransparentRegion(mViewPager);
		// The adapter constructor attaches itself and the page listener to the pager. Only the
		// write page is added, so the adapter's count is 1.
		mTabsAdapter = new TabsAdapter(mActivity, mViewPager,cameraFrag);
		mTabsAdapter.addTab(PingComposerWriteFragment.class, null);
		
		// Open the viewer when a media uri is passed in
		if (extras.containsKey(EXTRA_MEDIA_URI)) {
			// onBackPressed on the viewer tab clears this again, which is how it tells media from
			// another screen apart from camera captures.
			mMediaUri = (extras.getString(EXTRA_MEDIA_URI));
			mViewPager.setCurrentItem(VIEWER_TAB, true);
		}
		
		// Applied after the media-uri jump, so an explicit initial tab wins when both extras are
		// present.
		if (extras.containsKey(EXTRA_INIT_TAB))
			mViewPager.setCurrentItem(extras.getInt(EXTRA_INIT_TAB), true);
		
		// The extra must hold a Class object, which is stored as a Serializable; any other type
		// makes this cast throw ClassCastException.
		if(extras.containsKey(EXTRA_CALLED_FROM))
			mCalledFrom = (Class<?>) extras.get(EXTRA_CALLED_FROM);
		
	}

	public Class<?> mCalledFrom;
	
	public String mMediaUri;

	public void onStart() {
		super.onStart();
		// Unlike onCreate there is no "" default here, so mName becomes null when the intent lacks
		// EXTRA_TALKING_NAME.
		mName = getIntent().getExtras().getString(EXTRA_TALKING_NAME);
	}

	protected void onResume() {
		super.onResume();
		
		// Swaps the dummy partner jid for the real account jid once registration has replaced the
		// dummy account.
		if (mTalkingJid!= null && Account.isDummy(mTalkingJid) && !RegisterManager.getInstance().getAccount().isDummy())
			mTalkingJid = RegisterManager.getInstance().getAccount().getJid();
		
		// The handler and runnable are recreated on every resume. Any callback still queued from a
		// previous runnable object is not removed by sendPausedComposing, which removes only the
		// current mIsComposingRunnable.
		mIsTypingAndComposingHandler = new Handler(getMainLooper()); 
		mIsComposingRunnable = new Runnable() {
			public void run() {
				// mComposing is 0 once a paused notice has gone out, so there is nothing left to
				// time and the runnable unschedules itself.
				if (0 == mComposing)
					mIsTypingAndComposingHandler.removeCallbacks(this);
				else {
					long now = (new Date()).getTime();
					// Worked example: composing sent at t=10000 ms and the runnable runs at
					// t=13000. The elapsed 3000 is not over 5000, so it reposts after
					// 5000-3000+100 = 2100 ms. At t=15100 the elapsed 5100 exceeds 5000, so the
					// paused notice goes out and mComposing resets to 0.
					if (now - mComposing > 5000) {
						addTalkingJidToCurrentJids();
						sendPausedComposing(mCurrentJidToSend);
					} else
						mIsTypingAndComposingHandler.postDelayed(this, 5000 - (now - mComposing) + 100);
				}
			}
		};
		
		// The camera (CAMERA_TAB) and image viewer (VIEWER_TAB) pages live in MainActivity's
		// composer pager: those fragments take their host to be MainActivity, so this pager holds
		// only the write tab, and moves to the media pages stay on it.
		
		mViewPager.setOffscreenPageLimit(3);

		Utils.setActivityInFullscreen(this);
		// Jumps to the camera only on the first resume after onCreate when the screen was opened
		// in camera mode.
		if (mStartInCamera && hasStartedInCamera) {
			mViewPager.setCurrentItem(CAMERA_TAB,false);
			hasStartedInCamera = false;
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// The smiley popup belongs to the write fragment's window and is dismissed before the
		// activity goes away.
		PingComposerWriteFragment writeFragment = PingComposerWriteFragment.getInstance();
		// Dismiss the smiley keyboard popup if it is showing
		if ((null != writeFragment) && (false == writeFragment.mSmileyKeyboardHidden))
			writeFragment.dismissPopup();

		try {
			// Unbinding does not clear mService, so the paused notice below can still use the
			// connection obtained earlier.
			unbindService(mServConn);
		} catch (Exception e) {
			// Service may not be bound
		}

		// Send last paused-composing message to all current jids
		addTalkingJidToCurrentJids();
		// Sends the paused notice only if a composing notice is outstanding, since
		// sendPausedComposing returns when mComposing is 0.
		sendPausedComposing(mCurrentJidToSend);

		// Compared against this so that a newer PingComposer, created before this one is
		// destroyed, keeps its static reference.
		if (mActivity == this)
			mActivity = null;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Most branches below check for the expected extras rather than resultCode. A picker that
		// returns no data therefore leaves the composer unchanged.
		super.onActivityResult(requestCode, resultCode, data);

		// Both consecutive sharing request codes finish the composer with the leave animation.
		if (requestCode == EXTRA_ON_FINISHED_SHARING_RESULT || requestCode == EXTRA_ON_FINISHED_SHARING_RESULT + 1) {
			finish();
    		Utils.setLeaveAnimation(PingComposer.this);
		}
		else if (requestCode == REQUEST_CODE_START_TALKING) {
			PingComposerWriteFragment pingText = PingComposerWriteFragment.getInstance();
			if (null==data || !data.hasExtra(RESULT_JIDS))
				return;
			
			// The hashtag string is null when the picker did not include one.
			String webHashTags = (data.hasExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) ? 
					data.getStringExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) : null);
			updateHashTags(webHashTags);

			ArrayList<String> jids = data.getStringArrayListExtra(RESULT_JIDS);
			if (jids.size() > 0) {
				boolean result = pingText.sendMessage(false, jids);
				if (result) {
					finish();
					Utils.setLeaveAnimation(PingComposer.this);
				}
			}
		}
		else if (requestCode == REQUEST_CODE_START_TALKING_PHOTO) {
			PingMainComposerImageFragment imgFrag = PingMainComposerImageFragment.getInstance();
			if (null==data || !data.hasExtra(RESULT_JIDS))
				return;

			String webHashTags = (data.hasExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) ? 
					data.getStringExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) : null);
			updateHashTags(webHashTags);
			
			ArrayList<String> jids = data.getStringArrayListExtra(RESULT_JIDS);
			if (jids.size() > 0) {
				boolean result = imgFrag.sendMessage(true, jids);
				if (result) {
					finish();
					Utils.setLeaveAnimation(PingComposer.this);
				}
			}
		}
		else if (requestCode == REQUEST_CODE_MUSIC_VIDEO) {
			if (null==data || !data.hasExtra(RESULT_MUSIC_PATH))
				return;
			
			String webHashTags = (data.hasExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) ? 
					data.getStringExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) : null);
			updateHashTags(webHashTags);

			ITunesSongEntry entry = new ITunesSongEntry();

			entry.artist = data.getStringExtra(ARTIST_NAME);
			entry.trackName = data.getStringExtra(TRACK_NAME);
			entry.thumbLink = data.getStringExtra(THUMB_LINK);
			entry.iTunesLink = data.getStringExtra(ITUNES_LINK);
			entry.ID = data.getStringExtra(ITUNES_ID);

			entry.mediaLink = data.getStringExtra(MEDIA_LINK);
			entry.artistID = data.getStringExtra(ARTIST_ID);
			
			PingMainComposerCameraFragment.getInstance().setITunesSongEntry(entry, data.getStringExtra(RESULT_MUSIC_PATH));

		}else if(requestCode == REQUEST_CODE_MUSIC_VIDEO_IN_TEXT){

			// Go back to the write tab
			this.getInstance().mViewPager.setCurrentItem(WRITE_TAB, false);
			// Show keyboard
			PingComposerWriteFragment wpf  = PingComposerWriteFragment.getInstance();
			wpf.mEditText.requestFocus();
			wpf.showSoftKeyboard();
			
			if (null==data || !data.hasExtra(RESULT_MUSIC_PATH))
			{
				return;
			}
			
			String webHashTags = (data.hasExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) ? 
					data.getStringExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) : null);
			updateHashTags(webHashTags);

			ITunesSongEntry entry = new ITunesSongEntry();

			entry.artist = data.getStringExtra(ARTIST_NAME);
			entry.trackName = data.getStringExtra(TRACK_NAME);
			entry.thumbLink = data.getStringExtra(THUMB_LINK);
			entry.iTunesLink = data.getStringExtra(ITUNES_LINK);
			entry.ID = data.getStringExtra(ITUNES_ID);
			entry.mediaLink = data.getStringExtra(MEDIA_LINK);
			entry.artistID = data.getStringExtra(ARTIST_ID);
			
			wpf.setITunesSongEntry(entry, data.getStringExtra(RESULT_MUSIC_PATH));
		}else if(requestCode == REQUEST_CODE_MUSIC_VIDEO_IN_IMAGE){
			// Go back to the viewer tab
			this.getInstance().mViewPager.setCurrentItem(VIEWER_TAB, false);
			
			if (null==data || !data.hasExtra(RESULT_MUSIC_PATH))
			{
				return;
			}
			
			String webHashTags = (data.hasExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) ? 
					data.getStringExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) : null);
			updateHashTags(webHashTags);

			ITunesSongEntry entry = new ITunesSongEntry();

			entry.artist = data.getStringExtra(ARTIST_NAME);
			entry.trackName = data.getStringExtra(TRACK_NAME);
			entry.thumbLink = data.getStringExtra(THUMB_LINK);
			entry.iTunesLink = data.getStringExtra(ITUNES_LINK);
			entry.ID = data.getStringExtra(ITUNES_ID);
			entry.mediaLink = data.getStringExtra(MEDIA_LINK);
			entry.artistID = data.getStringExtra(ARTIST_ID);
			
			PingMainComposerImageFragment icf = PingMainComposerImageFragment.getInstance();
			icf.setITunesSongEntry(entry, data.getStringExtra(RESULT_MUSIC_PATH));
			
			
		}
		
		
		else if (requestCode == REQUEST_CODE_INVITE) {
			PingMainComposerImageFragment imgFrag = PingMainComposerImageFragment.getInstance();
			imgFrag.onActivityResult(requestCode, resultCode, data);	
		} else if (requestCode == REQUEST_CODE_ADD_ELEMENTS) {
			// The add-people screen reports the edited recipient list under "new_jid".
			if (null==data || !data.hasExtra("new_jid"))
				return;

			String webHashTags = (data.hasExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) ? 
					data.getStringExtra(EXTRA_INCLUDE_HASHTAGS_SHARING) : null);
			updateHashTags(webHashTags);

			ArrayList<String> jids = data.getStringArrayListExtra("new_jid");
			if (jids == null)	// Case when all jids has been removed
				jids = new ArrayList<String>();

			// The returned list replaces the recipients rather than merging with them, so jids
			// removed in the picker disappear here.
			mCurrentJidToSend = jids;

			updateNameTextView(mCurrentJidToSend);
		} else if (requestCode == PingMainComposerCameraFragment.REQUEST_CODE_JID_ELEMENTS) {
			if (data!= null && data.hasExtra("current_jids_goback")){
				ArrayList<String> jids = data.getStringArrayListExtra("current_jids_goback");
				mCurrentJidToSend = jids;
				updateNameTextView(mCurrentJidToSend);
			}
			
			if (data!= null && data.hasExtra("current_jids_add_finish"))
				finish();
			
		} else if (requestCode == PingMainComposerCameraFragment.REQUEST_CODE_PLAY_FROM_CHAT){
			// Passes RESULT_OK on to whoever started the composer, then closes it.
			if (resultCode == RESULT_OK){
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		} else if (requestCode == REQUEST_CODE_WEB_IMAGES) {
			// On success the viewer tab is shown and the image fragment processes the picked web
			// image. On cancel the pager returns to the write tab unless it is already there.
			if (resultCode == RESULT_OK) {
				this.getInstance().mViewPager.setCurrentItem(VIEWER_TAB, false);
				Utils.setActivityInFullscreen(PingComposer.this);
				PingMainComposerImageFragment icf = PingMainComposerImageFragment.getInstance();
				if (icf == null) {
					Utils.simpleNotification(PingComposer.this, R.string.cloud_videos_youtube_error_player);
					return;
				}
				icf.onActivityResult(requestCode, resultCode, data);
			} else {
				if (this.getInstance().mViewPager.getCurrentItem() != 0)
					this.getInstance().mViewPager.setCurrentItem(WRITE_TAB, false);
			}
		} else if (requestCode == REQUEST_CODE_GALLERY && resultCode == RESULT_OK) {	// Gallery Photo
			if (this.mMediaType == MediaType.Image) {
				this.getInstance().mViewPager.setCurrentItem(VIEWER_TAB, false);
				Utils.setActivityInFullscreen(PingComposer.this);
				PingMainComposerImageFragment icf = PingMainComposerImageFragment.getInstance();
				if (icf == null) {
					Utils.simpleNotification(PingComposer.this, R.string.Unfortunately_Gallery_Failed);
					this.getInstance().mViewPager.setCurrentItem(WRITE_TAB, false);
					return;
				}
				// Copies the enum value across by name so the image fragment knows it received an
				// image.
				icf.mMediaType = MainActivity.MediaType.valueOf(this.mMediaType.toString());
				icf.onActivityResult(requestCode, resultCode, data);
			} else {	// Gallery Video
				PingComposer.this.handleVideoGalleryMessage(data);
			}
		} else if (requestCode == REQUEST_CODE_MEMORIES) {
			// Needs both "result_url" and "result_type". A type of "i" is an image and any other
			// value is handled as a video.
			if (null==data || !data.hasExtra("result_url") || !data.hasExtra("result_type"))
				return;
			String type = data.getStringExtra("result_type");
			if (type.equals("i")) {
				this.getInstance().mViewPager.setCurrentItem(VIEWER_TAB, false);
				Utils.setActivityInFullscreen(PingComposer.this);
				PingMainComposerImageFragment icf = PingMainComposerImageFragment.getInstance();
				if (icf == null) {
					Utils.simpleNotification(PingComposer.this, R.string.Unfortunately_Memory_Failed);
					this.getInstance().mViewPager.setCurrentItem(WRITE_TAB, false);
					return;
				}
				icf.mMediaType = MainActivity.MediaType.valueOf(MediaType.Image.toString());
				icf.mThumbUrl = data.getStringExtra("thumb_url");
				icf.onActivityResult(requestCode, resultCode, data);
			} else {	// Memories video
				String filePath = data.getStringExtra("result_path");
				String urlVideo = data.getStringExtra("result_url");
				// Videos longer than the limit checked by VideoUtils are silently ignored.
				boolean isLower9Secs = isLowerThanMaxSecs(filePath);
				if (isLower9Secs) {
					String extra_mv = "";
					if (data.hasExtra("result_mv"))
						extra_mv = data.getStringExtra("result_mv");
					
					Intent playPingIntent = new Intent(PingComposer.this, PingComposerVideo.class);
					Rect rectgle= new Rect();
					Window window= getWindow();
					window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
					// The top of the visible display frame equals the status bar height, which the
					// video screen receives as "Keyboarminus".
					int statusBarHeight= rectgle.top;
					playPingIntent.putExtra("Keyboarminus", statusBarHeight);
					
					// A non-empty "result_mv" holds music-video JSON that is expanded into
					// separate extras.
					if (!extra_mv.equals(""))
						handleMusicVideoInfo(playPingIntent, extra_mv);
					
					playPingIntent.putExtra("file_path", filePath);
					playPingIntent.putExtra("is_status", isStatus());
					playPingIntent.putExtra("came_composer", true);
					playPingIntent.putExtra("gallery_message", true);
					playPingIntent.putExtra("thumb_url", data.getStringExtra("thumb_url"));
					playPingIntent.putExtra("video_url", urlVideo);
					playPingIntent.putExtra("jid", mTalkingJid);
					playPingIntent.putExtra("is_memory", true);
					startActivityForResult(playPingIntent, PLAY_VIDEO);
				}
			}
		} else if (requestCode == REQUEST_CODE_SHARE_IMAGE && resultCode == RESULT_OK) {
			PingMainComposerImageFragment imageInstance = PingMainComposerImageFragment.getInstance();
			if (imageInstance != null) {
				boolean shareTyping = ShareFragment.getInstance().mIsToShareTyping;
				boolean shareFacebook = ShareFragment.getInstance().mIsToShareFacebook;
				boolean shareTwitter = ShareFragment.getInstance().mIsToShareTwitter;
				
				 imageInstance.sendStatus24(shareFacebook, shareTwitter, shareTyping);
			}
			 finish();
		} else if (requestCode == REQUEST_CODE_SHARE_TEXT && resultCode == RESULT_OK) {
			PingComposerWriteFragment writeInstance = PingComposerWriteFragment.getInstance();
			if (writeInstance != null) {
				boolean shareTyping = ShareFragment.getInstance().mIsToShareTyping;
				boolean shareFacebook = ShareFragment.getInstance().mIsToShareFacebook;
				boolean shareTwitter = ShareFragment.getInstance().mIsToShareTwitter;
				
				writeInstance.sendStatus24(shareFacebook, shareTwitter, shareTyping);
			}
			finish();
		}
	}

	/**
	 * Copies seven string fields of the JSON onto the intent. JSONObject.getString throws on a
	 * missing key, and the catch only logs, so fields copied before the failing key stay on the
	 * intent. "is_music_video" is set only when all seven are present.
	 */
	public static void handleMusicVideoInfo(Intent playPingIntent, String extra_mv) {
		try {
			JSONObject json = new JSONObject(extra_mv);
			playPingIntent.putExtra(ARTIST_NAME, json.getString("artist"));
			playPingIntent.putExtra(TRACK_NAME, json.getString("trackName"));
			playPingIntent.putExtra(ITUNES_LINK, json.getString("iTunesLink"));
			playPingIntent.putExtra(THUMB_LINK, json.getString("thumbLink"));
			playPingIntent.putExtra(ITUNES_ID, json.getString("ID"));
			playPingIntent.putExtra(MEDIA_LINK, json.getString("mediaLink"));
			playPingIntent.putExtra(ARTIST_ID, json.getString("artistID"));
			playPingIntent.putExtra("is_music_video", true);
		} catch (Throwable t) {
		    Log.e(TAG, "Could not parse malformed JSON: \"" + extra_mv + "\"");
		}
		
		
	}

	private void updateNameTextView(ArrayList<String> jids) {
	}

	/**
	 * A status is routed to the share page instead of being sent. Otherwise the text is sent
	 * directly or held while the recipient picker opens.
	 */
	public void onSendMessage() {
		PingComposerWriteFragment pingText = PingComposerWriteFragment
				.getInstance();
		
		if (isStatus()) {
			mViewPager.setCurrentItem(VIEWER_TAB, false);
			ShareFragment shareInstance = ShareFragment.getInstance();
			if (shareInstance != null) {
				shareInstance.setShareText(true);
			}
		} else if ((pingText.mTalkingWithJid.compareTo("") != 0)
				&& (pingText.mTalkingWithJid.compareTo(getResources().getString(R.string.new_ping)) != 0) ||
				(pingText.mEditText.getText().toString().length() <= 0))	
			pingText.sendMessage(true);
		else {
			// The text is kept on the fragment so the REQUEST_CODE_START_TALKING result can send
			// it after recipients are chosen.
			pingText.mSendingMessage = pingText.mEditText.getText().toString();
			startTalking();
		}

	}
	
	@Override
	public void onBackPressed() {
		if (mViewPager == null)
			finish();

		// Each page has its own back behaviour. Only the write page can finish the activity by
		// default, and the camera page can also finish it when the screen started in camera mode.
		switch (mViewPager.getCurrentItem()) {
		case WRITE_TAB:
			// Text 
			if (!PingComposerWriteFragment.getInstance().onBackPressed()) {
				super.finish();
				Utils.setLeaveAnimation(PingComposer.this);
			}
			break;
		case CAMERA_TAB:
			// Camera
			PingMainComposerCameraFragment.getInstance().onBackPressed();
			// After a music-video pick, back reopens the music picker instead of leaving the
			// camera.
			if ( fromMusicVideo()){
				goBackWhileOnMusicVideo();
			}else{
				if (mStartInCamera)
					super.finish();
				else{
					mViewPager.setCurrentItem(WRITE_TAB, false);
				}
			}

			break;
		case 2:
			//Share
			ShareFragment shareInstance = ShareFragment.getInstance();
			if (shareInstance != null) {
				// A text share returns to the write page by way of the camera page; an image share
				// returns to the viewer. The share fragment's flags are reset in either case.
				if (shareInstance.getShareText()) {
					mViewPager.setCurrentItem(CAMERA_TAB, false);
					mViewPager.setCurrentItem(WRITE_TAB, false);
				}
				else if (shareInstance.getShareImage())
					mViewPager.setCurrentItem(VIEWER_TAB, false);
				
				shareInstance.resetValues();
			}
			break;
		case VIEWER_TAB:
			// Viewer
			PingMainComposerImageFragment imgFrag = PingMainComposerImageFragment.getInstance();
			imgFrag.reset();
			// Check if it comes from another context (WebView, Gallery, etc.)
			if (mActivity.mMediaUri != null) {
				mActivity.mMediaUri = null;
				mViewPager.setCurrentItem(CAMERA_TAB, false);
				mViewPager.setCurrentItem(WRITE_TAB, false);
			} else
				mViewPager.setCurrentItem(CAMERA_TAB, false);
			
			PingMainComposerCameraFragment fragment =  PingMainComposerCameraFragment.getInstance();
			if(fragment != null && fragment.current != null)
				fragment.current.forceResetPreview();
			break;
		default:
			mViewPager.setCurrentItem(WRITE_TAB, false);
			break;
		}
	}

	private boolean fromMusicVideo() {
		// Reads a static flag in Utils that other screens set, so its value outlives this
		// activity.
		return Utils.fromMusicVideo;
	}

	private void goBackWhileOnMusicVideo() {
		// Reopens the music picker under REQUEST_CODE_MUSIC_VIDEO, whose result feeds the camera
		// fragment.
		if (Utils.fromMusicVideo){
			Intent intent = new Intent(this, MusicVideoActivity.class);
			startActivityForResult(intent, PingComposer.REQUEST_CODE_MUSIC_VIDEO);
			Utils.setEnterAnimation(PingComposer.this);
		}
	}

	public void onClick(View view) { // Processing click from ImageFragment
		switch (view.getId()) {
		
		case R.id.button_cancel:
			goBackWhileOnMusicVideo();
			break;
		case R.id.record_holder:
		case R.id.record_image:
			// Recording sends a composing notice and hides the keyboard. It then scrolls to the
			// camera page, where the page listener launches the camera once the scroll settles.
			PingComposerWriteFragment r = PingComposerWriteFragment
					.getInstance();
			r.sendComposing();
			if (r != null) {
				r.hideSoftKeyboard();
			}
			PingMainComposerCameraFragment caf = PingMainComposerCameraFragment
					.getInstance();
			caf.setFromUIThatMayShowTip();
			mViewPager.setCurrentItem(CAMERA_TAB, true);
			break;
		case R.id.button_send:
			PingMainComposerImageFragment imageFrag = PingMainComposerImageFragment.getInstance();
			
			// A status image goes to the share flow. An unknown partner (null, empty or the
			// new-ping label) opens the photo recipient picker. Otherwise the photo is sent to the
			// talking jid plus any extra recipients.
			if (isStatus()) {
				ShareFragment shareInstance = ShareFragment.getInstance();
				if (shareInstance != null) {
					shareInstance.setShareImage(true);
					mViewPager.setCurrentItem(VIEWER_TAB, false);
				}
			} else if ((imageFrag.mTalkingWithJid == null)
					|| (imageFrag.mTalkingWithJid.compareTo("") == 0)
					|| (imageFrag.mTalkingWithJid.compareTo(getResources()
							.getString(R.string.new_ping)) == 0))
				startTalkingFromMedia(false);
			else {
				// Send Item
				if (!mCurrentJidToSend.contains(mTalkingJid))
					mCurrentJidToSend.add(mTalkingJid);
				imageFrag.sendMessage(true, mCurrentJidToSend);

				// Returns to the write page after a one-second delay on a background thread.
				switchToWritePingFragment();
			}
			break;
		case R.id.send_holder:
			
			onSendMessage();
			
			break;
		default:
			
			// Any other view id is handled by the write fragment.
			PingComposerWriteFragment.getInstance().onClick(view);

			break;
		}

	}

	private void startTalking() {
		// "is_ping" true opens the picker for a text ping; its result arrives as
		// REQUEST_CODE_START_TALKING.
		Intent intent = new Intent(mActivity, MucAddPeople.class);
		intent.putExtra("is_ping", true); 	// true: mucAddPeople to ping
		startActivityForResult(intent, REQUEST_CODE_START_TALKING);
		Utils.setEnterAnimation(PingComposer.this);
	}
	
	/**
	 * is_video selects both the extra flag and the request code, so the photo and video results
	 * come back on different codes.
	 */
	private void startTalkingFromMedia(boolean is_video) {
		Intent intent = new Intent(mActivity, MucAddPeople.class);
		intent.putExtra("is_ping", false); 	// false: mucAddPeople to mucPing

		if (!is_video) {
			intent.putExtra("is_ping_photo", true); 	// mucAddPeople to mucPing photo
			startActivityForResult(intent, REQUEST_CODE_START_TALKING_PHOTO);
		}
		
		else{
			intent.putExtra("is_ping_video", true); 	// mucAddPeople to mucPing video
			startActivityForResult(intent, REQUEST_CODE_START_TALKING_VIDEO);
		}
		Utils.setEnterAnimation(PingComposer.this);
	}

	/**
	 * Sets the picker up with the talking jid as the fixed member and the current recipients as
	 * the added ones.
	 */
	private void startTalkingFromMediaButtonAdd() {
		Intent intent = new Intent(mActivity, MucAddPeople.class);
		PingMainComposerImageFragment imgFrag = PingMainComposerImageFragment
				.getInstance();

		// The talking jid is removed from the added list because it is already passed as the fixed
		// member.
		mCurrentJidToSend.remove(mTalkingJid);

		// selectedJids is the same list object as mCurrentJidToSend, so the image fragment's jid
		// added next is also part of the "added_jid" extra.
		ArrayList<String> selectedJids = mCurrentJidToSend;
		if (!mCurrentJidToSend.contains(imgFrag.mTalkingWithJid))
			mCurrentJidToSend.add(imgFrag.mTalkingWithJid);

		ArrayList<String> memberJids = new ArrayList<String>();
		memberJids.add(mTalkingJid);

		intent.putExtra("members_jid", memberJids);	// Initial jids
		intent.putExtra("added_jid", selectedJids);	// Current jids
		intent.putExtra("in_chat_with", mTalkingJid);
		intent.putExtra("is_ping", false);
		startActivityForResult(intent, REQUEST_CODE_ADD_ELEMENTS);
		Utils.setEnterAnimation(PingComposer.this);
	}

	
	public boolean isStatus() {
		return mIsStatus;
	}
	public void setIsStatus(boolean isStatus) {
		this.mIsStatus = isStatus;
	}
	

	public String getReplyToStatus() {
		return mReplyToStatus;
	}
	public void setReplyToStatus(String replyToStatus) {
		mReplyToStatus = replyToStatus;
	}

	/**
	 * A back event with ACTION_UP is consumed and routed to onKeyDownAux. Every other event,
	 * including back with ACTION_DOWN, falls through to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				onKeyDownAux(keyCode, event);
				return true;
			}
			// otherwise falls through to the default handling
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Routes the back key per page like onBackPressed, with these differences. The write page uses
	 * the fragment's onKeyDown. The camera page always goes to the write page unless it came from
	 * a music video. Index 2 gets the viewer reset.
	 */
	public void onKeyDownAux(int keyCode, KeyEvent event) {
		// If the back was pressed, we know about it here
		if (mViewPager == null)
			finish();

		switch (mViewPager.getCurrentItem()) {
		case WRITE_TAB:
			// Text or selected media
			PingComposerWriteFragment.getInstance().onKeyDown(keyCode, event);
			
			break;
		case CAMERA_TAB:
			// Camera
			 PingMainComposerCameraFragment.getInstance().onBackPressed();
			 if ( fromMusicVideo()){
				 goBackWhileOnMusicVideo();
			 }else{
				 mViewPager.setCurrentItem(WRITE_TAB, false);
			 }
			 
			 break;
		case 2:
			PingMainComposerImageFragment imgFrag = PingMainComposerImageFragment.getInstance();
			imgFrag.reset();
			// Check if it comes from another context (WebView, Gallery, etc.)
			if (mActivity.mMediaUri != null) {
				mActivity.mMediaUri = null;
				mViewPager.setCurrentItem(CAMERA_TAB, false);
				mViewPager.setCurrentItem(WRITE_TAB, false);
				
			} else
				mViewPager.setCurrentItem(CAMERA_TAB, false);
			
			PingMainComposerCameraFragment fragment =  PingMainComposerCameraFragment.getInstance();
			if(fragment != null && fragment.current != null)
				fragment.current.forceResetPreview();
			break;
		default:
			mViewPager.setCurrentItem(WRITE_TAB, false);
			break;
		}
	}
	
	/**
	 * A FragmentPagerAdapter keeps the fragments it creates in the FragmentManager and reuses them
	 * by position. getItem therefore runs once per position while that fragment exists.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter {
		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private ViewPager mViewPager;

		private Fragment mCamera = null;
		
		/**
		 * Each page fills the full width of the pager.
		 */
		public float getPageWidth(int position) {
		    return 1f;
		  }

		/**
		 * Holds the fragment class and arguments that getItem passes to Fragment.instantiate.
		 */
		static final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}

		/**
		 * mOnPageListener is a field initializer, which Java runs before this constructor body, so
		 * it is already set when registered here.
		 */
		public TabsAdapter(FragmentActivity activity, ViewPager pager, Fragment frag) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(mOnPageListener);
			mCamera = frag;
		}
		
		/**
		 * notifyDataSetChanged makes the pager pick up the new count right away.
		 */
		public void addTab(Class<?> clss, Bundle args) {
			TabInfo info = new TabInfo(clss, args);
			mTabs.add(info);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			// Position 0 is always instantiated fresh. Any other position returns the shared
			// camera fragment when one was given, and is instantiated otherwise.
			return (position != 0 && mCamera != null ? mCamera
			 : Fragment.instantiate(mContext, info.clss.getName(), info.args));
		}
		
		private ViewPager.OnPageChangeListener mOnPageListener = new ViewPager.OnPageChangeListener() { 
			@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
				// An offset of 0 in both units means the pager has settled exactly on the camera
				// page, which is when the camera is opened.
				if (position == CAMERA_TAB && 0 == positionOffset && 0 == positionOffsetPixels) { 
					PingMainComposerCameraFragment frag = PingMainComposerCameraFragment.getInstance();
					// Prefer the front camera when started directly in camera
					if (PingComposer.getInstance().mStartInCamera && frag.hasTwoCameras){
						frag.launchFrontCamera();
					}else{
						frag.launchCamera();
					}
				}
			}
			
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
	}
	
	/**
	 * Resolves the picked video to a local file, checks its length and opens PingComposerVideo
	 * (not for a result) when the video is short enough.
	 */
	private void handleVideoGalleryMessage(Intent data) {
		System.gc();
		String filePath = null;
		Uri uri = null;
		if (data != null)
			uri = data.getData();
		
		Cursor cr=null;
		try {
			// A null uri or a failing provider is caught and logged, leaving cr null so the copy
			// path below is tried.
			cr = getContentResolver().query(uri, null, null, null, null);
		} catch (Exception e) {
			Log.e(TAG, "Could not get cursor", e);
		}
		if (cr != null && cr.moveToFirst()) {
			try {
				// getColumnIndex returns -1 when the DATA column is missing. getString then
				// throws, is caught, and filePath stays null.
				filePath = cr.getString(cr.getColumnIndex(MediaStore.Images.Media.DATA));
			} catch (Exception e) {
				Log.e(TAG, "error getting filePath from cursor", e);
			}
			// A web link cannot be read as a local file, so the pick is dropped.
			if (null != filePath && (
					filePath.startsWith("http://") || 
					filePath.startsWith("https://") ) ) {
				// Received a link instead of a local file path
				cr.close();
				return;
			} 
			cr.close();
		} else if (cr != null) {
			cr.close();
		}
		File mLocalMediaFile = null;;
		if (null == filePath) {
			if (null != uri && uri.toString().startsWith("content://")) {
				InputStream is = null;
				OutputStream fos = null;
				try {
					is = getContentResolver().openInputStream(uri);
					mLocalMediaFile = File.createTempFile("pick_gallery", ".cache", getApplicationContext().getExternalCacheDir());
					fos = new FileOutputStream(mLocalMediaFile.getAbsolutePath());
					IoUtils.copyStream(is, fos, null);
				} catch (Exception e) {
					Log.d(TAG, "Error reading from content:// uri", e);
				} finally {
					// Both streams are closed whether or not the copy succeeded. If the copy fails
					// after the temp file exists, mLocalMediaFile still refers to it and the
					// length check below runs on it.
					IoUtils.closeSilently(fos);
					IoUtils.closeSilently(is);
				}
			}
		} else {
			mLocalMediaFile = new File(filePath);
		}
		if (null != mLocalMediaFile) {
			boolean isLower9Secs = isLowerThanMaxSecs(mLocalMediaFile.getAbsolutePath());
			if (isLower9Secs) {
				Intent playPingIntent = new Intent(PingComposer.this, PingComposerVideo.class);
				Rect rectgle = new Rect();
				Window window = getWindow();
				
				window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
				int statusBarHeight= rectgle.top;
				playPingIntent.putExtra("Keyboarminus", statusBarHeight);
				
				playPingIntent.putExtra("file_path", mLocalMediaFile.getAbsolutePath());
				playPingIntent.putExtra("is_status", isStatus());
				playPingIntent.putExtra("came_composer", true);
				playPingIntent.putExtra("gallery_message", true);
				playPingIntent.putExtra("jid", mTalkingJid);
				startActivity(playPingIntent);
			}
		}
	}

	private boolean isLowerThanMaxSecs(String path) {
		// The length check uses the static activity instance as its context.
		return VideoUtils.isLowerThanMaxSecs(mActivity, path);
	}
	
	protected TypingService mService = null;
  /**
   * Sets mService on connect and clears it on disconnect; unbindService itself does not trigger
   * onServiceDisconnected.
   */
  ServiceConnection mServConn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((TypingService.LocalBinder) service).getService();
		}
	};
	
  public TypingService getTypingService() {
   	return mService;
  }

  
  /////////////// Admin of text sent (composing) ///////////////
  private Handler mIsTypingAndComposingHandler = null;
  private Runnable mIsComposingRunnable = null;
  private long mComposing = 0;

  /**
   * Sends a composing notice at most once per 5000 ms. Example: with notices at t=0 and t=3000,
   * only the first is sent. At t=6000 a new notice goes out because 6000 > 5000. After a paused
   * notice mComposing is 0, so the next call always sends.
   */
  public void sendComposing(List<String> jids) {
	if (null == mService)
		return;
	
    long now = (new Date()).getTime();
    if (now - mComposing > 5000) {
    	// Schedule sending the paused-composing message in 5 seconds (if not yet done)
			mIsTypingAndComposingHandler.postDelayed(mIsComposingRunnable, 5100);

    	XMPPConnection conn = mService.getConnection();
    	// Null and empty jids are skipped. mComposing is still updated when there is no
    	// connection, so the throttle applies either way.
    	if (null != conn && null != jids)
    		for (String jid : jids)
    			if (null != jid  && jid.length() > 0)
    				conn.sendPingComposingMessage(jid);
    	mComposing = now;
    }
  }
  
  /**
   * Does nothing unless a composing notice is outstanding. Resetting mComposing to 0 lets the next
   * sendComposing go out at once.
   */
  public void sendPausedComposing(List<String> jids) {
  	if (0 == mComposing)
  		return;

  	// Cancels the pending timer so the paused notice is not sent a second time.
  	mIsTypingAndComposingHandler.removeCallbacks(mIsComposingRunnable);
	  
  	XMPPConnection conn = mService.getConnection();
  	if (null != conn && null != jids)
  		for (String jid : jids)
  			if (null != jid  && jid.length() > 0)
  				conn.sendPingPausedComposingMessage(jid);
  	mComposing = 0;
  }
  
  
  /**
   * Both wrappers make sure the talking jid is a recipient before notifying the current list.
   */
  public void sendComposingImage() {
  	addTalkingJidToCurrentJids();
  	sendComposing(mCurrentJidToSend);
  }
 
  public void sendPauseComposing() {
  	addTalkingJidToCurrentJids();
  	sendPausedComposing(mCurrentJidToSend);
  }
  
  /**
   * Makes sure mTalkingJid is among the jids to send to.
   */
  private void addTalkingJidToCurrentJids() {
		// Recreates the list if a picker result left it null, so the sends that follow can iterate
		// it.
		if (null == mCurrentJidToSend)
			mCurrentJidToSend = new ArrayList<String>();
		if (null != mTalkingJid && mTalkingJid.length() > 0)
			if (!mCurrentJidToSend.contains(mTalkingJid))
				mCurrentJidToSend.add(mTalkingJid);
  }
  
  
  /////////////// Share Status
	public void onResultFromShareText() {
		PingComposerWriteFragment writeInstance = PingComposerWriteFragment.getInstance();
		if (writeInstance != null) {
			ShareFragment shareInstance = ShareFragment.getInstance();
			if (shareInstance != null) {
				boolean shareFacebook = shareInstance.mIsToShareFacebook;
				boolean shareTwitter = shareInstance.mIsToShareTwitter;
				boolean shareTyping = shareInstance.mIsToShareTyping;
				writeInstance.sendStatus24(shareFacebook, shareTwitter, shareTyping);
			}
		}
		finish();
	}

	public void onResultFromShareImage() {
		PingMainComposerImageFragment imageInstance = PingMainComposerImageFragment.getInstance();
		if (imageInstance != null) {
			ShareFragment shareInstance = ShareFragment.getInstance();
			if (shareInstance != null) {
				boolean shareFacebook = shareInstance.mIsToShareFacebook;
				boolean shareTwitter = shareInstance.mIsToShareTwitter;
				boolean shareTyping = shareInstance.mIsToShareTyping;
				imageInstance.sendStatus24(shareFacebook, shareTwitter, shareTyping);
			}
		}
		// Outside the from-beginning flow, MainActivity is reopened on tab 0. CLEAR_TOP brings an
		// existing MainActivity forward and closes what is above it in the task.
		if (mFromBeggining) {
			finish();
		} else {
			// Return to MainActivity
			MainActivity.MAIN_TAB = 0;
			finish();
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			startActivity(intent);
		}
	}
  
  /** Callback invoked by sharing buttons */
	public void shareClicked(View v) {
		ShareFragment shareInstance = ShareFragment.getInstance();
		if (shareInstance != null)
			shareInstance.shareClicked(v);
	}

	/**
	 * The last chosen song and its local file, kept here so fragments created later can read them
	 * through the getters.
	 */
	private ITunesSongEntry mSongEntry = null;
	private String 					mSongEntryLocalPath = null;
	
	public void setITunesSongEntry(ITunesSongEntry entry, String localPath) {
		// Defaults activate to true.
		setITunesSongEntry(entry, localPath, true);
	}
	
	/**
	 * Stores the song and pushes it to each composer fragment that currently exists. Fragments not
	 * yet created do not receive it here and must read it back through the getters.
	 */
	public void setITunesSongEntry(ITunesSongEntry entry, String localPath, boolean activate) {
		mSongEntry = entry;
		mSongEntryLocalPath = localPath;
		// Propagate songEntry to Fragments that could be using it
		PingComposerWriteFragment wpi = PingComposerWriteFragment.getInstance();
		if (null != wpi)
			wpi.setITunesSongEntry(entry, localPath, activate);
		
		PingMainComposerCameraFragment caf = PingMainComposerCameraFragment.getInstance();
		if (null != caf)
			caf.setITunesSongEntry(entry, localPath, activate);

		PingMainComposerImageFragment icf = PingMainComposerImageFragment.getInstance();
		if (null != icf)
			icf.setITunesSongEntry(entry, localPath, activate);
	}

	public ITunesSongEntry getITunesSongEntry() {
		return mSongEntry;
	}

	public String getITunesSongEntryPath() {
		return mSongEntryLocalPath;
	}
	
	public boolean getProfileUserLeft(){
		return mProfileUserLeft;
	}

	/**
	 * Waits about one second off the UI thread, then moves to the write page with the default
	 * smooth scroll and shows the keyboard. An interrupt only prints the trace and switches early.
	 */
	public  void switchToWritePingFragment(){
		new Thread(new Runnable() {
		    public void run() {
		        try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        runOnUiThread(new Runnable() {
		            public void run() {
		            	PingComposer.this.mViewPager.setCurrentItem(WRITE_TAB);
		            	PingComposerWriteFragment.getInstance().showSoftKeyboard();
		            }
		        });
		    }
		}).start();
	}

}
