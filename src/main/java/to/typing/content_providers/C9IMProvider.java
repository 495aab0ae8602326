/*
 * Exposes one SQLite database through Android content URIs. A static UriMatcher turns each URI
 * into an integer code, and query, insert, update and delete switch on that code to pick a table;
 * for single-row URIs they also add an _id filter. Writes then call notifyChange: update only when
 * rows changed, insert only when a row id came back, delete always. notifyChange signals the
 * changed URI and, through a small state machine shared by all instances, the chat and ping-chat
 * list URIs at most about twice per burst. Each database access goes through the Cloud9imDatabase
 * singleton, and onCreate stores the instance so getInstance can return it.
 */
package to.typing.content_providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import to.typing.Log;
import to.typing.content_providers.contracts.ChatContract;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.Status24Contract;

public class C9IMProvider extends ContentProvider {
	/**
	 * Read once by the static block when the class is initialised, so assigning a new value later
	 * leaves URL_MATCHER registered on the old authority.
	 */
	public static String			AUTHORITY					= "to.typing";
	public static final String		USERS_PATH					= "users";
	public static final String		CHATS_PATH					= "chats";
	public static final String		INVITES_PATH				= "invites";
	public static final String		MESSAGES_PATH				= "messages";
	public static final String		ROSTER_PATH					= "roster";
	public static final String		SACK_PACKET_PATH			= "sack_packet";
	public static final String		SACK_MESSAGE_QUEUE			= "sack_message_queue";
	public static final String		PINGS_PATH					= "pings";
	public static final String		PING_MESSAGES_PATH			= "ping_messages";
	public static final String		STATUS_MESSAGES_PATH		= "status_messages";
	public static final String		MEMORIES_PATH				= "memories";
	public static final String		MD5_PATH					= "md5";
	public static final String		REGISTER_STATE_PATH			= "register_state";

	public static final String		STATUS24_PATH				= "status24";
	public static final String		STATUS24COMMENTS_PATH		= "status24Comments";
	public static final String		STATUS24LIKES_PATH			= "status24Likes";

	private static final int		USERS						= 1;
	private static final int		CHATS						= 7;
	private static final int		PINGS						= 11;
	private static final int		PINGS_MESSAGES				= 12;
	private static final int		PINGS_MESSAGES_ID			= 13;
	private static final int		MESSAGES					= 3;
	private static final int		MESSAGE_ID					= 4;
	private static final int		USER_ID						= 2;
	private static final int		ROSTER_ENTRIES				= 5;
	private static final int		ROSTER_ID					= 6;
	private static final int		SACK_PACKET					= 8;
	private static final int		SACK_MESSAGE				= 9;
	private static final int		INVITES						= 10;
	private static final int		STATUS24					= 14;
	private static final int		STATUS24_ID					= 15;
	private static final int		MEMORIES					= 18;
	private static final int		MEMORIES_ID					= 19;
	private static final int		STATUS24_MESSAGES			= 16;
	private static final int		STATUS24_MESSAGES_ID		= 17;
	private static final int		STATUS24COMMENTS			= 20;
	private static final int		STATUS24COMMENTS_ID			= 21;
	private static final int		STATUS24LIKES				= 22;
	private static final int		STATUS24LIKES_ID			= 23;

	private static final UriMatcher	URL_MATCHER;
	/**
	 * Set in onCreate, so getInstance returns null until the system has created the provider.
	 */
	private static C9IMProvider		mInstance					= null;

	/**
	 * Delay in milliseconds before the deferred chat-list notification in
	 * handleNotifyChatAndPingChatForEveryUri.
	 */
	private static final int		RUN_NOTIFY_CHAT_AFTER		= 1000;
	/**
	 * Throttle state shared by all instances: 0 means idle, 1 means one immediate notification was
	 * sent, 2 means a delayed one is already scheduled.
	 */
	private static int				NOTIFY_CHAT_STATUS			= 0;

	static {
		// NO_MATCH makes match return -1 for unregistered URIs, which every switch below sends to
		// its default branch and an IllegalArgumentException.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI(AUTHORITY, CHATS_PATH, CHATS);
		URL_MATCHER.addURI(AUTHORITY, PINGS_PATH, PINGS);
		URL_MATCHER.addURI(AUTHORITY, USERS_PATH, USERS);
		// The * wildcard matches exactly one path segment of any text, so users/abc and users/42
		// both give USER_ID while users/a/b matches nothing.
		URL_MATCHER.addURI(AUTHORITY, USERS_PATH + "/*", USER_ID);

		URL_MATCHER.addURI(AUTHORITY, MESSAGES_PATH, MESSAGES);
		URL_MATCHER.addURI(AUTHORITY, MESSAGES_PATH + "/*", MESSAGE_ID);

		URL_MATCHER.addURI(AUTHORITY, PING_MESSAGES_PATH, PINGS_MESSAGES);
		URL_MATCHER.addURI(AUTHORITY, PING_MESSAGES_PATH + "/*", PINGS_MESSAGES_ID);

		URL_MATCHER.addURI(AUTHORITY, STATUS_MESSAGES_PATH, STATUS24_MESSAGES);
		URL_MATCHER.addURI(AUTHORITY, STATUS_MESSAGES_PATH + "/*", STATUS24_MESSAGES_ID);

		URL_MATCHER.addURI(AUTHORITY, STATUS24_PATH, STATUS24);
		URL_MATCHER.addURI(AUTHORITY, STATUS24_PATH + "/*", STATUS24_ID);

		URL_MATCHER.addURI(AUTHORITY, STATUS24COMMENTS_PATH, STATUS24COMMENTS);
		URL_MATCHER.addURI(AUTHORITY, STATUS24COMMENTS_PATH + "/*", STATUS24COMMENTS_ID);

		URL_MATCHER.addURI(AUTHORITY, STATUS24LIKES_PATH, STATUS24LIKES);
		URL_MATCHER.addURI(AUTHORITY, STATUS24LIKES_PATH + "/*", STATUS24LIKES_ID);

		URL_MATCHER.addURI(AUTHORITY, MEMORIES_PATH, MEMORIES);
		URL_MATCHER.addURI(AUTHORITY, MEMORIES_PATH + "/*", MEMORIES_ID);

		URL_MATCHER.addURI(AUTHORITY, ROSTER_PATH, ROSTER_ENTRIES);
		URL_MATCHER.addURI(AUTHORITY, ROSTER_PATH + "/*", ROSTER_ID);

		URL_MATCHER.addURI(AUTHORITY, SACK_PACKET_PATH, SACK_PACKET);
		URL_MATCHER.addURI(AUTHORITY, SACK_MESSAGE_QUEUE, SACK_MESSAGE);

		URL_MATCHER.addURI(AUTHORITY, INVITES_PATH, INVITES);
	}

	/**
	 * Resolves the URI to a table, adds a quoted _id filter for single-row URIs and runs the query
	 * with the given GROUP BY; query always passes null here. Only the codes listed in this switch
	 * are readable, so USER_ID and ROSTER_ID fall to the default and throw.
	 */
	public Cursor groupedQuery(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sort, String groupBy) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Used only when the caller passes no sort; the two sackable tables replace it with
		// packet_id.
		String defaultOrder = "_id DESC";
		String limit = null;

		switch (URL_MATCHER.match(url)) {
			case USERS:
				qb.setTables("user");
				break;

			case MESSAGES:
				qb.setTables("message");
				// A separate counting query runs unless the GROUP BY text contains "limit". It
				// counts the rows matching the selection, or the groups when groupBy is set, using
				// the same table.
				if (groupBy == null || !groupBy.toLowerCase(Locale.ENGLISH).contains("limit")) {
					Cursor aux = qb.query(getDB(), null, selection, selectionArgs, groupBy, null, null);
					int numberOfMessages = 100;
					if (aux.getCount() > numberOfMessages) {
						// SQLite reads this as offset,count. With 250 matching rows it gives
						// 150,100, which skips the first 150 rows of the sorted result and returns
						// the last 100 in that order. At 100 rows or fewer, no limit is set.
						limit = String.valueOf(aux.getCount() - numberOfMessages) + "," + String.valueOf(numberOfMessages);
					}
					aux.close();
				}
				break;

			case MESSAGE_ID:
				qb.setTables("message");
				// sqlEscapeString wraps the segment in single quotes and doubles any quote inside
				// it, so messages/42 adds _id='42'; the builder ANDs this with the caller's
				// selection.
				qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
				break;

			case ROSTER_ENTRIES:
				qb.setTables("roster");
				break;

			case CHATS:
				qb.setTables("chat");
				break;

			case SACK_PACKET:
				qb.setTables("sackable_packet");
				defaultOrder = "packet_id DESC";
				break;

			case SACK_MESSAGE:
				qb.setTables("sackable_message");
				defaultOrder = "packet_id DESC";
				break;

			case INVITES:
				qb.setTables("invites");
				break;

			case PINGS:
				qb.setTables("ping_chat");
				break;

			case PINGS_MESSAGES:
				qb.setTables("ping_message");
				break;

			case PINGS_MESSAGES_ID:
				qb.setTables("ping_message");
				qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
				break;

			case STATUS24_MESSAGES:
				qb.setTables("status_message");
				break;

			case STATUS24_MESSAGES_ID:
				qb.setTables("status_message");
				qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
				break;

			case STATUS24:
				qb.setTables("statusvq");
				break;

			case STATUS24_ID:
				qb.setTables("statusvq");
				qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
				break;

			case STATUS24COMMENTS:
				qb.setTables("statusvqcomments");
				break;

			case STATUS24LIKES:
				qb.setTables("statusvqlikes");
				break;

			case STATUS24COMMENTS_ID:
				qb.setTables("statusvqcomments");
				qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
				break;

			case STATUS24LIKES_ID:
				qb.setTables("statusvqlikes");
				qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
				break;

			case MEMORIES:
				qb.setTables("memories");
				break;

			case MEMORIES_ID:
				qb.setTables("memories");
				qb.appendWhere("_id=" + DatabaseUtils.sqlEscapeString(url.getLastPathSegment()));
				break;

			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}

		String orderBy;
		// TextUtils.isEmpty treats both null and "" as no sort, so either one falls back to
		// defaultOrder.
		if (TextUtils.isEmpty(sort)) {
			orderBy = defaultOrder;
		} else {
			orderBy = sort;
		}

		if (selection != null && selectionArgs != null && selectionArgs.length > 0) {
			if (selectionArgs[0] == null) {
				Log.d("HJERE", "LOG");
			}
		}

		// Get the database and run the query
		SQLiteDatabase db = getDB();

		String having = null;
		Cursor c = qb.query(db, projectionIn, selection, selectionArgs, groupBy, having, orderBy, limit);

		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri(getContext().getContentResolver(), url);
		return c;
	}

	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection, String[] selectionArgs, String sort) {
		// Plain queries never group, so the MESSAGES branch always runs its count here and may cap
		// the result at 100 rows.
		return groupedQuery(url, projectionIn, selection, selectionArgs, sort, null);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// The table choice and the write run under this instance's lock, so two updates through
		// the same provider object never overlap; delete and insert take no such lock.
		int count;
		synchronized (this) {
			String segment;
			switch (URL_MATCHER.match(uri)) {
				case ROSTER_ID:
					segment = uri.getLastPathSegment();
					// Row URIs narrow the update to that _id and AND the caller's where clause in
					// parentheses. For example, roster/7 with where read=0 becomes _id='7' AND
					// (read=0), and whereArgs still bind the caller's placeholders.
					count = getDB().update("roster", values, "_id=" + DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					break;

				case USERS:
					count = getDB().update("user", values, where, whereArgs);
					break;

				case USER_ID:
					segment = uri.getLastPathSegment();
					count = getDB().update("user", values, "_id=" + DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					break;

				case MESSAGES:
					count = getDB().update("message", values, where, whereArgs);
					break;

				case MESSAGE_ID:
					segment = uri.getLastPathSegment();
					count = getDB().update("message", values, "_id=" + DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					break;

				case ROSTER_ENTRIES:
					count = getDB().update("roster", values, where, whereArgs);
					break;

				case CHATS:
					// The chat and ping_chat writes run inside a transaction that is marked
					// successful right after the call, so the change commits when endTransaction
					// runs.
					getDB().beginTransaction();
					count = getDB().update("chat", values, where, whereArgs);
					getDB().setTransactionSuccessful();
					getDB().endTransaction();
					break;

				case SACK_PACKET:
					count = getDB().update("sackable_packet", values, where, whereArgs);
					break;

				case SACK_MESSAGE:
					count = getDB().update("sackable_message", values, where, whereArgs);
					break;

				case INVITES:
					count = getDB().update("invites", values, where, whereArgs);
					break;

				case PINGS:
					getDB().beginTransaction();
					count = getDB().update("ping_chat", values, where, whereArgs);
					getDB().setTransactionSuccessful();
					getDB().endTransaction();
					break;

				case PINGS_MESSAGES:
					count = getDB().update("ping_message", values, where, whereArgs);
					break;

				case PINGS_MESSAGES_ID:
					segment = uri.getLastPathSegment();
					count = getDB().update("ping_message", values, "_id=" + DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					break;

				case STATUS24_MESSAGES:
					count = getDB().update("status_message", values, where, whereArgs);
					break;

				case STATUS24_MESSAGES_ID:
					segment = uri.getLastPathSegment();
					count = getDB().update("status_message", values, "_id=" + DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					break;

				case STATUS24:
					count = getDB().update("statusvq", values, where, whereArgs);
					break;

				case STATUS24_ID:
					segment = uri.getLastPathSegment();
					count = getDB().update("statusvq", values, "_id=" + DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					break;

				case STATUS24COMMENTS:
					count = getDB().update("statusvqcomments", values, where, whereArgs);
					break;

				case STATUS24COMMENTS_ID:
					segment = uri.getLastPathSegment();
					count = getDB().update("statusvqcomments", values, "_id=" + DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					break;

				case STATUS24LIKES:
					count = getDB().update("statusvqlikes", values, where, whereArgs);
					break;

				case STATUS24LIKES_ID:
					segment = uri.getLastPathSegment();
					count = getDB().update("statusvqlikes", values, "_id=" + DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					break;

				case MEMORIES:
					count = getDB().update("memories", values, where, whereArgs);
					break;

				case MEMORIES_ID:
					segment = uri.getLastPathSegment();
					count = getDB().update("memories", values, "_id=" + DatabaseUtils.sqlEscapeString(segment)
							+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
					break;

				default:
					throw new IllegalArgumentException("Unknown URL " + uri);
			}
		}

		// Only an update that changed at least one row sends notifications.
		if (count > 0) {
			notifyChange(uri);
		}

		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		switch (URL_MATCHER.match(uri)) {
			case USERS:
				count = getDB().delete("user", where, whereArgs);
				break;

			case MESSAGES:
				count = getDB().delete("message", where, whereArgs);
				break;

			case CHATS:
				getDB().beginTransaction();
				count = getDB().delete("chat", where, whereArgs);
				getDB().setTransactionSuccessful();
				getDB().endTransaction();
				break;

			case SACK_PACKET:
				count = getDB().delete("sackable_packet", where, whereArgs);
				break;

			case SACK_MESSAGE:
				count = getDB().delete("sackable_message", where, whereArgs);
				break;

			case INVITES:
				count = getDB().delete("invites", where, whereArgs);
				break;

			case PINGS:
				getDB().beginTransaction();
				count = getDB().delete("ping_chat", where, whereArgs);
				getDB().setTransactionSuccessful();
				getDB().endTransaction();
				break;

			case PINGS_MESSAGES:
				count = getDB().delete("ping_message", where, whereArgs);
				break;

			case STATUS24_MESSAGES:
				count = getDB().delete("status_message", where, whereArgs);
				break;

			case STATUS24:
				count = getDB().delete("statusvq", where, whereArgs);
				break;

			case STATUS24COMMENTS:
				count = getDB().delete("statusvqcomments", where, whereArgs);
				break;

			case STATUS24LIKES:
				count = getDB().delete("statusvqlikes", where, whereArgs);
				break;

			case MEMORIES:
				count = getDB().delete("memories", where, whereArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// Notifies even when count is 0, unlike update.
		notifyChange(uri);
		return count;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		long rowID;
		ContentValues values = initialValues;
		Uri uriResult = null;

		// Validate the requested uri
		String tableName;
		switch (URL_MATCHER.match(url)) {
			case CHATS:
				tableName = "chat";
				break;

			case MESSAGES:
				tableName = "message";
				break;

			case ROSTER_ENTRIES:
				tableName = "roster";
				break;

			case USERS:
				tableName = "user";
				break;

			case SACK_PACKET:
				tableName = "sackable_packet";
				break;

			case SACK_MESSAGE:
				tableName = "sackable_message";
				break;

			case INVITES:
				tableName = "invites";
				break;

			case PINGS:
				tableName = "ping_chat";
				break;

			case PINGS_MESSAGES:
				tableName = "ping_message";
				break;

			case STATUS24_MESSAGES:
				tableName = "status_message";
				break;

			case STATUS24:
				tableName = "statusvq";
				break;

			case STATUS24COMMENTS:
				tableName = "statusvqcomments";
				break;

			case STATUS24LIKES:
				tableName = "statusvqlikes";
				break;

			case MEMORIES:
				tableName = "memories";
				break;

			default:
				throw new IllegalArgumentException("Unknown URL " + url);
		}

		// The != compares references. The literal assigned in the CHATS case is the same interned
		// object as this literal, so only that case reaches the chat branch.
		if (tableName != "chat") {
			rowID = getDB().insert(tableName, null, values);
		} else {
			// A chat with a matching phone number is updated instead of inserted again
			String jid = values.getAsString("chat_phone_number");
			// Without a phone number there is nothing to match on, so the chat is inserted as a
			// new row.
			if (jid == null || jid.length() <= 0) {
				rowID = getDB().insert(tableName, null, values);
			} else {
				String sql = "chat_phone_number = ?";
				// Only a stored number equal to it counts as a match.
				String[] args = { jid };
				// Looks up chats with exactly this number; the number is bound as an argument
				// rather than joined into the SQL text.
				Cursor cursor = getDB().query(tableName, null, sql, args, null, null, null);
				if (cursor.getCount() == 0) {
					rowID = getDB().insert(tableName, null, values);
				} else {
					cursor.moveToFirst();
					// When several rows share the number, the id of the first row the cursor
					// returns becomes the result, while the update below rewrites all of them.
					rowID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
					getDB().update(tableName, values, sql, args);
				}
				cursor.close();
			}
		}
		// SQLiteDatabase.insert returns -1 on failure, so a non-positive id ends in the
		// SQLException below.
		if (rowID > 0) {
			// From insert this is the new row id. From the chat update branch it is the id of
			// the matched row.
			uriResult = ContentUris.withAppendedId(url, rowID);
			notifyChange(uriResult);
			// Notifying the collection URI itself also reaches observers registered on it without
			// notifyForDescendants, which the appended-id notification above does not.
			if (url.equals(Status24Contract.CONTENT_URI)) {
				getContext().getContentResolver().notifyChange(Status24Contract.CONTENT_URI, null);
			}
			return uriResult;
		}
		throw new SQLException("Failed to insert row into " + url);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Signals observers of the given URI first, then passes through the throttle, so a change to
	 * any table can also refresh the chat and ping-chat lists.
	 */
	public void notifyChange(Uri myUri) {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(myUri, null);
		handleNotifyChatAndPingChatForEveryUri(cr);
	}

	/**
	 * Throttles chat and ping-chat list notifications during a burst of changes. The first change
	 * notifies at once; the second schedules one more notification 1000 ms later; any further
	 * changes are dropped until that timer fires and resets the state to 0. For example, five
	 * changes within 200 ms give one notification immediately and one a second after the second
	 * change.
	 */
	private synchronized void handleNotifyChatAndPingChatForEveryUri(final ContentResolver cr) {

		switch (NOTIFY_CHAT_STATUS) {

			case 0: {
				cr.notifyChange(ChatContract.CONTENT_URI, null);
				cr.notifyChange(PingChatContract.CONTENT_URI, null);
				NOTIFY_CHAT_STATUS++;
				break;
			}

			case 1: {
				NOTIFY_CHAT_STATUS++;
				// A new Timer is created per burst, and the cancel call inside the task ends its
				// background thread after the single run.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Notifing Chats on next RUN_NOTIFY_CHAT_AFTER miliseconds
						cr.notifyChange(ChatContract.CONTENT_URI, null);
						cr.notifyChange(PingChatContract.CONTENT_URI, null);
						// The reset runs on the timer thread after both notifications, so the next
						// change starts a new burst with an immediate notification.
						NOTIFY_CHAT_STATUS = 0;
						timer.cancel();
					}
				}, RUN_NOTIFY_CHAT_AFTER);
				break;
			}

			// A delayed notification is already pending and will cover this change.
			case 2: {
				break;
			}
		}
	}

	@Override
	public boolean onCreate() {
		mInstance = this;
		// debug how many chats are in the database
		boolean result = false;
		Cursor c = getDB().query(true, "message", new String[] { "chat_with_jid" }, null, null, null, null, null,
				null);
		ArrayList<String> jids = new ArrayList<String>();
		while (c.moveToNext()) {
			jids.add(c.getString(0));
		}
		c.close();

		if (getDB() == null) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	public static C9IMProvider getInstance() {
		return mInstance;
	}

	/**
	 * All provider instances share one helper, built from the application context on first use.
	 */
	public Cloud9imDatabase getDatabaseHelper() {
		return Cloud9imDatabase.getInstance(getContext());
	}

	/**
	 * Each call asks the singleton helper for the writable database. SQLiteOpenHelper keeps it
	 * open and returns the same object after the first call.
	 */
	public SQLiteDatabase getDB() {
		return getDatabaseHelper().getWritableDatabase();
	}
}
