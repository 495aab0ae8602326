package to.typing;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import io.lqd.sdk.Liquid;

import java.io.File;

import org.jivesoftware.smack.AuthenticationListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;

import to.typing.content_providers.BingManager;
import to.typing.content_providers.Cloud9imDatabase;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.YouTubeManager;
import to.typing.content_providers.contracts.ChatContract;
import to.typing.content_providers.contracts.MessageContract;
import to.typing.content_providers.contracts.PingMessageContract;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.content_providers.contracts.Status24MessageContract;
import to.typing.core.ConnectingViewListener;
import to.typing.core.chat.Chat;
import to.typing.core.geo.GeofencingManager;
import to.typing.core.memories.MemoriesManager;
import to.typing.core.ping.PingChat;
import to.typing.core.status24.Status24;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.WidgetManager;
import to.typing.federation.RegisterManager;
import to.typing.ui.MainActivity;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.C9IMAudioDownloadManager;
import to.typing.util.C9IMStickerDownloadManager;
import to.typing.util.C9IMStorageUtils;
import to.typing.util.C9IMVideoDownloadManager;
import to.typing.util.EmojiUtils;
import to.typing.util.ExtraContactsLoader;
import to.typing.util.GCD;
import to.typing.util.MuGenreCache;
import to.typing.util.NoConnectivityAlert;
import to.typing.util.Reachability;

/**
 * Application object that counts started activities to tell foreground from background. It binds
 * TypingService and disconnects it after a long time in background. As AuthenticationListener it
 * sends away presence and GCM registration on login.
 */
public class App extends Application implements AuthenticationListener {

	public static final String APP_STATE_ACTION = "musicyou_app_state_action";

	private static String TAG = App.class.getSimpleName();
	/**
	 * Started minus stopped activities. Zero or less means background (see inBackground).
	 */
	private static int mStartedActivities = 0;
	private static boolean AllowReconnect = true;

	private static App mInstance = null;

	private static String appDir = null;
        
	static {
		// Every Connection created anywhere in the process becomes the shared mConnection. The
		// cast assumes it is an XMPPConnection.
		Connection.addConnectionCreationListener(new ConnectionCreationListener() {

			@Override
			public void connectionCreated(Connection connection) {
                            App.mConnection = (XMPPConnection) connection;
			}
		});
	}

	public static App getInstance() {
		if (mInstance == null) {
			mInstance = new App();
		}
		return mInstance;
	}
        
        /**
         * Besides listening for future connections, this replays the current one, so a late
         * listener still gets a connection that was already created.
         */
        public static void addConnectionCreationListener(ConnectionCreationListener listener) {
            Connection.addConnectionCreationListener(listener);
            if (mConnection != null) {
                listener.connectionCreated(mConnection);
            }
        }

	private static XMPPConnection mConnection = null;
	private TypingService mService = null;
	/**
	 * Pending disconnect timer. It is null, or cancelled, while any activity is started.
	 */
	private static C9IMAsyncTask<Integer, Void, Void> mDCTask = null;
	private Context mCurrentActivity = null;
	private Status24Manager mStatusManager = null;

	ServiceConnection mServConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only the in-process LocalBinder yields the service; any other binder leaves mService
			// null. The status check waits until the service is bound.
			if (service instanceof TypingService.LocalBinder) {
				TypingService.LocalBinder localBinder = (TypingService.LocalBinder) service;
				mService = localBinder.getService();
                                // load the user status on service connect
				mStatusManager = Status24Manager.getInstance();
                                mStatusManager.checkStatus();
			}
		}
	};

	/**
	 * Ensures that we will send the TOKEN to the server when connection gets
	 * established.
	 */
	public void sendTokenOnNextAuthenticate() {
		// The next didAuthenticate will run GCM registration again.
		mIsTokenSent = false;
	}

	private boolean mIsTokenSent = false;

	/**
	 * Creates an {@link C9IMAsyncTask<Integer, Void, Void>} configured to
	 * disconnect from the service after a timeout
	 * 
	 * @return The configured task that hasn't started executions yet.
	 */
	private C9IMAsyncTask<Integer, Void, Void> disconnectTask() {

		// Countdown task; onActivityStarted cancels it.
		C9IMAsyncTask<Integer, Void, Void> disconnectTask = new C9IMAsyncTask<Integer, Void, Void>() {
			@Override
			protected Void doInBackground() {

				// info: the integer that is given is how many 2.5 second
				// intervals we will wait until doing a disconnect
				int secsToDC = getParams()[0];
				int counter = 0;
				/*
				 * Will sleep for 2.5 seconds and check again if the task was
				 * cancelled. Cancellation is caused by "onActivityStarted"
				 * getting called which means that we were resumed and the
				 * service should not be stopped. When the counter reaches the
				 * required value it will call the DC code on the service.
				 */
				while (!isCancelled() && counter < secsToDC) {
					try {
						// cancel(true) interrupts this sleep. The interrupted interval is not
						// counted, and the loop ends on isCancelled. With 600 the full wait is 600
						// × 2.5 s = 1500 s (25 minutes).
						Thread.sleep(2500);
						counter++;
					} catch (InterruptedException e) {
						/*
						 * do nothing, this will be reached if it was cancelled
						 * and the loop condition ends it.
						 */
					}
				}

				// if the task is still running then we should disconnect the
				// service.
				if (!isCancelled()) {
					// Reconnecting stays blocked until onActivityStarted sets it back to true.
					App.allowReconnect(false);
					if (mService != null && TypingService.isConnected()) {
						Log.d(TAG, "DCTask ended, will disconnect the service");
						mService.disconnect();
					} else {
						// the service is already disconnected.
						Log.d(TAG, "DCTask ended but the service is already disconnected");
					}
				} else {
					// disconnectTask was cancelled before it ended,
					// this usually occurs when the user resumes
					// the app before the timeout expired
					Log.d(TAG, "DCTask was cancelled");
				}

				return null;
			}

			@Override
			protected void onPostExecute(Exception e, Void result) {

			}
		};
		disconnectTask.setTaskPriority(1);
		disconnectTask.setTaskName("DCTask");

		return disconnectTask;
	}

	@Override
	public void onCreate() {
            super.onCreate();
            // An Application that replaces an earlier one in this process (each Robolectric test
            // makes one) ends the earlier disconnect timer; the foreground count starts afresh.
            if (mInstance != null && mInstance.mDCTask != null)
                mInstance.mDCTask.cancel(true);
            mStartedActivities = 0;
            // Set first, so getInstance and getAppDir return this object for the rest of startup.
            mInstance = this;
            // getAppDir then reads this object's data directory, not a replaced App's.
            appDir = null;

            // Executing a no-op AsyncTask from the main thread first makes AsyncTask initialise on
            // the main thread, so its result handler is bound to the main looper even when later
            // tasks start from GCD threads.
            AsyncTask<Void, Void, Void> dummy = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    return null;
                }
            };
            dummy.execute();

            // Starting Crashlytics
            Crashlytics.start(this);

            // Set this class as the authentication listener, this will be
            // called whenever we log into a connection. Will be used to
            // register on the GCM server.
            XMPPConnection.addAuthenticationListener(this);

            // prepare an image loader for async image loading
            configureImageLoader();

            // The authentication listener is registered before the service starts, so the first
            // login also reaches didAuthenticate. Starting also arms the disconnect timer.
            startTypingService();

            // Init Audio Cache Manager
            C9IMAudioDownloadManager.getInstance().init(
                            new UnlimitedDiscCache(C9IMStorageUtils
                                            .getAudioCacheDir(getApplicationContext())));
            // Init Video Cache Manager
            C9IMVideoDownloadManager.getInstance().init(
                            new UnlimitedDiscCache(C9IMStorageUtils
                                            .getVideoCacheDir(getApplicationContext())));

            // Like the audio and video caches above, stickers get a disc cache without a size
            // limit (UIL 1.9.2 has no size-limited cache that hands out paths to write to).
            C9IMStickerDownloadManager.getInstance().init(
                            new UnlimitedDiscCache(C9IMStorageUtils
                                            .getStickerCacheDir(getApplicationContext())));

            // Startup work runs off the main thread: DB maintenance can be long, and these
            // singletons are created eagerly here.
            new GCD.GCDRunnable("StartupTaskThreadedInstances") {
                @Override
                public void run() {
                    // 45000 ms is a 45 s keep-alive.
                    SmackConfiguration.setKeepAliveInterval(45000);

                    runDBMaintenance();

                    RegisterManager.getInstance();
                    WidgetManager.getInstance();
                    Reachability.getInstance();

                    EmojiUtils.getInstance();

                    Status24Manager.getInstance();
                    MemoriesManager.getInstance();
                    BingManager.getInstance();
                    YouTubeManager.getInstance();

                    NoConnectivityAlert.getInstance();
                    UserManager.getInstance();
                    ConnectingViewListener.getInstance();

                }
            };
            // lets cache all the music genres here
            MuGenreCache.getInstance().doGenreCacheAsync(true);
            setupSimpleFacebookConfiguration();

            GeofencingManager.getInstance();
	}

	/**
	 * Registers this device in Google cloud messaging. GCM is the system
	 * responsible for pushing notifications to the Android device.
	 */
	private void registerDeviceInGCM() {
		// GCM Registration
		try {
			// checkDevice throws when GCM is unavailable. mIsTokenSent is already true by then, so
			// nothing retries until sendTokenOnNextAuthenticate resets it.
			GCMRegistrar.checkDevice(this);
		} catch (UnsupportedOperationException e) {
			Log.e(TAG, "This device doesn't support GCM");
			return;
		}
		final String regId = GCMRegistrar
				.getRegistrationId(this);
		// An empty id means the device has no registration yet. An existing id is marked as not
		// registered on server and sent again on every such authentication.
		if (regId.equals("")) {
			GCMRegistrar.register(getApplicationContext(),
					Config.GCM_SENDER_ID);
		} else {
			Log.v(TAG, "Already registered but sending to server");
                        GCMRegistrar.setRegisteredOnServer(this, false);
			TypingService.sendGCMRegistrationId(this);
		}
	}

	/**
	 * Configures the imageLoader class globally
	 * */
	private void configureImageLoader() {
            File cacheDir = C9IMStorageUtils
                    .getImageCacheDir(getApplicationContext());
            // Three loader threads just below normal priority, a 3 MB memory cache and a disc
            // cache.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    getApplicationContext())
                    .threadPoolSize(3)
                    .threadPriority(Thread.NORM_PRIORITY - 1)
                    .memoryCache(
                            new UsingFreqLimitedMemoryCache(3 * 1024 * 1024))
                    .discCache(
                            new UnlimitedDiscCache(cacheDir))
                    .build();
            ImageLoader.getInstance().init(config);
	}

	/**
	 * Starts the service.
	 */
	private void startTypingService() {

		// start the typing service in another thread
		new GCD.GCDRunnable("Service start task") {

			@Override
			public void run() {
                            Log.d(TAG, "will start "
								+ TypingService.class.getSimpleName());

                            // Started as well as bound, so unbinding alone does not stop the
                            // service. bindService delivers the binder to mServConn.
                            startService(new Intent(getApplicationContext(),
							TypingService.class));

                            bindService(new Intent(getApplicationContext(),
							TypingService.class), mServConn,
							Context.BIND_AUTO_CREATE);

			}
		};

		// we will disconnect the service after 600 intervals of 2.5 seconds
		// unless it's resumed
		// Also armed at launch, so if no activity starts, the service is disconnected after 600 ×
		// 2.5 s = 1500 s. As on entering background, a running timer is kept, not stacked (each
		// one holds a pool thread for its whole wait).
		if (mDCTask == null || mDCTask.getStatus() != AsyncTask.Status.RUNNING) {
			mDCTask = disconnectTask();
			mDCTask.start(600);
		}
	}

	/**
	 * Returns the Activity that is currently visible to the user. If non is
	 * available the return value will be null.
	 * 
	 * @return
	 */
	public Context getCurrentContext() {
		return mCurrentActivity;
	}

	/**
	 * Sends notification to those who are listening that the app entered
	 * background,
	 */
	public void notifyThatAppEnteredBackground() {

		// Receivers read the boolean extra "active": false here, true in
		// notifyThatAppEnteredForeground.
		Intent in = new Intent(APP_STATE_ACTION);
		in.putExtra("active", false);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);


		try {
			// requestValues can throw IllegalArgumentException before Liquid is ready. It is
			// logged and ignored so the background transition still completes.
			Liquid.getInstance().requestValues();
		}
		catch(IllegalArgumentException ex) {
			Log.e(TAG, "Liquid not ready yet!: " + ex.getMessage());
		}
	}

	/**
	 * Sends notification to those who are listening that the app is in the
	 * foreground.
	 */
	public void notifyThatAppEnteredForeground() {

		Intent in = new Intent(APP_STATE_ACTION);
		in.putExtra("active", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}


	public void onActivityStopped(Activity activity) {
		// Now the Activity can never be seen by the user. This might be because
		// the app stopped or because some other activity was launched on top of
		// this one. Only if the app is stopped we will send the ACTION, in the
		// other case we will change the currentVisible activity.
		if (mCurrentActivity == activity) {
			// Cleared only if the stopped activity is the current one. When a new activity has
			// already started, it has replaced this one.
			mCurrentActivity = null;
		}
		// The background steps below run only when the count reaches exactly 0.
		mStartedActivities--;
		// if the started activities is at 0 then the app is entering the
		// background
		if (mStartedActivities == 0) {

			if (MainActivity.getInstance() != null)
				MainActivity.getInstance().shouldActivateCamera(true);

			notifyThatAppEnteredBackground();

			Status24Manager.getInstance().cleanAllTemporaryMedia();

			// here we will set away and create the disconnectTask
			if (mService != null) {
				Log.d(TAG, "Entering background, will send away presence");
				mService.away();
			}

			Log.d(TAG,
					"entering background, will setup task to disconnect after 600 seconds");
			// A running timer is kept instead of stacking a second one. 600 intervals of 2.5 s are
			// 1500 s.
			if (mDCTask == null
					|| mDCTask.getStatus() != AsyncTask.Status.RUNNING) {
				mDCTask = disconnectTask();
				mDCTask.start(600);
			}
		}
	}

	/**
	 * Executed when an activity of the application gets visible to the user.
	 */
	@SuppressWarnings("deprecation")
	public void onActivityStarted(Activity activity) {

		// Checked before the increment: a count still at 0 means this start is the foreground
		// transition.
		if (mStartedActivities == 0) {
			Log.d(TAG,
							"entering foreground, will cancel any DCTask");
		}

		// set the current app activity
		mCurrentActivity = activity;

		mStartedActivities++;

		// a started activity means we are still using the app so we cancel
		// any DCTask
		if (mDCTask != null) {
			// Interrupting wakes the sleeping loop. The task then logs the cancellation instead of
			// disconnecting.
			mDCTask.cancel(true);
			mDCTask = null;
		}

		// Foreground work runs only on the 0 → 1 transition, not when moving between activities.
		if (mStartedActivities == 1) {
                    MuGenreCache.getInstance().doGenreCacheAsync(true);
                    ExtraContactsLoader.reload();
                    UserManager.getInstance().queueRealNameFetcher();
                    if (mService != null && TypingService.isConnected() && UserManager.getInstance() != null) {
                        UserManager.getInstance().queueAutoSyncContacts();
                    }

                    // Tells the UI that the app entered foreground
                    notifyThatAppEnteredForeground();
                    GeofencingManager.getInstance().updateLocationAndGeofences();

                    // here we will set available
                    if (mService != null) {
                            Log.d(TAG,
										"Exiting background, will send available presence");
                            mService.available();
                    }

                    // Reconnecting is allowed again before the connect attempt, lifting the block
                    // set by the disconnect timer.
                    App.allowReconnect(true);
                    if (mService != null && !TypingService.isConnected()) {
                            Log.d(TAG,
										"coming to foreground and service is not connected, will attempt to (re)connect");
                        // connectIfRegistered runs on a GCD thread, off the main thread.
                        new GCD.GCDRunnable("coming to foreground connect thread") {
                                @Override
                                public void run() {
                                    mService
											.connectIfRegistered();
                                }
                        };
                    }
                    // The status download waits 2.5 s on the main looper, after the reconnect
                    // attempt has been queued.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Status24Manager.getInstance().downloadStatusIfNeeded();
                        }
                    }, 2500);

		}
	}

	/**
	 * Makes changes in the database so next startup will be flawless. Also
	 * deletes old messages. This could potentially be a long running
	 * operation.
	 */
	private void runDBMaintenance() {

		// the content resolver that we will use to access the db data.
		ContentResolver cr = this.getContentResolver();

		/*
		 * We will mark all the chats as inactive, in the next startup we will
		 * mark the correct ones as active.
		 */
		ContentValues values = new ContentValues();
		values.put("is_active", false);
		cr.update(ChatContract.CONTENT_URI, values, null, null);
		
		// Update all PROCESSING messages to FAILED
    	ContentValues values1 = new ContentValues();
		values1.put("message_state", Cloud9Message.MessageState.FAILED.toString());
		cr.update(MessageContract.CONTENT_URI, values1, "message_state = ?", 
				new String[] {Cloud9Message.MessageState.PROCESSING.toString()});
		
		/*
		 * We will update all the PingMSGs that I sent and processing, and update 
		 * them to failed.
		 */
		ContentValues pingValues = new ContentValues();
		pingValues.put("message_state",
				Cloud9Message.MessageState.FAILED.toString());
		// Only the user's own outgoing ping messages (is_my_message = "1") are failed. Incoming
		// ones keep their state, and the same applies to Status24 below.
		cr.update(PingMessageContract.CONTENT_URI, pingValues,
				"is_my_message =? AND message_state =? ",
				new String[] { "1", Cloud9Message.MessageState.PROCESSING.toString() });    

		/*
		 * We will update all the Status24MSGs that I sent and processing, and update 
		 * them to failed.
		 */
		ContentValues statusValues = new ContentValues();
		statusValues.put("message_state",
				Cloud9Message.MessageState.FAILED.toString());
		cr.update(Status24MessageContract.CONTENT_URI, statusValues,
				"is_my_message =? AND message_state=? ",
				new String[] { "1", Cloud9Message.MessageState.PROCESSING.toString() });

		/*
		 * I need to delete old messages, old conversations are ones that are
		 * more than 100 messages old at this point. Until we have a better way
		 * of deleting old data I will limit conversations to 100 messages.
		 * 
		 * Potential bad performance...
		 */
		Cursor chats = cr.query(ChatContract.CONTENT_URI, new String[] {
				"chat_with", "chat_phone_number" },
				"is_muc = ?", new String[] { "0" }, null);

		// Only one-to-one chats (is_muc = 0) are trimmed here.
		while (chats.moveToNext()) {

			String chatWith = chats.getString(0);
			String chatPhone = chats.getString(1);

			// we use this value in the query below to delete all messages older
			// than the value that we will get from the query here.
			String selection;
			String[] selectionArgs;

			String selectionAfterMove;
			String selectionArgAfterMove;

			// Chats keyed by phone have a null chat_with and are matched by chat_with_phone
			// instead.
			if (chatWith != null) {
				selection = "chat_with_jid = ?";
				selectionArgs = new String[] { chatWith };

				selectionAfterMove = "chat_with_jid = ? AND created_at <= ?";
				selectionArgAfterMove = chatWith;
			} else {
				selection = "chat_with_phone = ?";
				selectionArgs = new String[] { chatPhone };

				selectionAfterMove = "chat_with_phone = ? AND created_at <= ?";
				selectionArgAfterMove = chatPhone;
			}

			// created_At long value of the 100th recent message
			long createdAt;

			// Offset 100, count 1 returns the 101st newest message. With 150 messages that is the
			// 50th oldest, and deleting created_at <= it leaves the 100 newest. Newer rows sharing
			// its timestamp go too, so ties can leave fewer than 100. With 100 or fewer, no row is
			// returned and nothing is deleted.
			Cursor firstToDelete = cr.query(MessageContract.CONTENT_URI,
					new String[] { "created_at" }, selection,
					selectionArgs, "created_at DESC LIMIT 100,1");

			// if we have a 100th message then we are gonna delete old data
			if (firstToDelete.moveToFirst()) {

				createdAt = firstToDelete.getLong(0);
				// delete all messages with created_at here
				cr.delete(MessageContract.CONTENT_URI, selectionAfterMove,
						new String[] { selectionArgAfterMove,
								Long.toString(createdAt) });
			}

			firstToDelete.close();
		}
		chats.close();

		/*
		 * Deletes 24status that has expired
		 */
		Cursor status24;
		// expires_at is compared in seconds, hence the division of the millisecond clock.
		long epoch = System.currentTimeMillis() / 1000;
		String epochStr = String.valueOf(epoch);
		status24 = cr.query(Status24Contract.CONTENT_URI, null,
				"expires_at<?", new String[] { epochStr },
				null);

		while (status24.moveToNext()) {
			Status24 status = Status24.loadFromCursor(status24, cr);
			if (status.getExpiresAt() < epoch) {
				status.delete(cr);
			}
		}
		status24.close();

		/*
		 * Delete all non-typing users and conversations
		 */
		Cursor nonTyping = User.getAllNonTyping();
		// Each non-typing user's ping chat and chats are deleted before the users themselves,
		// while the cursor still supplies their jids.
		while (nonTyping.moveToNext()) {
			User u = User.loadFromCursor(nonTyping);
			PingChat.deleteByJid(u.getJid());
			Chat.deleteAllByJid(u.getJid());
		}
		nonTyping.close();
		User.deleteAllNonTyping();

		/*
		 * Insert pingChat of my circle
		 */
		if (RegisterManager.getInstance() != null
				&& RegisterManager.getInstance().getAccount() != null
				&& RegisterManager.getInstance().getAccount().getJid() != null){
			// Runs only once an account with a jid exists. Until then no self and team ping chat
			// is inserted.
			PingChat.insertPingChatOfSelfAndTeam(this.getContentResolver());
		}

	}

	@Override
	public void didAuthenticate(XMPPConnection connection) {

		// At this point we need to send away
		if (mService != null && inBackground()) {
			Log.d(TAG, "Reconnecting in background, will send away presence");
			// A reconnect while in background sets away presence again.
			mService.away();
		}

		// The flag is set before the GCD task runs, so repeated authentications queue only one
		// registration until sendTokenOnNextAuthenticate resets it.
		if (!mIsTokenSent) {
			mIsTokenSent = true;

			// register the device in gcm
			new GCD.GCDRunnable(GCD.GCDPriority.MIN) {
				@Override
				public void run() {
					registerDeviceInGCM();
				}
			};
		}

	}

	// Instance of permissions we need
	Permission[] permissions = new Permission[] { Permission.USER_LIKES,
			Permission.USER_FRIENDS, Permission.PUBLISH_ACTION };

	/**
	 * The configuration used by simplefacebook sdk, sets all the required
	 * variables that simplefacebook sdk uses to provide services.
	 */
	public void setupSimpleFacebookConfiguration() {
		// set the facebook configuration
		SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder()
				.setAppId("YOUR_FACEBOOK_APP_ID")
				.setNamespace("to.typing") // the namespace of the
													// opengraph action
				.setPermissions(this.permissions)
				.setAskForAllPermissionsAtOnce(false).build();

		SimpleFacebook.setConfiguration(configuration);
	}

	/**
	 * Returns a value indicating whether the service is running.
	 * 
	 * @return
	 */
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// MAX_VALUE so no running service is left out of the list.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (TypingService.class.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets whether the Typing.to service is connected.
	 * 
	 * @return
	 */
	public boolean isConnected() {
		// True only when the service is bound and TypingService reports connected.
		return (mService != null && TypingService.isConnected());
	}

	/**
	 * Gets whether the device this app is running is connected to WiFi.
	 * 
	 * @return
	 */
	public boolean isOnWifi() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	/**
	 * Indicates whether the network operator code is 26806.
	 * 
	 * @return
	 */
	public boolean isMeo() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperator().equalsIgnoreCase("26806");
	}

	/**
	 * Whether a debugger is connected or not
	 * 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static boolean isDebug() {
		return Debug.isDebuggerConnected();
	}

	/**
	 * Gets indication whether the proxy should be used or not.
	 * 
	 * @return
	 */
	public boolean useProxy() {
		return false;
	}

	/**
	 * Returns the connection to the database.
	 * 
	 * @return The connection to the database.
	 */
	public SQLiteDatabase getSQLiteDatabase() {
		getApplicationContext();
		return Cloud9imDatabase.getInstance(getApplicationContext())
				.getWritableDatabase();
	}

	public static String getAppDir() {
            Context context = App.getInstance().getApplicationContext();
            // Cached after the first success. On NameNotFoundException appDir stays null, null is
            // returned, and the lookup repeats on the next call.
            if (appDir == null) {
                try {
                    PackageManager m = context.getPackageManager();
                    String s = context.getPackageName();
                    PackageInfo p = m.getPackageInfo(s, 0);
                    appDir = p.applicationInfo.dataDir;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Error setting appDir", e);
            }
        }
        return appDir;
	}

	/**
	 * Returns whether the application is in the back or the front
	 * 
	 * @return
	 */
	public static boolean inBackground() {
		// A count driven below zero also counts as background.
		return mStartedActivities <= 0;
	}

	/**
	 * Gets indication whether the app is allowed to (re)connect or not.
	 * 
	 * @return
	 */
	public static boolean allowReconnect() {
		return AllowReconnect;
	}

	/**
	 * Sets indication whether the app is allowed to (re)connect or not.
	 * 
	 * @param allow
	 */
	public static void allowReconnect(boolean allow) {
		// Set false by the disconnect timer and true on entering foreground.
		AllowReconnect = allow;
	}
}
