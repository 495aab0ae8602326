/*
 * Shows one received ping at a time in an activity whose window is kept out of screenshots. It
 * picks a viewer fragment by widget and message type and hands it its arguments in a Bundle.
 * onCreate binds TypingService, loads the chat and the current message, then calls setFragment.
 * setFragment toggles the overlay views (reply-to-status banner, screenshot notice, failed-ping
 * panel) and swaps the fragment into the ping_screen container. For media pings it creates a
 * GCDRunnable whose run decodes the encrypted file and tells the fragment when it is done.
 * animateAndSeeNext reloads the chat and message and repeats setFragment, while markAsSeen and
 * sendRead record the read both locally and over the XMPP connection.
 */
package to.typing.ui.ping;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;

import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.core.UploadMessageDataTask;
import to.typing.core.widgets.CameraMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.Cloud9Message.MessageState;
import to.typing.core.widgets.Cloud9Message.MessageType;
import to.typing.core.widgets.Cloud9Message.WidgetType;
import to.typing.core.widgets.GalleryMessage;
import to.typing.core.widgets.MusicVideoMessage;
import to.typing.core.widgets.StickerMessage;
import to.typing.core.widgets.UploadableMessage;
import to.typing.federation.RegisterManager;
import to.typing.ui.MainActivity;
import to.typing.ui.widgets.C9IMSherlockFragment;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.FakeActionBar;
import to.typing.ui.widgets.PingFailedView;
import to.typing.ui.widgets.ScreenshotView;
import to.typing.util.EncryptUtils;
import to.typing.util.GCD.GCDRunnable;
import to.typing.util.Utils;

public class ReadPingActivity extends ReaderActivity {
	
	private static final String TAG = ReadPingActivity.class.getName();
	
	/** UI **/
	private RelativeLayout mMainView;
	
	protected float mInitialX;
	protected float mInitialY;
	protected float mFinalX;
	protected float mFinalY;
	
	protected boolean mIgnoreMove;
    /**
     * Media URIs whose decode has finished; each decode runnable in setFragment appends its URI
     * here before calling the fragment's endedDecoding.
     */
    public ArrayList<String> mUriEndedDecoding = new ArrayList<String>();
    public boolean mIsToPlayAfterDecoding = false;
    public boolean mIsDecoded = false;
	
	/**
	 * Self reference so the anonymous click listeners in setFragment can pass this activity to
	 * Utils.setLeaveAnimation.
	 */
	private ReadPingActivity mSherlockActivity;

	private static final int historyBackgroundFadeDuration=  500;
	private static final int historyStartFadeDelay=					250;
	private static final int historyShowAnimationDuration=	300;
	
	private boolean mIsShowingHistory; 
	
	/**
	 * Sends a read notice for mMessage, but only when the connection is present and authenticated;
	 * any exception from the send is logged and swallowed, so callers never see a failure.
	 */
	private void sendRead(){
		XMPPConnection con = (XMPPConnection) mConnection;
        if (con != null && con.isAuthenticated()) {
            try {
				con.sendReadMessageTo(mMessage);
			} catch (Exception e) {
				Log.e(TAG, "error sending read message", e);
			}
        }
	};	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSherlockActivity = this;
		// FLAG_SECURE: keeps the content out of screenshots
		this.getWindow().setFlags(8192, 8192);
		setContentView(R.layout.activity_read_ping);

		// The service connection is bound here rather than in onResume, so mConnection may still
		// be null when setFragment first runs; sendRead checks for that.
		bindService(new Intent(this, TypingService.class), mServConn,
				Context.BIND_AUTO_CREATE);
				
		// mIsMine keeps whatever value it already had unless the launching intent carries this
		// extra.
		if (getIntent().hasExtra("is_mine_global")) {
			mIsMine = getIntent().getBooleanExtra("is_mine_global",false);
		}

		mChat = loadChat();
		
		mMessage = getMessage();
		
		// With no message there is nothing to show, so the activity closes with the leave
		// animation instead of building a fragment.
		if(mMessage == null){
			Log.e(TAG, "mMessage is null");
			finish();
			Utils.setLeaveAnimation(this);
		}
		else {				

			getMainView();
		    setFragment(mMessage);
		    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the notification posted under the current chat's JID as tag with id 0, so
            // reading the ping dismisses its alert.
            mNotificationManager.cancel(mTalkingWithJid, 0);
            
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	 /**
	  * Builds and shows the viewer for one message in two passes: first it sets overlay visibility
	  * from the failed and screenshot flags, then it fills a Bundle by widget type and commits a
	  * fragment replace. A null message finishes the activity.
	  */
	 public void setFragment(final Cloud9Message message) {

		 if (message == null) {
			 finish();
			 return;
		 }
		 
			FragmentManager fm = getSupportFragmentManager();
			Bundle b = new Bundle();			
			// Reset so that a type combination no branch handles leaves mFragment null and the
			// final transaction is skipped.
			mFragment = null;
			final Cloud9Message m = message;
			
			// Normal pings hide the fake action bar and dark screen. Failed or screenshot pings
			// show both and hide the reply-to-status banner instead.
			if(message.getMessageState() != MessageState.FAILED && !message.isScreenShot()){
				getFakeActionBar().setVisibility(View.GONE);
				getDarkScreen().setVisibility(View.GONE);
				
				//REPLY TO STATUS
				if(message.isReplyToStatus()){
					//Set custom color for ping
					switch(message.getWidgetType()){
					// TEXT gets the text theme colours; every other widget type, GALLERY and
					// CAMERA included, falls to the media colours.
					default: case GALLERY:case CAMERA:
						getReplyToStatus().setBackgroundColor(Utils.getColorFromTheme(this, R.attr.theme_ColorMediaReplyToStatusBackground));
						getReplyToStatus().setTextColor(Utils.getColorFromTheme(this, R.attr.theme_ColorMediaReplyToStatusTextColor));						
					break;
					case TEXT:
						getReplyToStatus().setBackgroundColor(Utils.getColorFromTheme(this, R.attr.theme_ColorTextReplyToStatusBackground)); 
						getReplyToStatus().setTextColor(Utils.getColorFromTheme(this, R.attr.theme_ColorTextReplyToStatusTextColor));
					break;
					}
					
					getReplyToStatus().setVisibility(View.VISIBLE);			
				} else { getReplyToStatus().setVisibility(View.GONE);}
			} else {	
				// show screenshot notification
				if(message.isScreenShot()){
					getScreenshotView().setUserName(this,mUsername);
					getScreenshotView().setVisibility(View.VISIBLE);
				} else {getScreenshotView().setVisibility(View.GONE);}
					
				// show ping failed screen
				if(message.getMessageState()  == MessageState.FAILED){
					// The left button deletes the failed ping and closes; the right button retries
					// the upload and closes. Both use the captured message m.
					getPingFailedView().setVisibility(View.VISIBLE);
					getPingFailedView().onLeftButtonClick(new View.OnClickListener() {
						public void onClick(View v) {
							removePing(m);
							finish();
							Utils.setLeaveAnimation(mSherlockActivity);
						}
					});
					getPingFailedView().onRigthButtonClick(new View.OnClickListener() {
						
						public void onClick(View v) {
								retryPing(m);
								finish();
								Utils.setLeaveAnimation(mSherlockActivity);
							}
						});
						
				}else {
						getPingFailedView().setVisibility(View.GONE);}
				getFakeActionBar().setVisibility(View.VISIBLE);
				getDarkScreen().setVisibility(View.VISIBLE);
				getReplyToStatus().setVisibility(View.GONE);
			}

			
			// Bundle keys chosen per branch. Text and sticker use "is_failed_upload", while the
			// camera/gallery media branches use "is_failedupload". A branch that sets neither
			// leaves the key null.
			String screen_shot = null;
			String failed_upload = null;
			switch (message.getWidgetType()) {
			case TEXT:
				
				mFragment = new PingTextFragmentViewer();
				b.putString("message", message.getText());
				b.putString("message_body", message.getBody());
		        b.putBoolean("see_next", hasNext());
		        b.putBoolean("has_emojis", message.hasEmojiTags());
				// Reads the status bar height from the launching intent's extras, so this branch
				// needs the intent to carry an extras Bundle.
				b.putInt("statusBarHeight",getIntent().getExtras().getInt("status_height"));
				b.putString("packet_id", message.getPacketID());
				if(mTalkingWithJid != null)
					b.putString("talking_jid", mTalkingWithJid);
				
				screen_shot = "is_screenshot";
				failed_upload ="is_failed_upload";
				
				if(message.hasSongEntry()){
					b.putParcelable("song_entry", message.getSongEntry());
				}
				
				/*pings with colors for text*/
				
				handleColorPingsText(message, b);
				break;
			case BING:
				switch(message.getMessageType()){

				case IMAGE:
					// setImageMessageFragment is expected to fill mFragment, which the next lines
					// capture for the decode callback.
					setImageMessageFragment(b);

					final Cloud9Message finalBingMessage = mMessage;
					final C9IMSherlockFragment mFinalBingFragment = mFragment;
					// The runnable is created but not stored. Its run decodes the file named from
					// the media URI, keyed by packet ID, records the URI, deletes the
					// "/enc"-prefixed encrypted copy, and then notifies the fragment. Deleting
					// before notifying means the fragment is told only once the encrypted file is
					// gone.
					new GCDRunnable() {
						public void run() {
							EncryptUtils.decodeFile(EncryptUtils.getFileNameFromUri(finalBingMessage.getMediaUri()), finalBingMessage.getPacketID());
							mUriEndedDecoding.add(finalBingMessage.getMediaUri());
							EncryptUtils.deleteFile("/enc" + EncryptUtils.getFileNameFromUri(finalBingMessage.getMediaUri()));
							
							mFinalBingFragment.endedDecoding(finalBingMessage.getMediaUri());
						}
					};

					screen_shot = "is_screenshot";
					break;

				default:
					Log.e(TAG,"Unknown getWidgetType value");
				}
				handleColorPingsMedia(message, b);
				break;
			case GALLERY:
			case CAMERA:
				switch(message.getMessageType()){
					
				case VIDEO:
				{
					// Camera and gallery video share one viewer; the remote URL comes from
					// whichever subclass the widget type names.
					mFragment = new PingCameraVideoFragmentViewer(); 
					
					final Cloud9Message finalVideoMessage = message;
					final C9IMSherlockFragment mFinalVideoFragment = mFragment;
					new GCDRunnable() {
						public void run() {
							EncryptUtils.decodeFile(EncryptUtils.getFileNameFromUri(finalVideoMessage.getMediaUri()), finalVideoMessage.getPacketID());
							mUriEndedDecoding.add(finalVideoMessage.getMediaUri());
							EncryptUtils.deleteFile("/enc" + EncryptUtils.getFileNameFromUri(finalVideoMessage.getMediaUri()));
							
							mFinalVideoFragment.endedDecoding(finalVideoMessage.getMediaUri());
						}
					};
					
					b.putString("text", message.getText());
					b.putString("image", message.getMediaUri());
					b.putBoolean("extra_text_box_video_disabled", message.getMessagePingMediaTextDisableTextBox());
					// The cast matches the widget type check, so a CAMERA message must be a
					// CameraMessage and a GALLERY message a GalleryMessage.
					if(message.getWidgetType().equals(WidgetType.CAMERA)){
						b.putString("video_external",((CameraMessage)message).getRemoteMediaURL());
						
					}else if(message.getWidgetType().equals(WidgetType.GALLERY)){
						b.putString("video_external",((GalleryMessage)message).getRemoteMediaURL());
					}
					
					screen_shot = "is_screenshot";
					failed_upload ="is_failedupload";
					b.putString("talking_jid", mTalkingWithJid);
					b.putString("talking_name", mUsername);
					b.putString("message_id_image", message.getPacketID());
					b.putBoolean("see_next", hasNext());
	
				}
					break;
				case IMAGE:
	
					handleColorPingsMedia(message, b);
					setImageMessageFragment(b);
					
					final Cloud9Message finalImgMessage = mMessage;
					final C9IMSherlockFragment mFinalImgFragment = mFragment;
					new GCDRunnable() {
						public void run() {
							EncryptUtils.decodeFile(EncryptUtils.getFileNameFromUri(finalImgMessage.getMediaUri()), finalImgMessage.getPacketID());
							mUriEndedDecoding.add(finalImgMessage.getMediaUri());
							EncryptUtils.deleteFile("/enc" + EncryptUtils.getFileNameFromUri(finalImgMessage.getMediaUri()));
							mFinalImgFragment.endedDecoding(finalImgMessage.getMediaUri());
						}
					};
						
					screen_shot = "is_screenshot";
					failed_upload ="is_failedupload";
					b.putString("id_status_photo", message.getPacketID());
					if(message.hasSongEntry()){
						b.putParcelable("song_entry", message.getSongEntry());
					}
					break;
				default:
					Log.e(TAG,"Unknown CAMERA getMessageType() value");
					break;
					
				}
				
				handleColorPingsMedia(message, b);
				break;
			case STICKER:
				mFragment = new PingTextFragmentViewer();
				b.putString("message", message.getText());
				b.putString("message_body", message.getBody());
		        b.putBoolean("see_next", hasNext());
		        b.putBoolean("has_emojis", message.hasEmojiTags());
				b.putInt("statusBarHeight",getIntent().getExtras().getInt("status_height"));
				if(mTalkingWithJid != null)
					b.putString("talking_jid", mTalkingWithJid);
				// STICKER reuses the text viewer but also passes the whole StickerMessage, which
				// must be Parcelable for putParcelable.
				StickerMessage sm = (StickerMessage) message; 
				b.putParcelable("sticker_message", sm);
				b.putString("packet_id", message.getPacketID());

				screen_shot = "is_screenshot";
				failed_upload ="is_failed_upload";
				
				if(message.hasSongEntry()){
					b.putParcelable("song_entry", message.getSongEntry());
				}


				handleColorPingsText(message, b);
				
				break;
			case MUSIC_VIDEO:
				
				// The message is cast both to CameraMessage and to MusicVideoMessage below, so it
				// must be both or a ClassCastException is thrown.
				mFragment = new PingCameraVideoFragmentViewer();
				
				final Cloud9Message finalMessage = message;
				final C9IMSherlockFragment mFinalFragment = mFragment;
				new GCDRunnable() {
					public void run() {
						EncryptUtils.decodeFile(EncryptUtils.getFileNameFromUri(finalMessage.getMediaUri()), finalMessage.getPacketID());
						mUriEndedDecoding.add(finalMessage.getMediaUri());
						EncryptUtils.deleteFile("/enc" + EncryptUtils.getFileNameFromUri(finalMessage.getMediaUri()));
						mFinalFragment.endedDecoding(finalMessage.getMediaUri());
					}
				};
				
					b.putString("text", message.getText());
					b.putString("image", message.getMediaUri());
					b.putString("video_external",((CameraMessage)message).getRemoteMediaURL());
					b.putBoolean("extra_text_box_video_disabled",message.getMessagePingMediaTextDisableTextBox());
					if(mTalkingWithJid != null)
						b.putString("talking_jid", mTalkingWithJid);
					else
						Log.e(TAG, "mTalkingWithJid is null");
					
					b.putString("talking_name", mUsername);
					b.putBoolean("isMusicVideo", true);
					b.putString("message_id_image", message.getPacketID());
					
					screen_shot = "is_screenshot";
					failed_upload ="is_failedupload";
					
					MusicVideoMessage musicmessage = (MusicVideoMessage)message;
					
					String iTunesLink = musicmessage.getITunesLink();
					String TrackName = musicmessage.getTrackName();
					String artistName = musicmessage.getArtist();
					// Names longer than 30 characters are cut to 26 plus "...": a 31-character
					// artist becomes 29 characters, while one of exactly 30 is kept whole.
					if(artistName.length() > 30)
						artistName = artistName.substring(0,26) + "...";
					if(TrackName.length() > 30)
						TrackName = TrackName.substring(0,26) + "...";
					String artistId = musicmessage.getArtistId();
					b.putString("thumb_link",((MusicVideoMessage)message).getThumbLink());
					b.putString("itunes",iTunesLink);
					b.putString("artist",artistName);
					b.putString("artist_id",artistId);
					b.putString("track_name",TrackName);
					b.putBoolean("see_next", hasNext());

					handleColorPingsMedia(message, b);
				
			break;
			}
			// Runs for every type, after the switch, so the viewer always learns whether the
			// following ping plays sound.
			putNextPingHasSound(b);
			
			// The failed-upload flag is added only when the branch chose a key.
			b.putBoolean(screen_shot, message.isScreenShot());
			if(failed_upload != null)
				b.putBoolean(failed_upload, message.getMessageState() == MessageState.FAILED);
			
			// The fragment is replaced in ping_screen and recorded as current only when a branch
			// produced one.
			if (fm != null && mFragment != null) {
				mFragment.setArguments(b);

				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.ping_screen, mFragment);
				ft.commit();
				setCurrentFragment(mFragment);
			}
		}	
	
	 /**
	  * Reports whether another ping can be shown after this one. There must be more than one
	  * unread message, and the second one must not be PROCESSING or FAILED. For example, count 2
	  * with a FAILED second gives false, and count 1 gives false.
	  */
	 public boolean hasNext(){
			if (mChat.unreadMessageCount > 1) {
				final Cloud9Message msg = mChat.secondToReadMessage;
				// A missing second message is only logged; the method still answers true.
				if (msg == null) {
					Log.e(TAG, "We have unread messages but no secondToReadMessage is set!");
				} else {
					final MessageState state = msg.getMessageState();
					if (state == MessageState.PROCESSING
							|| state == MessageState.FAILED) {
						return false;
					}
				}		
				return true;
			}

			return false;

	 }

	 protected void putNextPingHasSound(Bundle b){
		 
		 // "second" is true only when the next message exists and is a video or carries a song
		 // entry; a missing next message gives false.
		 if(mChat.secondToReadMessage != null)
			if(mChat.secondToReadMessage.getMessageType() == MessageType.VIDEO || mChat.secondToReadMessage.hasSongEntry())
				 b.putBoolean("second", true);
			 else b.putBoolean("second", false);
		 else b.putBoolean("second", false);
 	 }
	 
	 /**
	  * Retries only uploadable messages, and only when the local media URI parses to a path whose
	  * file still exists. Otherwise nothing is started, even though the caller finishes the
	  * activity anyway.
	  */
	 protected void retryPing(final Cloud9Message message) {

			if ( message instanceof UploadableMessage )
			{
				UploadMessageDataTask uploadMessageTask = new UploadMessageDataTask(this, (UploadableMessage) message, true);
	        	
				String uri = ((UploadableMessage)message).getLocalMediaUri();
				if ( uri != null )
				{
					Uri uriFile = Uri.parse(uri);
	        		String path = uriFile.getPath();
	        		if ( path != null )
	        		{
	        			File pathFile = new File(path);
	        			if ( pathFile != null && pathFile.exists() )
	        			{
	        				// The path is re-parsed with java.net.URI, which throws
	        				// IllegalArgumentException for a string it cannot parse, even though
	        				// Uri.parse above accepted it.
	        				String filename = URI.create(((UploadableMessage)message).getLocalMediaUri()).getPath();
	        				uploadMessageTask.start(new String[]{ filename });
	        			}
	        		}
				}
				
			}
			
		}
	    /**
	     * Deletes the message through the content resolver; the failed-ping panel calls this
	     * before finishing.
	     */
	    protected void removePing(Cloud9Message message) {
	    	message.delete(getContentResolver());
	    }
	    
		@Override
		public void onBackPressed() {
			Log.d(TAG, "Back pressed activity");
			// The leave animation is set after super.onBackPressed so it applies to the finishing
			// transition; mExiting is raised last.
			super.onBackPressed();
			Utils.setLeaveAnimation(this);
			mExiting = true;
		}
		 
/* ========================= OVERRIDE  ======================== */
		
		@Override
		public void animateAndSeeNext(View v) {
			// The old fragment animates out first; the chat is then reloaded before setFragment so
			// hasNext and putNextPingHasSound see fresh unread data.
			getCurrentFragment().animateandSeeNext();
			mChat = loadChat();
			mMessage = getMessage();
			setFragment(mMessage);
			sendRead();		
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_enter_from_right_quick);
			getPingScreen().setAnimation(animation);
		}

		@Override
		public void reply(View view) {
			// Hands the current JID to MainActivity's composer and closes this reader.
			MainActivity.getInstance().activateComposerPagerWithJid(mTalkingWithJid);
			finish();
		}

		/**
		 * True when the account's own JID equals the message's chat JID. A null message JID gives
		 * false, but the account must have a JID.
		 */
		public boolean isMyMessage(Cloud9Message message){
			String myJid  = RegisterManager.getInstance().getAccount().getJid();
			String messageJid = message.getChatWithJid();
			
			if(myJid.equals(messageJid)){
				return true;
			}
			return false;
		}
		
		@Override
		public void markAsSeen() {
			// Marks the current message READED_BY_USER once. The only skipped case is the user's
			// own FAILED message, and a message already read is left alone.
			if (mMessage == null)
				return;
			
			final ContentResolver cr = getContentResolver();
			final MessageState state = mMessage.getMessageState();
			
			if (!mMessage.isMyMessage() || state != MessageState.FAILED ) {
				if ( state != MessageState.READED_BY_USER) {
						mMessage.setMessageState(MessageState.READED_BY_USER, cr);

						// The chat is saved and the read notice sent only when a chat is loaded,
						// so with no chat the state change stays local to the message.
						if (mChat != null) {
							mChat.save(cr);
						    sendRead();
						}
				}
				
			}
		}
		
		@Override
		public void downMovement() {}
/* ========================= //OVERRIDE  ======================== */		
		
		/* ***********************************************************************
		 * UI
		 * ***********************************************************************/
		private RelativeLayout getMainView(){
			// Each view getter looks its view up once and caches it in the field.
			if (mMainView == null)
				mMainView = (RelativeLayout) findViewById(R.id.main_holder);
			return mMainView;
		}
		
		/* ***********************************************************************
		 * HISTORY 
		 * ***********************************************************************/

		@Override
		public boolean getIsShowingHistory() {
			return mIsShowingHistory;
		}
		
		private View getPingScreen(){
			if(mPingScreen == null)
				mPingScreen = findViewById(R.id.ping_screen);
			return mPingScreen;
		}
		
		private PingFailedView getPingFailedView() {
			if (mPingFailedView == null)
				mPingFailedView = (PingFailedView) findViewById(R.id.ping_failed_view);
			return mPingFailedView;
		}
		private ScreenshotView getScreenshotView() {
			if (mScreenShootView == null)
				mScreenShootView = (ScreenshotView) findViewById(R.id.screenshot_view);
			return mScreenShootView;
		}
		private C9IMTextView getReplyToStatus() {
			if (mReplyToStatus == null)
				mReplyToStatus = (C9IMTextView) findViewById(R.id.reply2status_view);
			return mReplyToStatus;
		}
		private FakeActionBar getFakeActionBar() {
			// The back button listener is attached only on the first lookup, so repeated calls do
			// not add more listeners.
			if (mFakeActionBar == null) {
				mFakeActionBar = (FakeActionBar) findViewById(R.id.fake_action_bar);
				final ReadPingActivity activity = this;
				
				mFakeActionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.onBackPressed();
					}
				});
			}
			return mFakeActionBar;
		}
		private View getDarkScreen() {
			if (mDarkScreen == null)
				mDarkScreen = findViewById(R.id.dark_screen);
			return mDarkScreen;
		}
}
