/*
 * Fragment form of the ping reader: onActivityCreated reads the contact's JID from the host
 * activity's intent, and loadChat and getMessage query the content providers for that chat and its
 * messages one row at a time. getMessage keeps mMessagesCursor open between calls, steps it
 * forward and re-queries when it is exhausted. setImageMessageFragment and the handleColorPings
 * methods build viewer arguments from the current message. All provider and animation calls go
 * through getActivity(), so they need the fragment attached; onDestroy removes the connection
 * listener and closes both cursors.
 */
package to.typing.ui.ping;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;

import to.typing.App;
import to.typing.Log;
import to.typing.TypingService;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.PingMessageContract;
import to.typing.core.ping.PingChat;
import to.typing.core.user.User;
import to.typing.core.widgets.CameraMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.GalleryMessage;
import to.typing.core.widgets.UploadableMessage;
import to.typing.ui.widgets.C9IMSherlockFragment;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.FakeActionBar;
import to.typing.ui.widgets.MuFragment;
import to.typing.ui.widgets.PingFailedView;
import to.typing.ui.widgets.ScreenshotView;
import to.typing.util.GCD;
import to.typing.util.Utils;

public abstract class ReaderFragment extends MuFragment {

	private static final String TAG = ReaderFragment.class.getSimpleName();

	/** Messages and status initializing */
	public static final String EXTRA_TALKING_WITH_JID = "jid";
	public static final String EXTRA_STATUS_ID = "status_message";
	public static final String EXTRA_SHOW_COMMENTS = "status_show_comments";
	public static final String EXTRA_SHOW_LIKES = "status_show_likes";
	public static final String EXTRA_IS_MINE = "is_mine_global";
	public static final String EXTRA_CAME_FROM_STATUS = "came_from_status";
	public static final String EXTRA_STATUS_BAR_HEIGHT = "status_height";

	public View mPingScreen;
	protected View mDarkScreen;

	public PingChat mChat;
	public Cloud9Message mMessage;

	/**
	 * Owned by this fragment: getMessage advances, closes and replaces it, and onDestroy closes
	 * what remains. Null means no open query or an empty last result.
	 */
	public Cursor mMessagesCursor;
	/**
	 * Not opened in this class; onDestroy closes it if a subclass has set it.
	 */
	public Cursor mStatusCursor;

	/**
	 * Cached contact for mTalkingWithJid; null until a lookup succeeds, and treatReplyIntent does
	 * nothing while it is null.
	 */
	private User user = null;

	protected boolean mExiting = false;
	public boolean mIsMine = false;

	public String mTalkingWithJid;
	/**
	 * Name sent as talking_name: the real name when non-empty, otherwise the username, or empty
	 * when no User matches.
	 */
	public String mUsername;
	

	/** Service and Connection */
	protected TypingService mService = null;
	/**
	 * Replaced by mConCreatList whenever a new connection is created.
	 */
	protected Connection mConnection = null;

	protected FakeActionBar mFakeActionBar = null;
	protected ScreenshotView mScreenShootView = null;
	protected C9IMTextView mReplyToStatus = null;
	protected PingFailedView mPingFailedView = null;

	public C9IMSherlockFragment mFragment;
	
	/**
	 * The JID comes from the host activity's intent rather than fragment arguments, so the
	 * activity must be launched with EXTRA_TALKING_WITH_JID. The listener is registered here and
	 * removed in onDestroy.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Utils.setActivityInFullscreen(getActivity());

		App.addConnectionCreationListener(mConCreatList);

		//Extracting Info
		mTalkingWithJid = getActivity().getIntent().getStringExtra(EXTRA_TALKING_WITH_JID);

		// Builds a runnable whose run() looks up the User for mTalkingWithJid and derives
		// mUsername; the JID must already be read, as it is on the line above.
		new GCD.GCDRunnable() {

			@Override
			public void run() {
				user = User.findByJid(mTalkingWithJid);
				mUsername = "";
				// No matching user leaves mUsername empty and user null.
				if (user != null) {
					if (user.getRealName() != null
							&& user.getRealName().length() > 0) 
						mUsername = user.getRealName();
					else 
						mUsername = user.getUsername();
				}
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Looks up the chat row whose chat_with equals mTalkingWithJid and builds a PingChat from the
	 * first match, or returns null; the cursor is closed on both paths.
	 */
	public PingChat loadChat() {
		PingChat chat = null;
		Cursor chatCursor = getActivity().getContentResolver().query(PingChatContract.CONTENT_URI, null, "chat_with = ?", new String[] { mTalkingWithJid }, null);
		if (chatCursor.moveToFirst()) {
			chat = PingChat.loadFromCursor(chatCursor, getActivity());
		}
		chatCursor.close();
		return chat;
	}

	/**
	 * Returns the next message or null when none remain. A cursor that can still advance yields
	 * its next row; an exhausted or absent one is closed and replaced by a fresh query positioned
	 * on its first row. Needs mChat loaded. Example: three unviewed rows give rows 0, 1 and 2 on
	 * three calls; the fourth call re-queries and sees whatever rows still match.
	 */
	public Cloud9Message getMessage() {
		Cloud9Message message = null;
		if (mMessagesCursor == null || !mMessagesCursor.moveToNext()) {
			if (mMessagesCursor != null) {
				mMessagesCursor.close();
			}

			// Failed-send mode only when the chat has failed sends and zero unread: the user's own
			// messages whose state is FAILED or whose local_params contain the upload FAILED
			// status, oldest first.
			if (mChat.mHasFailedSentMessages && mChat.unreadMessageCount == 0) {
				mMessagesCursor = getActivity().getContentResolver().query(PingMessageContract.CONTENT_URI,
						null,
						"chat_with_jid=? AND (message_state=? OR local_params LIKE ?) AND is_my_message=?",
						new String[] { mTalkingWithJid, Cloud9Message.MessageState.FAILED.toString(), "%" + UploadableMessage.UploadStatus.FAILED.toString() + "%", "1" }, "created_at"
						+ " ASC");
			}
			else {
				// Otherwise all messages from this contact with count_as_viewed still 0, oldest
				// first.
				mMessagesCursor = getActivity().getContentResolver().query(PingMessageContract.CONTENT_URI, null, "chat_with_jid=? AND "
						+ "count_as_viewed=?", new String[] { mTalkingWithJid, "0" },
						"created_at" + " ASC");
			}
			// Empty result: close, null the cursor and return null, so the next call queries
			// again.
			if (!mMessagesCursor.moveToFirst()) {
				mMessagesCursor.close();
				mMessagesCursor = null;
			}
		}
		if (mMessagesCursor != null) {
			message = Cloud9Message.loadPingFromCursor(mMessagesCursor);
			Log.d(TAG, "Message loaded from cursor " + message.getBody());
		}
		return message;

	}

	/**
	 * Fragment Manager methods
	 */
	public void setImageMessageFragment(Bundle args) {

		// Requires mMessage. This only creates the viewer into mFragment and fills args; nothing
		// here attaches it.
		final float pingPreviewTime = mMessage.getMessagePingPreviewTime();
		mFragment = new PingCameraImageFragmentViewer();

		args.putString("text", mMessage.getText());
		args.putString("image", mMessage.getMediaUri());
		args.putFloat("show", pingPreviewTime);
		args.putString("talking_jid", mTalkingWithJid);
		// hasNext() is false unless a subclass overrides it.
		args.putBoolean("see_next", hasNext());
		args.putString("talking_name", mUsername);
		args.putBoolean("text_box_disabled", mMessage.getMessagePingMediaTextDisableTextBox());

		// image_external is set only for camera and gallery messages, each cast matching the type
		// checked; other types omit it.
		if (mMessage.getWidgetType().equals(Cloud9Message.WidgetType.CAMERA)) {
			args.putString("image_external", ((CameraMessage) mMessage).getRemoteMediaURL());
		} else if (mMessage.getWidgetType().equals(Cloud9Message.WidgetType.GALLERY)) {
			args.putString("image_external", ((GalleryMessage) mMessage).getRemoteMediaURL());
		}
	}

	public void reply(View v) {
		//send message intent
	}

	/**
	 * Starts the reply intent addressed to this contact with CLEAR_TOP and SINGLE_TOP, so an
	 * existing target instance receives it. Unlike the activity version it leaves the host
	 * activity running. Does nothing when user is unresolved or nameless.
	 */
	public void treatReplyIntent(Intent intent) {
		if (user != null && user.getName() != null) {
			intent.putExtra(EXTRA_TALKING_WITH_JID, mTalkingWithJid);
			intent.putExtra("name", user.getName());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("from_beggining", true);
			startActivity(intent);
			Utils.setEnterAnimation(getActivity());
		}
	}

	/** ----------------- Listeners ------------------ */
	public ConnectionCreationListener mConCreatList = new ConnectionCreationListener() {
		@Override
		public void connectionCreated(Connection connection) {
			mConnection = connection;
		}
	};

	/**
	 * Holds TypingService while bound and null otherwise; this fragment never unbinds it, so
	 * whoever binds with it must unbind.
	 */
	public ServiceConnection mServConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((TypingService.LocalBinder) service).getService();
		}
	};

	/** ----------------- Ciclo de vida da activity ------------------ */

	@Override
	public void onDestroy() {
		super.onDestroy();
		Connection.removeConnectionCreationListener(mConCreatList);
		if (mMessagesCursor != null) {
			mMessagesCursor.close();
		}
		if (mStatusCursor != null) {
			mStatusCursor.close();
		}

		// Only a request to the runtime; collection is not guaranteed.
		System.gc();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reports the back key as handled without acting on it, and every other key as unhandled;
		// the host must call this for it to have any effect.
		boolean edited = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			break;

		default:
			edited = false;
			break;
		}

		return edited;
	}

	public void markAsSeen() {	}

	public void animateAndSeeNext(View v) {	}

	/**
	 * Copies text-ping styling into args: string keys only when non-null, so receivers must
	 * default absent keys, while both boolean flags are always written.
	 */
	public void handleColorPingsText(Cloud9Message toMessage, Bundle args) {
		if(toMessage.getMessagePingTextBGColor() != null)
			args.putString("bg_color", toMessage.getMessagePingTextBGColor());
		args.putBoolean("use_dark_text", toMessage.getMessagePingTextUseDarkText());
		args.putBoolean( "use_dark_font", toMessage.getMessagePingMediaTextEnableBlackFont());
		if(toMessage.getMessagePingTextAlignment() != null)
			args.putString("text_alignment",toMessage.getMessagePingTextAlignment());
		if(toMessage.getMessagePingTextFont() != null)
			args.putString("text_font", toMessage.getMessagePingTextFont());
		if(toMessage.getMessagePingTextFontSize() != null)
			args.putString("text_size", toMessage.getMessagePingTextFontSize());
		// The template is read only when a template background exists; "Wizard" is matched exactly
		// and case-sensitively.
		if(toMessage.hasTemplateBackground()) {
			String template = toMessage.getMessagePingTextTemplate();
			args.putString("template", template);
			// the wizard template fades its text in
			if(template.equals("Wizard")) {
				args.putBoolean("do_fade", true);
			}
		}
	}

	/**
	 * Like handleColorPingsText, plus media text placement. Rotation, scale, x/y position and
	 * image_filter are always written, possibly as null; text_template only when non-null. No
	 * template or do_fade keys are set.
	 */
	public void handleColorPingsMedia(Cloud9Message toMessage, Bundle args) {
		if(toMessage.getMessagePingTextBGColor() != null)
			args.putString("bg_color", toMessage.getMessagePingTextBGColor());
		args.putBoolean("use_dark_text", 
				toMessage.getMessagePingTextUseDarkText());
		args.putBoolean("use_dark_font", 
				toMessage.getMessagePingMediaTextEnableBlackFont());
		if(toMessage.getMessagePingTextAlignment() != null)
			args.putString("text_alignment", 
					toMessage.getMessagePingTextAlignment());
		if(toMessage.getMessagePingTextFont() != null)
			args.putString("text_font", 
					toMessage.getMessagePingTextFont());
		if(toMessage.getMessagePingTextFontSize() != null)
			args.putString("text_size", 
					toMessage.getMessagePingTextFontSize());
		if(toMessage.getMessagePingTextFontSize() != null)
		args.putString("text_size", 
				toMessage.getMessagePingTextFontSize());
		
		args.putString("text_rotation", 
				toMessage.getMessagePingMediaTextRotationDegrees());
		args.putString("text_scale", 
				toMessage.getMessagePingMediaTextScale());
		args.putString("text_positionx", 
				toMessage.getMessagePingMediaTextRelativePositionX());
		args.putString("text_positiony", 
				toMessage.getMessagePingMediaTextRelativePositionY());
		
		if(toMessage.getMessagePingMediaTextTemplate() != null)
		args.putString("text_template", 
				toMessage.getMessagePingMediaTextTemplate());
		
		args.putString("image_filter", 
				toMessage.getMessagePingMediaFilter());
	}

	/**
	 * Constant true here; subclasses may override.
	 */
	public boolean doTextFade() {
		return true;
	}

	/**
	 * @return the mTalkingWithJid
	 */
	protected String getJid() {
		return mTalkingWithJid;
	}
	
	/**
	 * 
	 * @return the instance of User for the talking jid
	 */
	protected User getUser() {
		// Lazy lookup: a null result is not cached, so each call repeats the query until a User is
		// found.
		if (user == null) {
			user = User.findByJid(getJid());
		}
		return user;
	}

	public void downMovement() {	}

	public void loadPopUp(String tag) { }

	public boolean getIsShowingHistory() {
		return false;
	}

	/**
	 * GETTERS AND SETTERS
	 */

	public C9IMSherlockFragment getCurrentFragment() {
		return mCurrentFragment;
	}

	public void setCurrentFragment(C9IMSherlockFragment f) {
		mCurrentFragment = f;
	}

	/**
	 * Target of onClick; must be set before clicks arrive, as onClick dereferences it unchecked.
	 */
	private C9IMSherlockFragment mCurrentFragment = null;

	/**
	 * Listener for  fragment views
	 */
	public void onClick(View v) {
		mCurrentFragment.onClick(v);
	}
	

	/**
	 * Default: nothing further, which feeds see_next as false.
	 */
	public boolean hasNext() {
		return false;
	}

	/**
	 * Empty hooks matching the activity reader's callbacks; subclasses supply behaviour.
	 */
	public void goToNext() { }

	public void setMediaProgress(float progress) { }
}
