/*
 * Runs the app's main screen: a main pager of settings, status list and conversations, kept in
 * step with a hidden TabHost and a fake action bar whose icons slide and scale as pages scroll,
 * plus a full-screen composer pager (camera, placeholder, image composer) and an auxiliary
 * music-video pager laid over it. Launch and notification intents set the static MAIN_TAB and
 * per-tab extras through checkNotificationInfo, and onCreate and onResume then switch to that tab,
 * so the intent must be read first. Media shared from other apps arrives as line-per-path files in
 * private storage, becomes messages and is handed to MucAddPeople, and messages handed back with a
 * room jid through onNewIntent are sent to that room. Picker results return through
 * onActivityResult and are routed to composer fragments found through their static getInstance,
 * while a cursor loader and Status24Manager callbacks keep the chat and status badges current.
 */
package to.typing.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.readystatesoftware.viewbadger.BadgeView;

import io.lqd.sdk.Liquid;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import to.typing.Config;
import to.typing.App;
import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.Cloud9imDatabase;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.UploadMessageDataTask;
import to.typing.core.ping.PingChat;
import to.typing.core.status24.Status24;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.AudioMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.GalleryMessage;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.core.widgets.UploadableMessage;
import to.typing.core.widgets.WidgetManager;
import to.typing.core.widgets.YoutubeMessage;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.ui.cloud.videos.api.YouTubeSearchVideoResult;
import to.typing.ui.conversation.ConversationFragment;
import to.typing.ui.me.UserSettingsFragment;
import to.typing.ui.muc.MucAddPeople;
import to.typing.ui.muc.MucNameRoom;
import to.typing.ui.ping.PingComposer;
import to.typing.ui.ping.PingComposerVideo;
import to.typing.ui.ping.PingComposerWriteFragment;
import to.typing.ui.ping.PingMainComposerCameraFragment;
import to.typing.ui.ping.PingMainComposerImageFragment;
import to.typing.ui.ping.PingsFragment;
import to.typing.ui.ping.cwaccopy.CameraView;
import to.typing.ui.ping.musicVideo.MusicVideoFragment;
import to.typing.ui.status.Status24NotificationsFragmentActivity;
import to.typing.ui.status.StatusListFragment;
import to.typing.ui.status.StatusScrollableReaderActivity;
import to.typing.ui.widgets.C9IMContestView;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.MuFragment;
import to.typing.ui.widgets.MuSharingFragmentActivity;
import to.typing.ui.widgets.ViewPagerCustomDuration;
import to.typing.ui.widgets.facebook.FacebookRegisterView;
import to.typing.util.AutoRunnable;
import to.typing.util.BadgeCountInterface;
import to.typing.util.C9IMContestManager;
import to.typing.util.DummyFragment;
import to.typing.util.FontUtils;
import to.typing.util.GCD;
import to.typing.util.ImageUtils;
import to.typing.util.TabManager;
import to.typing.util.TypingTabsAdapter;
import to.typing.util.Utils;
import to.typing.util.VideoUtils;

public class MainActivity extends StartScreenActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, Status24Manager.Status24NotificationsListener,
		BadgeCountInterface, C9IMContestView.C9IMContestViewOnClickListener,
		C9IMContestManager.C9IMContestManagerListener {
	public static final String EXTRA_CALLED_FROM = "from";
	public static final String EXTRA_FROM_REGISTER = "extra_from_register";
	public static final String EXTRA_FROM_CHAT = "from_chat";
	public static final String EXTRA_FROM_THEME = "extra_from_theme";
	/**
	 * Returns the instance last stored by onCreate or onResume; it is null until a MainActivity
	 * has been created, and onDestroy does not reset it, so callers must be ready for an activity
	 * that is no longer on screen.
	 */
	public static MainActivity getInstance() {
		return myInstance;
	}

	/**
	 * EXTRA_GO_TO carries a target tab index and EXTRA_GO_TO_VALUES any object meant for that tab;
	 * checkNotificationInfo reads both and acts on USERSETTINGS_TAB, STATUS_TAB and PINGS_TAB.
	 */
	public static final String EXTRA_GO_TO = "goTo";
	public static final String EXTRA_GO_TO_VALUES = "goToExtrasToPassToTab";

	/**
	 * Receives the tag of the newly selected tab, asks for the options menu to be rebuilt so it
	 * matches that tab, and records the tab in the static MAIN_TAB so the next onResume's
	 * switchToTab returns to it. Until onCreate sets wasCreated, tab changes made while the tabs
	 * are being built leave MAIN_TAB alone, so the tab chosen from the intent or the saved state
	 * is kept.
	 */
	@SuppressLint("NewApi")
	public void tabChanged(String tabId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			invalidateOptionsMenu();
		} else {
			supportInvalidateOptionsMenu();
		}
		// PINGS_TAB and CONTACTS_TAB are both 2, so the pings and contacts tags store the same
		// index.
		if (tabId.equals(TAB_USERSETTNGS_TAG)) {
			if (wasCreated) {
				MAIN_TAB = USERSETTINGS_TAB;
			}
		} else if (tabId.equals(TAB_PINGS_TAG)) {
			if (wasCreated) {
				MAIN_TAB = PINGS_TAB;
			}
		} else if (tabId.equals(TAB_CONTACTS_TAG)) {
			if (wasCreated) {
				MAIN_TAB = CONTACTS_TAB;
			}
		} else if (tabId.equals(TAB_STATUS_TAG) && wasCreated) {
			MAIN_TAB = STATUS_TAB;
		}
	}

	/**
	 * Hands a tab the object delivered with the last notification intent, but only when asked for
	 * the very tab that intent targeted; any other tab gets null, and after cleanGoToTabExtras
	 * every tab gets null.
	 */
	public Object getExtraValuesForTab(int tab) {
		Object ret = null;
		if (tab == mTabExtraValuesTab) {
			ret = mTabExtraValues;
		}
		return ret;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A relaunch carrying a notification is treated as in onCreate: MAIN_TAB and the tab
		// extras are updated here, and the onResume that follows onNewIntent switches to MAIN_TAB.
		checkNotificationInfo(intent);
		// what MucNameRoom hands on (items shared in, or one picked message) goes to the new group
		ArrayList<android.os.Parcelable> toSend = intent.getParcelableArrayListExtra("multiple_message_to_send");
		// A single message is wrapped in a one-element list so the loop below handles both extras
		// alike; when both extras are present, the list wins.
		if (toSend == null && intent.getParcelableExtra("message_to_send") != null)
			toSend = new ArrayList<android.os.Parcelable>(Arrays.asList((android.os.Parcelable) intent.getParcelableExtra("message_to_send")));
		String room = intent.getStringExtra(MucNameRoom.EXTRA_ROOM_JID);
		// Nothing is sent unless a room jid came with the intent; each message is retargeted to
		// that room and saved through the content resolver before it is sent.
		for (int i = 0; room != null && toSend != null && i < toSend.size(); i++) {
			// Every parcelable is cast to Cloud9Message, so any other parcelable type in the list
			// throws ClassCastException.
			Cloud9Message m = (Cloud9Message) toSend.get(i);
			m.setTo(room);
			m.save(getContentResolver());
			// Messages with local media are uploaded by UploadMessageDataTask, which starts from
			// the file path of the message's local media uri; all other messages go straight out
			// over XMPP.
			if (m instanceof UploadableMessage)
				new UploadMessageDataTask(this, (UploadableMessage) m).start(Uri.parse(m.getLocalMediaUri()).getPath());
			else
				WidgetManager.getInstance().sendChatMessageTroughtXMPP(m);
		}
	}

	/**
	 * Maps a notification's target tab onto the main pager index to open. The target tab and its
	 * extras are stored before the switch so getExtraValuesForTab can give them to the tab later;
	 * getExtras() is non-null here because hasExtra just found a key.
	 */
	public void checkNotificationInfo(Intent intent) {
		if (intent.hasExtra(EXTRA_GO_TO)) {
			mTabExtraValuesTab = intent.getIntExtra(EXTRA_GO_TO, -1);
			mTabExtraValues = intent.getExtras().get(EXTRA_GO_TO_VALUES);

			// STATUS_TAB equals STATUS_VIEWER_TAB (1) and PINGS_TAB equals CONTACTS_TAB (2), so
			// MAIN_TAB gets the index the case names, but the status and chats cases also close
			// the composer so the main pager is what shows. Any other value, including the default
			// -1, leaves MAIN_TAB as it was.
			switch (mTabExtraValuesTab) {
			case USERSETTINGS_TAB:
				MAIN_TAB = USERSETTINGS_TAB;
				break;
			case STATUS_TAB:
				MAIN_TAB = STATUS_VIEWER_TAB;
				deactivateComposerPager();
				// The status extras must arrive as a JSON string; any other object type throws
				// ClassCastException on this cast.
				handleStatusTabExtraValues((String) mTabExtraValues);
				break;
			case PINGS_TAB:
				MAIN_TAB = CONTACTS_TAB;
				deactivateComposerPager();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Parses the JSON sent with a status notification. For a like or comment action, or
	 * "showStatus", it opens the status reader on statusJid and statusId, falling back to the
	 * notifications list when that cannot happen; afterwards it normally moves the badge reference
	 * date to now.
	 */
	public void handleStatusTabExtraValues(String extraValues) {
		Status24Manager.Status24NotificationType type;
		try {
			JSONObject json = new JSONObject(extraValues);
			// Without an "action" key nothing is opened, but the badge rule further down still
			// runs.
			if (json.has("action")) {
				if (isNotificationsAction(json.getString("action"))
						|| json.getString("action").equals("showStatus")) {
					// getString throws JSONException when either key is missing; the catch below
					// then only logs, and the badge reference date is not moved either.
					final String statusJid = json.getString("statusJid");
					final String statusId = json.getString("statusId");

					type = Status24Manager.Status24Notification.decodeNotificationType(json
							.getString("action"));
					final Status24Manager.Status24NotificationType finalType = type;

					// The status is looked up locally by its id together with the username and
					// server split out of the jid.
					final String username = UserManager
							.getPropertyFromJid(
									UserManager.JID_PROPERTY_USERNAME,
									statusJid);
					final String server = UserManager.getPropertyFromJid(
							UserManager.JID_PROPERTY_SERVER, statusJid);

					Status24 status = Status24.loadFromCursor(statusId,
							username, server);
					// openStatus returns false only for a null jid or id; in that case the
					// notifications list is shown instead.
					if (status != null) {
						if (openStatus(statusJid, statusId, finalType) == false) {
							showNotifications();
						}
					} else {
						// the status may not be loaded yet; retry after a delay
						new AutoRunnable(1000) {
							// Runs once after the 1000 ms passed to AutoRunnable; if the status
							// still cannot be loaded, the notifications list is shown rather than
							// trying again.
							public void run() {
								Status24 status = Status24.loadFromCursor(
										statusId, username, server);
								if (status != null) {
									if (openStatus(statusJid, statusId,
											finalType) == false) {
										showNotifications();
									}
								} else {
									showNotifications();
								}
							}
						};
					}
				}
			}
			// The badge reference date moves to now unless the JSON sets clear_status_badge to
			// false, and a missing key counts as true. setStatusBadge counts notifications after
			// this date, so moving it to now brings the count to 0.
			if (json.optBoolean("clear_status_badge", true)) {
				Status24Manager.getInstance().setLastNotificationsReferenceDate(
						new Date());
			}

		} catch (JSONException ex) {
			Log.e(TAG,
					"Status Notification error parsing json: "
							+ ex.getMessage());
		}
	}

	/**
	 * Starts StatusScrollableReaderActivity for one status and returns true, or returns false
	 * without starting anything when the jid or id is null. statusId must be a decimal number:
	 * "42" becomes the long 42, while a non-numeric id throws NumberFormatException, which the
	 * JSONException handler in handleStatusTabExtraValues does not catch.
	 */
	private boolean openStatus(String statusJid, String statusId,
			Status24Manager.Status24NotificationType type) {
		boolean status = true;
		if (statusJid != null && statusId != null) {
			Intent intent = new Intent(this,
					StatusScrollableReaderActivity.class);
			intent.putExtra("jid", statusJid);
			intent.putExtra("status_message", Long.parseLong(statusId));

			// Like notifications open the reader on the likes, the two comment types open it on
			// the comments, and any other type opens it plainly.
			if (type == Status24Manager.Status24NotificationType.STATUS24_NOTIFICATION_TYPE_LIKE) {
				intent.putExtra("status_show_likes", true);

			} else if (type == Status24Manager.Status24NotificationType.STATUS24_NOTIFICATION_TYPE_COMMENT
					|| type == Status24Manager.Status24NotificationType.STATUS24_NOTIFICATION_TYPE_COMMENTS_AFTER_MINE) {
				intent.putExtra("status_show_comments", true);
			}
			status = true;

			startActivity(intent);

		} else {
			status = false;
		}
		return status;
	}



	/**
	 * Matches the action names "showLikes" and "showComments" in any letter case.
	 */
	public boolean isNotificationsAction(String jsonAction) {
		return jsonAction.equalsIgnoreCase("showLikes")
				|| jsonAction.equalsIgnoreCase("showComments")
				|| jsonAction.equalsIgnoreCase("showLikes");
	}
	/**
	 * View click target that applies theme number 0 through Utils.changeToTheme.
	 */
	public void changeTheme(View v) {
		Utils.changeToTheme(this, 0);
	}

	/**
	 * Everything below runs only when the base class's shouldEnd() is false. Order matters: views
	 * are found before listeners use them, the main pager and its adapter exist before the intent
	 * is read and a tab chosen, and the composer and auxiliary pagers are built before
	 * shouldActivateCamera reads the composer pager's current item.
	 */
	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!shouldEnd()) {
            // Read and cleared by onResume, which uses it to force the composer closed on the
            // first resume after creation.
            mJustCreated = true;
		    // When CameraView reports the app as blocked, its detection is told to stop and the
		    // camera is not opened automatically at startup this time.
		    if (CameraView.blockedApp()) {
                CameraView.setShouldStopBlockAppDetection();
                mCanOpenCameraAtStartup = false;
            }


			// The launch time and static instance are set before any view work, so code reaching
			// MainActivity.getInstance() during setup already finds this activity.
			Utils.appLaunchTime = System.currentTimeMillis();
			myInstance = this;

            // Below Jelly Bean a window flag is set by its raw value; from Jelly Bean on, the
            // decor view asks for a stable layout so content does not jump when system bars appear
            // or hide.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().setFlags(65536, 65536);
            } else {
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(uiOptions);
            }

			setContentView(R.layout.activity_main);

			mTypingHolder = (ViewGroup) findViewById(R.id.mainview_action_typing);
			mTypingTitle = (TextView) findViewById(R.id.mainview_action_typing_title);
			mContactsTitle = (ImageView) findViewById(R.id.mainview_action_contacts);
			mSettingsTitle = (ImageView) findViewById(R.id.mainview_action_settings);
			// A tap on the title opens the notifications list when the status page is already
			// shown, and otherwise scrolls the main pager to the status page.
			mTypingHolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mViewPager.getCurrentItem() == STATUS_TAB) {
						showNotifications();
					} else {
						onClickStatusListAction();
					}
				}
			});
			mContactsTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickContactsListAction();
				}
			});
			mSettingsTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onClickUserSettingsAction();
				}
			});
			// The connecting spinner and the fake action bar share actionBarHolder;
			// showConnectingView decides which of the two is visible.
			actionBarHolder = (ViewGroup) findViewById(R.id.actionbar_holder);
			fakeActionBarHolder = (ViewGroup) actionBarHolder
					.findViewById(R.id.fake_actionbar_holder);
			connectingHolder = (ViewGroup) actionBarHolder
					.findViewById(R.id.connecting_holder);
			ProgressBar conenctingProgress = (ProgressBar) connectingHolder
					.findViewById(R.id.progress);
			// mutate() gives this ProgressBar its own drawable state, so the color filter does not
			// tint other users of the same drawable resource.
			Drawable progressDrawable = conenctingProgress
					.getIndeterminateDrawable().mutate();
			progressDrawable.setColorFilter(0xFFFF237E, PorterDuff.Mode.MULTIPLY);
			conenctingProgress.setIndeterminateDrawable(progressDrawable);
			fakeActionBar = (RelativeLayout) fakeActionBarHolder
					.findViewById(R.id.fake_actionbar);
			mTypingTitle.setTypeface(FontUtils.getTypefaceJochamRegular());
			mActionBar = getActionBarVariable();
			getWindow().setFormat(PixelFormat.RGBA_8888);
			TabHost tabhost = getTabHost();
			setRelativeLayoutFragment((RelativeLayout) findViewById(R.id.relative_fragment));

			// setup() must run on a TabHost found by id before any tab is added to it.
			tabhost.setup();
			mTabManager = new TabManager(this, tabhost, android.R.id.tabcontent);
			mViewPager = (ViewPagerCustomDuration) findViewById(R.id.pager);
			// With 5 offscreen pages allowed, the three main fragments stay alive instead of being
			// rebuilt on each swipe.
			mViewPager.setOffscreenPageLimit(5);
			mTabsAdapter = new TypingTabsAdapter(this, mTabHost, mViewPager);

			// Tabs are added in index order, so settings is 0, status 1 and conversations 2,
			// matching USERSETTINGS_TAB, STATUS_TAB and CONTACTS_TAB; switchToTab depends on the
			// TabHost and pager indexes agreeing.
			mTabsAdapter.addTab(
					mTabHost.newTabSpec(
							TAB_USERSETTNGS_TAG)
							.setIndicator(getResources().getString(
									R.string.menu_settings)),
					UserSettingsFragment.class, null);
			mTabsAdapter.addTab(
					mTabHost.newTabSpec(
							TAB_STATUS_TAG)
							.setIndicator(getResources().getString(
									R.string.Status24)),
					StatusListFragment.class, null);
			mTabsAdapter.addTab(
					mTabHost.newTabSpec(TAB_CONTACTS_TAG)
							.setIndicator(getResources().getString(
									R.string.Chats)), ConversationFragment.class,
					null);
			// The tab widgets at these indexes are hidden, and the fake action bar's icons move
			// the pager instead; PINGS_TAB equals CONTACTS_TAB, so this hides tab 2.
			mTabHost.getTabWidget().getChildAt(USERSETTINGS_TAB).setVisibility(View.GONE);
			mTabHost.getTabWidget().getChildAt(PINGS_TAB).setVisibility(View.GONE);
			mTabHost.getTabWidget().getChildAt(STATUS_TAB).setVisibility(View.GONE);
			mViewPager.setScrollDuration(500);
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					// Page selections are passed on to mTabsAdapter, since this listener is the
					// one set on the main pager.
					mTabsAdapter.onPageSelected(position);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset,
						int positionOffsetPixels) {
					// Scroll progress drives the title and icon animation computed in
					// updateFakeTitleHolderPosition.
					updateFakeTitleHolderPosition(position, positionOffset,
							positionOffsetPixels);
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					// mPageListener is set through setOnPageListener; while one is set, each
					// scroll state change also hides the settings fragment's keyboard, which needs
					// UserSettingsFragment.getInstance() to be non-null.
					if (mPageListener != null) {
						mPageListener.onPageStateChange(state);
						UserSettingsFragment.getInstance().hideKeyboard();
					}
					// Any drag or settle stops an active camera preview; an exception, for
					// instance from a camera fragment not yet created, is printed and ignored.
					if (state != ViewPager.SCROLL_STATE_IDLE) {
						try {
							PingMainComposerCameraFragment cf = PingMainComposerCameraFragment
									.getInstance();
							if (cf.current != null
									&& cf.current.getCameraView() != null
									&& cf.current.getCameraView()
											.isPreviewActive()) {
								cf.current.getCameraView().stopPreviewManual();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			// Set before checkNotificationInfo so later tabChanged calls may record the tab in
			// MAIN_TAB.
			wasCreated = true;
			checkNotificationInfo(getIntent());
			// A saved selected_tab beats MAIN_TAB, even one the launch intent just set: an intent
			// aimed at STATUS_TAB with a saved tab of 0 opens settings.
			int selectedTab = MAIN_TAB;
			// When another app shared media, no main tab is switched here; the listed items become
			// messages instead.
			if (!existMediaToSend()) {
				if (savedInstanceState != null) {
					selectedTab = savedInstanceState.getInt("selected_tab",
							MAIN_TAB);
				}
				MAIN_TAB = selectedTab;
				switchToTab(MAIN_TAB);

			} else {
				// a share from another app (SendFileActivity): pick whom the shared items go to
				ArrayList<android.os.Parcelable> shared = new ArrayList<android.os.Parcelable>(getYoutubeToSend());
				// YouTube items come first, then images, videos and audio; the list files are
				// deleted before MucAddPeople starts, so existMediaToSend finds no marker on the
				// next creation and the share is not handled twice.
				for (UploadableMessage m : getMediaToUpload()) shared.add((android.os.Parcelable) m);
				deleteFiles();
				startActivity(new Intent(this, MucAddPeople.class).putExtra(MucAddPeople.EXTRA_CREATE_NEW_MUC, true)
						.putParcelableArrayListExtra(MucAddPeople.EXTRA_TO_SEND_MULTIPLE_MESSAGE, shared));
			}
			setupComposerPager();
			setupAuxiliarViewPager();
			// mCanOpenCameraAtStartup is false only when the blocked-app check above fired.
			if (mCanOpenCameraAtStartup) {
                shouldActivateCamera(true);
            }
			// The status badge sits at the top right of the title text and is kept up to date by
			// setStatusBadge.
			mStatusBadgeView = new BadgeView(this, mTypingTitle);
			mStatusBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			mStatusBadgeView.setTextSize(10);
			mStatusBadgeView.setBadgeMargin(0, dipToPixels(5));
			mStatusBadgeView.setGravity(Gravity.CENTER);
			mStatusBadgeView
					.setBackgroundResource(R.drawable.typ_notification_ball);
			// Registered here and removed in onDestroy; its callbacks recompute the status badge.
			Status24Manager.getInstance().addNotificationsListener(this);

			// A dummy account hides the status badge and gets a Facebook registration view, whose
			// finish callback turns the flag off and refreshes the badge and chat list; a real
			// account has chats with non-contacts removed, with any error only printed.
			mIsDummy = RegisterManager.getInstance().getAccount().isDummy();
			if (mIsDummy) {
				mStatusBadgeView.setVisibility(View.GONE);
                mFBRegisterView = new to.typing.ui.widgets.facebook.FacebookRegisterView (this);
                mFBRegisterView.setListener(new FacebookRegisterView.FacebookRegisterViewListener() {
                    
                    @Override
                    public void facebookRegisterViewFinishedRegister() {
                        mIsDummy = false;
                        mFBRegisterView = null;
                        setStatusBadge();
                        updatePingChats();
                    }
                });                
			} else              {
				try {
				    PingChat.removeAllNonContactsChats(getContentResolver());
				} catch (Exception e) {
				    e.printStackTrace();
				}
			}
			// Obtains the contest manager with this activity as its listener; onContestReady is
			// the callback it reports to.
			C9IMContestManager.getInstanceWithListener(this);
		}

	}

	public void notifyChangeFromDummyToRealUser() {

	}

	public void updateChangeFromDummyToRealUser() {

	}

	/**
	 * Extra keys that onActivityResult reads back from the song picker's result to build an
	 * ITunesSongEntry.
	 */
	public static final String EXTRA_SET_AS_PROFILE = "set_as_profile";
	public static final String RESULT_MUSIC_PATH = "music_path";
	public static final String TRACK_NAME = "track_name";
	public static final String ARTIST_NAME = "artist_name";
	public static final String THUMB_LINK = "thumb_link";
	public static final String ITUNES_LINK = "itunes_link";
	public static final String ITUNES_ID = "itunes_id";
	public static final String MEDIA_LINK = "media_link";
	public static final String ARTIST_ID = "artist_id";
	/**
	 * Flag kept in PREFS_MAIN; while it is true, shouldActivateCamera leaves the camera closed
	 * once and then resets the flag to false.
	 */
	public static final String PREFS_SENT_TO_SELF = "sharedpreferences_sent_to_self";

	/**
	 * Opens the status notifications list as its own activity on top of this one.
	 */
	private void showNotifications() {
		Intent intent = new Intent(this,
				Status24NotificationsFragmentActivity.class);
		startActivity(intent);

	}


	/**
	 * Animates the fake action bar while the main pager scrolls. positionOffset runs from 0 to 1
	 * between page position and position + 1; the bar slides by the distance between the title
	 * center and the target icon center, the title shrinks toward titleMinScale and the icon grows
	 * toward maxScale, or the reverse.
	 */
	public void updateFakeTitleHolderPosition(int position, float positionOffset, int positionOffsetPixels) {
		// Icons rest at 0.7 and reach 1.0, and the title ranges from 0.5 to 1.0, so maxStep is 0.3
		// and titleStep 0.5.
		double baseLine = 0.7;
		double maxStep = maxScale - baseLine;
		double normalizedPercent = maxStep * positionOffset;
		double titleStep = maxScale - titleMinScale;
		double normalizedTitlePercent = titleStep * positionOffset;
		// True for the current constants (0 < 1), so the two branches below always run.
		if (MainActivity.USERSETTINGS_TAB < MainActivity.STATUS_TAB) {
			// Scrolling between status (1) and conversations (2). At offset 0.5 the bar moves half
			// the distance from the contacts icon center to the title center, the title is 1.0 -
			// 0.25 = 0.75 and the icon 0.7 + 0.15 = 0.85; at offset 1 the title is 0.5 and the
			// icon 1.0.
			if (position == MainActivity.STATUS_TAB) {
				double finalX = mTypingHolder.getX() + mTypingHolder.getWidth()
						/ 2;
				double initialX = mContactsTitle.getX()
						+ mContactsTitle.getWidth() / 2;
				double diffX = finalX - initialX;
				int valueToTranslate = (int) (diffX * positionOffset);
				fakeActionBar.setTranslationX(valueToTranslate);
				mTypingHolder.setScaleX((float) (maxScale - normalizedTitlePercent));
				mTypingHolder.setScaleY((float) (maxScale - normalizedTitlePercent));
				mContactsTitle.setScaleX((float) (baseLine + normalizedPercent));
				mContactsTitle.setScaleY((float) (baseLine + normalizedPercent));
			} else if (position == MainActivity.USERSETTINGS_TAB) {
				double finalX = mTypingHolder.getX() + mTypingHolder.getWidth()
						/ 2;
				double initialX = mSettingsTitle.getX()
						+ mSettingsTitle.getWidth() / 2;
				double diffX = finalX - initialX;
				int valueToTranslate = (int) (diffX * (1 - positionOffset));
				fakeActionBar.setTranslationX(valueToTranslate);
				mTypingHolder.setScaleX((float) (titleMinScale + normalizedTitlePercent));
				mTypingHolder.setScaleY((float) (titleMinScale + normalizedTitlePercent));
				mSettingsTitle.setScaleX((float) (maxScale - normalizedPercent));
				mSettingsTitle.setScaleY((float) (maxScale - normalizedPercent));
			}

		}
	}

	/**
	 * Builds one YouTube message per line of chat_with_youtube.txt; a missing file gives an empty
	 * list, because getFilepathsFromFile logs and returns what it read.
	 */
	private ArrayList<YoutubeMessage> getYoutubeToSend() {
		ArrayList<YoutubeMessage> messageArray = new ArrayList<YoutubeMessage>();
		ArrayList<String> youtubeFilepath = getFilepathsFromFile("chat_with_youtube.txt");
		for (String s : youtubeFilepath) {
			YoutubeMessage msg = createYoutubeMessage(s);
			messageArray.add(msg);
		}
		return messageArray;
	}

	/**
	 * Deletes the share marker and all four list files; deleteFile just returns false for a file
	 * that is not there.
	 */
	private void deleteFiles() {
		deleteFile("send_to_chat.txt");
		deleteFile("chat_with_images.txt");
		deleteFile("chat_with_video.txt");
		deleteFile("chat_with_sound.txt");
		deleteFile("chat_with_youtube.txt");
	}

	/**
	 * Reads the image, video and audio list files in that order; each line is one local file path
	 * and becomes one message, so an empty or missing file adds nothing.
	 */
	private ArrayList<UploadableMessage> getMediaToUpload() {
		ArrayList<UploadableMessage> messageArray = new ArrayList<UploadableMessage>();
		ArrayList<String> imagesFilepath = getFilepathsFromFile("chat_with_images.txt");
		for (String s : imagesFilepath) {
			UploadableMessage msg = createImageMessage(s);
			messageArray.add(msg);
		}
		ArrayList<String> videoFilepath = getFilepathsFromFile("chat_with_video.txt");
		for (String s : videoFilepath) {
			UploadableMessage msg = createVideoMessage(s);
			messageArray.add(msg);
		}
		ArrayList<String> audioFilepath = getFilepathsFromFile("chat_with_sound.txt");
		for (String s : audioFilepath) {
			UploadableMessage msg = createAudioMessage(s);
			messageArray.add(msg);
		}

		return messageArray;
	}

	/**
	 * Wraps a shared YouTube link in a YouTubeSearchVideoResult; its duration is not known here
	 * and is set to 0.
	 */
	private YoutubeMessage createYoutubeMessage(String uri) {
		YoutubeMessage msg = new YouTubeSearchVideoResult();
		msg.setRemoteMediaUri(uri);
		msg.setRemoteMediaUri(uri);
		// The id runs up to the next '&' or whitespace. For "watch?v=abc&t=5" and
		// "v=abc&list=X&t=5" it captures "abc", and for "watch?v=abc" it also captures "abc".
		// With no "v=" there is no match, so the video id is empty and no thumbnail URL is set.
		Pattern p = Pattern.compile("v=([^&\\s]+)");
		Matcher m = p.matcher(uri);
		String name = "";
		if (m.find()) {
			name = m.group(1);
			// The thumbnail address is Config.YOUTUBE_IMAGE_URL followed by /vi/, the captured id
			// and /default.jpg.
			msg.setThumbnailURL(Config.YOUTUBE_IMAGE_URL + "/vi/" + name
					+ "/default.jpg");
		}
		msg.setVideoID(name);
		msg.setDuration(0);
		return msg;
	}

	/**
	 * Audio needs no thumbnail, so only the message type and local path are set.
	 */
	private UploadableMessage createAudioMessage(String filePath) {
		AudioMessage msg = new AudioMessage();
		msg.setMessageType(Cloud9Message.MessageType.AUDIO);
		msg.setLocalMediaUri(filePath);
		return msg;
	}

	/**
	 * Grabs a frame with MediaMetadataRetriever, fits it within 182 by 224, writes it as a
	 * quality-95 JPEG to a temp file in the external cache and returns a video GalleryMessage
	 * pointing at both files. The finally block releases the retriever even when setDataSource
	 * throws, and that exception then leaves this method.
	 */
	private UploadableMessage createVideoMessage(String filePath) {
		// Stays 0 by 0 when no frame could be read.
		ImageSize thumbSize = new ImageSize(0, 0);
		Bitmap bmp = null;
		// Points at the video itself until the temp thumbnail file is created, so if
		// createTempFile fails the thumbnail uri names the video file.
		File thumbImage = new File(filePath);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			bmp = retriever.getFrameAtTime();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				Log.e(TAG, "Error releasing retriever", e);
			}
		}
		if (bmp != null) {
			// aspectFitBitmap gets 182 and 224 as bounds, and thumbSize records the size of the
			// bitmap it returns.
			bmp = ImageUtils.aspectFitBitmap(bmp, 182, 224);
			thumbSize = new ImageSize(bmp.getWidth(), bmp.getHeight());
		}

		// Any failure while creating or writing the thumbnail is logged, and the message is still
		// built.
		try {
			thumbImage = File.createTempFile("gallery_thumb_", ".jpg",
					getExternalCacheDir());
			FileOutputStream fileStrem = new FileOutputStream(thumbImage);
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, fileStrem);
			fileStrem.flush();
			fileStrem.close();
		} catch (Exception e) {
			Log.e(TAG, "error generating thumbnail for video file", e);
		}

		GalleryMessage msg = new GalleryMessage();

		msg.setMessageType(Cloud9Message.MessageType.VIDEO);
		msg.setLocalMediaUri(filePath);
		msg.setLocalThumbUri(Uri.fromFile(thumbImage).toString());
		msg.setThumbSize(thumbSize);
		return msg;
	}

	/**
	 * The image file itself serves as its thumbnail; only its aspect-fit size within 182 by 224 is
	 * computed, and an IOException while measuring gives 0 by 0.
	 */
	private UploadableMessage createImageMessage(String filePath) {
		GalleryMessage msg;
		ImageSize thumbSize;
		File thumbImage = new File(filePath);
		try {
			thumbSize = ImageUtils.getAspectFitImageSize(
					Uri.fromFile(thumbImage), 182, 224);
		} catch (IOException ex) {
			thumbSize = new ImageSize(0, 0);
		}

		msg = new GalleryMessage();
		msg.setMessageType(Cloud9Message.MessageType.IMAGE);
		msg.setLocalMediaUri(filePath);
		msg.setLocalThumbUri(Uri.fromFile(thumbImage).toString());
		msg.setThumbSize(thumbSize);
		return msg;
	}

	/**
	 * Reads a file from app-private storage line by line into a list. BufferedReader.readLine
	 * already strips line ends, so a file holding "/a.jpg\n/b.jpg" gives the two entries "/a.jpg"
	 * and "/b.jpg". Any error, including a missing file, is logged and the lines read so far are
	 * returned.
	 */
	private ArrayList<String> getFilepathsFromFile(String tempFileChatWithImages) {
		FileInputStream fiSend;
		ArrayList<String> imagesFilepath = new ArrayList<String>();
		try {
			fiSend = openFileInput(tempFileChatWithImages);
			InputStreamReader isSend = new InputStreamReader(fiSend);
			BufferedReader inBuff = new BufferedReader(isSend);
			String inputLine;
			while ((inputLine = inBuff.readLine()) != null) {
				inputLine.replaceAll("\n", "");
				imagesFilepath.add(inputLine);
			}
			inBuff.close();
			isSend.close();
			fiSend.close();
		} catch (Exception e) {
			Log.e(TAG, "Can not read file: ", e);
		}
		return imagesFilepath;
	}

	/**
	 * True when send_to_chat.txt exists in private storage and has at least one line, even an
	 * empty one. A missing file is the normal no-share case and is not logged; other errors are
	 * logged and count as false.
	 */
	private boolean existMediaToSend() {
		boolean existMediaToSend = false;
		FileInputStream fiSend;
		try {
			fiSend = openFileInput("send_to_chat.txt");
			InputStreamReader isSend = new InputStreamReader(fiSend);
			BufferedReader inBuff = new BufferedReader(isSend);
			String inputLine;
			if ((inputLine = inBuff.readLine()) != null)
				existMediaToSend = true;
			inBuff.close();
			isSend.close();
			fiSend.close();

		} catch (FileNotFoundException e) {

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		return existMediaToSend;
	}

	/**
	 * Reads set_as.txt, joins its lines with no separator, deletes the file and returns the text,
	 * so lines "/sdcard/" and "pic.jpg" give "/sdcard/pic.jpg". Returns null when the file does
	 * not exist or reading fails; the delete makes each handed-over path be read once.
	 */
	private String getSetAsFile() {
		String ret = null;

		try {
			File dir = getFilesDir();
			File file = new File(dir, "set_as.txt");
			if (file.exists()) {
				StringBuffer outStringBuf = new StringBuffer();
				FileInputStream fIn = openFileInput("set_as.txt");
				InputStreamReader isr = new InputStreamReader(fIn);
				BufferedReader inBuff = new BufferedReader(isr);
				String inputLine;
				while ((inputLine = inBuff.readLine()) != null) {
					outStringBuf.append(inputLine);
				}
				inBuff.close();
				isr.close();
				boolean deleted = file.delete();
				Log.d(TAG, "delete returned: " + String.valueOf(deleted));
				ret = outStringBuf.toString();
			}
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found: ", e);
		} catch (IOException e) {
			Log.e(TAG, "Can not read file: ", e);
		}

		return ret;
	}

	private BadgeView createBadgeForTabIndex(int tabIndex) {
		BadgeView badge = new BadgeView(this, getTabHost().getTabWidget(),
				tabIndex);
		badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		badge.setTextSize(10);
		badge.setBadgeMargin(dipToPixels(22), 0);
		badge.setGravity(Gravity.CENTER);
		badge.setBackgroundResource(R.drawable.typ_notification_ball);

		return badge;
	}

	/**
	 * Converts through the display density and truncates toward zero: at density 2.0, 5 dip gives
	 * 10 px, and at 1.5, 5 dip gives 7.5, truncated to 7.
	 */
	private int dipToPixels(int dipValue) {
		Resources r = getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dipValue, r.getDisplayMetrics());
		return (int) px;
	}

	private void addTab(String tabTag, int labelId, int drawableId, Class<?> c) {

		Intent intent = new Intent(this, c);
		TabHost.TabSpec spec = getTabHost().newTabSpec(tabTag);
		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, (ViewGroup) findViewById(android.R.id.tabs), false);
		C9IMTextView title = (C9IMTextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		ColorStateList color = new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_selected }, new int[] {} },
				new int[] {
                 Utils.getColorFromTheme(this, R.attr.theme_ColorActive),
                 Utils.getColorFromTheme(this, R.attr.theme_ColorInactive) });

		title.setTextColor(color);

		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);
		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		mTabManager.addTab(spec, c, null);

	}

	/**
	 * The notifications listener is removed first so status callbacks stop reaching this activity;
	 * the service is unbound only when a connection was reported, and a failure to unbind is
	 * logged.
	 */
	@Override
	protected void onDestroy() {
		Status24Manager.getInstance().removeNotificationsListener(this);

		super.onDestroy();
		// mBinded is set by onServiceConnected and cleared by onServiceDisconnected.
		if (mServiceConn != null && mBinded) {
			try {
				unbindService(mServiceConn);
			} catch (Exception e) {
				Log.e(TAG, "Error unbinding service", e);
			}
		}
	}

	/**
	 * Runs only when shouldEnd() is false. It restores the static instance, switches to MAIN_TAB
	 * (which a notification or tabChanged may have set), applies a pending theme change, binds the
	 * service and reads set-as and contact data after a short delay, starts the unread-chats
	 * loader and manages the camera preview.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!shouldEnd()) {
			myInstance = this;
			mActionBar = getActionBarVariable();
			switchToTab(MAIN_TAB);
			// Utils.changedTheme is a one-shot flag, cleared after the theme is applied so the
			// theme is not reapplied on every resume.
			if (Utils.changedTheme) {
				Utils.changeToTheme(this, Utils.getTheme());
				Utils.changedTheme = false;
			}

            final MainActivity that = this;
			// Posted by 10 ms on a Handler of this thread, so the work runs after onResume has
			// returned.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Binding happens on every resume; mServiceConn stores the connected service
					// in mService.
					bindService(new Intent(that, TypingService.class), mServiceConn,
							Context.BIND_AUTO_CREATE);
					updateContacts();
					// a picture set as the user's photo from another app (SetAsActivity) is uploaded by the settings tab
					String setAs = UserSettingsFragment.getInstance() == null ? null : getSetAsFile();
					if (setAs != null)
						UserSettingsFragment.getInstance().setUserImageToUpload(new File(setAs));
					if (isServiceRunning()) {
						Log.d(TAG, "Service is running");
					} else {
						Log.e(TAG, "Service is not running");
					}
				}
			}, 10);

			// On later resumes initLoader reuses the loader already registered under this id
			// instead of making a new one; onLoadFinished then updates the contacts icon.
			LoaderManager loaderManager = getSupportLoaderManager();
			loaderManager.initLoader(LOADER_PINGS_BADGE, null, this);

			// shouldHideFragment is a one-shot flag set through setShouldHideFragment and cleared
			// once handled.
			if (shouldHideFragment()) {
				hideFragment();
				setShouldHideFragment(false);
			}
            
            // pause the camera preview once the camera fragment exists while the main pager is showing
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Polls once a second on a plain background thread until the camera fragment
					// and its camera view exist, then pauses the preview only when the main pager
					// is showing and the composer sits on the camera page; in either case the loop
					// then ends. The fragment and pager state is read from this background thread.
					boolean notPaused = true;
					while (notPaused) {
						PingMainComposerCameraFragment pmccf = PingMainComposerCameraFragment.getInstance();
						if (pmccf == null || pmccf.current == null || pmccf.current.getCameraView() == null) {
							// wait until camera is created
						} else {
							if (mViewPager != null && mViewPager.getVisibility() == View.VISIBLE && mComposerViewPager.getCurrentItem() == CAMERA_TAB) {
					            if (pmccf.current.getCameraView() != null) {
					                pmccf.current.pausePreview();
					            }
					        }
							notPaused = false;
						}
						if (notPaused) {
							try {Thread.sleep(1000);} catch (InterruptedException e) {}							
						}
					}
				}
			}).start();
			
			
            //force hide video composer if just starting
            final PingMainComposerCameraFragment cf;
            if ((cf = PingMainComposerCameraFragment.getInstance()) != null) {
                // On the first resume after onCreate the camera fragment is told to skip its next
                // fullscreen switch and the composer is then closed, so the app opens on the main
                // pager; later resumes only turn off the camera view's delayed resume.
                final boolean forceHide = mJustCreated;
                if (forceHide) {
                    cf.skipNextUserVisibleHintSetFullscreen = true;
                }

                new AutoRunnable() {
                    public void run() {
                        if (cf.current != null && cf.current.getCameraView() != null) {
                            cf.current.getCameraView().mAllowDelayedResume = false;
                        }
                        if (forceHide) {
                            deactivateComposerPager();
                        }
                    };
                };
            }
            
            // Cleared so later resumes do not force the composer closed again.
            mJustCreated = false;


		}

	}

    /**
     * Restores the status bar before the base class's own shared-resume handling runs.
     */
    @Override
    public void hasSharedOnResume() {
        Utils.setActivityWithStatusbar(this);
        super.hasSharedOnResume();
    }

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the TabHost's current tab; onCreate reads it back as selected_tab when no share is
		// pending.
		outState.putInt("selected_tab", getTabHost().getCurrentTab());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Opens the composer on the camera only when there are no unread chat messages and no unread
	 * statuses, the user did not just send to themselves, and the composer pager is on the camera
	 * page. Otherwise the sent-to-self flag is cleared, so with 3 unread messages the main pager
	 * stays and the flag is reset.
	 */
	public void shouldActivateCamera(boolean skipAnimation) {
		SharedPreferences sp = getSharedPreferences(PREFS_MAIN, 0);
		if (PingChat.getAllUnreadMessageCount(getContentResolver()) == 0
				&& !Status24Manager.getInstance().isAnyStatusUnread()
				&& !sp.getBoolean(PREFS_SENT_TO_SELF, false)
				&& mComposerViewPager.getCurrentItem() == CAMERA_TAB) {
			activateComposerPager(skipAnimation);
		} else {
			sp.edit().putBoolean(PREFS_SENT_TO_SELF, false).commit();
		}
	}

	/**
	 * True when the composer is on the camera page and the main pager is not visible, meaning the
	 * camera is what the user sees.
	 */
	public boolean shouldStartPreview() {
		boolean firstPremises = mComposerViewPager.getCurrentItem() == CAMERA_TAB;
		boolean secondPremises = mViewPager.getVisibility() != View.VISIBLE;
		return firstPremises && secondPremises;
	}
	
	private static final String TAG = MainActivity.class.getSimpleName();
	public static final String PREFS_MAIN = "sharedpreferences_main_activity";
	// Tab IDs
	// Index of the contacts tab
	public static final int CONTACTS_TAB = 2;
	// Index of the status tab
	public static final int STATUS_TAB = 1;
	/**
	 * Shares the value 1 with STATUS_TAB; reachAuxiliarViewPager and onBackPressed use it as an
	 * auxiliary pager index, checkNotificationInfo as a main pager index.
	 */
	public static final int STATUS_VIEWER_TAB = 1;
	public static final int USERSETTINGS_TAB = 0;
	/**
	 * Equals CONTACTS_TAB, so the chats page is the conversations list at index 2.
	 */
	public static final int PINGS_TAB = 2;
	/**
	 * Index in the composer pager, not the main pager.
	 */
	public static final int CAMERA_TAB = 0;
	private static final String TAB_STATUS_TAG = "status";
	private static final String TAB_CONTACTS_TAG = "contacts";
	private static final String TAB_USERSETTNGS_TAG = "me";
	private static final String TAB_PINGS_TAG = "pings";

	/**
	 * Loader id for the unread-chats count query in onCreateLoader.
	 */
	private static final int LOADER_PINGS_BADGE = 2;

	public static final String RESULT_JIDS = "jids_array";
	/**
	 * Auxiliary pager page of the music-video picker; it shares 0 with CAMERA_TAB and
	 * USERSETTINGS_TAB, which index other pagers.
	 */
	public static final int SONG_PICKER_TAB = 0;
	/**
	 * Composer pager page of the image composer; page 1 of that pager holds a DummyFragment.
	 */
	public static final int IMAGE_COMPOSER_TAB = 2;
	/**
	 * Static, so the chosen main page lasts across MainActivity instances in the same process; it
	 * starts on the status page.
	 */
	public static int MAIN_TAB = STATUS_TAB;
	/**
	 * Request codes matched in onActivityResult; if one equalled a code tested in an earlier
	 * branch there, that earlier branch would take the result.
	 */
	public static final int REQUEST_MUC_INVITES = 0;
	public static final int REQUEST_CODE_START_TALKING_VIDEO = 1;
	public static final int REQUEST_CODE_START_TALKING_PHOTO = 2;

	public static final int REQUEST_CODE_ADD_ELEMENTS = 6;
	public static final int REQUEST_CODE_MUSIC_VIDEO_IN_IMAGE = 14;

	public static final int REQUEST_CODE_GALLERY = 8;

	public static final int REQUEST_CODE_MUSIC_VIDEO = 3;
	public static final int REQUEST_CODE_WEB_VIDEOS = 15;
	public static ViewPager vp = null;
	public static final String EXTRA_INIT_TAB = "init_tab";
	public static Map<String, String> mTempUsersNotesNotified = new HashMap<String, String>();
	public static Map<String, String> mTempUsersPingsNotified = new HashMap<String, String>();

	public int contactsNumber = 0;
	private TabHost mTabHost;
	private TabManager mTabManager;
	private ViewPagerCustomDuration mViewPager;
	private TypingTabsAdapter mTabsAdapter;
	private BadgeView mContactsBadgeView;
	/**
	 * Makes the first showConnectingView call store its value whatever it is.
	 */
	private boolean mConnectingNeverChanged = true;
	public static boolean dataSetChanged =false;
	public C9IMContestView contestView;
	private ImageView mSettingsTitle;
	private TextView mTypingTitle;
	private ViewGroup connectingHolder;

	private RelativeLayout fakeActionBar;

	private ViewGroup actionBarHolder;

	private ViewGroup fakeActionBarHolder;

	private ViewGroup mTypingHolder;

	/**
	 * Scale bounds for updateFakeTitleHolderPosition: full size 1.0 and a title minimum of 0.5.
	 */
	final double maxScale = 1.0;
	final double titleMinScale = 0.5;
	final double minScale = 0.7;

	private ImageView mContactsTitle;

	/**
	 * Set when the service connects through mServiceConn; null until then.
	 */
	protected TypingService mService;

	/**
	 * Chat partner of the current composer session; set by updateTalkingJid and cleared when the
	 * composer opens with a ready camera.
	 */
	private String mTalkingJid = null;

	protected boolean mBinded;

	private boolean mJustCreated = false;

	/**
	 * Stores the service taken from the local binder; the cast requires the binder to be a
	 * TypingService.LocalBinder, which holds for a binding inside this process.
	 */
	private ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBinded = false;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mBinded = true;
			mService = ((TypingService.LocalBinder) binder).getService();
		}

	};
	private BadgeView mMessagesBadgeView = null;
	private BadgeView mStatusBadgeView = null;

	private boolean mIsToShowConnecting = false;
	/**
	 * Extras of the last notification intent and the tab they target; -1 means none.
	 */
	private Object mTabExtraValues = null;
	private int mTabExtraValuesTab = -1;

	private boolean wasCreated = false;
	public ComposerTabsAdapter mComposerTabsAdapter;
	public AuxiliarTabsAdapter mAuxTabsAdapter;

	public NonSwipeableViewPager mComposerViewPager;
	public NonSwipeableViewPager mAuxViewPager;

	private boolean shouldHideFragment = false;
	private OnPagerListener mPageListener;
	public PingMainComposerCameraFragment mCameraFragment;

	/**
	 * Receives each main pager scroll state change (idle, dragging, settling) once registered
	 * through setOnPageListener.
	 */
	public static interface OnPagerListener {
		public void onPageStateChange(int state);
	}

	private Menu mActionBarMenu;
	private ActionBar mActionBar;

	/**
	 * mWaitingToActivateComposerPager keeps a second background wait from starting while one is
	 * running; mDidActivateComposerPager makes the overlay changes happen only around the first
	 * activation.
	 */
	private boolean mWaitingToActivateComposerPager = false;
	private boolean mDidActivateComposerPager = false;
	private ITunesSongEntry mSongEntry = null;
	private String mSongEntryLocalPath = null;
	/**
	 * Recipients picked in MucAddPeople, replaced as a whole by each result.
	 */
	public ArrayList<String> mCurrentJidToSend = new ArrayList<String>();
	public enum MediaType {
		Video, Image, Audio
	}

	/**
	 * Read by onActivityResult for REQUEST_CODE_GALLERY to decide whether the picked item goes to
	 * the image composer or the video composer.
	 */
	public MediaType mMediaType;
	public String mMediaUri;
	private boolean mCanOpenCameraAtStartup = true;
	private FacebookRegisterView mFBRegisterView = null;
	private boolean mIsDummy = false;
	public MuFragment currentAuxiliarViewPagerCaller = null;
	public ImageView mContestButton = null;

	public boolean isServiceRunning() {
		return App.getInstance().isServiceRunning();
	}

	/**
	 * The contacts icon shows no number: any non-zero count swaps in the theme's notification
	 * variant of the icon, and zero restores the plain one.
	 */
	private void setPingsBadge(int unreadMessageCount) {
		if (mContactsTitle != null) {
			if (unreadMessageCount != 0) {
			    mContactsTitle.setImageDrawable(Utils.getDrawableFromTheme(this,R.attr.theme_DrawableMainActivityContactsNotification));

			} else {

			    mContactsTitle.setImageDrawable(Utils.getDrawableFromTheme(this, R.attr.theme_DrawableMainActivityContacts));
			}
		}
	}


	public void updatePingChats() {
		PingsFragment pingsFragment = PingsFragment.getInstance();
		if (pingsFragment != null) {
			PingsFragment.getInstance().setupContactsInPingList();
		}
	}

	/**
	 * Deletes every row of the message table straight through the database helper, not through a
	 * content provider, so this call itself sends no provider change notification.
	 */
	public void clearChats(View view) {
		Cloud9imDatabase dbHelper = Cloud9imDatabase
				.getInstance(getApplicationContext());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "DELETE FROM message where 1";
		SQLiteStatement statement = db.compileStatement(sql);
		statement.execute();
		Toast.makeText(this, "Cleared chats", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Counts open chats that have at least one unread message, so two open chats with 5 and 1
	 * unread give 2; it counts chats, not messages. Any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
		case LOADER_PINGS_BADGE:
			loader = new CursorLoader(this, PingChatContract.CONTENT_URI, new String[] { "Count(*)" },
					"is_open = ? AND unread_message_count > ?", new String[] { "1", "0" }, null);
			break;
		}
		return loader;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {

		case LOADER_PINGS_BADGE: {
			// A Count(*) query always yields exactly one row, so moveToFirst succeeds;
			// setPingsBadge only cares whether the count is zero.
			cursor.moveToFirst();
			int unreadMessageCount = cursor.getInt(0);
			setPingsBadge(unreadMessageCount);
			break;
		}

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Sets the global Utils.hasNewContacts to whether any contact row is flagged as new; the sort
	 * order has no effect on the count. It is called from the delayed runnable in onResume, on the
	 * main thread.
	 */
	private void updateContacts() {
		Cursor contacts = getContentResolver().query(UserContract.CONTENT_URI, null, "contact= ? and new_contact = ?", new String[] { "1", "1" }, "lower(username) ASC");
		if(contacts.getCount()>0)
		{
			Utils.hasNewContacts=true;
		}
		else
		{
			Utils.hasNewContacts=false;
		}
		contacts.close();
	}


	/**
	 * Set in onCreate and onResume and read through getInstance().
	 */
	private static MainActivity myInstance = null;
	@Override
	public void hideFragment() {


	}

	public void setActionBarStyle() {
	}

	public void setActionBarStyle(boolean hideActionBar) {
	}

	/**
	 * Back closes the innermost layer first: a showing contest view, else the activity finishes if
	 * the main pager is visible, else the auxiliary pager if shown, else the composer. On the
	 * composer the camera and image pages handle back themselves, and any other page closes the
	 * composer.
	 */
	@Override
	public void onBackPressed() {
		if (contestView != null && contestView.isShowing()) {
			contestView.hide(this);
		} else {
			if (mViewPager.getVisibility() == View.VISIBLE) {
				super.finish();
			} else {

				if (mAuxViewPager.getVisibility() == View.VISIBLE) {
					switch (mAuxViewPager.getCurrentItem()) {
					case SONG_PICKER_TAB:
						MusicVideoFragment.getInstance().onBackPressed();
						break;
					// Back does nothing while the auxiliary pager is on the status viewer index.
					case STATUS_VIEWER_TAB:
						break;
					default:
						reachAuxiliarViewPager(null, false, 0);
						break;
					}
				} else {
					switch (mComposerViewPager.getCurrentItem()) {
					case CAMERA_TAB:
						PingMainComposerCameraFragment pmc = PingMainComposerCameraFragment
								.getInstance();
						if (pmc != null) {
							pmc.onBackPressed();
						}
						break;
					case IMAGE_COMPOSER_TAB:
						PingMainComposerImageFragment pmi = PingMainComposerImageFragment
								.getInstance();
						if (pmi != null) {
							pmi.animateOut();
						}
						break;
					default:
						deactivateComposerPager();
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		return super.onKeyDown(keycode, e);
	}

	/**
	 * Dispatches picker results by request code; branches are tested in order, the first match
	 * wins, and super is called at the end in every case. Song results for the camera
	 * (REQUEST_CODE_MUSIC_VIDEO) and the image composer (REQUEST_CODE_MUSIC_VIDEO_IN_IMAGE) become
	 * an ITunesSongEntry for that fragment, and the result's hashtags are stored or cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {

		if (requestCode == REQUEST_CODE_MUSIC_VIDEO) {
			if (result != null && result.hasExtra(RESULT_MUSIC_PATH)) {
				// A result without the hashtags extra passes null, which removes any stored
				// hashtags.
				updateHashTags(result.hasExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING) ? result
						.getStringExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING) : null);
				ITunesSongEntry entry = new ITunesSongEntry();
				entry.artist = result.getStringExtra(ARTIST_NAME);
				entry.trackName = result.getStringExtra(TRACK_NAME);
				entry.thumbLink = result.getStringExtra(THUMB_LINK);
				entry.iTunesLink = result.getStringExtra(ITUNES_LINK);
				entry.ID = result.getStringExtra(ITUNES_ID);
				entry.mediaLink = result.getStringExtra(MEDIA_LINK);
				entry.artistID = result.getStringExtra(ARTIST_ID);
				// resultCode is not checked; any result carrying a music path is applied, and the
				// camera fragment must exist at this point.
				PingMainComposerCameraFragment.getInstance()
						.setITunesSongEntry(entry,
								result.getStringExtra(RESULT_MUSIC_PATH));
			}
		} else if (requestCode == REQUEST_CODE_MUSIC_VIDEO_IN_IMAGE) {
			// The image composer page is brought back even when the picker returned nothing.
			getInstance().mComposerViewPager.setCurrentItem(
					IMAGE_COMPOSER_TAB, false);
			if (result != null && result.hasExtra(RESULT_MUSIC_PATH)) {
				updateHashTags(result.hasExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING) ? result
						.getStringExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING) : null);
				ITunesSongEntry entry = new ITunesSongEntry();
				entry.artist = result.getStringExtra(ARTIST_NAME);
				entry.trackName = result.getStringExtra(TRACK_NAME);
				entry.thumbLink = result.getStringExtra(THUMB_LINK);
				entry.iTunesLink = result.getStringExtra(ITUNES_LINK);
				entry.ID = result.getStringExtra(ITUNES_ID);
				entry.mediaLink = result.getStringExtra(MEDIA_LINK);
				entry.artistID = result.getStringExtra(ARTIST_ID);

				PingMainComposerImageFragment icf = PingMainComposerImageFragment
						.getInstance();
				icf.setITunesSongEntry(entry,
						result.getStringExtra(RESULT_MUSIC_PATH));
			}
		} else if (requestCode == REQUEST_CODE_GALLERY
				&& resultCode == RESULT_OK) {
				// An image goes to the image composer page in fullscreen, a video to
				// handleVideoGalleryMessage; a null mMediaType or Audio does nothing.
				if (mMediaType == MediaType.Image) {	
					getInstance().mComposerViewPager.setCurrentItem(IMAGE_COMPOSER_TAB, false);
					Utils.setActivityInFullscreen(this);
					PingMainComposerImageFragment imgFrag = PingMainComposerImageFragment.getInstance();
					if (imgFrag != null) {
						imgFrag.mMediaType = mMediaType;
						imgFrag.onActivityResult(requestCode, resultCode,result);
					} else {
						Utils.simpleNotification(this, R.string.Unfortunately_Gallery_Failed);
					}
				} else if (mMediaType == MediaType.Video) {
					handleVideoGalleryMessage(result);
				}
			}
		else if (requestCode == REQUEST_CODE_ADD_ELEMENTS) {
			if (result != null && result.hasExtra("new_jid")) {
				updateHashTags(result.hasExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING) ? result
						.getStringExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING) : null);
				ArrayList<String> jids = result.getStringArrayListExtra("new_jid");
				// A missing jid list becomes an empty list rather than null.
				if (jids == null) {
					jids = new ArrayList<String>();
				}
				mCurrentJidToSend = jids;
				updateNameTextView(mCurrentJidToSend);
			}
		} else if (requestCode == PingMainComposerCameraFragment.REQUEST_CODE_JID_ELEMENTS) {
			// Both extras may arrive together: the recipients are replaced first, then the
			// composer closes.
			if (result != null && result.hasExtra("current_jids_goback")) {
				ArrayList<String> jids =result.getStringArrayListExtra("current_jids_goback");
				mCurrentJidToSend = jids;
				updateNameTextView(mCurrentJidToSend);
			}
            if (result != null && result.hasExtra("current_jids_add_finish")) {
                deactivateComposerPager();

            }
			
		} else if ((requestCode == PingComposer.REQUEST_CODE_WEB_IMAGES || requestCode == PingComposer.REQUEST_CODE_MEMORIES
				&& result != null && "i".equals(result.getStringExtra("result_type"))) && resultCode == RESULT_OK) {
			// a web image or a picture from the memories goes to the image composer
			getInstance().mComposerViewPager.setCurrentItem(IMAGE_COMPOSER_TAB, false);
			// Reached because && binds tighter than ||: any OK result for REQUEST_CODE_WEB_IMAGES
			// lands here, while REQUEST_CODE_MEMORIES needs result_type "i", so an OK memories
			// result of another type falls through to the next branch. The image composer fragment
			// must exist.
			PingMainComposerImageFragment.getInstance().onActivityResult(requestCode, resultCode, result);
		} else if (requestCode == PingComposer.REQUEST_CODE_MEMORIES && result != null && result.hasExtra("result_path") && resultCode == RESULT_OK) {
			// a video from the memories opens the video composer, as a gallery video does
			handleVideoGalleryMessage(result);
		} else if (requestCode == REQUEST_CODE_WEB_VIDEOS && result != null && result.hasExtra("result_message")) {
			// a picked YouTube video goes, as one shared in does, to the people picked next
			startActivity(new Intent(this, MucAddPeople.class).putExtra(MucAddPeople.EXTRA_CREATE_NEW_MUC, true)
					.putExtra(MucAddPeople.EXTRA_MESSAGE_TO_SEND, (android.os.Parcelable) result.getParcelableExtra("result_message")));
		} else if (requestCode == REQUEST_CODE_START_TALKING_PHOTO) {
			// The photo goes to the chosen recipients, and the composer closes only when
			// sendMessage reports success; an empty recipient list sends nothing.
			PingMainComposerImageFragment imgFrag = PingMainComposerImageFragment
					.getInstance();
			if (result != null && result.hasExtra(RESULT_JIDS)) {
				updateHashTags(result.hasExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING) ? result
						.getStringExtra(MuSharingFragmentActivity.EXTRA_INCLUDE_HASHTAGS_SHARING) : null);
				ArrayList<String> jids = result
						.getStringArrayListExtra(RESULT_JIDS);
				if (jids.size() > 0) {
					boolean result2 = imgFrag.sendMessage(true, jids);
					if (result2) {
						deactivateComposerPager();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, result);
	}




	/**
	 * Finds the TabHost once and caches it; onCreate calls this before the tabs adapter reads
	 * mTabHost directly, so the field is set by then.
	 */
	private TabHost getTabHost() {
		if (mTabHost == null) {
			mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		}
		return mTabHost;
	}

	/**
	 * After the first call the stored flag simply follows show. The view swap is posted through
	 * AutoRunnable and reads the flag when it runs, so several quick calls end with the last value
	 * shown.
	 */
	@Override
	public void showConnectingView(boolean show) {
		super.showConnectingView(show);
		if (mConnectingNeverChanged || (show != mIsToShowConnecting)) {
			mConnectingNeverChanged = false;
			this.mIsToShowConnecting = show;
		}

		new AutoRunnable() {

			@Override
			public void run() {
				if (mIsToShowConnecting) {
					connectingHolder.setVisibility(View.VISIBLE);
					fakeActionBarHolder.setVisibility(View.INVISIBLE);
				} else {
					connectingHolder.setVisibility(View.GONE);
					fakeActionBarHolder.setVisibility(View.VISIBLE);
				}
			}
		};
	}

	/**
	 * Shows how many status notifications are newer than the reference date, so 3 shows "3"; dummy
	 * accounts always count 0, which hides the badge. show and hide are called, animated, only
	 * when the visibility actually changes.
	 */
	private void setStatusBadge() {
		if (mStatusBadgeView != null) {
			Status24Manager s24m = Status24Manager.getInstance();
			int notificationsCount = 0;
			if (!mIsDummy) {
				notificationsCount = s24m.getNotificationsCountAfterDate(s24m
						.getLastNotificationsReferenceDate());
			}
			if (notificationsCount != 0) {
				mStatusBadgeView.setText(String.valueOf(notificationsCount));
				if (!mStatusBadgeView.isShown()) {
					mStatusBadgeView.show(true);
				}
			} else {
				if (mStatusBadgeView.isShown()) {
					mStatusBadgeView.hide(true);
				}
			}
		}
	}

	@Override
	public void status24NotificationsProcessed() {
		setStatusBadge();

	}

	@Override
	public void status24NotificationsReferenceDateChanged() {
		setStatusBadge();

	}

	private ActionBar getActionBarVariable() {
		if (mActionBar == null) {
			mActionBar = null;
		}		
		return mActionBar;
	}

	@Override
	public void updateBadge(int UnreadMessageCount) {
		if (mMessagesBadgeView != null) {
			if (UnreadMessageCount > 0) {
				if (!mMessagesBadgeView.isShown()) {
					mMessagesBadgeView.show(true);
				}
			} else {
				mMessagesBadgeView.hide();
			}
			mMessagesBadgeView.setText(String.valueOf(UnreadMessageCount));
		}
	}

	public void cleanGoToTabExtras() {
		mTabExtraValues = null;
		mTabExtraValuesTab = -1;
	}

	public void setShouldHideFragment(boolean value) {
		shouldHideFragment = value;
	}

	public boolean shouldHideFragment() {
		return shouldHideFragment;
	}

	@Override
	protected boolean shouldCountActivity() {
		RegisterManager rm = RegisterManager.getInstance();
		Account acc = rm.getAccount();
		boolean countActivity = acc != null && acc.getJid() != null;
        Log.d(TAG, "shouldCountActivity: " + countActivity);
		return countActivity;
	}

	public void onClickUserSettingsAction() {
		// The title-bar actions scroll the main pager with animation; the contacts and ping
		// actions both go to index 2.
		mViewPager.setCurrentItem(USERSETTINGS_TAB, true);

	}

	public void onClickPingBallAction() {
		mViewPager.setCurrentItem(PINGS_TAB, true);
	}


	public void onClickContactsListAction() {
		mViewPager.setCurrentItem(PINGS_TAB, true);
	}

	public void onClickStatusListAction() {
		mViewPager.setCurrentItem(STATUS_TAB, true);
	}

	public void setOnPageListener(OnPagerListener listener) {
		mPageListener = listener;
	}

	/**
	 * Composer pages in order: camera (0), an empty placeholder (1) and image composer (2),
	 * matching CAMERA_TAB and IMAGE_COMPOSER_TAB; three offscreen pages keep all of them alive.
	 * mCameraFragment is the adapter's caller, which ComposerTabsAdapter returns for every page
	 * but 0 whenever it is non-null.
	 */
	public void setupComposerPager() {
		mComposerViewPager = (NonSwipeableViewPager) findViewById(R.id.main_composer_pager);
		mComposerViewPager.requestTransparentRegion(mComposerViewPager);
		mComposerViewPager
				.setOffscreenPageLimit(3);

		mComposerTabsAdapter = new ComposerTabsAdapter(this,
				mComposerViewPager, mCameraFragment);
		mComposerTabsAdapter.addTab(PingMainComposerCameraFragment.class, null);
		mComposerTabsAdapter.addTab(DummyFragment.class, null);
		mComposerTabsAdapter.addTab(PingMainComposerImageFragment.class, null);
	}

	public String getTalkingJid() {
		return mTalkingJid;
	}

	/**
	 * Stores the chat partner and pushes it into whichever composer fragments exist right now;
	 * fragments created later do not get it from here.
	 */
	public void updateTalkingJid(String jid) {
		mTalkingJid = jid;
		PingMainComposerCameraFragment pmc = PingMainComposerCameraFragment
				.getInstance();
		if (pmc != null) {
			pmc.setIntentValues(jid, 0, jid, 0, 0);
		}

		PingMainComposerImageFragment pmi = PingMainComposerImageFragment
				.getInstance();
		if (pmi != null) {
			pmi.mTalkingWithJid = jid;
		}
	}

	/**
	 * activateComposerPager clears mTalkingJid when the camera is ready, so the jid has to be set
	 * after it.
	 */
	public void activateComposerPagerWithJid(String jid) {
		activateComposerPager();
		updateTalkingJid(jid);
	}

	public void activateComposerPager() {
		activateComposerPager(false);
	}
	
	/**
	 * Shows the composer full screen once the camera fragment and its camera view exist. If they
	 * do not yet, the first time it covers the screen with the splash overlay, and a background
	 * GCD task polls every 50 ms until they do and then calls this method again through
	 * AutoRunnable; while that wait runs, further calls do nothing.
	 */
	public void activateComposerPager(final boolean withoutAnimation) {
		PingMainComposerCameraFragment cameraFrag = PingMainComposerCameraFragment
				.getInstance();
		if (cameraFrag != null && cameraFrag.current != null && cameraFrag.current.getCameraView() != null) {
			mWaitingToActivateComposerPager = false;
			if (!mDidActivateComposerPager) {
				mDidActivateComposerPager = true;
				// The first successful activation removes the splash overlay for good.
				View mainOverlay = findViewById(R.id.main_overlay);
				mainOverlay.setBackgroundDrawable(null);
				mainOverlay.setVisibility(View.GONE);
			}
			mTalkingJid = null;
			// The composer pager is resized to fill its parent.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					mComposerViewPager.getLayoutParams());
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			mComposerViewPager.setLayoutParams(lp);
			mComposerViewPager.requestLayout();
			// The preview starts only when it is not already running, and animateIn is skipped
			// when withoutAnimation is true.
			if (cameraFrag != null) {
				mComposerViewPager.setCurrentItem(CAMERA_TAB, false);
				if (!cameraFrag.current.getCameraView().isPreviewActive()) {
					cameraFrag.current.startPreview();
				}
				if (!withoutAnimation) {
				    cameraFrag.animateIn();
				}
			}

			// The main pager, auxiliary pager and action bar hide behind the composer;
			// deactivateComposerPager makes them visible again.
			changeVisibilityViewPagerAndAccessories(View.GONE);

			Utils.setActivityInFullscreen(this);
			getContestButton().setVisibility(View.GONE);

		} else if (!mWaitingToActivateComposerPager) {
			mWaitingToActivateComposerPager = true;
			if (!mDidActivateComposerPager) {
				View mainOverlay = findViewById(R.id.main_overlay);
				mainOverlay.setBackgroundResource(R.drawable.splash_screen);
				mainOverlay.setVisibility(View.VISIBLE);
				Utils.setActivityInFullscreen(this);

			}
			// wait in the background until the camera fragment is ready, then retry
			new GCD.GCDRunnable(GCD.GCDPriority.NORMAL) {

				@Override
				public void run() {
					PingMainComposerCameraFragment cameraFrag;
					// The poll has no limit; it keeps sleeping 50 ms until the camera view exists.
					do {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
						cameraFrag = PingMainComposerCameraFragment
								.getInstance();
					} while (cameraFrag == null || cameraFrag.current == null || cameraFrag.current.getCameraView() == null);
					new AutoRunnable() {
						public void run() {
							activateComposerPager(withoutAnimation);
						};
					};
				};
			};
		}
	}

	/**
	 * Gives the shadow, action bar, main pager and auxiliary pager the same visibility. When
	 * called before all views are found, as when checkNotificationInfo in onCreate runs before
	 * setupAuxiliarViewPager and mAuxViewPager is still null, the exception is logged and the
	 * views before the failing one keep the new value.
	 */
	private void changeVisibilityViewPagerAndAccessories(int visibility) {
		try {
			findViewById(R.id.fake_actionbar_shadow).setVisibility(visibility);			
			actionBarHolder.setVisibility(visibility);
			mViewPager.setVisibility(visibility);
			mAuxViewPager.setVisibility(visibility);
		} catch (Exception ex) {
			Log.e(TAG,"Changing visibility before view was ready");
		}
	}

	/**
	 * Returns from the composer to the main pager: clears the song without starting recording,
	 * leaves contest mode, shows the main views, rewinds the composer to the camera page, pauses a
	 * running preview, resets the image composer's text and the song picker, restores the status
	 * bar and asks the Liquid SDK to fetch its values.
	 */
	public void deactivateComposerPager() {
		setITunesSongEntry(null, null, false);
		C9IMContestManager.getInstance().setInContestMode(false);
		changeVisibilityViewPagerAndAccessories(View.VISIBLE);
		if (mComposerViewPager != null) {
			mComposerViewPager.setCurrentItem(CAMERA_TAB);
		}

		PingMainComposerCameraFragment cameraFrag = PingMainComposerCameraFragment
				.getInstance();
		if (cameraFrag != null) {
			cameraFrag.showTakePhotoMenu();
			if (cameraFrag.current != null && cameraFrag.current.getCameraView() != null && cameraFrag.current.getCameraView().isPreviewActive()) {
			    cameraFrag.current.pausePreview();
			}
		}
		PingMainComposerImageFragment imgFrag = PingMainComposerImageFragment
				.getInstance();
		if (imgFrag != null) {
			imgFrag.resetSuperTextView();
		}
		Utils.setActivityWithStatusbar(this);
		resetSongPicker();
		// The settings icon stays unclickable for 1000 ms after the composer closes, then
		// AutoRunnable makes it clickable again.
		mSettingsTitle.setClickable(false);
		new AutoRunnable(1000) {

			@Override
			public void run() {
				mSettingsTitle.setClickable(true);
			}
		};

		Liquid.getInstance().requestValues();
	}

	/**
	 * Stores the given hashtags in the sharing preferences, or removes the stored entry when
	 * hashTags is null; commit writes at once, and the contains check skips a write when there is
	 * nothing to remove.
	 */
	@Override
	public void updateHashTags(String hashTags) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				MuSharingFragmentActivity.PREFS_SHARING, 0);
		if (sharedPreferences != null) {
			if (hashTags != null) {
				sharedPreferences
						.edit()
						.putString(
								MuSharingFragmentActivity.PREFS_SHARING_HASHTAGS,
								hashTags).commit();
			} else {
				if (sharedPreferences
						.contains(MuSharingFragmentActivity.PREFS_SHARING_HASHTAGS)) {
					sharedPreferences
							.edit()
							.remove(MuSharingFragmentActivity.PREFS_SHARING_HASHTAGS)
							.commit();
				}

			}
		}
	}

	private void handleVideoGalleryMessage(Intent intent) {
		
		System.gc();
		
		Uri fileUri =  intent != null ? intent.getData() : null; 
		
		Cursor cursor = null;
		try {
			// No uri leaves the cursor null, and a failed query is logged and treated the same
			// way.
			cursor = fileUri == null ? null : getContentResolver().query(fileUri, null, null, null, null);
		} catch (Exception e) {
			Log.e(TAG, "Could not get cursor", e);
		}
		String filePath = intent != null ? intent.getStringExtra("result_path") : null; // a memory's downloaded video
		if (cursor != null && cursor.moveToFirst()) {
			try {
				// getColumnIndex returns -1 when there is no _data column and getString then
				// throws; the catch keeps the earlier value, which may be the result_path extra.
				filePath = cursor.getString(cursor.getColumnIndex("_data"));
			} catch (Exception ex) {
				Log.e(TAG,"error getting filePath from cursor",ex);
			}
			if (filePath != null) {
				if (filePath.startsWith("http://") || filePath.startsWith("https://")) {
					cursor.close();
					return;
				}
			}
			cursor.close();
			
		} else if (cursor != null) {
			cursor.close();
		}
		// no cursor or file path found: fall back to reading the uri
        File mLocalMediaFile = null;

        if (filePath == null) {
            //try to read from content:// uri
            if (fileUri != null && fileUri.toString().startsWith("content://")) {
                InputStream is = null;
                OutputStream fos = null;
                try {
                    is = getContentResolver().openInputStream(fileUri);
                    mLocalMediaFile = File.createTempFile("pick_gallery", ".cache", getApplicationContext().getExternalCacheDir());
                    fos = new FileOutputStream(mLocalMediaFile.getAbsolutePath());
                    IoUtils.copyStream(is, fos, null);
                } catch (Exception e) {
                    Log.d(TAG, "Error reading from content:// uri",e);
                    // A partly written temp file is deleted on failure so no broken copy is
                    // opened.
                    if (mLocalMediaFile != null) {
                        mLocalMediaFile.delete();
                        mLocalMediaFile = null;
                    }
                } finally {
                    closeQuietly(is);
                    closeQuietly(fos);
                }
            }
        } else {
            mLocalMediaFile = new File(filePath);
        }
        if (mLocalMediaFile != null) {
            // A video longer than the limit is dropped without any message.
            boolean isLower = VideoUtils.isLowerThanMaxSecs(this, mLocalMediaFile.getAbsolutePath());
            if (isLower) {
                Intent playPingIntent = new Intent(this, PingComposerVideo.class);
                Rect rectgle = new Rect();
                Window window = getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                // The top of the visible display frame equals the status bar height, which is
                // handed to the video composer.
                int statusBarHeight = rectgle.top;
                playPingIntent.putExtra("Keyboarminus", statusBarHeight);
                playPingIntent.putExtra("file_path",mLocalMediaFile.getAbsolutePath());
                playPingIntent.putExtra("is_status", false);
                playPingIntent.putExtra("came_composer", true);
                playPingIntent.putExtra("gallery_message", true);
                // intent is non-null here, because a file can only have been found from its data
                // or extras.
                if (intent.hasExtra("result_path")) { // a memory is sent by its uploaded video
                    playPingIntent.putExtra("thumb_url", intent.getStringExtra("thumb_url"));
                    playPingIntent.putExtra("video_url", intent.getStringExtra("result_url"));
                    playPingIntent.putExtra("is_memory", true);
                    if (intent.hasExtra("result_mv"))
                        PingComposer.handleMusicVideoInfo(playPingIntent, intent.getStringExtra("result_mv"));
                }
                startActivity(playPingIntent);
            }
        }

	}

	/**
	 * Closes c when non-null and ignores IOException, so in the finally above the second stream is
	 * still closed when closing the first one fails.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	private void updateNameTextView(ArrayList<String> jids) {
	}

	/**
	 * Handles clicks wired by view id. The record views send a composing notice and hide the
	 * keyboard when the write fragment exists, then show the camera page, which needs the camera
	 * fragment to exist. Send caches the image composer's bitmap and opens the recipient picker.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.record_holder:
		case R.id.record_image: {
			PingComposerWriteFragment r = PingComposerWriteFragment
					.getInstance();
			if (r != null) {
				r.sendComposing();
				r.hideSoftKeyboard();
			}
			PingMainComposerCameraFragment caf = PingMainComposerCameraFragment.getInstance();
			caf.setFromUIThatMayShowTip();			
			mComposerViewPager.setCurrentItem(CAMERA_TAB, false);
		}
			break;
		case R.id.button_send:
			PingMainComposerImageFragment imageFrag = PingMainComposerImageFragment.getInstance();
			if (imageFrag != null) {
				imageFrag.cacheSettedBitmap(true);
			}
			// mTalkingJid is passed only when the image composer already has a partner other than
			// empty or the "new ping" label; otherwise the picker opens with no chat given.
			if (imageFrag != null && imageFrag.mTalkingWithJid != null && imageFrag.mTalkingWithJid.compareTo("") != 0 && imageFrag.mTalkingWithJid.compareTo(getResources().getString(R.string.new_ping)) != 0) {
			    startTalkingFromMedia(false, mTalkingJid);
			} else {
			    startTalkingFromMedia(false);
			}
			break;
		}
	}

	/**
	 * Opens MucAddPeople in photo or video mode with the request code onActivityResult matches; a
	 * non-null jid is passed as in_chat_with.
	 */
	private void startTalkingFromMedia(boolean is_video, String jid) {
		Intent intent = new Intent(MainActivity.this, MucAddPeople.class);
		intent.putExtra("is_ping", false);
		if (!is_video) {
			intent.putExtra("is_ping_photo", true);
			if (jid != null) {
			    intent.putExtra("in_chat_with", jid);
			}
			startActivityForResult(intent,REQUEST_CODE_START_TALKING_PHOTO);
		} else {
			intent.putExtra("is_ping_video", true);
			if (jid != null) {
			    intent.putExtra("in_chat_with", jid);
			}
			startActivityForResult(intent, REQUEST_CODE_START_TALKING_VIDEO);
		}
		Utils.setEnterAnimation(this);
	}
	
	private void startTalkingFromMedia(boolean is_video) {	
		startTalkingFromMedia(is_video, null);
	}

	public void setITunesSongEntry(ITunesSongEntry entry, String localPath) {
		setITunesSongEntry(entry, localPath, true);
	}
	
	/**
	 * Keeps the song and its local file path and forwards both, with the recording flag, to
	 * whichever composer fragments exist; nulls, as deactivateComposerPager passes, clear the song
	 * everywhere.
	 */
	public void setITunesSongEntry(ITunesSongEntry entry, String localPath, boolean activateRecording) {
        mSongEntry = entry;
        mSongEntryLocalPath = localPath;

        PingMainComposerCameraFragment caf = PingMainComposerCameraFragment.getInstance();
        if (caf != null) {
            caf.setITunesSongEntry(entry, localPath, activateRecording);
        }
        PingMainComposerImageFragment icf = PingMainComposerImageFragment.getInstance();
        if (icf != null) {
            icf.setITunesSongEntry(entry, localPath, activateRecording);
        }
	}

	/**
	 * The auxiliary pager holds only the music-video fragment at index 0 and starts hidden;
	 * reachAuxiliarViewPager shows and hides it.
	 */
	public void setupAuxiliarViewPager() {
		mAuxViewPager = (NonSwipeableViewPager) findViewById(R.id.aux_composer_pager);
		mAuxViewPager.requestTransparentRegion(mAuxViewPager);

		mAuxViewPager
				.setOffscreenPageLimit(4);

		mAuxTabsAdapter = new AuxiliarTabsAdapter(this,
				mAuxViewPager, mCameraFragment);
		mAuxTabsAdapter.addTab(MusicVideoFragment.class, null);
		mAuxTabsAdapter.notifyDataSetChanged();

		mAuxViewPager.setVisibility(View.GONE);
	}

	/**
	 * With forward true, remembers the caller and opens the requested page, and the status viewer
	 * page also hides the main views. With forward false, notifies the remembered caller through
	 * notifyOfUpperFragmentDeactivation and lets the music fragment know it is leaving. The
	 * pager's visibility is set last in both cases.
	 */
	public void reachAuxiliarViewPager(MuFragment caller, boolean forward,
			int pageNumber) {
		if (forward) {
			currentAuxiliarViewPagerCaller = caller;
			switch (pageNumber) {
			case SONG_PICKER_TAB: // Music video pager
				activateSongPicker(caller);
				break;
			case STATUS_VIEWER_TAB: // Status 24 pager
				activateStatus24Reader(caller);
				changeVisibilityViewPagerAndAccessories(View.GONE);
				break;
			}
		} else {
			if (currentAuxiliarViewPagerCaller != null) {
				currentAuxiliarViewPagerCaller
						.notifyOfUpperFragmentDeactivation(caller,
								mAuxViewPager);
				// Cleared right after notifying, so each caller is told once.
				currentAuxiliarViewPagerCaller = null;
			}
			MusicVideoFragment frag = MusicVideoFragment.getInstance();
			if (frag != null) {
				frag.willDeactivate();
			}
		}
		mAuxViewPager.setVisibility(forward ? View.VISIBLE : View.GONE);
	}

	public ITunesSongEntry getSongEntry() {
		return mSongEntry;
	}

	/**
	 * willActivate is called only when the music fragment already exists.
	 */
	public void activateSongPicker(Fragment fragment) {
		mAuxViewPager.setCurrentItem(SONG_PICKER_TAB, false);
		MusicVideoFragment frag = MusicVideoFragment.getInstance();
		if (frag != null) {
			frag.willActivate();
		}
	}

	public void activateStatus24Reader(Fragment fragment) {
		mAuxViewPager.setCurrentItem(STATUS_VIEWER_TAB, false);
	}

	public void resetSongPicker() {
		MusicVideoFragment mvf = MusicVideoFragment.getInstance();
		if (mvf != null) {
			mvf.resetFragment();
		}
	}

	

	/**
	 * FragmentPagerAdapter that builds each page from its class and arguments through
	 * Fragment.instantiate. The constructor sets itself and its scroll listener on the given
	 * pager, so the pager must exist before the adapter is created.
	 */
	public static class AuxiliarTabsAdapter extends FragmentPagerAdapter {

		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private ViewPager mViewPager;

		@Override
		public float getPageWidth(int position) {
			return 1.0f;
		}

		/**
		 * Class and arguments of one page, kept until the adapter is asked for that page's
		 * fragment.
		 */
		static final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}

		public AuxiliarTabsAdapter(FragmentActivity activity,
				ViewPager pager, Fragment caller) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(mOnPageListener);
		}

		/**
		 * Pages are appended, and notifyDataSetChanged lets the pager see the new count at once.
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
			// FragmentPagerAdapter calls getItem only when the fragment manager holds no fragment
			// for the position, so each call makes a new instance.
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(mContext, info.clss.getName(),
					info.args);
		}

		private ViewPager.OnPageChangeListener mOnPageListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					// Starting a drag while on page 2 moves the pager back to page 1.
					if (mViewPager.getCurrentItem() == 2) {
						mViewPager.setCurrentItem(1);
					}

					break;
				}

			}

		};
	}

	/**
	 * Like AuxiliarTabsAdapter, but it also keeps the caller fragment and may return it for pages
	 * other than 0 instead of building the page from its class.
	 */
	public static class ComposerTabsAdapter extends FragmentPagerAdapter {

		private final Context mContext;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
		private ViewPager mViewPager;
		private Fragment mCamera = null;

		@Override
		public float getPageWidth(int position) {
			return 1.0f;
		}

		static final class TabInfo {
			private final Class<?> clss;
			private final Bundle args;

			TabInfo(Class<?> _class, Bundle _args) {
				clss = _class;
				args = _args;
			}
		}

		public ComposerTabsAdapter(FragmentActivity activity,
				ViewPager pager, Fragment caller) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(mOnPageListener);
			mCamera = caller;
		}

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
			// Page 0 is always built from its class. With a non-null caller, pages 1 and 2 both
			// return the caller; with a null caller, page 2 becomes a new
			// PingMainComposerImageFragment.
			if (position == 0 || mCamera == null) {
				return Fragment.instantiate(mContext, info.clss.getName(),
						info.args);
			} else {
				return mCamera;
			}
		}

		private ViewPager.OnPageChangeListener mOnPageListener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int pos) {
			}

			// onPageScrolled also fires with offset 0 when the pager rests on a page, so
			// launchCamera may be called each time page 0 settles and has to cope with repeated
			// calls.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// the camera starts once its page has settled
				if (position == CAMERA_TAB && 0 == positionOffset && 0 == positionOffsetPixels && PingMainComposerCameraFragment.getInstance() != null) {
					PingMainComposerCameraFragment.getInstance().launchCamera();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		};
	}

	@Override
	public ViewGroup getParentView() {
		// The container the contest view is added to and the contest button is found in.
		return (ViewGroup) findViewById(R.id.main_holder);
	}

	/**
	 * Returns at once when the main pager already shows index. TabHost and pager indexes agree
	 * because the tabs were added in page order.
	 */
	private void switchToTab(int index)
	{			
		if (mViewPager.getCurrentItem() == index) {
			return;
		}
			
		if (getTabHost().getCurrentTab() != index)
		{
			getTabHost().setCurrentTab(index);
		}
		else
		{
			// the tab host is already on this tab, so switch the pager directly
			mViewPager.setCurrentItem(index);
		}		
	}

    /**
     * Shows the contest view and, when the camera fragment exists, switches its capture mode to
     * match the contest only if it differs, then sets up its contest UI.
     */
    public void openContest() {
        contestView.show(this);
        if (PingMainComposerCameraFragment.getInstance() != null) {
            PingMainComposerCameraFragment pmccf = PingMainComposerCameraFragment.getInstance();            
            switch (C9IMContestManager.getInstance().contestModeValue) {                        
            case 0: // photo contest
                 if (!pmccf.mIsPhoto) {
                     pmccf.showTakePhotoMenu(false);
                 }
                break;
            case 1: // video contest
                 if (pmccf.mIsPhoto){
                     pmccf.showRecordVideoMenu(false);     
                 }
                break;
            }
            pmccf.setupUIForContestIfNeeded(true);
            
        }
    }
    /**
     * Creates the full-size contest view once, with this activity as its listener, adds it to the
     * parent view, and shows the contest button only when the manager reports a contest.
     */
    public void setupContestView() {
        if(contestView==null)
        {
            contestView = new C9IMContestView(this);
            contestView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contestView.setListener(this);
            getParentView().addView(contestView);
            
            getContestButton().setVisibility(C9IMContestManager.getInstance().checkIfThereIsContest()?View.VISIBLE:View.GONE);
        }
    }

    @Override
    public void onClickParticipateListener() {
        // Participating hides the contest view, loads the contest's song and path without starting
        // recording, enters contest mode and opens the composer.
        contestView.hide(this);
        // activate contest mode
        // set variables from contest
        C9IMContestManager contestManager = C9IMContestManager.getInstance();
        setITunesSongEntry(contestManager.getSongEntry(), contestManager.getSongEntryPath(),false);
        contestManager.setInContestMode(true);
        activateComposerPager();
    }
    @Override
    public void onClickCancelListener() {
        // Cancelling leaves contest mode and puts the camera fragment back into photo mode without
        // the contest UI.
        contestView.hide(this);
        C9IMContestManager.getInstance().setInContestMode(false);
        if (PingMainComposerCameraFragment.getInstance() != null) {
                PingMainComposerCameraFragment.getInstance().showTakePhotoMenu(false);
                PingMainComposerCameraFragment.getInstance().setupUIForContestIfNeeded(false);
        }
    }
    @Override
    public void onContestReady(boolean hasContest) {
        // Called by C9IMContestManager; the view is created on the first report of a contest, and
        // a later report of no contest leaves the button as it is.
        if (contestView == null && hasContest) {
            setupContestView();
        }
        if(hasContest){
            getContestButton().setVisibility(View.VISIBLE);
        }
    }
    /**
     * Found and wired once; later calls return the cached view.
     */
    public ImageView getContestButton() {
        if (mContestButton == null) {
            mContestButton = (ImageView) getParentView().findViewById(R.id.contest_button);            
            mContestButton.setImageResource(R.drawable.contest_ola_btn);
            mContestButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                   openContest();
                }
            });
        }
        return mContestButton;

    }

    /**
     * Grows a view's layout size from 0 toward the target width and height as the animation runs:
     * at interpolated time 0.5 with targets 200 by 100 the view is 100 by 50. willChangeBounds
     * returns true because the view's bounds change on each frame.
     */
    public class ShowAnim extends Animation{
		View view;
		int  targetHeight;
		int targetWidth;
		public ShowAnim(View view,int targetWidth,int targetHeight) {
			this.view = view;
			this.targetHeight = targetHeight;
			this.targetWidth = targetWidth;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
	        // Each frame rewrites the view's existing LayoutParams in place and requests a new
	        // layout, so the view must already have LayoutParams.
	        view.getLayoutParams().height = (int)(targetHeight*interpolatedTime);
	        view.getLayoutParams().width = (int)(targetWidth*interpolatedTime);
	        view.requestLayout();
	}
		
		@Override
        public void initialize(int width, int height, int parentWidth,	int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
    	public boolean willChangeBounds() {
    		return true;
    	}
	
	}
}
