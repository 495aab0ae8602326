/*
 * Shows one status post full screen inside the ReaderActivity frame, with like and comment
 * controls around it. onCreate binds TypingService and reads intent flags, and onStart loads the
 * Status24 from the content provider by the id and JID from the intent. onResume then builds a
 * viewer fragment that matches the message's widget and media type. A status the user sent that
 * failed gets a delete or retry panel instead of plain viewing. Like and comment counts are
 * re-read from the store whenever the observed status row changes, and the cursor carrying that
 * observer stays open until onDestroy.
 */
package to.typing.ui.status;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;

import org.jivesoftware.smack.util.StringUtils;

import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.core.UploadStatus24DataTask;
import to.typing.core.status24.Status24;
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
import to.typing.ui.ping.PingCameraVideoFragmentViewer;
import to.typing.ui.ping.PingTextFragmentViewer;
import to.typing.ui.ping.ReaderActivity;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.FakeActionBar;
import to.typing.ui.widgets.StatusFailedView;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.PingTemplate;
import to.typing.util.Utils;

public class ReadStatusActivity extends ReaderActivity {
	private static final String TAG = ReadStatusActivity.class.getName();

	/**
	 * Id of the shown status, read from the "status_message" extra; with mUser and mServer it keys
	 * every store lookup of this status.
	 */
	private long mStatusId;
	/**
	 * User and server halves of mTalkingWithJid, split at "@" in loadAllStatusMessages.
	 */
	private String mUser;
	private String mServer;
	private RelativeLayout numberOfLikesHolder;
	private RelativeLayout numberOfCommentsHolder;
	private RelativeLayout buttonLikeHolder;
	private RelativeLayout buttonCommentHolder;
	private View.OnClickListener mLikeClickListener;
	private View.OnClickListener mLikesClickListener;
	private View.OnClickListener mCommentClickListener;
	private ImageView buttonLike;
	private ImageView buttonComment;
	private C9IMTextView numberOfLikes;
	private C9IMTextView numberOfComments;
	/**
	 * Query over this status row, held open only to carry the content observer registered in
	 * setupActions.
	 */
	private Cursor mCursor;
	/**
	 * Most recently created instance, read by the static createDrawable for a theme color and by
	 * the leave animations run from click listeners.
	 */
	private static ReadStatusActivity myInstance = null;
	private Context mContext;
	/**
	 * Current status; updateLikesComments replaces it on every refresh, so counts and the liked
	 * flag follow the store.
	 */
	private Status24 mStatus;

	protected View mDarkScreen;
	protected StatusFailedView mStatusFailedView = null;
	protected FakeActionBar mFakeActionBar = null;

	/**
	 * Makes sure the fade task is started at most once, on the first fragment build that needs a
	 * timeout.
	 */
	private boolean topBarCreated = false;

	int mProgress = 0;
	int mTouchDiff = 0;
	private C9IMAsyncTask<Void, Void, Void> mFadeTask = null;

	/**
	 * Set from intent extras in onCreate; while either is true, onResume opens the likes or
	 * comments list straight away.
	 */
	private boolean showLikes = false;
	private boolean showComments = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before any listener or createDrawable can read it.
		myInstance = this;
		setContentView(R.layout.activity_read_status);

		mContext = getApplicationContext();
		mStatusFailedView = (StatusFailedView) findViewById(R.id.ping_failed_view);
		mFakeActionBar = (FakeActionBar) findViewById(R.id.fake_action_bar);

		final ReadStatusActivity activity = this;
		mFakeActionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.onBackPressed();
				Utils.setLeaveAnimation(myInstance);
			}
		});

		Intent intent = new Intent(this, TypingService.class);
		// Binding is asynchronous; mServConn from the parent receives the service once it
		// connects.
		bindService(intent, mServConn, Context.BIND_AUTO_CREATE);
		if (getIntent().hasExtra("is_mine_global")) {
			mIsMine = getIntent().getBooleanExtra("is_mine_global", false);
		}

		showLikes = getIntent().getBooleanExtra("status_show_likes", false);
		showComments = getIntent().getBooleanExtra("status_show_comments", false);
	}

	@Override
	public void onStart() {
		super.onStart();
		loadAllStatusMessages();
		loadStatusMessage();
	}

	@Override
	public void onResume() {
		super.onResume();

		// showComments picks the list, so with only showLikes set the likes list opens.
		if (showLikes || showComments) {
			launchExtraInfo(showComments);
		}

		setStatusFragment();
	}

	@Override
	public void onPause() {
		// Cleared here because opening the extra info screen pauses this one; without this, coming
		// back would open the list again.
		showLikes = false;
		showComments = false;

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Cancelled on stop and dropped, so a later build may start a new one.
		if (mFadeTask != null) {
			mFadeTask.cancel(true);
			mFadeTask = null;
		}

	}

	@Override
	protected void onDestroy() {
		// Closing the cursor also drops the observer registered on it.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		super.onDestroy();
	}

	private void launchExtraInfo(boolean showComments) {
		// The "status_message" extra must be present, since getExtras() is used without a check.
		long statusId = getIntent().getExtras().getLong("status_message");
		Intent listIntent = new Intent(getApplicationContext(), Status24ExtraInfoActivity.class);
		listIntent.putExtra("status_id", String.valueOf(statusId));
		listIntent.putExtra("status_jid", mTalkingWithJid);
		// true opens the comments list, false opens the likes list.
		listIntent.putExtra("is_comment", showComments);
		startActivity(listIntent);
	}

	/**
	 * When mStatus failed to load, mMessage keeps its previous value and only a warning is logged.
	 */
	public synchronized void loadStatusMessage() {
		if (mStatus == null) {
			Log.w(TAG, "mStatus is null");
		} else {
			mMessage = mStatus.getMessage();
		}
	}

	public void loadAllStatusMessages() {
		mStatusId = getIntent().getExtras().getLong("status_message");
		// The JID must contain "@", since index 1 is read; "name@host" gives mUser "name" and
		// mServer "host".
		String[] splittedJid = mTalkingWithJid.split("@");
		mUser = splittedJid[0];
		mServer = splittedJid[1];

		mStatus = Status24.loadFromCursor(String.valueOf(mStatusId), mUser, mServer);
		if (mStatus == null) {
			Log.e(TAG, "Couldn't load status with id " + mStatusId);
			// finish() only schedules the close, so onStart still goes on to call
			// loadStatusMessage, which then logs the null status.
			finish();
		}
	}

	private boolean isFailedStatus() {
		// Only the user's own failed statuses count; a failed incoming one is shown normally.
		return mMessage.getMessageState() == MessageState.FAILED && mMessage.isMyMessage();
	}

	public void setStatusFragment() {

		FragmentManager fm = getSupportFragmentManager();
		Bundle arguments = new Bundle();
		// Cleared so that each call builds a new viewer instead of reusing the old one.
		mFragment = null;

		// A failed own status shows the failure panel, the fake action bar and a dark overlay over
		// the viewer.
		if (isFailedStatus()) {
			mStatusFailedView.setVisibility(View.VISIBLE);
			// Left button deletes the message and its status rows, then leaves the screen.
			mStatusFailedView.onLeftButtonClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeStatus(mMessage);

					finish();
					Utils.setLeaveAnimation(myInstance);
				}
			});
			mStatusFailedView.onRigthButtonClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The retry is wrapped in an AutoRunnable, and the activity finishes right
					// after creating it without waiting for the upload.
					new AutoRunnable() {
						@Override
						public void run() {
							retryStatus(mMessage);
						}
					};

					finish();
					Utils.setLeaveAnimation(myInstance);
				}
			});

			mFakeActionBar.setVisibility(View.VISIBLE);
			getDarkScreen().setVisibility(View.VISIBLE);

		} else {
			mFakeActionBar.setVisibility(View.GONE);
			getDarkScreen().setVisibility(View.GONE);
		}

		// The failed-upload flag key depends on the viewer: text viewers read "is_failed_upload",
		// while camera, video and image viewers read "is_failedupload". Each case sets the key its
		// fragment expects.
		String failedUploadExtra = null;

		switch (mMessage.getWidgetType()) {
		case TEXT:
			mFragment = new PingTextFragmentViewer();
			arguments.putString("message", mMessage.getText());
			arguments.putString("message_body", mMessage.getBody());
			arguments.putBoolean("has_emojis", mMessage.hasEmojiTags());
			arguments.putInt("statusBarHeight", getIntent().getExtras().getInt("status_height"));
			arguments.putBoolean("see_next", hasNext());
			arguments.putString("status_id", mMessage.getPacketID());
			arguments.putBoolean("is_mine", mIsMine);
			arguments.putBoolean("do_fade", doTextFade());
			arguments.putString("packet_id", mMessage.getPacketID());
			arguments.putString("talking_jid", mTalkingWithJid);
			failedUploadExtra = "is_failed_upload";
			handleColorPingsText(mMessage, arguments);
			break;
		case BING:
		case GALLERY:
		case CAMERA:
			// Bing, gallery and camera widgets share one path, split by media type.
			switch (mMessage.getMessageType()) {
			case VIDEO:
				mFragment = new PingCameraVideoFragmentViewer();
				arguments.putString("text", mMessage.getText());
				arguments.putString("image", mMessage.getMediaUri());
				arguments.putBoolean("extra_text_box_video_disabled", mMessage.getMessagePingMediaTextDisableTextBox());
				// The remote URL is read through the class matching the widget type; a bing video
				// gets no "video_external" entry.
				if (mMessage.getWidgetType().equals(WidgetType.CAMERA)) {
					arguments.putString("video_external", ((CameraMessage) mMessage).getRemoteMediaURL());
				} else if (mMessage.getWidgetType().equals(WidgetType.GALLERY)) {
					arguments.putString("video_external", ((GalleryMessage) mMessage).getRemoteMediaURL());
				}
				arguments.putString("talking_jid", mTalkingWithJid);
				arguments.putBoolean("is_status_camera", true);
				arguments.putBoolean("see_next", hasNext());
				arguments.putBoolean("do_timeout", doTimeout());
				arguments.putBoolean("is_mine_video", mIsMine);
				arguments.putString("message_id_image", mMessage.getPacketID());
				failedUploadExtra = "is_failedupload";

				break;
			case IMAGE:
				setImageMessageFragment(arguments);
				arguments.putBoolean("is_status_camera", true);
				arguments.putBoolean("is_mine_media", mIsMine);
				arguments.putBoolean("do_timeout", doTimeout());
				arguments.putString("id_status_photo", mMessage.getPacketID());
				arguments.putString("path_image", mMessage.getMediaUri());
				failedUploadExtra = "is_failedupload";
				break;
			default:
				Log.e("ERROR", "SHOULD NOT PASS HERE");
				break;
			}
			handleColorPingsMedia(mMessage, arguments);
			break;
		case STICKER:
			mFragment = new PingTextFragmentViewer();
			arguments.putString("message", mMessage.getText());
			arguments.putString("message_body", mMessage.getBody());
			arguments.putBoolean("see_next", hasNext());
			arguments.putBoolean("has_emojis", mMessage.hasEmojiTags());
			arguments.putInt("statusBarHeight", getIntent().getExtras().getInt("status_height"));
			// Sticker widgets are StickerMessage instances and are passed whole as a Parcelable.
			StickerMessage sm = (StickerMessage) mMessage;
			arguments.putParcelable("sticker_message", sm);
			arguments.putBoolean("is_mine", mIsMine);
			arguments.putBoolean("do_fade", doTextFade());
			arguments.putString("status_id", mMessage.getPacketID());
			arguments.putString("packet_id", mMessage.getPacketID());

			arguments.putString("talking_jid", mTalkingWithJid);
			failedUploadExtra = "is_failed_upload";
			handleColorPingsText(mMessage, arguments);
			break;
		case MUSIC_VIDEO:
			mFragment = new PingCameraVideoFragmentViewer();
			arguments.putString("text", mMessage.getText());
			arguments.putString("image", mMessage.getMediaUri());
			arguments.putString("video_external", ((CameraMessage) mMessage).getRemoteMediaURL());
			arguments.putString("talking_jid", mTalkingWithJid);
			arguments.putBoolean("isMusicVideo", true);
			arguments.putString("thumb_link", ((MusicVideoMessage) mMessage).getThumbLink());
			arguments.putString("itunes", ((MusicVideoMessage) mMessage).getITunesLink());
			arguments.putBoolean("is_status_camera", true);
			arguments.putBoolean("see_next", hasNext());
			arguments.putBoolean("is_mine_video", mIsMine);
			arguments.putBoolean("do_timeout", doTimeout());
			arguments.putString("message_id_image", mMessage.getPacketID());
			arguments.putBoolean("extra_text_box_video_disabled", mMessage.getMessagePingMediaTextDisableTextBox());
			String artistName = ((MusicVideoMessage) mMessage).getArtist();
			String trackName = ((MusicVideoMessage) mMessage).getTrackName();
			// Names over 30 characters keep their first 26 plus "..."; a 40-character artist
			// becomes 29 characters, while 30 or fewer stay unchanged.
			if (artistName != null && artistName.length() > 30) {
				artistName = artistName.substring(0, 26) + "...";
			}
			if (trackName != null && trackName.length() > 30) {
				trackName = trackName.substring(0, 26) + "...";
			}
			arguments.putString("artist", artistName);
			arguments.putString("track_name", trackName);
			failedUploadExtra = "is_failedupload";
			handleColorPingsMedia(mMessage, arguments);
			break;
		default:
			break;
		}

		// Set after the switch so that the one flag lands under whichever key the chosen case
		// picked.
		arguments.putBoolean(failedUploadExtra, isFailedStatus());

		if (fm != null) {
			// Arguments must be attached before the transaction so the fragment sees them when it
			// is created.
			mFragment.setArguments(arguments);
			FragmentTransaction ft = fm.beginTransaction();

			ft.replace(R.id.ping_screen2, mFragment);
			ft.commit();

			// The fade task starts only on the first build where doTimeout allows it, tracked by
			// topBarCreated.
			if (!topBarCreated && doTimeout()) {
				if (mFadeTask != null) {
					mFadeTask.start();
				}

				topBarCreated = true;
			}

			// Registers the new viewer with the parent so later calls act on the shown fragment.
			setCurrentFragment(mFragment);
		}
	}

	/**
	 * Reply intents are ignored on this screen.
	 */
	@Override
	public void treatReplyIntent(Intent intent) {
	}

	/**
	 * Retries uploading a failed status.
	 */
	protected void retryStatus(Cloud9Message message) {
		ContentResolver cr = getContentResolver();
		// The server comes from the user's own account JID, since only statuses the user sent are
		// retried.
		String server = StringUtils.parseServer(RegisterManager.getInstance().getAccount().getJid());
		Cursor cursor = cr.query(Status24Contract.CONTENT_URI, null, "status_id=? AND server =?",
				new String[] { message.getPacketID(), server }, null);

		if (cursor.moveToFirst()) {
			Status24 status = Status24.loadFromCursor(cursor, cr);
			UploadStatus24DataTask task = new UploadStatus24DataTask(this, status, false);
			task.setCanPost(true);

			// Uploadable messages are reset to PROCESSING with upload status NONE and saved before
			// the upload, so the store no longer shows them as failed; the upload restarts from
			// the local media file path.
			if (message instanceof UploadableMessage) {
				message.setMessageState(MessageState.PROCESSING, null);
				((UploadableMessage) message).setUploadStatus(UploadableMessage.UploadStatus.NONE);
				status.save(cr, true);
				if (message.getLocalMediaUri() != null) {
					Uri uri = Uri.parse(message.getLocalMediaUri());
					task.start(uri.getPath());
				} else {
					Log.e(TAG, "Can't retry status, local media is null");
				}
			} else {
				// Other messages, such as text, are posted again without a file.
				task.start();
			}

		} else {
			Log.w(TAG, "Couldn't load Status for retry");
		}

		// Closed in both branches, including when no row matched.
		cursor.close();
	}

	protected void removeStatus(Cloud9Message message) {
		// Removes the message through its own delete, then every Status24 row with that status id
		// on any server.
		message.delete(getContentResolver());
		Uri uri = Status24Contract.CONTENT_URI;
		int deleted = getContentResolver().delete(uri, "status_id=?", new String[] { message.getPacketID() });
		Log.d(TAG, "Deleted " + String.valueOf(deleted) + " Status");
	}

	@Override
	public void animateAndSeeNext(View v) {
		Log.d("PINGTEXT", "See Next Acitivy");
		// Only a screen opened from the status list reloads and rebuilds the viewer here.
		if (getIntent().hasExtra("came_from_status")) {
			loadStatusMessage();
			setStatusFragment();
		}
		// A do-nothing animation keeps the ping screen in place while the fragment is swapped.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_do_nothing);
		getPingScreen().setAnimation(animation);
		Log.d("PINGTEXT", "End See Next Acitivy");
	}

	/**
	 * Builds a progress-style layer: a left-anchored horizontal ClipDrawable in the theme's
	 * primary color under a transparent fill. The clip's level, from 0 to 10000, sets how much of
	 * the width is painted; for example, level 2500 fills the left quarter. The color comes from
	 * myInstance, so an instance must already exist.
	 */
	public static Drawable createDrawable(Context context) {
		ShapeDrawable shape = new ShapeDrawable();
		shape.getPaint().setStyle(Paint.Style.FILL);
		shape.getPaint().setColor(context.getResources().getColor(R.color.transparent));

		ShapeDrawable shapeD = new ShapeDrawable();
		shapeD.getPaint().setStyle(Paint.Style.FILL);
		shapeD.getPaint().setColor(Utils.getColorFromTheme(myInstance, R.attr.theme_ColorPrimary));

		ClipDrawable clipDrawable = new ClipDrawable(shapeD, Gravity.LEFT, ClipDrawable.HORIZONTAL);

		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {

		clipDrawable, shape });

		return layerDrawable;
	}

	@Override
	public void markAsSeen() {
		if (this.mMessage != null) {
			ContentResolver cr = getContentResolver();
			MessageState state = this.mMessage.getMessageState();

			// Skips only the user's own failed status; every other message is marked read once.
			if (!this.mMessage.isMyMessage() || state != MessageState.FAILED) {
				if (state != MessageState.READED_BY_USER) {
					this.mMessage.setMessageState(MessageState.READED_BY_USER, cr);

					String msgChatWith = this.mMessage.getChatWithJid();
					// Finds this message's unread Status24 row by username, server, packet id and
					// unread "1", taking at most one row.
					String[] params = new String[] { 
							StringUtils.parseName(msgChatWith), StringUtils.parseServer(msgChatWith), this.mMessage.getPacketID(), "1" };
					Cursor cursor = cr.query(Status24Contract.CONTENT_URI, null,
							"username=? AND server=? AND message=? AND unread=?", params,
							"message ASC LIMIT 1");
					if (cursor.moveToFirst()) {
						Status24 status = Status24.loadFromCursor(cursor, cr);
						// Clears the unread flag on the status row as well, so status lists stop
						// showing it as new.
						status.setIsUnread(false);
						status.save(cr);
					}
					cursor.close();
				}
			}

		}
	}

	private boolean doTimeout() {
		boolean timeout = false;
		// Viewers get a fade or timeout only for other users' statuses; for the user's own
		// statuses the result is false.
		return timeout && (!mIsMine);
	}

	@Override
	public boolean doTextFade() {
		// Text fading follows the same rule as the media timeout.
		return doTimeout();
	}

	public void setupActions(int animDuration) {
		RelativeLayout actions = (RelativeLayout) this.findViewById(R.id.actions);
		// The user cannot like or comment on their own status, so the action bar is hidden.
		if (actions != null && this.mIsMine) {
			actions.setVisibility(View.GONE); // can't like or comment your own message
		} else {
			mCommentClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					launchExtraInfo(true);
				}
			};
			mLikesClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					launchExtraInfo(false);
				}
			};
			mLikeClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A like is posted only when the manager exists; the counts are then re-read
					// at once rather than waiting for the observer.
					final Status24Manager managerInstance = Status24Manager.getInstance();
					if (managerInstance != null) {
						managerInstance.handlePostLikeStatus24ExtraInfo(mContext, mStatus);
						updateLikesComments();
					}
				}
			};

			numberOfComments = (C9IMTextView) this.findViewById(R.id.commentsNumber);
			numberOfCommentsHolder = (RelativeLayout) this.findViewById(R.id.commentsNumber_holder);
			numberOfComments.setOnClickListener(mCommentClickListener);
			numberOfCommentsHolder.setOnClickListener(mCommentClickListener);

			numberOfLikes = (C9IMTextView) this.findViewById(R.id.likesNumber);
			numberOfLikesHolder = (RelativeLayout) this.findViewById(R.id.likesNumber_holder);
			numberOfLikes.setOnClickListener(mLikesClickListener);
			numberOfLikesHolder.setOnClickListener(mLikesClickListener);

			buttonLike = (ImageView) this.findViewById(R.id.likeButton);
			buttonLikeHolder = (RelativeLayout) this.findViewById(R.id.likeButton_holder);
			buttonLike.setOnClickListener(mLikeClickListener);
			buttonLikeHolder.setOnClickListener(mLikeClickListener);

			buttonComment = (ImageView) this.findViewById(R.id.commentsButton);
			buttonCommentHolder = (RelativeLayout) this.findViewById(R.id.commentsButton_holder);
			buttonComment.setOnClickListener(mCommentClickListener);
			buttonCommentHolder.setOnClickListener(mCommentClickListener);

			updateLikesComments();

			// The action bar fades in over the given duration in milliseconds.
			ObjectAnimator.ofFloat(actions, "alpha", 0f, 1f).setDuration(animDuration).start();

			// The Handler binds to the looper of the thread calling setupActions, and onChange
			// runs there.
			ContentObserver mObserver = new ContentObserver(new Handler()) {

				@Override
				public void onChange(boolean selfChange) {
					updateLikesComments();
					super.onChange(selfChange);
				}
			};
			// Cursor over this status row; it must stay open for the observer to keep firing,
			// which is why it is kept in mCursor.
			mCursor = this.getContentResolver().query(Status24Contract.CONTENT_URI, null,
					"status_id =? AND username =? AND server =?",
					new String[] { String.valueOf(mStatusId), mUser, mServer }, null);

			mCursor.registerContentObserver(mObserver);
		}

	}

	private void updateLikesComments() {
		// Reloads the status from the store on each call, so the counts and the liked flag reflect
		// the latest row.
		mStatus = Status24.loadFromCursor(String.valueOf(mStatusId), mUser, mServer);

		if (mStatus != null) {
			
			if (numberOfComments != null) {
				numberOfComments.setText(String.valueOf(mStatus.getCommentsCount()));
			}

			if (numberOfLikes != null) {
				numberOfLikes.setText(String.valueOf(mStatus.getLikesCount()));
			}

			// Shadowed icons and text are used for any video, and for stickers or text with a
			// template background not named "Default"; a text status on the "Default" template
			// keeps the plain look.
			boolean isToUseShadowCommentsLikes = false;
			Cloud9Message message = mStatus.getMessage();
			if (message != null) {
				MessageType msgType = message.getMessageType();
				// is a movie
				if (msgType == MessageType.VIDEO) {
					isToUseShadowCommentsLikes = true;
				// is a sticker
				} else if(msgType == MessageType.IMAGE && message.getWidgetType() == WidgetType.STICKER){
					if(message.hasTemplateBackground()){
						PingTemplate pt = PingTemplate.getPingTemplateByName(message.getMessagePingTextTemplate());
						if (!pt.getName().equals("Default")) {
							isToUseShadowCommentsLikes = true;
						}
					}
				// is a pingwall message
				} else if (msgType == MessageType.TEXT && message.hasTemplateBackground()) {
					PingTemplate pt = PingTemplate.getPingTemplateByName(message.getMessagePingTextTemplate());
					if (!pt.getName().equals("Default")) {
						isToUseShadowCommentsLikes = true;
					}

				}
				
				// Colors and icons come from theme attributes, so they follow the current theme.
				int colorLikesCommentsText;
				Drawable commentDrawable;
				Drawable likeDrawable;
				
				if(isToUseShadowCommentsLikes){
					colorLikesCommentsText = Utils.getColorFromTheme(this, R.attr.theme_ColorStatusListLikeCommentTextShadow);
					commentDrawable = Utils.getDrawableFromTheme(this, R.attr.theme_DrawableStatusListCommentShadow);
					if (mStatus.isLikedByMe()) {
						likeDrawable =  Utils.getDrawableFromTheme(this, R.attr.theme_DrawableStatusListLikeSelectedShadow);
					} else {
						likeDrawable =  Utils.getDrawableFromTheme(this, R.attr.theme_DrawableStatusListLikeUnselectedShadow);
					}
				} else {
					colorLikesCommentsText = Utils.getColorFromTheme(this, R.attr.theme_ColorStatusListLikeCommentText);
					commentDrawable = Utils.getDrawableFromTheme(this, R.attr.theme_DrawableStatusListComment);
					if (mStatus.isLikedByMe()) {
						likeDrawable =  Utils.getDrawableFromTheme(this, R.attr.theme_DrawableStatusListLikeSelected);
					} else {
						likeDrawable =  Utils.getDrawableFromTheme(this, R.attr.theme_DrawableStatusListLikeUnselected);
					}
				}
				
				buttonComment.setImageDrawable(commentDrawable);
				buttonLike.setImageDrawable(likeDrawable);
				
				numberOfComments.setTextColor(colorLikesCommentsText);
				numberOfLikes.setTextColor(colorLikesCommentsText);
			}
		}
	}

	private View getPingScreen() {
		// Looked up once and cached on first use.
		if (mPingScreen == null) {
			mPingScreen = findViewById(R.id.ping_screen2);
		}

		return mPingScreen;
	}

	private View getDarkScreen() {
		// Looked up once and cached, since setStatusFragment toggles it on every build.
		if (mDarkScreen == null) {
			mDarkScreen = findViewById(R.id.dark_screen);
		}

		return mDarkScreen;
	}

}
