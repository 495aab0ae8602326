/*
 * Keeps the account's expiring "Status24" posts, plus their likes and comments, in step between
 * the XMPP server and the local content provider, and builds the in-app notification list from
 * them. Server traffic uses custom IQ packets: each request registers a packet collector for its
 * packet id, sends the packet, then waits for the reply. Roster and authentication callbacks start
 * full or per-contact fetches on a low-priority single-thread executor. They also delete the local
 * rows of contacts whose posts may no longer be shown. Like toggles go through a separate
 * max-priority executor, are applied locally first and are undone if the server rejects them.
 * Notifications are rebuilt from the stored likes and comments, sorted newest first, and pushed to
 * weakly held listeners.
 */
package to.typing.content_providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AuthenticationListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.contracts.Status24CommentsContract;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.content_providers.contracts.Status24LikesContract;
import to.typing.core.UploadMessageDataTask;
import to.typing.core.status24.Status24;
import to.typing.core.status24.Status24Comments;
import to.typing.core.status24.Status24Likes;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.UploadableMessage;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.Status24ExtraInfoIQ;
import to.typing.iq.Status24IQ;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.FileUtils;
import to.typing.util.GCD;
import to.typing.util.UrlUtils;
import to.typing.util.Utils;

/**
 * Serves as the roster and authentication listener for the current connection: didAuthenticate
 * registers it on the roster, and from then on roster events drive syncs and local deletions.
 */
public class Status24Manager implements RosterListener, AuthenticationListener {

	/**
	 * Callback for deleteStatus24; both methods receive the status id and the path argument passed
	 * to deleteStatus24, unchanged.
	 */
	public static interface Status24ManagerInterfaceListener {
		public void statusRemoved(String status24Id, String path);
		public void statusFailedToRemove(String status24Id, String path);
	}

	/**
	 * Implemented by the like and comment records, so doProcessNotifications can put both kinds in
	 * one list, sort them by createdAt and branch on their type.
	 */
	public static interface Status24NotificationProcessingInterface {
		public Status24NotificationType getNotificationType();
		public void setNotificationType(Status24NotificationType type);
		public long getCreatedAt();
	}

	public static enum Status24NotificationType {
		STATUS24_NOTIFICATION_TYPE_LIKE,
		STATUS24_NOTIFICATION_TYPE_COMMENT,
		STATUS24_NOTIFICATION_TYPE_COMMENTS_AFTER_MINE
	}
	
	public static interface StatusDownloaderListener {
		public void downloadHasFinished(Status24 status);
	}
	
	/**
	 * One entry in the notification list; statusId and statusJid name the status, likeJid is
	 * filled only for likes, and commentsJids only for the two comment types.
	 */
	public static class Status24Notification {
		public Status24NotificationType type;
		public long statusId;
		public String statusJid;
		public long date;
		public String likeJid;
		public List<String> commentsJids;
		public Cloud9Message message;

		/**
		 * Copies the status identity, the like's creation time (seconds) and the liker's jid into
		 * a LIKE notification.
		 */
		public static Status24Notification createLikeNotificationForLike(Status24Likes like) {
			Status24Notification notif = new Status24Notification();
			notif.type = Status24NotificationType.STATUS24_NOTIFICATION_TYPE_LIKE;
			notif.statusId = like.getStatusId();
			notif.statusJid = like.getStatusJid();
			notif.date = like.getCreatedAt();
			notif.likeJid = like.getLikeJid();
			return notif;
		}

		public static Status24Notification createCommentsNotificationForComment(Status24Comments comment) {
			List<Status24Comments> comments = new ArrayList<Status24Comments>();
			comments.add(comment);
			return createCommentsNotificationForComments(comments);
		}
		
		/**
		 * The list must not be empty, because get(0) supplies the status id, jid and date; callers
		 * pass the newest comment first so the date is the latest one.
		 */
		public static Status24Notification createCommentsNotificationForComments(List<Status24Comments> comments) {
			Status24Notification notif = new Status24Notification();
			notif.type = Status24NotificationType.STATUS24_NOTIFICATION_TYPE_COMMENT;
			Status24Comments comment = comments.get(0);
			notif.statusId = comment.getStatusId();
			notif.statusJid = comment.getStatusJid();
			notif.date = comment.getCreatedAt();
			for (Status24Comments c: comments) {
				notif.addComment(c);
			}
			return notif;
		}
		
		/**
		 * Creates commentsJids on first use and keeps each commenter once, so three comments from
		 * the same jid followed by one from another leave two entries.
		 */
		public void addComment(Status24Comments comment) {
			if (commentsJids == null) {
				commentsJids = new ArrayList<String>();
			}
			final String jid = comment.getJid();
			if (!commentsJids.contains(jid)) {
				commentsJids.add(jid);
			}
		}
		
		public static Status24Notification createCommentsAfterMineNotificationForComment(Status24Comments comment) {
			Status24Notification notif = new Status24Notification();
			notif.type = Status24NotificationType.STATUS24_NOTIFICATION_TYPE_COMMENTS_AFTER_MINE;
			notif.statusId = comment.getStatusId();
			notif.statusJid = comment.getStatusJid();
			notif.date = comment.getCreatedAt();
			notif.addComment(comment);
			return notif;
		}

		/**
		 * Matching ignores case; null, empty or any other string gives null, and no string maps to
		 * COMMENTS_AFTER_MINE.
		 */
		public static Status24NotificationType decodeNotificationType(String str) {
			Status24NotificationType type = null;

			if (str != null && !str.isEmpty()) {
				if (str.equalsIgnoreCase("showComments")) {
					type = Status24NotificationType.STATUS24_NOTIFICATION_TYPE_COMMENT;
				} else if (str.equalsIgnoreCase("showLikes")) {
					type = Status24NotificationType.STATUS24_NOTIFICATION_TYPE_LIKE;
				}
			}

			return type;
		}
	}
	
	public static interface Status24NotificationsListener {
		public void status24NotificationsProcessed();
		public void status24NotificationsReferenceDateChanged();
	}

	/**
	 * Holds the two raw cursor strings; the equals override lets List.contains in
	 * fetchCommentsAfterMineToStatus drop repeated status/jid pairs.
	 */
	private class StatusIdJidPair {
		public String statusId;
		public String statusJid;

		public StatusIdJidPair(String id, String jid) {
			statusId = id;
			statusJid = jid;
		}

		@Override
		public boolean equals(Object o) {
			boolean equals = true;

			if (this != o) {
				if (o instanceof StatusIdJidPair) {
					StatusIdJidPair lhs = (StatusIdJidPair)o;
					// Both fields of the pair being compared must be non-null, since equals is
					// called on them directly.
					equals = lhs.statusId.equals(statusId) && lhs.statusJid.equals(statusJid);
				} else {
					equals = false;
				}
			}

			return equals;
		}
	}

	static {
		// Runs once when the class loads: each newly created connection becomes mConnection, and
		// the singleton (created here if needed) is registered for authentication events.
		App.addConnectionCreationListener(new ConnectionCreationListener() {
			@Override
			public void connectionCreated(Connection connection) {
				getInstance().mConnection = (XMPPConnection) connection;
				XMPPConnection.addAuthenticationListener(Status24Manager.getInstance());
			}
		});
	}

	private static final String TAG = Status24Manager.class.getSimpleName();
	private static final String STATUS_MANAGER_PREFERENCES = "status_manager_preferences";
	private static final String STATUS_MANAGER_PREFERENCES_EXPIRES_VERSION = "status_manager_preferences_expires_version";
	private static final String STATUS_NOTIFICATIONS_PREFERENCES = "status_notifications_prefs";
	private static final String STATUS_NOTIFICATIONS_REFERENCE_DATE = "status_notifications_reference_date";
	private static final String ERROR_INIT_WITH_NULL_CONTEXT = TAG + " cannot be initialized with null context";
	/**
	 * Compared with the seconds elapsed since a status was created; see handleProcessing.
	 */
	private static final int STATUS_MINIMUM_BEFORE_RETRYING_PROCESSING = 4600;
	private static volatile Status24Manager instance = null;

	/**
	 * Counts of persistStatus24Changes and fetchStatus24 calls in progress, read through
	 * persistingChanges() and syncingStatus().
	 */
	private Integer mPersistingChanges = 0;
	private Integer syncingStatus = 0;

	private XMPPConnection mConnection = null;
	private Context mContext = null;
	private boolean inited = false;
	/**
	 * Keys in the form "statusId_server" for statuses being downloaded or retried; every
	 * check-then-add also locks the list, so two callers cannot both claim the same key.
	 */
	private List<String> mStatusDownloading = null;
	private List<String> mStatusRetrying = null;
	/**
	 * True while a full sync is queued on EXECUTOR_SERVICE, so repeated roster or authentication
	 * events add only one task.
	 */
	private boolean mQueuedStatusFullSync = false;

	/**
	 * The last notification list built, newest first; it is replaced as a whole each time
	 * doProcessNotifications runs.
	 */
	private List<Status24Notification> mNotifications = null;
	/**
	 * mNotificationsQueued collapses calls to processNotifications made while a run is pending;
	 * the second flag lets only the very first run skip the delayed path.
	 */
	private boolean mNotificationsQueued = false;
	private boolean mNotificationsDidProcessFirstTime = false;
	/**
	 * Listeners are held through WeakReference, so registering does not keep them alive; cleared
	 * references are pruned on every add, remove and notify pass.
	 */
	private List<WeakReference<Status24NotificationsListener>> mNotificationsListeners = null;

	/**
	 * Both executors must exist before init and processNotifications run, because work queued
	 * later is submitted to them.
	 */
	protected Status24Manager() {
		resetExecutorService();
		resetLikeExecutorService();
		mStatusDownloading = Collections.synchronizedList(new ArrayList<String>());
		mStatusRetrying = Collections.synchronizedList(new ArrayList<String>());
		mNotifications = Collections.synchronizedList(new ArrayList<Status24Notification>());
		mNotificationsListeners = new ArrayList<WeakReference<Status24NotificationsListener>>();
		init(App.getInstance());
		processNotifications();
	}

	public XMPPConnection getConnection() {
		return mConnection;
	}

	/**
	 * Scans under the list lock: it prunes cleared references and appends the listener only if no
	 * live reference is equal to it, so adding twice keeps one entry.
	 */
	public void addNotificationsListener(Status24NotificationsListener listener) {
		List<WeakReference<Status24NotificationsListener>> invalid = new ArrayList<WeakReference<Status24NotificationsListener>>();
		WeakReference<Status24NotificationsListener> existingRef = null;

		synchronized(mNotificationsListeners) {
			for (WeakReference<Status24NotificationsListener> ref: mNotificationsListeners) {
				Status24NotificationsListener l = ref.get();

				if (l != null) {
					if (l.equals(listener)) {
						Log.w(TAG, "Notification listener already added: " + listener.toString());
						existingRef = ref;
						break;
					}
				} else {
					Log.v(TAG, "Found invalid notification listener");
					invalid.add(ref);
				}
			}

			mNotificationsListeners.removeAll(invalid);

			if (existingRef == null) {
				Log.v(TAG, "Notification listener added: " + listener.toString());
				mNotificationsListeners.add(new WeakReference<Status24NotificationsListener>(listener));
			}
		}
	}

	/**
	 * Same scan as addNotificationsListener, but it removes the matching reference; an unknown
	 * listener only causes pruning.
	 */
	public void removeNotificationsListener(Status24NotificationsListener listener) {
		List<WeakReference<Status24NotificationsListener>> invalid = new ArrayList<WeakReference<Status24NotificationsListener>>();
		WeakReference<Status24NotificationsListener> existingRef = null;

		synchronized(mNotificationsListeners) {
			for (WeakReference<Status24NotificationsListener> ref: mNotificationsListeners) {
				Status24NotificationsListener l = ref.get();

				if (l != null) {
					if (l.equals(listener)) {
						existingRef = ref;
						break;
					}
				} else {
					Log.v(TAG, "Found invalid notification listener");
					invalid.add(ref);
				}
			}

			mNotificationsListeners.removeAll(invalid);

			if (existingRef != null) {
				Log.v(TAG, "Notification listener removed: " + listener.toString());
				mNotificationsListeners.remove(existingRef);
			}
		}
	}

	/**
	 * Single-thread executor for status syncing; because its one thread is reused, the priority
	 * set by the first task applies to every later task.
	 */
	static ExecutorService EXECUTOR_SERVICE = null;
	/**
	 * shutdownNow interrupts the running task and drops queued ones before the new executor is
	 * created; the first task raises its thread to maximum priority for later like requests.
	 */
	private void resetLikeExecutorService() {
		if (LIKES_EXECUTOR_SERVICE != null) {
			LIKES_EXECUTOR_SERVICE.shutdownNow();
		}
		LIKES_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
		LIKES_EXECUTOR_SERVICE.submit(new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			}
		});
	}

	static ExecutorService LIKES_EXECUTOR_SERVICE = null;
	/**
	 * Same replacement pattern as the likes executor, except the first task lowers the reused
	 * thread to minimum priority.
	 */
	private void resetExecutorService() {
		if (EXECUTOR_SERVICE != null) {
			EXECUTOR_SERVICE.shutdownNow();
		}
		EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
		EXECUTOR_SERVICE.submit(new Runnable() {

			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			}
		});
	}

	/**
	 * The method is synchronized and also double-checks inside a class lock, so only one instance
	 * is ever built; building it also calls init with the application instance.
	 */
	public static synchronized Status24Manager getInstance() {
		if (instance == null) {
			synchronized (Status24Manager.class) {
				if (instance == null) {
					instance = new Status24Manager();
				}
			}
		}
		return instance;
	}

	/**
	 * Only the first call does anything: it keeps the first non-null context and may start the
	 * one-time expiry migration.
	 */
	public synchronized void init(Context context) {
		if (!inited) {
			inited = true;

			if (context != null) {
				if (mContext == null) {
					mContext = context;
				}
			} else {
				throw new IllegalArgumentException(ERROR_INIT_WITH_NULL_CONTEXT);
			}
			
			final SharedPreferences prefs = context.getSharedPreferences(STATUS_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
			final int expiresVersion = prefs.getInt(STATUS_MANAGER_PREFERENCES_EXPIRES_VERSION, 0);

			// The preferences store an integer version; while it is below 1, every stored status
			// gets an expires_at derived from its created_at on a minimum-priority GCD runnable.
			if (expiresVersion < 1) {
				new GCD.GCDRunnable(GCD.GCDPriority.MIN) {
					@Override
					public void run() {
						final ContentResolver cr = mContext.getContentResolver();
						final Cursor c = cr.query(
								Status24Contract.CONTENT_URI,
								new String[]{
										"status_id",
										"server",
										"username",
										"created_at",
								},
								null, null, null);
						final int idx_status_id = c.getColumnIndex("status_id");
						final int idx_server = c.getColumnIndex("server");
						final int idx_username = c.getColumnIndex("username");
						final int idx_created_at = c.getColumnIndex("created_at");

						while (c.moveToNext()) {
							final ContentValues values = new ContentValues();

							// expires_at is created_at plus the fixed offset 933120000, so a row
							// created at 1000 gets 933121000.
							values.put(
									"expires_at",
									c.getLong(idx_created_at) + 933120000L);
							cr.update(
									Status24Contract.CONTENT_URI,
									values,
									"status_id = ? AND username =? AND server= ?",
									new String[]{
											String.valueOf(c.getLong(idx_status_id)),
											c.getString(idx_username),
											c.getString(idx_server)});
						}

						c.close();

						// Version 1 is committed only after all rows are updated, so the migration
						// runs once; if it stops before this point, the next first init starts it
						// again.
						final SharedPreferences.Editor e = prefs.edit();

						e.putInt(STATUS_MANAGER_PREFERENCES_EXPIRES_VERSION, 1);
						e.commit();
					}	
				};
			}
		}
	}

	/**
	 * Set while a handleProcessing run is pending, so only one status is retried at a time; other
	 * calls return without doing anything.
	 */
	boolean isHandleProcessing = false;

	public void downloadStatusIfNeeded() {
	}

	/**
	 * Builds a SET IQ carrying the message, the post id as a string and the time to live, then
	 * blocks on processStatus24IQ for the reply.
	 */
	public Status24IQ setStatus24(String server, Cloud9Message message, long postId,int timeToLive)throws Exception {
		final Status24IQ iq = new Status24IQ(server);

		iq.setMessage(message);
		iq.setPostId(String.valueOf(postId));
		iq.setTimeToLive(timeToLive);
		iq.setType(IQ.Type.SET);

		return processStatus24IQ(iq);
	}

	/**
	 * Asks only for statuses after the newest one stored for the server (0 when none are stored).
	 */
	public Status24IQ getStatus24(String server)throws Exception {
		final long serverLastId = lastStatusId(server, null);

		return getStatus24(server, null, serverLastId);
	}

	public Status24IQ getStatus24(String server, String username)throws Exception {
		final long usernameLastId = lastStatusId(server, username);

		return getStatus24(server, username, usernameLastId);
	}

	/**
	 * A null username makes the GET cover the whole server; afterId limits the reply to statuses
	 * after lastId.
	 */
	public Status24IQ getStatus24(String server, String username, long lastId)throws Exception {
		final Status24IQ iq = new Status24IQ(server);

		iq.setAfterId(lastId);
		iq.setUsername(username);
		iq.setType(IQ.Type.GET);

		return processStatus24IQ(iq);
	}

	/**
	 * The counter goes up before the request and down in finally, so it returns to its old value
	 * even when getStatus24 or persisting throws.
	 */
	public void fetchStatus24(ContentResolver cr, String server) throws Exception {
		synchronized(syncingStatus) {
			syncingStatus = syncingStatus + 1;
		}

		try {
			final Status24IQ iq = getStatus24(server);

			persistStatus24Changes(cr, iq);
		} catch (Exception e) {
			throw e;
		} finally {
			synchronized(syncingStatus) {
				syncingStatus = syncingStatus - 1;
			}
		}
	}

	public void fetchStatus24(ContentResolver cr, String server, String username) throws Exception {
		synchronized(syncingStatus) {
			syncingStatus = syncingStatus + 1;
		}

		try {
			final Status24IQ iq = getStatus24(server, username);

			persistStatus24Changes(cr, iq);
		} catch (Exception e) {
			throw e;
		} finally {
			synchronized(syncingStatus) {
				syncingStatus = syncingStatus - 1;
			}
		}
	}

	public void fetchStatus24(ContentResolver cr, String server, String username, long lastId) throws Exception {
		synchronized(syncingStatus) {
			syncingStatus = syncingStatus + 1;
		}

		try {
			final Status24IQ iq = getStatus24(server, username, lastId);

			persistStatus24Changes(cr, iq);
		} catch (Exception e) {
			throw e;
		} finally {
			synchronized(syncingStatus) {
				syncingStatus = syncingStatus - 1;
			}
		}
	}

	/**
	 * Persists a GET reply: invalid entries are dropped, the rest are sorted newest first, then
	 * each is saved, skipped or deleted locally in turn.
	 */
	private void persistStatus24Changes(ContentResolver cr, Status24IQ iq) {
		final List<Status24> slist = iq.getStatus();
		if (slist != null) {
			if (slist.size() > 0) {
				final List<Status24> sNonNullList = new ArrayList<Status24>(slist.size());
				final List<String> statusJids = new ArrayList<String>();

				for (Status24 status: slist) {
					if (status != null) {
						// An entry is kept only if it has a message or is marked for deletion;
						// entries with neither are logged and ignored.
						if (status.getMessage() != null || status.isToDelete()) {
							sNonNullList.add(status);

							if (!status.isToDelete()) {
								// Jids are built as username@server only for statuses that will be
								// saved, without repeats, so their profiles exist before the rows
								// are stored.
								final String statusJid = status.getUsername() + "@" + status.getServer();

								if (!statusJids.contains(statusJid)) {
									statusJids.add(statusJid);
								}
							}
						} else {
							Log.e(TAG, "Status24 with id " + status.getStatusId() + " has no message associated and is not to delete");
						}
					}
				}

				if (sNonNullList != null) {
					if (sNonNullList.size() > 0) {
						final UserManager um = UserManager.getInstance();

						um.createDummyUserProfilesIfNeededForJids(statusJids);

						// Sorts by createdAt in descending order, so entries created at 10, 30 and
						// 20 are handled in the order 30, 20, 10.
						Collections.sort(sNonNullList, new Comparator<Status24>() {

							@Override
							public int compare(Status24 o1, Status24 o2) {
								return Long.valueOf(o2.getCreatedAt()).compareTo(o1.getCreatedAt());
							}
						});

						synchronized (mPersistingChanges) {
							mPersistingChanges = mPersistingChanges + 1;
						}

						// Current time in seconds, compared with each status's expires_at.
						final long epoch = System.currentTimeMillis()/1000L;
						int times = 0;

						for (Status24 status: sNonNullList) {
							Cursor cursor = null;
							
							try {
								// Deletions look up by status_id alone, and only the first
								// matching row is loaded and deleted.
								if (status.isToDelete()) {
									cursor = cr.query(
											Status24Contract.CONTENT_URI, null,
											"status_id= ? ",
											new String[]{
													Long.toString(status.getStatusId())
											},
											null);

									if (cursor.moveToNext()) {
										final Status24 status2Delete = Status24.loadFromCursor(cursor, cr);

										status2Delete.delete(cr);
									}
								} else {
									// Statuses from blocked jids are never saved, and statuses
									// whose expires_at is earlier than now are dropped as already
									// expired.
									if (!um.isUserWithJidBlocked(status.getChatJID())) {
										if (status.getExpiresAt() >= epoch) {
											status.save(cr,true);
										} else {
											Log.w(TAG, "Got an already expired status with id " + status.getStatusId());
										}
									} else {// Blocked user
										Log.d("TAG", "Blocked status " + status.getStatusId()
												+ " from blocked jid " + status.getChatJID());
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "Error persisting status", e);
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}

							++times;

							// The pause of 5000 ms happens once per call, after the 25th status;
							// the rest are handled with no further pause.
							if (times == 25) {
								try {
									Thread.sleep(5000);
								} catch (InterruptedException e) {}
							}
						}

						synchronized (mPersistingChanges) {
							mPersistingChanges = mPersistingChanges - 1;
						}
					}
				}
			}
		}
	}

	public int persistingChanges() {
		synchronized (mPersistingChanges) {
			return mPersistingChanges;
		}
	}

	public int syncingStatus() {
		synchronized (syncingStatus) {
			return syncingStatus;
		}
	}

	/**
	 * Blocking request/response helper: throws if the connection is not authenticated, if no reply
	 * arrives in time or if the reply carries an error, and otherwise returns the reply as a
	 * Status24IQ.
	 */
	public Status24IQ processStatus24IQ(Status24IQ iq) throws Exception {
		final PacketIDFilter e = new PacketIDFilter(iq.getPacketID());

		// The collector is created before the packet is sent so a quick reply cannot arrive
		// unseen; it is cancelled on every path.
		final PacketCollector collector = mConnection.createPacketCollector(e);
		if (!mConnection.isAuthenticated()) {
			collector.cancel();
			throw new Exception("not authenticated in server");
		}

		mConnection.sendPacket(iq);

		// Waits up to 60 * 1000 ms, that is 60 seconds, for a packet with the same id.
		Packet response = collector.nextResult(60 * 1000);
		collector.cancel();

		if(response == null) {
			throw new XMPPException("No response from server.");
		} else if(response.getError() != null) {
			throw new XMPPException(response.getError());
		}
		else{
			final Status24IQ result = (Status24IQ)response;

			return result;
		}
	}

	/**
	 * Returns the status_id of the newest stored row (by created_at) for the server, or for one
	 * user on it; it returns 0 when no row matches.
	 */
	private long lastStatusId(String server, String username){
		final ContentResolver cr = App.getInstance().getContentResolver();
		final String selection;
		final String[] selectionArgs;
		long lastId = 0;

		// A null or empty username widens the filter to the whole server.
		if(username != null && !"".equals(username)){
			selection = "server = ? and username = ?";

			selectionArgs = new String[]{server, username};
		}else{
			selection = "server = ?";

			selectionArgs = new String[]{server};
		}

		Cursor cursor = cr.query(
				Status24Contract.CONTENT_URI,
				new String[]{"status_id"},
				selection,
				selectionArgs,
				"created_at desc");

		if(cursor.moveToFirst()){
			lastId = cursor.getLong(cursor.getColumnIndex("status_id"));
		}

		cursor.close();

		return lastId;
	}

	/**
	 * Runs asynchronously; the task parameters are, in order, the status id, the listener and the
	 * path, and are read back by index in both callbacks.
	 */
	public void deleteStatus24(final String statusId, final Status24ManagerInterfaceListener listenerStatus,final String path) {
		final C9IMAsyncTask<Object,Void,Boolean> removeTask = new C9IMAsyncTask<Object,Void,Boolean>() {
			protected Boolean doInBackground() throws Exception {
				XMPPConnection conn = Status24Manager.getInstance().mConnection;

				// With no connection the task returns false and the listener gets
				// statusFailedToRemove; a thrown exception leads to the same result.
				if (conn == null) {
					Log.e(TAG, "No connection while removing status24");
					return false;
				} else {
					final Status24IQ iq = Status24IQ.deleteStatusIQ((String)getParams()[0]);
					final PacketIDFilter e = new PacketIDFilter(iq.getPacketID());
					final PacketCollector collector = conn.createPacketCollector(e);
					
					if (!conn.isAuthenticated()) {
						collector.cancel();
						throw new Exception("not authenticated in server");
					}

					conn.sendPacket(iq);

					final Packet response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
					collector.cancel();

					if(response == null) {
						throw new XMPPException("No response from server.");
					} else if(response.getError() != null) {
						throw new XMPPException(response.getError());
					}
					
					final RegisterManager rm = RegisterManager.getInstance();
					final Account acc = rm.getAccount();
					String myJid = null;
					
					if (acc != null) {
						myJid = acc.getJid();
					}
					
					// The local row is looked up under the account's own username and server,
					// splitting "user@host" into "user" and "host", because only one's own
					// statuses are deleted here.
					if (myJid != null && myJid.length() > 0) {
						final String[] parts = myJid.split("@");
						final String username = parts[0];
						final String server = parts[1];
						final Status24 statusRemoved = Status24.loadFromCursor(
								(String)getParams()[0], username, server);
						
						if (statusRemoved != null) {
							statusRemoved.delete(App.getInstance().getContentResolver());
						}
					}

					return true;
				}
			};

			// Success needs both no exception and a true result; any other outcome, including a
			// null result, is reported as a failure.
			protected void onPostExecute(Exception exception, Boolean result) {
				final Status24ManagerInterfaceListener listener = (Status24ManagerInterfaceListener)getParams()[1];

				if (listener != null) {
					if (exception == null && result != null && result) {
						listener.statusRemoved((String)getParams()[0], (String)getParams()[2]);
					} else {
						listener.statusFailedToRemove((String)getParams()[0], (String)getParams()[2]);
					}
				}
			};
		};
		removeTask.setTaskName("RemoveMemoryTask");
		removeTask.start(statusId,listenerStatus,path);
	}

	/**
	 * Queues at most one full sync; calls made while one is queued are dropped.
	 */
	private void queueStatusSync() {
		if (!mQueuedStatusFullSync) {
			mQueuedStatusFullSync = true;
			EXECUTOR_SERVICE.submit(new Runnable() {
				@Override
				public void run() {
					// The flag is cleared before fetching starts, so a roster event that arrives
					// during the fetch queues a new sync.
					mQueuedStatusFullSync = false;

					try {
						fetchStatus24(
								mContext.getContentResolver(),
								RegisterManager.getInstance().getAccount().service_name);
					} catch (Exception e) {
						Log.e(TAG, "Exception syncing status", e);
					}
				}
			});
		}
	}

	@Override
	public void rosterLoaded(Roster roster) {
		queueStatusSync();
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
		addedOrUpdatedEntries(addresses);
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		addedOrUpdatedEntries(addresses);
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		deleteStatus24FromJids(addresses);
	}

	/**
	 * Sorts changed roster addresses, skipping the account's own jid and addresses with no roster
	 * entry, into contacts whose posts must be removed and contacts whose posts should be fetched.
	 */
	private void addedOrUpdatedEntries(Collection<String> addresses) {
		final UserManager um = UserManager.getInstance();
		final Roster r = um.getRoster();

		if (r != null) {
			final Account account = RegisterManager.getInstance().getAccount();

			if (account != null && account.getJid() != null) {
				final String myJid = account.getJid();
				final Collection<String> maybeToDelete = new ArrayList<String>();
				final Collection<String> maybeToAdd = new ArrayList<String>();

				for (String addr: addresses) {
					if (!addr.equals(myJid)) {
						final RosterEntry e = r.getEntry(addr);

						if (e != null) {
							// A contact goes to the delete set if the roster entry does not allow
							// viewing its statuses or the user is blocked; otherwise its statuses
							// are fetched.
							if (!Status24.canViewStatusFromRoster(e) ||
									um.isUserWithJidBlocked(addr)) {
								maybeToDelete.add(addr);
							} else {
								maybeToAdd.add(addr);
							}
						}
					}
				}

				if (!maybeToDelete.isEmpty()) {
					deleteStatus24FromJids(maybeToDelete);
				}

				if (!maybeToAdd.isEmpty()) {
					addStatus24FromJids(maybeToAdd);
				}
			}
		}
	}

	/**
	 * Fetches each jid's statuses one after another on the low-priority executor; a failure for
	 * one jid is logged and the loop goes on to the next.
	 */
	private void addStatus24FromJids(final Collection<String> addresses) {
		Runnable getStatus = new Runnable() {

			@Override
			public void run() {
				for (String jid: addresses) {
					final String name = StringUtils.parseName(jid);
					final String server = StringUtils.parseServer(jid);

					try {
						fetchStatus24(App.getInstance().getContentResolver(), server, name);
					} catch (Exception e) {
						Log.e(TAG, "Error fetching Status24 for jid " + jid);
					}
				}
			}
		};
		EXECUTOR_SERVICE.execute(getStatus);
	}

	/**
	 * Deletes stored statuses for the given jids on a GCD runnable, running one query per server.
	 */
	private void deleteStatus24FromJids(final Collection<String> jids) {
		new GCD.GCDRunnable("StatusDeleteFromRosterEntriesDeletedOrUpdated") {

			@Override
			public void run() {
				// Groups usernames by server without repeats, so "a@s1", "b@s1", "a@s1" and "c@s2"
				// become s1 mapped to [a, b] and s2 mapped to [c].
				final Map<String, List<String>> userDomains = new HashMap<String, List<String>>();

				for (String jid: jids) {
					final String name = StringUtils.parseName(jid);
					final String server = StringUtils.parseServer(jid);
					List<String> usernamesOfDomain = userDomains.get(server);

					if (usernamesOfDomain == null) {
						usernamesOfDomain = new ArrayList<String>();

						usernamesOfDomain.add(name);
						userDomains.put(server, usernamesOfDomain);
					} else {
						if (!usernamesOfDomain.contains(name)) {
							usernamesOfDomain.add(name);
						}
					}
				}

				final ContentResolver cr = mContext.getContentResolver();

				for (String server: userDomains.keySet()) {
					final List<String> usernamesOfDomain = userDomains.get(server);
					final int count = usernamesOfDomain.size();
					final List<String> serverPlusNames = new ArrayList<String>(count + 1);

					serverPlusNames.add(server);
					serverPlusNames.addAll(usernamesOfDomain);

					// The argument order matches the selection: the server first, then one
					// username per placeholder.
					final String[] args = new String[count + 1];

					serverPlusNames.toArray(args);

					// Builds one "?" per username joined by commas, so three usernames give
					// "?,?,?" inside IN(...).
					final StringBuilder sb = new StringBuilder(count * 2 - 1);

					for (int i = 0; i < count; ++i) {
						if (i != 0) {
							sb.append(",");
						}

						sb.append("?");
					}

					final Cursor statusToDelete = cr.query(Status24Contract.CONTENT_URI, null,
							"server=? AND username IN(" + sb.toString() + ")",
							args,
							null);

					// Each row is loaded and deleted through Status24.delete rather than by one
					// bulk delete on the resolver.
					while (statusToDelete.moveToNext()) {
						final Status24 status = Status24.loadFromCursor(statusToDelete, cr);

						status.delete(cr);
					}

					statusToDelete.close();
				}
			}
		};
	}

	@Override
	public void presenceChanged(Presence presence) {
	}

	/**
	 * Registers this manager on the roster after login; if the roster is already loaded a sync is
	 * queued now, otherwise rosterLoaded queues it later.
	 */
	@Override
	public void didAuthenticate(XMPPConnection connection) {
		final Roster r = connection.getRoster();

		r.addRosterListener(this);
		if (r.isRosterInitialized()) {
			queueStatusSync();
		}
	}

	/**
	 * Key shared by the download and retry sets: for example, status 42 on server "s" gives
	 * "42_s".
	 */
	private static String keyForStatus24Download(final Status24 status) {
		return Long.toString(status.getStatusId()) + "_" + status.getServer();
	}

	private boolean isStatusRetrying(final Status24 status) {
		synchronized (mStatusRetrying) {
			return mStatusRetrying.contains(keyForStatus24Download(status));
		}
	}

	/**
	 * Returns true only to the caller that adds the key, so two callers for one status cannot both
	 * start a retry.
	 */
	public boolean statusWillStartRetrying(final Status24 status) {
		synchronized (mStatusRetrying) {
			final String key = keyForStatus24Download(status);

			if (mStatusRetrying.contains(key)) {
				return false;
			} else {
				mStatusRetrying.add(key);
				return true;
			}
		}
	}

	/**
	 * Returns whether the key was present before it was removed.
	 */
	public boolean statusFinishedRetrying(final Status24 status) {
		synchronized (mStatusRetrying) {
			return mStatusRetrying.remove(keyForStatus24Download(status));
		}
	}

	private boolean isStatusDownloading(final Status24 status) {
		synchronized (mStatusDownloading) {
			return mStatusDownloading.contains(keyForStatus24Download(status));
		}
	}

	public boolean statusWillStartDownload(final Status24 status) {
		synchronized (mStatusDownloading) {
			final String key = keyForStatus24Download(status);

			if (mStatusDownloading.contains(key)) {
				return false;
			} else {
				mStatusDownloading.add(key);
				return true;
			}
		}
	}

	/**
	 * Download listeners are called before the key is removed, while the list lock is held.
	 */
	public boolean statusFinishedDownload(final Status24 status) {
		synchronized (mStatusDownloading) {
			notifyDownloadListenersForStatus(status);
			return mStatusDownloading.remove(keyForStatus24Download(status));
		}
	}

	/**
	 * Bulk delete on the resolver by username and server; unlike deleteStatus24FromJids, it does
	 * not go through Status24.delete for each row.
	 */
	public void removeStatusFromJid(String jid) {
		final ContentResolver cr = App.getInstance().getContentResolver();
		final int deletedRows = cr.delete(
				Status24Contract.CONTENT_URI,
				"username=? AND server=?",
				new String[]{
						StringUtils.parseName(jid),
						StringUtils.parseServer(jid)
				});

		Log.d(TAG, "Deleted " + String.valueOf(deletedRows) + " Status from jid " + jid);
	}

	/**
	 * Toggles the account's like on a status on the likes executor: local rows and the count
	 * change first, then the server is asked, and the change is undone if the request fails.
	 */
	public void handlePostLikeStatus24ExtraInfo(final Context context, final Status24 status) {
		LIKES_EXECUTOR_SERVICE.submit(new Runnable() {

			@Override
			public void run() {
				final String tag = "Status24Manager";
				final String statusId = String.valueOf(status.getStatusId());
				final String statusJid = status.getChatJID();
				// The chat jid must have the form user@server; index 1 would be missing without an
				// "@".
				final String[] info = statusJid.split("@");
				final String username = info[0];
				final String server = info[1];
				final boolean currentLikeStatus = status.isLikedByMe();
				// Just the opposite of the current like state.
				final boolean nextLikeStatus = !currentLikeStatus == true ? true : false;
				final ContentResolver cr = context.getContentResolver();
				final Status24Manager statusManagerInstance = Status24Manager.getInstance();

				if (statusManagerInstance != null) {
					final ArrayList<Status24Likes> likes = new ArrayList<Status24Likes>();
					final Status24Likes like = new Status24Likes();

					like.setStatusId(Long.parseLong(statusId));
					like.setStatusJid(statusJid);
					like.setLikeJid(RegisterManager.getInstance().getAccount().getJid());
					like.setCreatedAt(System.currentTimeMillis()/1000L);
					like.setVersion("");

					// The local like row is saved or deleted before the server call, so the UI
					// sees the new state at once.
					if (nextLikeStatus) {
						like.save(cr);
					} else {
						like.delete(cr);
					}

					likes.add(like);

					status.setLikedByMe(nextLikeStatus);

					int likesCount = status.getLikesCount();

					// The count is adjusted in step with the toggle: liking a status with 4 likes
					// gives 5, and unliking gives 3.
					if (!nextLikeStatus) {
						likesCount--;
					} else {
						likesCount++;
					}

					status.setLikesCount(likesCount);
					status.update(statusId, username, server);

					// The IQ carries a one-element list holding the like and the new liked state.
					final Status24ExtraInfoIQ iq = Status24ExtraInfoIQ.setStatus24ExtraInfoIQ(statusId, likes, status.isLikedByMe());
					final PacketIDFilter e = new PacketIDFilter(iq.getPacketID());
					final XMPPConnection connection = statusManagerInstance.getConnection();

					if (connection != null) {
						final PacketCollector collector = connection.createPacketCollector(e);

						// Every failure path on this connection (not authenticated, no reply,
						// error reply) calls revertChanges and returns; the last two also show a
						// notification to the user.
						if (!connection.isAuthenticated()) {
							collector.cancel();
							Log.e(tag, "not authenticated in server");
							revertChanges(currentLikeStatus, status, like, cr);
							return;
						} else {
							connection.sendPacket(iq);

							final Packet response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
							collector.cancel();

							if(response == null) {// No response from server.
								Log.e(tag, "No response from server related to extra info.");
								Utils.simpleNotification(context, R.string.failed_post_comment, Toast.LENGTH_LONG);
								revertChanges(currentLikeStatus, status, like, cr);
								return;
							} else {
								final XMPPError err = response.getError();

								if(err != null) {// Error xmpp
									Utils.simpleNotification(context, R.string.failed_post_comment);
									revertChanges(currentLikeStatus, status, like, cr);
									Log.e(tag, "Error xmpp" + err);
									return;
								}
							}

							// The reply supplies the server's creation time (parsed as a long) and
							// the new likes version.
							final Status24ExtraInfoIQ status24ExtraInfoIq = (Status24ExtraInfoIQ) response;

							like.setCreatedAt(Long.parseLong(status24ExtraInfoIq.getCreatedAtReturned()));
							like.setVersion(status24ExtraInfoIq.getNewVersionReturned());
							Status24 currentStatus = Status24.loadFromCursor(statusId, username, server);
							final String localLikesVersion = currentStatus.getLikesVersion() == null ? "" : currentStatus.getLikesVersion();
							final String oldLikesVersion = status24ExtraInfoIq.getOldVersionReturned() == null ? "" : status24ExtraInfoIq.getOldVersionReturned();
							// The server's version is adopted only if the local likes version
							// equals the old version the server returned, with null treated as
							// empty on both sides; otherwise the local version is left alone.
							if (localLikesVersion.equals(oldLikesVersion)) {
								if(nextLikeStatus) {
									like.setCreatedAt(Long.parseLong(status24ExtraInfoIq.getCreatedAtReturned()));
									like.setVersion(status24ExtraInfoIq.getNewVersionReturned());
									like.save(cr);
								}
								currentStatus.setLikesVersion(status24ExtraInfoIq.getNewVersionReturned());
								currentStatus.setLikesReady(true);
								currentStatus.update(statusId,username,server);
							}
						}
					} else {
						// Without a connection the toggle is undone and the user is told.
						revertChanges(currentLikeStatus, status, like, cr);
						Utils.simpleNotification(context, R.string.failed_post_comment);
					}
				}else{
					Utils.simpleNotification(context, R.string.failed_post_comment);
				}
			}
		});
	}

	/**
	 * Undoes the optimistic toggle: if the status had been liked, the like is saved again and the
	 * count goes up by one; otherwise it is deleted and the count goes down by one. For example, 4
	 * likes, unliked to 3, comes back to 4.
	 */
	private void revertChanges(boolean currentLikeState, Status24 status, Status24Likes like,ContentResolver cr) {
		int likesCount = status.getLikesCount();

		if(currentLikeState) {
			like.save(cr);
			likesCount++;
		} else {
			like.delete(cr);
			likesCount--;
		}
		status.setLikesCount(likesCount);
		status.setLikedByMe(currentLikeState);
		status.update(String.valueOf(status.getStatusId()),status.getUsername(),status.getServer());
	}

	/**
	 * Requests the full comment and like lists for a status in the background and stores them; the
	 * task parameters are read back by index in the same order as start.
	 */
	public void handleStatus24ExtraInfo(final Status24 status, final ContentResolver cr, final String newVersionComments,final String newVersionLikes) {
		final C9IMAsyncTask<Object,Void,Void> mTask = new C9IMAsyncTask<Object,Void,Void>() {

			protected Void doInBackground() {
				final Status24 status = (Status24)getParams()[0];
				final ContentResolver cr = (ContentResolver) getParams()[1];
				final String newVersionToUpdateComments = (String)getParams()[2];
				final String newVersionToUpdateLikes = (String)getParams()[3];
				final Status24ExtraInfoIQ iq = Status24ExtraInfoIQ.getStatus24ExtraInfoIQ(status);
				final PacketIDFilter e = new PacketIDFilter(iq.getPacketID());
				final XMPPConnection connection = Status24Manager.this.getConnection();

				// With no connection, no authentication, no reply or an error reply, the task
				// returns null and stores nothing.
				if(connection != null){
					final PacketCollector collector = Status24Manager.this.getConnection().createPacketCollector(e);
					if (!Status24Manager.this.getConnection().isAuthenticated()) {
						collector.cancel();
						Log.e(TAG, "not authenticated in server");
						return null;
					} else {
						Status24Manager.this.getConnection().sendPacket(iq);

						final Packet response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
						collector.cancel();

						if(response == null) {// No response from server.
							Log.e(TAG, "No response from server related to extra info.");
						} else {
							final XMPPError err = response.getError();

							if(err != null) {// Error xmpp
								Log.e(TAG, "Error xmpp" + err);
								return null;
							} else {
								final Status24ExtraInfoIQ status24ExtraInfoIq = (Status24ExtraInfoIQ) response;
								final ArrayList<Status24Comments> commentsFromIQ = status24ExtraInfoIq.getComments();
								final ArrayList<Status24Likes> likesFromIQ = status24ExtraInfoIq.getLikes();
								boolean newCommentsReady = false;
								final ArrayList<String> jidsFromExtraInfo = new ArrayList<String>();
								boolean changed = false;

								// Comments marked for deletion are removed; the rest are tied to
								// this status, saved, and their authors collected for profile
								// creation.
								if(commentsFromIQ.size() > 0){
									for (Status24Comments comment : commentsFromIQ) {
										if (comment.isToDelete()) {
											final int delCount = comment.delete(Status24Manager.this.mContext.getContentResolver());

											changed |= delCount > 0;
										} else {
											final String jid = comment.getJid();

											if (!jidsFromExtraInfo.contains(jid)) {
												jidsFromExtraInfo.add(jid);
											}
											comment.setStatusId(status.getStatusId());
											comment.setStatusJid(status.getChatJID());//jid username@server
											changed |= comment.save(cr);
										}
									}
								}
								// Comments count as ready when the server sends no version or an
								// empty one, or when its version equals the one the caller
								// expects.
								if (status24ExtraInfoIq.getCommentsVersion() != null) {
									if (!status24ExtraInfoIq.getCommentsVersion().equals("")) {
										if (status24ExtraInfoIq.getCommentsVersion().equals(newVersionToUpdateComments)) {
											newCommentsReady = true;
										}
									} else newCommentsReady = true;
								} else newCommentsReady = true;
								status.setCommentsReady(newCommentsReady);

								boolean newLikesReady = false;
								final ArrayList<Status24Likes> likesFromStatusDB = new ArrayList<Status24Likes>();

								// changed is set to true here, so every reply without an error
								// ends in processNotifications.
								changed = true;
								// Local likes not found in the server list are deleted;
								// List.contains compares them with Status24Likes.equals.
								likesFromStatusDB.addAll(status.loadLikesFromStatus(cr));
								for (Status24Likes like : likesFromStatusDB) {
									if (!likesFromIQ.contains(like)) {
										like.delete(cr);
									}
								}
								// Server likes marked for deletion are removed; the others are
								// tied to this status and saved, and their jids are collected.
								if(likesFromIQ.size() > 0) {
									for (Status24Likes likes : likesFromIQ) {//new likes from iq
										if (likes.isToDelete()) {
											likes.delete(Status24Manager.this.mContext.getContentResolver());
										} else {
											final String jid = likes.getLikeJid();

											if (!jidsFromExtraInfo.contains(jid)) {
												jidsFromExtraInfo.add(jid);
											}
											likes.setStatusId(status.getStatusId());
											likes.setStatusJid(status.getChatJID());//jid username@server
											likes.save(cr);
										}
									}
								}

								// Placeholder profiles are created for every commenter and liker
								// before the notification list may refer to them.
								handleMissingProfiles(jidsFromExtraInfo);

								// Likes readiness follows the same version rule as comments.
								if (status24ExtraInfoIq.getLikesVersion() != null) {
									if (!status24ExtraInfoIq.getLikesVersion().equals("")) {
										if (status24ExtraInfoIq.getLikesVersion().equals(newVersionToUpdateLikes)) {
											newLikesReady = true;
										}
									} else newLikesReady = true;
								} else newLikesReady = true;
								status.setLikesReady(newLikesReady);
								status.update(String.valueOf(status.getStatusId()),status.getUsername(),status.getServer());

								if (changed) {
									Status24Manager.this.processNotifications();
								}

								return null;
							}
						}
					}
				}
				return null;
			};

			@Override
			protected void onPostExecute(final Exception exception,final Void result) {}

			private void handleMissingProfiles(final ArrayList<String> jids) {
				final UserManager um = UserManager.getInstance();

				um.createDummyUserProfilesIfNeededForJids(jids);
			}
		};

		mTask.setTaskName("Status24ExtraInfo request/save");
		mTask.start(status,cr,newVersionComments,newVersionLikes);
	}

	// Requests the extra info of statuses whose comments or likes are not ready yet
	public void checkStatus(){
		final ContentResolver cr = mContext.getContentResolver();
		final Cursor statusesNotReady = cr.query(
				Status24Contract.CONTENT_URI,
				null,
				"comments_ready=? OR likes_ready =?",
				new String[]{ "0", "0"}, null);

		while (statusesNotReady.moveToNext()) {
			final Status24 status = Status24.loadFromCursor(statusesNotReady, mContext.getContentResolver());

			// Only statuses with a non-empty comments or likes version are requested, because that
			// version is what marks the reply as ready.
			if ((status.getCommentsVersion() != null && status.getCommentsVersion().length() > 0) ||
					(status.getLikesVersion() != null && status.getLikesVersion().length() > 0)) {
				handleStatus24ExtraInfo(
						status,
						mContext.getContentResolver(),
						status.getCommentsVersion(),
						status.getLikesVersion());
			}
		}

		statusesNotReady.close();
	}

	/**
	 * Returns a copy, so callers can iterate while the list is being replaced.
	 */
	public List<Status24Notification> getNotifications() {
		return new ArrayList<Status24Notification>(mNotifications);
	}

	/**
	 * Only one rebuild is pending at a time; the first ever call dispatches straight to a
	 * minimum-priority GCD runnable, and later calls go through an AutoRunnable given 2000 before
	 * dispatching.
	 */
	public void processNotifications() {
		if (!mNotificationsQueued) {
			mNotificationsQueued = true;
			
			if (!mNotificationsDidProcessFirstTime) {
				mNotificationsDidProcessFirstTime = true;
				new GCD.GCDRunnable(GCD.GCDPriority.MIN) {
					
					@Override
					public void run() {
						doProcessNotifications();
					}
				};
			} else {
				new AutoRunnable(2000) {
					
					@Override
					public void run() {
						new GCD.GCDRunnable (GCD.GCDPriority.MIN) {
							
							@Override
							public void run() {
								doProcessNotifications();
							}
						};
					}
				};
			}
		}
	}
	
	/**
	 * The queued flag is cleared first, so changes that come in while this pass runs queue another
	 * pass.
	 */
	private void doProcessNotifications() {
		mNotificationsQueued = false;

		final List<Status24Likes> likes = fetchLikesToMyStatus();
		final List<Status24Comments> comments = fetchCommentsToMyStatus();
		final List<Status24Comments> commentsAfterMine = fetchCommentsAfterMineToStatus();
		
		// Comments that follow mine on other users' statuses are given their own type here, so the
		// switch below can tell them apart from comments on my statuses.
		for (Status24Comments c: commentsAfterMine) {
			c.setNotificationType(Status24NotificationType.STATUS24_NOTIFICATION_TYPE_COMMENTS_AFTER_MINE);
		}

		final List<Status24NotificationProcessingInterface> likesAndComments = new ArrayList<Status24NotificationProcessingInterface>();

		likesAndComments.addAll(likes);
		likesAndComments.addAll(comments);
		likesAndComments.addAll(commentsAfterMine);
		// Newest first: for createdAt values 5, 9 and 7 the order is 9, 7, 5.
		Collections.sort(likesAndComments, new Comparator<Status24NotificationProcessingInterface>() {

			@Override
			public int compare(Status24NotificationProcessingInterface obj1,
					Status24NotificationProcessingInterface obj2) {
				final long c1 = obj1.getCreatedAt();
				final long c2 = obj2.getCreatedAt();

				return c1 == c2 ? 0 : (c1 < c2) ? 1 : -1;
			}
		});

		final List<Status24Notification> notifications = new ArrayList<Status24Notification>(likesAndComments.size());
		final Map<String, Status24Notification> statusComments = new HashMap<String, Status24Notification>();
		// Items created before the install date are left out of the list.
		final long installDate = RegisterManager.getInstance().getInstallDate();

		for (Status24NotificationProcessingInterface obj: likesAndComments) {
			switch (obj.getNotificationType()) {
			case STATUS24_NOTIFICATION_TYPE_LIKE: {
				final Status24Notification not = Status24Notification.createLikeNotificationForLike((Status24Likes) obj);

				if (not.date >= installDate) {
					notifications.add(not);
				}
			} break;
			// Comments are grouped by "statusJid_statusId"; the first and newest comment of a
			// status creates the notification, and older ones only add their author's jid to it.
			case STATUS24_NOTIFICATION_TYPE_COMMENT: {
				final Status24Comments c = (Status24Comments)obj;
				final String key = c.getStatusJid() + "_" + c.getStatusId();
				Status24Notification n = statusComments.get(key);

				if (n != null) {
					n.addComment(c);
				} else {
					n = Status24Notification.createCommentsNotificationForComment((Status24Comments)obj);

					if (n.date >= installDate) {
						notifications.add(n);
						statusComments.put(key, n);
					}
				}
			} break;
			case STATUS24_NOTIFICATION_TYPE_COMMENTS_AFTER_MINE: {
				final Status24Notification not = Status24Notification.createCommentsAfterMineNotificationForComment((Status24Comments) obj);

				if (not.date >= installDate) {
					notifications.add(not);
				}
			} break;
			}
		}
		
		final List<Status24Notification> toSet = notifications;

		// The finished list is swapped in and the listeners are called from inside the
		// AutoRunnable.
		new AutoRunnable () {
			
			@Override
			public void run() {
				mNotifications.clear();
				mNotifications.addAll(toSet);
				synchronized(mNotificationsListeners) {
					final List<WeakReference<Status24NotificationsListener>> invalid = new ArrayList<WeakReference<Status24NotificationsListener>>();
					
					for (WeakReference<Status24NotificationsListener> ref: mNotificationsListeners) {
						final Status24NotificationsListener l = ref.get();
						
						if (l != null) {
							l.status24NotificationsProcessed();
						} else {
							Log.v(TAG, "Found invalid notification listener");
							invalid.add(ref);
						}
					}
					
					mNotificationsListeners.removeAll(invalid);
				}
			}
		};
	}

	/**
	 * Likes on statuses whose jid is the account's jid, leaving out self-likes, newest first; the
	 * list is empty when there is no account jid.
	 */
	private List<Status24Likes> fetchLikesToMyStatus() {
		final List<Status24Likes> likes = new ArrayList<Status24Likes>();
		final RegisterManager rm = RegisterManager.getInstance();
		final Account acc = rm.getAccount();
		String myJid = null;

		if (acc != null) {
			myJid = acc.getJid();
		}

		if (myJid != null && myJid.length() != 0) {
			final Cursor c = mContext.getContentResolver().query(
					Status24LikesContract.CONTENT_URI,
					null,
					"status_jid=? AND like_jid!=?",
					new String[]{
							myJid,
							myJid
					},
					"created_at DESC");

			while (c.moveToNext()) {
				likes.add(Status24Likes.loadFromCursor(c));
			}

			c.close();
		}

		return likes;
	}

	/**
	 * Same as fetchLikesToMyStatus, for comments on the account's own statuses by other jids.
	 */
	private List<Status24Comments> fetchCommentsToMyStatus() {
		final List<Status24Comments> comments = new ArrayList<Status24Comments>();
		final RegisterManager rm = RegisterManager.getInstance();
		final Account acc = rm.getAccount();
		String myJid = null;

		if (acc != null) {
			myJid = acc.getJid();
		}

		if (myJid != null && myJid.length() != 0) {
			final Cursor c = mContext.getContentResolver().query(
					Status24CommentsContract.CONTENT_URI,
					null,
					"status_jid=? AND comment_jid!=?",
					new String[]{
							myJid,
							myJid
					},
					"created_at DESC");

			while (c.moveToNext()) {
				comments.add(Status24Comments.loadFromCursor(c));
			}

			c.close();
		}

		return comments;
	}

	/**
	 * For each status of another user that the account commented on, returns that status's newest
	 * comment, but only if its author is someone else.
	 */
	private List<Status24Comments> fetchCommentsAfterMineToStatus() {
		final List<Status24Comments> comments = new ArrayList<Status24Comments>();
		final RegisterManager rm = RegisterManager.getInstance();
		final Account acc = rm.getAccount();
		String myJid = null;

		if (acc != null) {
			myJid = acc.getJid();
		}

		if (myJid != null && myJid.length() != 0) {
			final ContentResolver cr = mContext.getContentResolver();
			// First pass: every (status_id, status_jid) pair where the account commented, with
			// repeats dropped through StatusIdJidPair.equals.
			Cursor c = cr.query(
					Status24CommentsContract.CONTENT_URI,
					new String[]{
							"status_id",
							"status_jid",
					},
					"status_jid!=? AND comment_jid=?",
					new String[] {
							myJid,
							myJid,
					},
					null);
			final int count = c.getCount();

			if (count > 0) {
				final int idxStatusId = c.getColumnIndex("status_id");
				final int idxStatusJid = c.getColumnIndex("status_jid");
				final List<StatusIdJidPair> statusPairs = new ArrayList<StatusIdJidPair>(count);

				while (c.moveToNext()) {
					final StatusIdJidPair pair = new StatusIdJidPair(
							c.getString(idxStatusId),
							c.getString(idxStatusJid));

					if (!statusPairs.contains(pair)) {
						statusPairs.add(pair);
					}
				}

				c.close();

				for (StatusIdJidPair pair: statusPairs) {
					// Second pass, once per status: sorted by created_at descending with LIMIT 1,
					// so only the newest comment is read.
					c = cr.query(
							Status24CommentsContract.CONTENT_URI,
							null,
							"status_jid=? AND status_id=?",
							new String[] {
									pair.statusJid,
									pair.statusId
							},
							"created_at DESC LIMIT 1");

					final int idxJid = c.getColumnIndex("comment_jid");

					if (c.getCount() > 0) {
						if (c.moveToFirst()) {
							if (!c.getString(idxJid).equals(myJid)) {
								final Status24Comments comment = Status24Comments.loadFromCursor(c);

								comments.add(comment);
							}
						}
					}

					c.close();
				}
			} else {
				c.close();
			}
		}

		return comments;
	}

	/**
	 * The date is stored in seconds; with no context or no saved value, 0 is returned, which is
	 * the Unix epoch.
	 */
	public Date getLastNotificationsReferenceDate() {
		long d = 0L;

		if (mContext != null) {
			final SharedPreferences prefs = mContext.getSharedPreferences(STATUS_NOTIFICATIONS_PREFERENCES, Context.MODE_PRIVATE);

			d = prefs.getLong(STATUS_NOTIFICATIONS_REFERENCE_DATE, 0L);
		}

		return new Date(d * 1000L);
	}

	/**
	 * Stores the date in seconds with commit(); listeners are told about the change only if the
	 * commit succeeds.
	 */
	public boolean setLastNotificationsReferenceDate(final Date date) {
		boolean savedOk = false;
		final SharedPreferences prefs = mContext.getSharedPreferences(STATUS_NOTIFICATIONS_PREFERENCES, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();

		editor.putLong(STATUS_NOTIFICATIONS_REFERENCE_DATE, date.getTime()/1000L);

		savedOk = editor.commit();

		if (!savedOk) {
			Log.e(TAG, "Failed to save status notifications date reference to preferences");
		} else {
			new AutoRunnable() {

				@Override
				public void run() {
					synchronized(mNotificationsListeners) {
						final List<WeakReference<Status24NotificationsListener>> invalid = new ArrayList<WeakReference<Status24NotificationsListener>>();

						for (WeakReference<Status24NotificationsListener> ref: mNotificationsListeners) {
							final Status24NotificationsListener l = ref.get();

							if (l != null) {
								l.status24NotificationsReferenceDateChanged();
							} else {
								Log.v(TAG, "Found invalid notification listener");
								invalid.add(ref);
							}
						}
						
						mNotificationsListeners.removeAll(invalid);
					}
				}
			};
		}

		return savedOk;
	}

	/**
	 * Depends on the notification list being sorted newest first: counting stops at the first
	 * entry older than the date, so dates 30, 20, 10 against a cutoff of 15 give 2.
	 */
	public int getNotificationsCountAfterDate(final Date date) {
		final List<Status24Notification> nots = getNotifications();
		int count = 0;
		final long epochDate = date.getTime()/1000L;

		for (Status24Notification n: nots) {
			if (n.date < epochDate) {
				break;
			}
			++count;
		}

		return count;
	}
	
	/**
	 * Retries sending one of the account's own statuses that is stuck or failed, on a
	 * normal-priority GCD runnable; isHandleProcessing makes other calls return until the run
	 * ends.
	 */
	public void handleProcessing(final Status24 status)throws Exception {
		if (!isHandleProcessing) {
			isHandleProcessing = true;
			new GCD.GCDRunnable(GCD.GCDPriority.NORMAL) {
				
				@Override
				public void run() {
					final long currentTime = System.currentTimeMillis()/1000L;
					// Seconds elapsed since the status was created; for example, a status created
					// 5000 seconds ago is past the 4600-second limit.
					final boolean passedLimit =
							currentTime - status.getCreatedAt() > STATUS_MINIMUM_BEFORE_RETRYING_PROCESSING ? true : false;
					final boolean isMine = RegisterManager.getInstance()
							.getAccount().getJid().equalsIgnoreCase(status.getMessage().getChatWithJid());
					
					// Returns at once unless the message is PROCESSING or FAILED, belongs to this
					// account's jid and is not already being retried.
					if (!((status.getMessage().getMessageState() == Cloud9Message.MessageState.PROCESSING ||
							status.getMessage().getMessageState() == Cloud9Message.MessageState.FAILED) &&
							isMine && !isStatusRetrying(status))) {
						isHandleProcessing = false;
					} else if (!passedLimit && status.getMessage().getMessageState() != Cloud9Message.MessageState.FAILED) {
						isHandleProcessing = false;
					} else {
						statusWillStartRetrying(status);
						
						final Cloud9Message message = status.getMessage();
						
						if (message instanceof UploadableMessage) {
							final UploadableMessage msg = (UploadableMessage)message;
							final String uri = message.getMediaUri();
							
							// If the media is not a local file, the IQ is sent again with the same
							// post id; a null result marks the message FAILED and notifies
							// observers of the status URI.
							if (!UrlUtils.isFileUrl(uri)) {
								Status24IQ iq = null;
								
								try {
									iq = Status24Manager.getInstance().setStatus24(
											status.getServer(),
											status.getMessage(),
											status.getStatusId(),
											status.getTimeToLive());
								} catch (final Exception e) {
									e.printStackTrace();
								}
								if (iq == null) {
									final ContentResolver cr = App.getInstance().getContentResolver();
					
									status.getMessage().setMessageState(Cloud9Message.MessageState.FAILED, cr);
									cr.notifyChange(Status24Contract.CONTENT_URI, null);
								}
								statusFinishedRetrying(status);
							} else {
								final List<UploadableMessage> messagesToUpload = new ArrayList<UploadableMessage>();
					
								messagesToUpload.add(msg);
					
								// For local media, the file is uploaded again with retry flags and
								// a reference to the status; the retry key is not released on this
								// path.
								final File f = new File(Uri.parse(message.getLocalMediaUri()).getPath());
					
								msg.isAStatusRetry = true;
								msg.tmpStatusRef = status;
								new UploadMessageDataTask(mContext, messagesToUpload, true).start(new String[]{ f.getAbsolutePath() });
							}
						} else {
							statusFinishedRetrying(status);
						}
						
						isHandleProcessing = false;
					}
				}
			};
		}
	}
	
	/**
	 * Deletes the contents of the configured temp directory and logs whether that worked.
	 */
	public void cleanAllTemporaryMedia(){
		boolean didDeleteDir = FileUtils.deleteDirectoryContents(Config.getTempDir());
		Log.d(TAG, "Did Delete dir: " + didDeleteDir);
	}
	
	/**
	 * Over the user's unexpired statuses in ascending created_at order, keeps the one at index
	 * chosenStatus and up to two on each side, and for the rest that are ready to show, deletes
	 * the media file and marks them not ready.
	 */
	public void cleanUnecessaryStatusFromJid(String jid, int chosenStatus) {
		final String username = User.breakJID(jid,User.JID_PARTS.JID_USERNAME_PART);
		final String server = User.breakJID(jid,User.JID_PARTS.JID_SERVER_PART);
		final long now = System.currentTimeMillis() / 1000; //Epoch
		final String epoch = String.valueOf(now);
		final ContentResolver cr = App.getInstance().getContentResolver();
		final Cursor c = cr.query(
				Status24Contract.CONTENT_URI,
				null,
				"expires_at>? AND username =? AND server =?",
				new String[]{
						epoch,
						username,
						server },
				"created_at asc");
		
		int i = 0;
		final List<Status24> statusToDelete = new ArrayList<Status24>();
		
		// Keeps the chosen status and the ones up to two positions before and after it
		while (!c.isClosed() && c.moveToNext()) {
			final Status24 status = Status24.loadFromCursor(c,cr);
			
			// With chosenStatus 5, indexes 3 to 7 are kept and all other indexes are picked.
			if (!(Math.abs(chosenStatus - i) <= 2 ||
					status.getExpiresAt() <= now)) {
				statusToDelete.add(status);
			}
			i++;
		}
		
		c.close();
		
		for (Status24 status24 : statusToDelete) {
			// The row itself stays: it is saved again with isReadyToShow set to false after its
			// media file is deleted.
			if (status24.getIsReadyToShow()) {
				Log.d(TAG,"Deleted status24 with id and jid:" + status24.getId() + "," +
						status24.getChatJID());
				final String mediaUri = status24.getMessage().getMediaUri();
				
				FileUtils.deleteFileAtFilepath(mediaUri);
				status24.setIsReadyToShow(false);
				status24.save(cr);
			}
		}
	}
	
	/**
	 * Maps "statusId_chatJid" to the callbacks waiting for that status's download; the map is
	 * created on the first registration.
	 */
	public Map<String,List<StatusDownloaderListener>> mDownloadStatusListeners = null;
	
	/**
	 * A null listener is ignored; one key may hold several listeners, including the same listener
	 * more than once.
	 */
	public void addStatusListenerForStatus(final Status24 status, final StatusDownloaderListener listener) {
		if (listener != null) {
			if (mDownloadStatusListeners == null) {
				mDownloadStatusListeners = Collections.synchronizedMap(new HashMap<String,List<StatusDownloaderListener>>());
			}
			
			final String key = String.valueOf(status.getStatusId()) +
					"_" + status.getChatJID();
			
			if (mDownloadStatusListeners.containsKey(key)) {
				mDownloadStatusListeners.get(key).add(listener);
			}else {
				final List<StatusDownloaderListener> list = Collections.synchronizedList(new ArrayList<StatusDownloaderListener>());
				
				list.add(listener);
				mDownloadStatusListeners.put(key,list);
			}
		}
	}
	
	/**
	 * Calls every listener registered for the status, then empties the list, so each registration
	 * fires only once.
	 */
	public void notifyDownloadListenersForStatus(final Status24 status) {
		if (mDownloadStatusListeners != null) {
			final String key = String.valueOf(status.getStatusId()) + "_" + status.getChatJID(); 
			
			if (mDownloadStatusListeners.containsKey(key)) {
				final List<StatusDownloaderListener> list = mDownloadStatusListeners.get(key);
				
				for (StatusDownloaderListener statusDownloaderListener : list) {
					statusDownloaderListener.downloadHasFinished(status);
				}
				
				list.clear();
			}
		}
	}
	
	/**
	 * True when at least one stored status has unread set to 1.
	 */
	public boolean isAnyStatusUnread() {
		final ContentResolver cr = App.getInstance().getContentResolver();
		final Cursor c = cr.query(
				Status24Contract.CONTENT_URI,
				new String[]{ "status_id" },
				"unread=?",
				new String[]{ "1" },
				null);
		boolean hasUnread = c != null && c.getCount() > 0;
	
		c.close();
		return hasUnread;
	}
}
