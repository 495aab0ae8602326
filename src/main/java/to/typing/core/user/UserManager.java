/*
 * Keeps the device's user data in step with an XMPP server through one lazily created UserManager
 * that listens for authentication, roster, presence and connection events. configure stores the
 * connection and context in static fields that the network and storage methods read, so it has to
 * run before they are used. After authentication the manager fetches user profiles per domain and
 * stores them through UserContract, fetches privacy list "B" (the list isUserWithJidBlocked checks
 * and blockUserWithJid and unblockUserWithJid rewrite), syncs Facebook friend ids and group chat
 * membership, and fills real names from phone contacts. Work runs on three single-thread
 * executors, each running its tasks one at a time in submission order: a general one replaced
 * whenever the connection closes, one for real names and one for profiles. Presence changes reach
 * weakly held listeners on the main thread.
 */
package to.typing.core.user;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import io.lqd.sdk.Liquid;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AuthenticationListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Privacy;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomUsersInfo;
import org.json.JSONArray;

import to.typing.App;
import to.typing.Log;
import to.typing.content_providers.Cloud9imDatabase;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.ChatContract;
import to.typing.content_providers.contracts.MessageContract;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.chat.Chat;
import to.typing.core.ping.PingChat;
import to.typing.core.widgets.Cloud9Message;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.ContactListIQ;
import to.typing.iq.FacebookLikesIQ;
import to.typing.iq.GetUsersProfileIQ;
import to.typing.iq.UpdateUserProfileIQ;
import to.typing.ui.cloud.images.CloudImagesFavoritesAdapter;
import to.typing.ui.cloud.videos.CloudVideosFavoritesAdapter;
import to.typing.util.EmojiUtils;
import to.typing.util.GCD;
import to.typing.util.PhoneUtils;
import to.typing.util.facebook.FacebookHelper;

/**
 * Singleton reached through getInstance; the static initializer below registers that instance on
 * every new connection, so it also serves as the Smack listener for authentication, roster and
 * connection events.
 */
public class UserManager implements
	AuthenticationListener, RosterListener, ConnectionListener {
	private static String TAG = UserManager.class.getSimpleName();
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_PHONE_NUMBERS = "phone_numbers";
	public final static String TABLE_NAME = "synced_numbers";
    /**
     * One-row table holding the phone numbers of the last sync as a single JSON array string,
     * written by savePreviouslySyncedPhoneNumbers and read back by
     * loadPreviouslySyncedPhoneNumbers.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_PHONE_NUMBERS + " text not null"
            + ");";
    /**
     * Name of the SharedPreferences file; the four keys below are all stored in it.
     */
    private static final String USER_MANAGER_PREFERENCES = "user_manager_prefs";
	private static final String USER_MANAGER_FORCED_AUTOSYNC = "user_manager_forced_autosync";
	private static final String USER_MANAGER_AUTOSYNCED_FB_IDS = "user_manager_autosynced_fb_ids";
	private static final String USER_MANAGER_AUTOSYNCED_FB_IDS_VERSION = "user_manager_autosynced_fb_ids_version";
	private static final String USER_MANAGER_AUTOSYNCED_FB_LIKES = "user_manager_autosynced_fb_likes";
	public static final String STATUS_JID = "story@local";
	/**
	 * Static and shared by every caller; set only by configure, so it stays null until configure
	 * has run.
	 */
	protected static XMPPConnection mConnection;
	private static Context mContext;
	/**
	 * Set only after fetchPrivacyList returns without throwing, so a failed fetch is tried again
	 * at the next authentication.
	 */
	private boolean mHaveFetchedPrivacyList = false;
	private boolean mHaveFetchedInvites = false;
	/**
	 * Set after any successful fetchUsersProfileSync run from fetchUsersProfileAsync, not just one
	 * covering the roster; once true, didAuthenticate stops asking for all roster profiles itself.
	 */
	private boolean mHaveFetchedRosterUsersProfiles = false;
	private ArrayList<String> mPreviouslySyncedPhoneNumbers = new ArrayList<String>();
	/**
	 * -1 means no row exists yet in the synced numbers table; savePreviouslySyncedPhoneNumbers
	 * inserts in that case and updates this row id afterwards.
	 */
	private long mPreviouslySyncedPhoneNumbersROWID = -1;
	/**
	 * Privacy lists keyed by list name; the code reads only the list named "B".
	 */
	HashMap<String, PrivacyList> mPrivacyLists = new HashMap<String, PrivacyList>();
	
	static {
		// Each new connection gets this manager as its connection listener, and the authentication
		// listener is registered as well; getInstance creates the singleton here if needed, so it
		// exists before the first login.
		App.addConnectionCreationListener(
				new ConnectionCreationListener() {
					@Override
					public void connectionCreated(Connection connection) {
						connection.addConnectionListener(UserManager.getInstance());
						XMPPConnection.addAuthenticationListener(UserManager.getInstance());
					}
				});
	}
	
	/**
	 * General worker for privacy list, contact sync, favorites and group chat tasks;
	 * resetExecutorService replaces it when the connection closes.
	 */
	static ExecutorService EXECUTOR_SERVICE = null;
	static ExecutorService REAL_NAME_EXECUTOR_SERVICE = null;
	static ExecutorService USER_PROFILE_EXECUTOR_SERVICE = null;
	private static UserManager mInstance = null;
	/**
	 * Guard so at most one auto sync task waits in the queue; the task clears it as soon as it
	 * starts, so a request arriving during a run queues one more run.
	 */
	private boolean autoSyncContactsQueued = false;
	private boolean realNameFetcherQueued = false;

	/**
	 * Weak references, so a registered listener that is no longer referenced elsewhere can be
	 * collected; cleared entries are pruned whenever the list is walked.
	 */
	private ArrayList<WeakReference<UserPresenceChangedListener>> mPresenceChangedListeners = null;
	
	/**
	 * Only reached from getInstance; starts the executors before any task can be submitted to
	 * them.
	 */
	private UserManager() {
		resetExecutorService();
		maybeStartRealNameExecutorService();
		maybeStartUserProfileExecutorService();
		mPresenceChangedListeners = new ArrayList<WeakReference<UserPresenceChangedListener>>();
	}
	
	/**
	 * Replaces the static connection and context, then reloads the stored privacy lists into
	 * memory. When no instance exists yet nothing is loaded here.
	 */
	public static void configure(XMPPConnection con, Context ctx) {
		mConnection = con;
		mContext = ctx;
		
		if(mInstance != null) {
			mInstance.loadPrivacyLists();	
		}
	}
	
	/**
	 * Runs on the profile executor, so the task waits behind any queued profile fetch and shares
	 * its single thread.
	 */
	public void submitTask(Runnable task) {
		USER_PROFILE_EXECUTOR_SERVICE.submit(task);
	}

	/**
	 * Only jid items of list "B" are checked. The first item whose value equals jid decides, and
	 * it blocks only when it is a deny item. With no "B" list or no matching item the user counts
	 * as not blocked.
	 */
	public boolean isUserWithJidBlocked(String jid) {
		if(mPrivacyLists != null && mPrivacyLists.containsKey("B")) {
			Collection<PrivacyItem> list = mPrivacyLists.get("B").getItems();
			for (PrivacyItem item : list) {
				if(item.getType() == PrivacyItem.Type.jid) {
					// Exact string comparison, so a full jid with a resource does not match an
					// item holding the bare jid.
					if(item.getValue().equals(jid)) {
						return !item.isAllow();
					}
				}
			}
		}
				
		return false;
	}
	
	/**
	 * One loop inside one try, so the first list that fails to save stops the rest from being
	 * saved.
	 */
	private void savePrivacyLists() {
		try {
			for (PrivacyList list : mPrivacyLists.values()) {
				list.save();
			}	
		} catch (Exception e) {
			Log.e(TAG, "error saving privacy list: "+e);
		}
	}
	
	/**
	 * Synchronized on the map itself. Loaded lists are put over entries with the same name, and
	 * entries not found in the database stay in the map.
	 */
	private void loadPrivacyLists() {
		synchronized(mPrivacyLists) {
			Cloud9imDatabase helper = Cloud9imDatabase.getInstance(mContext);
			SQLiteDatabase database = helper.getReadableDatabase();
			try {
				ArrayList<PrivacyList> privacyLists = PrivacyList.loadPrivacyLists(database);
				if(privacyLists.size() > 0) {
					for (PrivacyList list : privacyLists) {
						mPrivacyLists.put(list.getListName(), list); 
					}
				} else {
					Log.w(TAG, "no privacy list loaded from persistance");
				}
			} catch (Exception e) {
				Log.e(TAG, "error loading privacy lists:"+e);	
			}
		} 
	}
	
	/**
	 * shutdownNow interrupts a running task and drops queued ones, so pending privacy, sync,
	 * favorites and group chat work is discarded. The first task on the new executor lowers its
	 * worker thread's priority, and the same thread then runs the tasks submitted after it.
	 */
	private void resetExecutorService() {
		if(EXECUTOR_SERVICE != null)
			EXECUTOR_SERVICE.shutdownNow();
		EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
		EXECUTOR_SERVICE.submit(
			new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				}
			}
		);
	}
	
	/**
	 * Created once and neither shut down nor replaced in this class, so real name work survives
	 * connection drops. Its first task lowers the worker thread to minimum priority.
	 */
	private void maybeStartRealNameExecutorService() {
		if (REAL_NAME_EXECUTOR_SERVICE == null) {
			REAL_NAME_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
			REAL_NAME_EXECUTOR_SERVICE.submit(
					new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						}
					});
		}
	}
	
	/**
	 * Like the real name executor, created once; its first task sets the worker thread one step
	 * above normal priority, ahead of the other two executors.
	 */
	private void maybeStartUserProfileExecutorService() {
		if (USER_PROFILE_EXECUTOR_SERVICE == null) {
			USER_PROFILE_EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
			USER_PROFILE_EXECUTOR_SERVICE.submit(
					new Runnable() {
						@Override
						public void run() {
							Thread.currentThread().setPriority(Thread.NORM_PRIORITY + 1);
						}
					});
		}
	}
	
	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized UserManager getInstance() {
		if (mInstance == null) {
			mInstance = new UserManager();
		}
		
		return mInstance;
	}

	/**
	 * Walks the list under its lock, collecting cleared references and stopping at the first
	 * listener equal to the new one. Cleared entries after that match are left for a later pass. A
	 * listener already present is not added twice.
	 */
	public void addPresenceChangedListener(UserPresenceChangedListener listener) {
		WeakReference<UserPresenceChangedListener> existingRef = null;
		ArrayList<WeakReference<UserPresenceChangedListener>> invalid = new ArrayList<WeakReference<UserPresenceChangedListener>>();
		synchronized(mPresenceChangedListeners) {
			for (WeakReference<UserPresenceChangedListener> ref : mPresenceChangedListeners) {
				UserPresenceChangedListener l = ref.get();
				if(l == null) {
					Log.v(TAG, "Found invalid presence changed listener");
					invalid.add(ref);
				} else if(l.equals(listener)) {
					existingRef = ref;
					Log.w(TAG, "Presence changed listener already added: "+listener.toString());
					break;
				}
			}

			mPresenceChangedListeners.removeAll(invalid);
			if(existingRef == null) {
				Log.v(TAG, "Presence changed listener added: "+listener.toString());
				mPresenceChangedListeners.add(new WeakReference<UserPresenceChangedListener>(listener));
			}
		}
	}
	
	/**
	 * Same walk as addPresenceChangedListener; removes the reference to the first equal listener,
	 * and does nothing when the listener was never added.
	 */
	public void removePresenceChangedListener(UserPresenceChangedListener listener) {
		WeakReference<UserPresenceChangedListener> existingRef = null;
		ArrayList<WeakReference<UserPresenceChangedListener>> invalid = new ArrayList<WeakReference<UserPresenceChangedListener>>();
		synchronized(mPresenceChangedListeners) {
			for (WeakReference<UserPresenceChangedListener> ref : mPresenceChangedListeners) {
				UserPresenceChangedListener l = ref.get();
				if(l == null) {
					Log.v(TAG, "Found invalid presence changed listener");
					invalid.add(ref);
				} else if(l.equals(listener)) {
					existingRef = ref;
					break;
				}
			}
			
			mPresenceChangedListeners.removeAll(invalid);
			if(existingRef != null) {
				Log.v(TAG, "Presence changed listener removed: " + listener.toString());
				mPresenceChangedListeners.remove(existingRef);
			}
		}
	}

	/**
	 * Null until list "B" has been loaded from the database or fetched from the server.
	 */
	public PrivacyList getPrivacyList() {
		return mPrivacyLists.get("B");
	}
	
	/**
	 * Rebuilds list "B" without any jid item already matching jid, then appends one deny item for
	 * jid. It gets an order one above the highest order kept, e.g. kept orders 0 and 3 give 4,
	 * and an otherwise empty list gives 0. The deny item filters IQ, messages and presence in both
	 * directions.
	 */
	public void blockUserWithJid(String jid) throws Exception {
		// mConnection is dereferenced without a null check here, so configure must have run first
		// or this throws NullPointerException.
		if (!mConnection.isAuthenticated() || 
				!mConnection.isConnected()) {
			throw new Exception("Not connected or authenticated to " +
					"Cloud9Server xmpp server");
		} 
		
		if (mPrivacyLists == null) {
			throw new Exception("Cannot unblock user dont have " +
					"a privacy list yet");
		}

		// Requires list "B" to exist; when it has not been loaded or fetched, getItems throws
		// NullPointerException.
		PrivacyList defaultList = mPrivacyLists.get("B");
		
		List<PrivacyItem> items = defaultList.getItems();
		ArrayList<PrivacyItem> newListItems = new ArrayList<PrivacyItem>();
		int maxOrder = 0;
		for (PrivacyItem privacyItem : items) {
			if(privacyItem.getType() == PrivacyItem.Type.jid) {
				if(privacyItem.getValue().equals(jid)) {
					continue;
				}
			}
			newListItems.add(privacyItem);
			if(privacyItem.getOrder() >= maxOrder) {
				maxOrder = privacyItem.getOrder()+1;
			}
		}
		PrivacyItem item = new PrivacyItem("jid", false, maxOrder);
		item.setFilterIQ(true);
		item.setFilterMessage(true);
		item.setFilterPresence_in(true);
		item.setFilterPresence_out(true);
		item.setValue(jid);
		newListItems.add(item);
		
		// The in-memory list holds the new items before the server answers; the stored copy is
		// only written inside setPrivacyRequest after a successful reply.
		defaultList.setItems(newListItems);
		setPrivacyRequest(defaultList);
		
		// Reached only when the server accepted the list, since setPrivacyRequest throws
		// otherwise.
		Status24Manager.getInstance().removeStatusFromJid(jid);
	}
	
	/**
	 * Sends an unsubscribe presence and returns without waiting for any reply; unlike the block
	 * methods it checks for a null connection first.
	 */
	public void deleteUserWithJid(String jid) throws Exception {
		if (mConnection == null || 
				!mConnection.isAuthenticated() ||
				!mConnection.isConnected()) {
			throw new Exception("Not connected or authenticated to " +
					"Cloud9Server xmpp server");
		} 

		Presence p = new Presence(Presence.Type.unsubscribe);
		p.setTo(jid);
		mConnection.sendPacket(p);
	}
	
	/**
	 * Removes the jid item for jid from list "B", whether it allowed or denied. Other items keep
	 * their order values.
	 */
	public void unblockUserWithJid(String jid) throws Exception {
		// Same preconditions as blockUserWithJid: a configured connection and an existing list
		// "B".
		if (!mConnection.isAuthenticated() || 
				!mConnection.isConnected()) {
			throw new Exception("Not connected or authenticated to " +
					"Cloud9Server xmpp server");
		} 
		
		if (mPrivacyLists == null) {
			throw new Exception("Cannot unblock user dont have " +
					"a privacy list yet");
		}

		PrivacyList defaultList = mPrivacyLists.get("B");

		List<PrivacyItem> items = defaultList.getItems();
		ArrayList<PrivacyItem> newListItems = new ArrayList<PrivacyItem>();
		// Only used for the fallback allow item below, which then gets an order one above the
		// highest kept order, or 0.
		int maxOrder = 0;
		for (PrivacyItem privacyItem : items) {
			if(privacyItem.getType() == PrivacyItem.Type.jid) {
				if(privacyItem.getValue().equals(jid))
					continue;
			}			
			newListItems.add(privacyItem);
			
			if(privacyItem.getOrder() >= maxOrder) {
				maxOrder = privacyItem.getOrder()+1;
			}
		}
		
		// When removing jid would leave the list empty, an allow item for jid is sent instead,
		// so the list sent to the server always holds at least one item.
		if(newListItems.size() == 0) {
			PrivacyItem item = new PrivacyItem("jid", true, maxOrder);
			item.setFilterIQ(true);
			item.setFilterMessage(true);
			item.setFilterPresence_in(true);
			item.setFilterPresence_out(true);
			item.setValue(jid);
			newListItems.add(item);
		}
		
		defaultList.setItems(newListItems);
		setPrivacyRequest(defaultList);
		
		ContentResolver cr = App.getInstance().getContentResolver();
		// Status is fetched again after unblocking; the jid is split into its server part and its
		// user name part.
		Status24Manager.getInstance().fetchStatus24(cr, StringUtils.parseServer(jid), StringUtils.parseName(jid));
	}
	
	/**
	 * Sends the items under the name "B" whatever the list's own name is, then waits for the reply
	 * carrying the same packet id for the Smack reply timeout. On a Privacy reply the returned
	 * version is kept and every list is saved; no reply, an error, or any other reply type throws
	 * XMPPException.
	 */
	private void setPrivacyRequest(PrivacyList list) throws XMPPException {
		Privacy request = new Privacy();
		request.setPrivacyList("B", list.getItems());
		request.setType(IQ.Type.SET);
		request.setFrom(mConnection.getUser());
		PacketFilter responseFilter = new PacketIDFilter(request.getPacketID());
        PacketCollector response = mConnection.createPacketCollector(responseFilter);
		mConnection.sendPacket(request);
		Packet privacyAnswer = response.nextResult(SmackConfiguration
				.getPacketReplyTimeout());
		
		// The collector is cancelled before the reply is inspected, so it is released on every
		// path, including the throwing ones.
		response.cancel();

		if (privacyAnswer == null) {
			throw new XMPPException("No response from server.");
		} else if (privacyAnswer.getError() != null) {
			throw new XMPPException(privacyAnswer.getError());
		} else if(privacyAnswer instanceof Privacy) {
			list.setListVersion(((Privacy)privacyAnswer).version);
			savePrivacyLists();
		} else {
			throw new XMPPException("Invalid response from server was expecting a Cloud9Privacy instance");
		}
	}
	
	@SuppressWarnings("unused")
	private void autoSyncContacts() throws XMPPException {
		Log.i(TAG, "will auto sync contacts");

		List<String> toAddFb = new ArrayList<String>();
		List<String> toRemoveFb = new ArrayList<String>();
		List<String> facebookFriends = new ArrayList<String>();
		
		RegisterManager rm = RegisterManager.getInstance();
		if(rm != null) {
			Account acc = rm.getAccount();
			if(acc != null) {
				String jid = acc.getJid();
				if(jid != null && jid.length() > 0) {
					User u = User.findByJid(jid);
					if(u != null && u.hasFacebookId()) {
						facebookFriends = FacebookHelper.getMyFacebookFriendsUsingTheApp(mContext);
						// The task body diffs current Facebook likes against the set stored under
						// the likes key, sends additions and removals in a FacebookLikesIQ with a
						// 60 second wait, and on success stores the full current set. On a timeout
						// or error the exception is swallowed and the stored set is left as it
						// was, so the next diff repeats the same changes.
						new GCD.GCDRunnable("FacebookLikesTask", GCD.GCDPriority.MIN) {
							@Override
							public void run() {
								List<String> facebookLikes = FacebookHelper.getMyFacebookLikes(mContext);
								if(facebookLikes == null) {
									facebookLikes = new ArrayList<String>();
								}

								SharedPreferences prefs = mContext.getSharedPreferences(USER_MANAGER_PREFERENCES, 0);
								Set<String> autoSyncedFBLikes = prefs.getStringSet(
										USER_MANAGER_AUTOSYNCED_FB_LIKES, 
										new HashSet<String>());

								if(autoSyncedFBLikes == null) {
									autoSyncedFBLikes = new HashSet<String>();
								}

								List<String> toAddFb = new ArrayList<String>();
								List<String> toRemoveFb = new ArrayList<String>();

								toAddFb.addAll(facebookLikes);
								toAddFb.removeAll(autoSyncedFBLikes);

								toRemoveFb.addAll(autoSyncedFBLikes);
								toRemoveFb.removeAll(facebookLikes);

								if(toAddFb.size() + toRemoveFb.size() > 0) {
									FacebookLikesIQ facebookLikesIQ = new FacebookLikesIQ(
											toAddFb,
											toRemoveFb
											);
									PacketFilter responseFilter = new PacketIDFilter(facebookLikesIQ.getPacketID());
									PacketCollector response = mConnection.createPacketCollector(responseFilter);
									mConnection.sendPacket(facebookLikesIQ);
									FacebookLikesIQ facebookLikesIQResponse = (FacebookLikesIQ) response.nextResult(60000);
									response.cancel();
									try {
										if (facebookLikesIQResponse == null) {
											throw new XMPPException("No response from server.");
										} else if (facebookLikesIQResponse.getError() != null) {
											throw new XMPPException(facebookLikesIQResponse.getError());
										} else {
											SharedPreferences.Editor editor = prefs.edit();
											editor.putStringSet(USER_MANAGER_AUTOSYNCED_FB_LIKES, new HashSet<String>(facebookLikes));
											editor.commit();
										}
									} catch (Exception e) {

									}
								}
							}
						};
					}
				}
			}
		}

		// The helper result may be null, and no Facebook friends are fetched at all when the
		// account has no jid or its user has no Facebook id; both cases count as an empty friend
		// list.
		if(facebookFriends == null) {
			facebookFriends = new ArrayList<String>();
		}

		SharedPreferences prefs = mContext.getSharedPreferences(USER_MANAGER_PREFERENCES, 0);
		Set<String> autoSyncedFBIds = prefs.getStringSet(
				USER_MANAGER_AUTOSYNCED_FB_IDS, 
				new HashSet<String>());
		int autoSyncedFBIdsVersion = prefs.getInt(USER_MANAGER_AUTOSYNCED_FB_IDS_VERSION, 0);
		int liquidVersionAutoSynced = Liquid.getInstance().getIntVariable("contacts_version", 0);
		// A remote "contacts_version" value above the stored version clears the stored ids, so
		// every current friend is sent again as an addition; for example stored version 2 and
		// remote 3 resend all friends.
		if(autoSyncedFBIds == null || liquidVersionAutoSynced > autoSyncedFBIdsVersion) {
			autoSyncedFBIds = new HashSet<String>();
		}

		toAddFb.addAll(facebookFriends);
		toAddFb.removeAll(autoSyncedFBIds);

		toRemoveFb.addAll(autoSyncedFBIds);
		toRemoveFb.removeAll(facebookFriends);
		
		Roster roster = mConnection.getRoster();

		ArrayList<String> toAdd = new ArrayList<String>();
		ArrayList<String> toRemove = new ArrayList<String>();

		if(toAdd.size() + toRemove.size() + toAddFb.size() + toRemoveFb.size() > 0) {
			ContactListIQ contactListIQ = new ContactListIQ(
					toAdd, 
					toRemove,
					toAddFb,
					toRemoveFb
					);
			PacketFilter responseFilter = new PacketIDFilter(contactListIQ.getPacketID());
			PacketCollector response = mConnection.createPacketCollector(responseFilter);
			mConnection.sendPacket(contactListIQ);
			ContactListIQ contactListIQResponse = (ContactListIQ) response.nextResult(60000);
			response.cancel();
			if (contactListIQResponse == null) {
				throw new XMPPException("No response from server.");
			} else if (contactListIQResponse.getError() != null) {
				throw new XMPPException(contactListIQResponse.getError());
			} else {
				// Each returned user is added with its jid as both address and display name and
				// with no groups; roster users marked deleted are skipped.
				for(ContactListIQ.NotRosterUser user: contactListIQResponse.mNotRosterUsers) {
					roster.createEntry(user.mJid, user.mJid, null);
				}
				for(ContactListIQ.RosterUser user: contactListIQResponse.mRosterUsers) {
					if (!user.mDeleted)
						roster.createEntry(user.mJid, user.mJid, null);
				}
				
				// Written only after a reply without error, so a failed or timed-out sync leaves
				// the stored ids and version as they were, and the next run sends the same diff.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putStringSet(USER_MANAGER_AUTOSYNCED_FB_IDS, new HashSet<String>(facebookFriends));
				editor.putInt(USER_MANAGER_AUTOSYNCED_FB_IDS_VERSION, liquidVersionAutoSynced);
				editor.commit();
			}
		}
	}

	@SuppressWarnings("unused")
	private ArrayList<String> getuserContactListPhoneNumbers() {
		ArrayList<String> phone_numbers = new ArrayList<String>();
		ContentResolver cr = mContext .getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null); 
        
        Account account = RegisterManager.getInstance().getAccount();
        String defaultRegion = account.countryIso3166;
        
        int columnId = cur.getColumnIndex(ContactsContract.Contacts._ID);
        int columnHasPhoneNumber = cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
        
        if (cur.getCount() > 0) { 
            while (cur.moveToNext()) { 
                String id = cur.getString(columnId);
                if (Integer.parseInt(cur.getString( 
                		columnHasPhoneNumber )) > 0) { 
                    Cursor pCur = cr.query( 
                               ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                               null, 
                               ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
                               new String[]{id}, null);

                    int columnNumber = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER); 
                    while (pCur.moveToNext()) { 
                    	String number = null;
                    	
                    	if(number == null) {
                    		number = pCur.getString(columnNumber);
                    		try {
								number = PhoneUtils.tryToConvertPhoneNumberToFormat(number, PhoneNumberUtil.PhoneNumberFormat.E164, defaultRegion);	
							} catch (Exception e) {
								Log.d(TAG, "Could not convert number " + number + " to international format with default region " + defaultRegion);
								number = null;
							}
                    	} 
                    
                    	if(number != null) {
                    		phone_numbers.add(number.replace("+", ""));
                    	}
                    } 
                    pCur.close(); 
                } 
            }  
        } 
        cur.close();
        
        return phone_numbers;
	}

	/**
	 * Asks for list "B" and sends the stored version, or an empty string when nothing is stored.
	 * With no local list, a new list is built from the answer and saved. An existing list is
	 * replaced only when the answer carries a version, so an answer without one keeps the local
	 * items.
	 */
	private void fetchPrivacyList() throws XMPPException {
		PrivacyList defaultList = mPrivacyLists.get("B");
		String version = "";
		if(defaultList != null)
			version = defaultList.getListVersion();
		Privacy request = new Privacy(version);
		request.setPrivacyList("B", new ArrayList<PrivacyItem>());
		request.setType(IQ.Type.GET);
		request.setFrom(mConnection.getUser());
		PacketFilter responseFilter = new PacketIDFilter(request.getPacketID());
        PacketCollector collector = mConnection.createPacketCollector(responseFilter);
		mConnection.sendPacket(request);
		Packet response = collector.nextResult(SmackConfiguration
				.getPacketReplyTimeout());
		Privacy privacyAnswer = (Privacy) response;
		collector.cancel();

		if (privacyAnswer == null) {
			throw new XMPPException("No response from server.");
		} else if (privacyAnswer.getError() != null) {
			throw new XMPPException(privacyAnswer.getError());
		} else {
			List<PrivacyItem> listItems = privacyAnswer.getPrivacyList("B");
			
			if(defaultList == null) {
				PrivacyList newList = new PrivacyList(true, true, "B", listItems, privacyAnswer.version);
				mPrivacyLists.put(newList.getListName(), newList);
				try {
					newList.save();					
				} catch (Exception e) {
					Log.e(TAG, "error saving a new privacy list: "+e);
				}
			} else if(privacyAnswer.version != null) {
				// an existing list is only replaced when the answer carries a version
				defaultList.setItems(listItems);
				defaultList.setListVersion(privacyAnswer.version);
				try {
					defaultList.save();					
				} catch (Exception e) {
					Log.e(TAG, "error updating the default privacy list: "+e);
				}
			}
		}
	    Log.d(TAG, "fetched privacy list");
	}
	
	public Collection<User> fetchOnlyNewUsersProfileAsync(Collection<User> inputUsers) {
		return this.fetchOnlyNewUsersProfileAsync(inputUsers, mContext);
	}
	
	/**
	 * Looks up which input jids already have a row in the users table, using one "?" placeholder
	 * per user, and fetches profiles only for the rest; for example input a, b, c with a stored
	 * fetches b and c. The input collection is returned unchanged, and the fetch runs later on the
	 * profile executor.
	 */
	public Collection<User> fetchOnlyNewUsersProfileAsync(Collection<User> inputUsers, Context context) {
		StringBuilder selection = new StringBuilder("jid IN (");
		ContentResolver cr = context.getContentResolver();
		
		for (int i = 0; i < inputUsers.size(); i++) {
			selection.append(i != 0 ? "," : "").append("?");
		}
		
		selection.append(")");
		
		String[] selectionArgs = new String[inputUsers.size()];
		ArrayList<User> arrayUsers = new ArrayList<User>(inputUsers);
		for (int i=0; i<selectionArgs.length; i++) {
			User u = arrayUsers.get(i);
			selectionArgs[i] = u.getJid();
		}
		
		Cursor usersCursor = cr.query(
				UserContract.CONTENT_URI, 
				new String[] { "jid" }, 
				selection.toString(), 
				selectionArgs, 
				null);
		
		ArrayList<User> users = new ArrayList<User>(inputUsers);
		while(usersCursor.moveToNext()) {
			User n = new User();
			n.setJid(usersCursor.getString(0));
			// Removes the first element equal to a User holding only this jid, so the match
			// depends on User.equals.
			users.remove(n);
		}
		
		usersCursor.close();
		
		ArrayList<String> toFetchProfile = new ArrayList<String>(users.size());
		for (int i=0; i<users.size(); i++) {
			User u = users.get(i);
			toFetchProfile.add(u.getJid());
		}
		
		if(toFetchProfile.size() != 0) {
			this.fetchUsersProfileAsync(toFetchProfile);
		}
		
		return inputUsers;
	}
	
	private void createDummyProfiles(Collection<User> users) {
		for (User u : users) {
    		String jid = u.getJid();
    		if(!jid.contains("@muc.") && jid.contains("@")) {
    			u.save();
			} else {
				Log.e(TAG, "trying to create a muc as dummy user: "+jid);
			}
    	}
	}
	
	public void fetchUsersProfileAsync(final Collection<String> jids) {
		for (String jid : jids) {
			if(jid.contains("@muc.") || !jid.contains("@")) {
				Log.e(TAG, "trying to create a muc as dummy user: "+jid);
			}
		}
		
		Runnable fetchRunnable = new Runnable() {
    		@Override
    		public void run() {
    			try {
					fetchUsersProfileSync(jids);
					mHaveFetchedRosterUsersProfiles = true;
					queueRealNameFetcher();
				} catch (Exception e) {
					Log.e(TAG, "failed to fetchUsersProfileSync", e);
				}
    		}
    	};
    	USER_PROFILE_EXECUTOR_SERVICE.submit(fetchRunnable);
	}

	/** Starts the asynchronous update of the real name for all of the known users */
	public void queueRealNameFetcher() {
		// Returns at once when a run is already queued or configure has not set a context yet.
		if (realNameFetcherQueued || mContext == null) {
			return;
		}
		realNameFetcherQueued = true;
		Runnable realNameFetchTask = new Runnable() {
			@Override
			public void run() {
				// Cleared first, so a call made while this run is working queues a fresh run.
				realNameFetcherQueued = false;
				final Map<String, String> jidToRealNameMap = new HashMap<String, String>();
				try {
					Context context = mContext;
					ContentResolver cr = context.getContentResolver();
					// Reads every stored jid, then loads each full row in its own query, so one
					// bad row is logged and skipped without ending the loop.
					Cursor users = cr.query(
							UserContract.CONTENT_URI, 
							new String[] { "jid" }, 
							null, 
							null, 
							null);
					while (users.moveToNext()) {
						try {
							User user = null;
							String jid = users.getString(0);
							if (jid != null) {
								Cursor userCursor = cr.query(
										UserContract.CONTENT_URI, 
										null, 
										"jid=?", 
										new String[] { jid }, 
										null);
								if (userCursor.moveToFirst()) {
									user = User.loadFromCursor(userCursor);
								}
								userCursor.close();
							}
							if (user != null) {
								List<String> numbers = user.getPhoneNumbers();
								if (numbers != null && numbers.size() > 0) {
									String name = "";
									// The first number whose contact display name is non-empty
									// wins. When no number matches, name stays empty, so a stored
									// real name that is not empty is replaced with the empty
									// string.
									for (String number : numbers) {
										String returnedName = PhoneUtils.getContactDisplayNameByNumber(context, number);
										if (returnedName != null) {
											if (returnedName.length() > 0) {
												name = returnedName;
												break;
											}
										}
									}
									if (!name.equals(user.getRealName())) {
										jidToRealNameMap.put(jid, name);
									}
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "failed update realname", e);
						}
					}
					users.close();
				} catch (Exception e) {
					Log.e(TAG, "failed update realnames", e);
				}
				// The writes run on the profile executor, so they never overlap a profile fetch
				// that saves the same rows.
				if (!jidToRealNameMap.isEmpty()) {
					final ContentResolver cr = mContext.getContentResolver();
					USER_PROFILE_EXECUTOR_SERVICE.submit(
							new Runnable() {
								@Override
								public void run() {
									Set<String> jids = jidToRealNameMap.keySet();
									int count = jids.size();
									String[] jidsArray = new String[count];
									jids.toArray(jidsArray);
									// The capacity fits the placeholder list exactly: 3 jids give
									// "?,?,?", 5 characters, which is 2 × 3 − 1.
									StringBuilder sb = new StringBuilder((count * 2) - 1);
									for(int i = 0; i < count; i++) {
										if (i != 0) {
											sb.append(",");
										}
										sb.append("?");
									}
									Cursor userCursor = cr.query(
											UserContract.CONTENT_URI, 
											null, 
											"jid IN(" + sb.toString() + ")", 
											jidsArray, 
											null);
									while (userCursor.moveToNext()) {
										User user = User.loadFromCursor(userCursor);
										if (user != null) {
											String name = jidToRealNameMap.get(user.getJid());
											// Compared again because the row may have changed
											// since the names were read.
											if (!name.equals(user.getRealName())) {
												user.setRealName(name);
												addOrUpdateUser(user);
											}
										}
									}
									userCursor.close();
								}
							});
				}
			}
		};
		REAL_NAME_EXECUTOR_SERVICE.submit(realNameFetchTask);
	}
	
	public void fetchUsersProfileSync(Collection<String> jids) throws Exception {
		ContentResolver cr = mContext.getContentResolver();
		
		Map<String,ArrayList<User>> users = new HashMap<String,ArrayList<User>>();
		Map<String,User> jidsToExistingUserMap = new HashMap<String,User>();
		String myJid = null;
		
		Account acc = RegisterManager.getInstance().getAccount();
		if(acc != null) {
			myJid = acc.getJid();
		} 
		
		Collection<User> dummies = new ArrayList<User>();
		
		for (String jid : jids) {
			if(jid.contains("@muc")) {
				Log.w(TAG, "Attempting to fetch profile of a muc user: "+jid);
				continue;
			}
			
			User user = User.findByJid(jid, false);
			if(user == null) {
				user = new User();
				user.setJid(jid);
				user.setIsContact(false);
				dummies.add(user);
			}
			
			String domain = StringUtils.parseServer(jid);
			
			if(!users.containsKey(domain)) {
				users.put(domain, new ArrayList<User>());				
			}
			
			ArrayList<User> l = users.get(domain);
			l.add(user);
			jidsToExistingUserMap.put(jid, user);
		}
		
		// Placeholders are saved even when the connection is down, so callers always find a row
		// for every non-group jid afterwards.
		createDummyProfiles(dummies);
		
		if(!mConnection.isConnected()) {
			Log.d(TAG, "Not connected to server, skipping fetching users profiles");
			return;
		}
		
		for (String domain : users.keySet()) {
			GetUsersProfileIQ getUsers = new GetUsersProfileIQ();
			for (User u: users.get(domain)) {
				getUsers.addUser(u);
			}
			
			String appUserJid = StringUtils.parseBareAddress(mConnection.getUser());
			
			if(domain.equals(StringUtils.parseServer(appUserJid))) {
				User u = null;
				Cursor cursor = cr.query(
						UserContract.CONTENT_URI, 
						new String[]{"jid", "version"}, 
						"jid=?", 
						new String[]{appUserJid}, 
						null);
				if(cursor.moveToFirst()) {
					u = new User();
					u.setJid(cursor.getString(cursor.getColumnIndex("jid")));
					u.setVersion(cursor.getString(cursor.getColumnIndex("version")));
				}
				cursor.close();
				if(u == null) {
					u = new User();
					u.setJid(appUserJid);
				}
				
				getUsers.addUser(u);
			}
			
			// Checked again for each server, so a connection lost halfway through stops the
			// remaining requests.
			if(!mConnection.isConnected()) {
				Log.d(TAG, "Not connected to server, skipping fetching users profiles");
				return;
			}
			
			PacketFilter responseFilter = new PacketIDFilter(getUsers.getPacketID());
			PacketCollector collector = mConnection.createPacketCollector(responseFilter);
			mConnection.sendPacket(getUsers);
			Packet rsp = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			collector.cancel();

			if(rsp == null) {
				Log.e(TAG, "Failed to get users from server:"
						+ domain + " error: No response from server:");
				// A timeout for one server is logged and the loop moves on to the next server.
				continue;
			}
			
			if(rsp.getError() != null) {
				Log.e(TAG, "Failed to get users from server:"
						+ domain + " error: " + rsp.getError());
			} else {
				GetUsersProfileIQ getUsersResponse = (GetUsersProfileIQ) rsp;
				ArrayList<User> updatedUsers = new ArrayList<User>();
				// Every requested jid the reply leaves out counts as up to date; for those only
				// the stored contact flag is corrected below. The own jid is excluded from that
				// correction.
				ArrayList<String> upToDateJids = new ArrayList<String>();
				for(User user : getUsers.getAllUsers()) {
					upToDateJids.add(user.getJid());
				}
				for (User updatedUser: getUsersResponse.getAllUsers()) {
					RosterEntry entry = getRoster().getEntry(updatedUser.getJid());
					upToDateJids.remove(updatedUser.getJid());
					if(entry != null) {
						updatedUser.setIsContact(entry.isContact());
					} else {
						updatedUser.setIsContact(false);
					}
					
					updatedUsers.add(updatedUser);				
				}
				
				addOrUpdateUsers(updatedUsers);
				for(String jid : upToDateJids) {
					if(jid.equals(myJid))
						continue;
					
					boolean isContact = false;
					if(getRoster().getEntry(jid) != null) {
						isContact = getRoster().getEntry(jid).isContact();
					}
					
					User existing = jidsToExistingUserMap.get(jid);
					
					// Skips the update when the stored flag already matches the roster, so only
					// changed rows are written.
					if(existing != null && existing.getIsContact().booleanValue() == isContact) {
						continue;
					}
					
					ContentValues v = new ContentValues();
					v.put("contact", isContact);
					cr.update(UserContract.CONTENT_URI,
							v, 
							"jid=?", 
							new String[]{jid});
				}
			}
		}
	}
	
	/**
	 * Only the logged-in user's own bare jid is accepted. The reply is waited for 5 seconds and
	 * read as a GetUsersProfileIQ; its profile version is set on the user before saving, and the
	 * same user object is returned.
	 */
	public User updateUserProfile(User u) throws Exception {
		if(!u.getJid().equals(StringUtils.parseBareAddress(mConnection.getUser()))) {
			throw new Exception("attempting to update the profile of another user");
		}
		
		UpdateUserProfileIQ iq = new UpdateUserProfileIQ(u);
		PacketIDFilter filter = new PacketIDFilter(iq.getPacketID());
		PacketCollector collector = mConnection.createPacketCollector(filter);
		mConnection.sendPacket(iq);
		GetUsersProfileIQ response = (GetUsersProfileIQ) collector.nextResult(5000);
		
		if (response == null) {
			throw new XMPPException("No response from server.");
		} else if (response.getError() != null) {
			throw new XMPPException(response.getError());
		} else {
			u.setVersion(response.getProfileVersion());
			ArrayList<User> userList = new ArrayList<User>();
			userList.add(u);
			addOrUpdateUsers(userList);
		}
		
		return u;
	}
	
	public void addOrUpdateUser(final User u) {
		ArrayList<User> users = new ArrayList<User>();
		users.add(u);
		this.addOrUpdateUsers(users);
	}			
	
	/**
	 * Synchronized on the manager, so batches saved from different executors are written one at a
	 * time.
	 */
	public synchronized void addOrUpdateUsers(final ArrayList<User> users) {
		User.saveAll(users, true);
	}

	/**
	 * Moves chat and ping data from a temporary jid to the user's real jid. When no chat exists
	 * yet for the real jid, the temporary chat is renamed and its messages rewritten; otherwise
	 * the messages are rewritten, the existing chat takes its last message from the merged
	 * history, and the temporary chat is deleted. Ping chats follow the same two cases.
	 */
	public synchronized void handleTemporaryDataSwitch(User newUser, User tempUser, ContentResolver cr) {
		Chat c = Chat.loadChatWithJid(mContext, newUser.getJid());
		if(c == null) {
			Chat tempC = Chat.loadChatWithJid(mContext, tempUser.getJid());
			if(tempC != null) {
				tempC.setWithJid(newUser.getJid());
				tempC.updateChat(tempUser.getJid(), newUser.getJid(), cr);
				List<Cloud9Message> messages = Cloud9Message.findMessagesFromUser(tempUser.getJid());
				if(messages != null) {
					for (Cloud9Message message : messages) {
						if(message.getTo().equals(tempUser.getJid()))
							message.setTo(newUser.getJid());

						if(message.getFrom() != null && message.getFrom().equals(tempUser.getJid()))
							message.setFrom(newUser.getJid());

						if(message.getChatWithJid().equals(tempUser.getJid()))
							message.setChatWithJid(newUser.getJid());

						message.updateNormalMessage(tempUser.getJid(), newUser.getJid(), cr);
					}
				}
			}
		} else {
			Chat tempC = Chat.loadChatWithJid(mContext, tempUser.getJid());
			if(tempC != null) {
				List<Cloud9Message> messages = Cloud9Message.findMessagesFromUser(tempUser.getJid());
				if(messages != null) {
					for (Cloud9Message message : messages) {
						if(message.getTo().equals(tempUser.getJid()))
							message.setTo(newUser.getJid());

						if(message.getFrom() != null && message.getFrom().equals(tempUser.getJid()))
							message.setFrom(newUser.getJid());

						if(message.getChatWithJid().equals(tempUser.getJid()))
							message.setChatWithJid(newUser.getJid());

						message.updateNormalMessage(tempUser.getJid(), newUser.getJid(), cr);
					}
				}
				
				// Read after the rewrite above, so the newest message may be one that came from
				// the temporary chat.
				Cloud9Message message = Cloud9Message.getLastMessageFromChat(newUser.getJid());
				c.setLastMessagePacketId(message.getPacketID());
				c.setLastMessageDate(message.getDate());
				c.updateChat(newUser.getJid(), newUser.getJid(), cr);
				tempC.delete(cr);
			}
		}
		
		PingChat pc = PingChat.loadPingChat(mContext, newUser.getJid());
		if(pc == null) {
			PingChat tempC = PingChat.loadPingChat(mContext, tempUser.getJid());
			if(tempC != null) {
				tempC.setWithJid(newUser.getJid());
				tempC.updatePingChat(tempUser.getJid(), newUser.getJid(), cr);
				List<Cloud9Message> messages = Cloud9Message.findPingsFromUser(tempUser.getJid());
				if(messages != null) {
					for (Cloud9Message message : messages) {
						if(message.getTo() != null && message.getTo().equals(tempUser.getJid()))
							message.setTo(newUser.getJid());
						
						if(message.getFrom() != null && message.getFrom().equals(tempUser.getJid()))
							message.setFrom(newUser.getJid());
						
						if(message.getChatWithJid() != null && message.getChatWithJid().equals(tempUser.getJid()))
							message.setChatWithJid(newUser.getJid());
						
						message.updatePingMessage(tempUser.getJid(), newUser.getJid(), cr);
					}
				}
			}
		} else {
			PingChat tempC = PingChat.loadPingChat(mContext, tempUser.getJid());
			if(tempC != null) {
				List<Cloud9Message> messages = Cloud9Message.findPingsFromUser(tempUser.getJid());
				if(messages != null) {
					for (Cloud9Message message : messages) {
						if(message.getTo().equals(tempUser.getJid()))
							message.setTo(newUser.getJid());
				
						if(message.getFrom() != null && message.getFrom().equals(tempUser.getJid()))
							message.setFrom(newUser.getJid());

						if(message.getChatWithJid().equals(tempUser.getJid()))
							message.setChatWithJid(newUser.getJid());

						message.updatePingMessage(tempUser.getJid(), newUser.getJid(), cr);
					}
				}
				
				// The received date and the last activity come from separate queries, since the
				// newest ping overall may have been sent rather than received.
				Cloud9Message lastPingReceivedInThisChat = Cloud9Message.getLastMessageReceivedFromPing(newUser.getJid());
				pc.setLastMessageReceivedDate(lastPingReceivedInThisChat.getDate());
				
				Cloud9Message lastPingInThisChat = Cloud9Message.getLastMessageFromPing(newUser.getJid());
				pc.setLastMessageActivityDate(lastPingInThisChat.getDate());
				pc.setLastMessagePacketId(lastPingInThisChat.getPacketID());
				
				pc.updatePingChat(newUser.getJid(), newUser.getJid(), cr);
				tempC.delete(cr);
			}
		}
	}
	
	/**
	 * Creates the synced numbers table if it does not exist yet.
	 */
	public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	}
	
	/**
	 * Drops and recreates the synced numbers table when upgrading
	 * from a version older than 7.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if(oldVersion < 7) {
			Log.w(TAG, "Upgrading database from version "
					+ oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	    	onCreate(database);
		} else {
	    	Log.d(TAG, "Nothing to upgrade in database yet");
		}
	}
	
	/**
	 * Marks the forced sync flag first, then writes the numbers as one JSON array string such as
	 * ["123","456"]. The first call inserts a row and keeps its id; later calls update that same
	 * row.
	 */
	private void savePreviouslySyncedPhoneNumbers() {
		setHasForcedAutoSync();
		SQLiteDatabase db = App.getInstance().getSQLiteDatabase();
		ContentValues values = new ContentValues();
		JSONArray phone_numbers = new JSONArray();
		
		for (String phone_number : mPreviouslySyncedPhoneNumbers) {
			phone_numbers.put(phone_number);
		}
		
		values.put(COLUMN_PHONE_NUMBERS, phone_numbers.toString());
		
		if(mPreviouslySyncedPhoneNumbersROWID == -1) {
			mPreviouslySyncedPhoneNumbersROWID = db.insert(TABLE_NAME, null, values);
			Log.i(TAG, "inserted previously synced phone numbers, ROWID:" + mPreviouslySyncedPhoneNumbersROWID);
		} else {
			int rowsUpdated = db.update(TABLE_NAME, values, COLUMN_ID+ "= ?", new String[]{Long.toString(mPreviouslySyncedPhoneNumbersROWID)});
			Log.i(TAG, "rows updated:"+rowsUpdated);
		}
	}
	
	private boolean hasForcedAutoSync() {
		SharedPreferences prefs = mContext.getSharedPreferences(USER_MANAGER_PREFERENCES, 0);
		return prefs.getBoolean(USER_MANAGER_FORCED_AUTOSYNC, false);
	}
	
	private void setHasForcedAutoSync() {
		SharedPreferences prefs = mContext.getSharedPreferences(USER_MANAGER_PREFERENCES, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(USER_MANAGER_FORCED_AUTOSYNC, true);
		
		if(!editor.commit()) {
			Log.e(TAG, "Failed to save forced autosync to preferences");
		}
	}
	
	/**
	 * Starts from an empty list and reads the stored row only once the forced sync flag is set.
	 * Only the first row is read; a malformed JSON string is logged, leaving the numbers read
	 * before the failure.
	 */
	private void loadPreviouslySyncedPhoneNumbers() {
        mPreviouslySyncedPhoneNumbers = new ArrayList<String>();
        
        if(hasForcedAutoSync()) {
            SQLiteDatabase db = App.getInstance().getSQLiteDatabase();
            final Cursor cursor = db.query(
            		TABLE_NAME, 
            		null, 
                	null, 
                	null, 
                	null, 
                	null, 
                	null);
            
            if(!cursor.moveToFirst()) {
            	cursor.close();
            	return;
            }
            
        	try {
            	int column_idx = cursor.getColumnIndex(COLUMN_ID);
            	int phone_numbers_idx = cursor.getColumnIndex(COLUMN_PHONE_NUMBERS);
            	mPreviouslySyncedPhoneNumbersROWID = cursor.getInt(column_idx);
                JSONArray phoneNumbersJsonArray = new JSONArray(cursor.getString(phone_numbers_idx));
            	
                for (int i=0; i < phoneNumbersJsonArray.length(); i++) {
                	String number = phoneNumbersJsonArray.getString(i);
                	mPreviouslySyncedPhoneNumbers.add(number);
                }        		
        	} catch (Exception e) {
        		Log.e(TAG, "error loading previously syncedPhoneNumbers: "+e.toString(), e);
            } finally {
            	cursor.close();
            }
        }
	}

	/**
	 * Null until configure has set a connection.
	 */
	public Roster getRoster() {
		return mConnection == null ? null : mConnection.getRoster();
	}

	/**
	 * Both loaders pass 0 for the initial and load-more amounts and rely on the self-closing
	 * adapters below to release their cursor.
	 */
	private void loadYouTubeFavorites(String jid) {
		SelfClosingYtFavoritesAdapter adapter = new SelfClosingYtFavoritesAdapter(
				mContext, 
				jid, 
				0, 
				0, 
				true);
		adapter.loadMore();
	}
	
	private void loadBingFavorites(String bareJid) {
		SelfClosingBingFavoritesAdapter adapter = new SelfClosingBingFavoritesAdapter(
				mContext, 
				bareJid, 
				0, 
				0, 
				true);
		adapter.loadMore();
	}
	
	/**
	 * Closes and drops the cursor right after each change notification, so loading through this
	 * adapter leaves no cursor open.
	 */
	class SelfClosingYtFavoritesAdapter extends CloudVideosFavoritesAdapter {
		public SelfClosingYtFavoritesAdapter(Context context, String user_jid, int initialAmount, int loadMoreAmount, boolean strip_chat_with_user_jid) {
			super(context, user_jid, initialAmount, loadMoreAmount, strip_chat_with_user_jid);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if(mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}
	}
	
	class SelfClosingBingFavoritesAdapter extends CloudImagesFavoritesAdapter {
		public SelfClosingBingFavoritesAdapter(Context context, String user_jid, int initialAmount, int loadMoreAmount, boolean strip_chat_with_user_jid) {
			super(context, user_jid, initialAmount, loadMoreAmount, strip_chat_with_user_jid);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			if(mCursor != null) {
				mCursor.close();
				mCursor = null;
			}
		}
	}

	@Override
	public void didAuthenticate(XMPPConnection connection) {
		Runnable fetchSessionUserProfile = new Runnable() {
			@Override
			public void run() {
				boolean hasFetchedUserProfile = false;
				// Repeats every 5 seconds until exactly one row for the own jid exists; without a
				// registered account it just sleeps and tries again. The sleep's interruption is
				// ignored, so the loop keeps running.
				while(!hasFetchedUserProfile) {
					Cursor cursor = null;
					Account ac = RegisterManager.getInstance().getAccount();
					if (ac != null && ac.getJid() != null) {
						ArrayList<String> jids = new ArrayList<String>();
						jids.add(ac.getJid());						
						try {
							fetchUsersProfileSync(jids);
							ContentResolver cr = mContext.getContentResolver();
							cursor = cr.query(UserContract.CONTENT_URI,
									new String[] { "jid", "version" },
									"jid=?", 
									new String[] { ac.getJid() }, null);
							if(cursor.getCount() == 1)
								return;
							else 
								Log.w(TAG, "failed to fetch session user session cursor count:" + cursor.getCount());
						} catch (Exception e) {
							Log.e(TAG, "failed to fetch session user session, retrying", e);
						} finally {
							if (cursor != null)
								cursor.close();
						}
					}
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		USER_PROFILE_EXECUTOR_SERVICE.submit(fetchSessionUserProfile);	
		
		connection.getRoster().addRosterListener(this);
		// Called directly so profiles for the entries already in the roster are fetched now, not
		// only for later changes.
		rosterLoaded(getRoster());
		
		if(!mHaveFetchedRosterUsersProfiles) {
			ArrayList<String> jids = new ArrayList<String>();
			Collection<RosterEntry> rosterEntries = getRoster().getEntries();
			for (RosterEntry entry : rosterEntries) {
				jids.add(entry.getUser());
			}
			fetchUsersProfileAsync(jids);
		}
		
		Runnable fetchPrivacyList = new Runnable() {
			@Override
			public void run() {
				try {
					// Fetched once per process; the flag is only set after success, so a failure
					// is tried again at the next authentication.
					if(!mHaveFetchedPrivacyList) {
						fetchPrivacyList();
						mHaveFetchedPrivacyList = true;
					}
				} catch (Exception e) {
					Log.e(TAG, "failed to get privacy list:"+e);
				}	
			}
		};
		EXECUTOR_SERVICE.submit(fetchPrivacyList);
		
		queueAutoSyncContacts();

		Runnable favoritesSyncTask = new Runnable() {
			@Override
			public void run() {
				try {
					if (mConnection.isAuthenticated()) {
						String jid = StringUtils.parseBareAddress(mConnection
								.getUser());
						loadBingFavorites(jid);
						loadYouTubeFavorites(jid);
					}
				} catch (Exception e) {
					Log.e(TAG, "Error while syncing favorites", e);
				}
			}
		};
		EXECUTOR_SERVICE.submit(favoritesSyncTask);
		
		// For each stored group chat it asks the server for the room's users. When the own bare
		// jid is among them, the user list is stored as JSON with the tagged subject and new
		// users' profiles are fetched; an empty room or one without the own jid has its chat and
		// messages deleted. A failed query leaves the chat untouched.
		Runnable mucUsersSyncTask = new Runnable() {
			@Override
			public void run() {
				ContentResolver cr = mContext.getContentResolver();
				Cursor c = cr.query(
						ChatContract.CONTENT_URI,
						new String[]{"chat_with"}, 
						"is_muc=?", 
						new String[]{"1"}, 
						null);
				ArrayList<String> mucs = new ArrayList<String>(c.getCount());
				while(c.moveToNext()) {
					mucs.add(c.getString(0));
				}
				c.close();
				String myJid = StringUtils.parseBareAddress(mConnection.getUser());
				for (String room : mucs) {
					RoomUsersInfo roomUsersInfo = null;
					try {
						roomUsersInfo = MultiUserChat.getRoomUsers(mConnection, room);
					} catch (XMPPException e) {
						Log.e(TAG, "got exception while attempting to get room users for room:"+room, e);
					}
					if(roomUsersInfo != null) {
						boolean deleteRoom = false;
						ArrayList<String> mucUsers = roomUsersInfo.users;
						ArrayList<User> users = new ArrayList<User>();
						if(mucUsers.size() > 0) {
							ContentValues values = new ContentValues();
							if(mucUsers.contains(myJid)) {
								for (String jid : mucUsers) {
									users.add(new User(jid));
								}
								fetchOnlyNewUsersProfileAsync(users);
								
								// Stored as a JSON array, as Chat.save writes and Chat.loadFromCursor reads it.
								values.put("muc_users", new JSONArray(mucUsers).toString());
								values.put("muc_subject", EmojiUtils.getInstance().tagText(roomUsersInfo.subject));
								cr.update(
										ChatContract.CONTENT_URI, 
										values, 
										"chat_with=?", 
										new String[]{room});
							} else {
								deleteRoom = true;
							}
						} else {
							deleteRoom = true;
						}
						
						if(deleteRoom) {
							cr.delete(
									ChatContract.CONTENT_URI,
									"chat_with=?",
									new String[]{room});				
							cr.delete(
									MessageContract.CONTENT_URI,
									"chat_with_jid=?",
									new String[]{room});
						}
					}
				}
			}
		};
		EXECUTOR_SERVICE.submit(mucUsersSyncTask);
	}

	/**
	 * Queues at most one pending run on the general executor; exceptions from the sync are logged,
	 * not rethrown.
	 */
	public void queueAutoSyncContacts() {
		if (!autoSyncContactsQueued) {
			autoSyncContactsQueued = true;
			Runnable autoSyncTask = new Runnable() {
				@Override
				public void run() {
					autoSyncContactsQueued = false;
					try {
						autoSyncContacts();
					} catch (Exception e) {
						Log.e(TAG, "failed update contact list:" + e.toString(), e);
					}
				}
			};
			EXECUTOR_SERVICE.submit(autoSyncTask);
		}
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
		try {
			fetchUsersProfileAsync(addresses);
		} catch (Exception e) {
			Log.e(TAG, "error fetching profiles of roster entries added");
		}
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		try {
			fetchUsersProfileAsync(addresses);
		} catch (Exception e) {
			Log.e(TAG, "error fetching profiles of roster entries added");
		}
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		ContentResolver cr = mContext.getContentResolver();
		for (String address : addresses) {
			ContentValues v = new ContentValues();
			v.put("contact", false);
			cr.update(UserContract.CONTENT_URI,
					v, 
					"jid=?", 
					new String[] { address });
		}
	}

	@Override
	public void presenceChanged(Presence presence) {
		String from = presence.getFrom();
		if(from != null) {
			final String bare = StringUtils.parseBareAddress(from);
			if(bare != null) {
				final ArrayList<UserPresenceChangedListener> toNotify = new ArrayList<UserPresenceChangedListener>();
				synchronized(mPresenceChangedListeners) {
					ArrayList<WeakReference<UserPresenceChangedListener>> invalid = new ArrayList<WeakReference<UserPresenceChangedListener>>();
					for (WeakReference<UserPresenceChangedListener> ref : mPresenceChangedListeners) {
						UserPresenceChangedListener l = ref.get();
						if(l != null) {
							toNotify.add(l);
						} else {
							Log.v(TAG, "Found invalid presence changed listener");
							invalid.add(ref);
						}
					}
					mPresenceChangedListeners.removeAll(invalid);
				}
				
				new Handler(Looper.getMainLooper()).post(
						new Runnable() {
							@Override
							public void run() {
								for (UserPresenceChangedListener l : toNotify) {
									l.userPresenceChanged(bare);
								}
							}
						});
			}
		}
	}

	@Override
	public void rosterLoaded(Roster roster) {
		try {
			ArrayList<String> addresses = new ArrayList<String>();
			for (RosterEntry entry : roster.getEntries()) {
				addresses.add(entry.getUser());
			}
			fetchUsersProfileAsync(addresses);
		} catch (Exception e) {
			Log.e(TAG, "error fetching profiles of roster entries added");
		}
	}

	@Override
	public void connectionClosed() {
		resetExecutorService();
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		resetExecutorService();
	}

	@Override
	public void reconnectingIn(int seconds) {
		
	}

	@Override
	public void reconnectionSuccessful() {

	}

	@Override
	public void reconnectionFailed(Exception e) {

	}
	
	/**
	 * Uses the stored roster when no connection is configured. A subscription of both or to counts
	 * as a contact, and so does a pending subscription; from, none or no entry give false, as does
	 * any exception.
	 */
	public boolean isUserContact(String jid) {
		boolean isUserContact = false;
		try {
			Roster roster = getRoster();
			if(roster == null) {
				roster = Roster.dbRoster(mContext);
			}
			RosterEntry entry = roster.getEntry(jid);
			if(entry != null) {
				RosterPacket.ItemStatus status = entry.getStatus();
				RosterPacket.ItemType type = entry.getType();
				if(type == RosterPacket.ItemType.both
						|| type == RosterPacket.ItemType.to 
						|| status == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING) {
					isUserContact = true;
				}	
			}
		} catch (Exception e) {
			Log.w(TAG, "Could not get roster entry",e);
		}

		return isUserContact;
	}
	
	/**
	 * Accepts 7 to 9 characters whose pretty form is not empty; "123456" fails on length alone,
	 * and a null pin gives false.
	 */
	public boolean isValidPin(String pin) {
		return 	pin != null &&
				pin.length() >= 7 && 
				pin.length() <= 9 &&
				User.prettyPin(pin).length() > 0;
	}

	/**
	 * Counts only an available presence whose mode is null or available, so away, extended away,
	 * chat and do-not-disturb modes all give false.
	 */
	public boolean isUserOnline(String jid) {
		boolean online = false;
		if(mConnection != null) {
			Roster roster = mConnection.getRoster();
			if(roster != null) {
				Presence presence = roster.getPresence(jid);
				if(presence != null) {
					Presence.Type type = presence.getType();
					if(type != null && type == Presence.Type.available) {
						Presence.Mode mode = presence.getMode();
						if(mode == null || mode == Presence.Mode.available) {
							online = true;
						}	
					}
				}
			}
		}
		
		return online;
	}
	
	/**
	 * Works on a copy of the input, drops jids already in the users table, saves placeholder users
	 * for the rest, and queues a profile fetch for them followed by the real name update. Null or
	 * empty input does nothing.
	 */
	public void createDummyUserProfilesIfNeededForJids(Collection<String> jids) {
		final int jidsCount = jids == null ? 0 : jids.size();
		
		if(jidsCount > 0) {		
			final Collection<String> jids1 = new ArrayList<String>(jids);
			
			ContentResolver cr = mContext.getContentResolver();
			
			final String[] jidsArray = new String[jidsCount];
			jids1.toArray(jidsArray);
			
			StringBuilder sb = new StringBuilder(jidsCount);
			for (int i = 0; i < jidsCount; i++) {
				if(i > 0)
					sb.append(",");
				sb.append("?");
			}
			
			Cursor foundUsers = cr.query(
					UserContract.CONTENT_URI, 
					new String[]{"jid"}, 
					"jid IN ("+sb.toString()+")",
					jidsArray, 
					null);
			
			while(foundUsers.moveToNext()) {
				String foundJid = foundUsers.getString(0);
				jids1.remove(foundJid);
			}
			
			foundUsers.close();

			if(jids1.size() > 0) {
				final Collection<String> missingJids = jids1; 
				// The placeholders are saved now, so the statuses saved next have their user.
				Collection<User> dummies = new ArrayList<User>();
				for (String jid : missingJids) {
					User dummy = new User(jid);
					dummy.setIsContact(false);
					dummies.add(dummy);
				}
				createDummyProfiles(dummies);
				Runnable fetchRunnable = new Runnable() {
		    		@Override
		    		public void run() {
		    			try {
		    				fetchUsersProfileSync(missingJids);
		    				queueRealNameFetcher();
						} catch (Exception e) {
							Log.e(TAG, "failed to fetchUsersProfileSync for dummy users", e);
						}
		    		}
		    	};
		    	
		    	USER_PROFILE_EXECUTOR_SERVICE.submit(fetchRunnable);
			}
		}
	}
	
	public static boolean isStatusJid(String jid) {
		return STATUS_JID.equals(jid);
	}
	
	/**
	 * Indexes into the parts of a jid split on "@", as used by getPropertyFromJid.
	 */
	public static int JID_PROPERTY_USERNAME = 0;
	public static int JID_PROPERTY_SERVER = 1;
	
	public static String getPropertyFromJid(int property, String jid) {
		String[] array = jid.split("@");
		return (array.length > 1) && (property <= 1) ? array[property] : jid;
	}

	/**
	 * Called on the main thread with the bare jid whose presence changed.
	 */
	public interface UserPresenceChangedListener {
		public void userPresenceChanged(String jid);
	}
}
