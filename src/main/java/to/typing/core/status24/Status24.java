/*
 * Models one timed status post, stored in the statusvq table through a content resolver; its
 * message lives in a separate message table, matched by chat JID and packet ID. Loaders build
 * instances from cursors, either with the single message a row points to or with up to three
 * messages for a list view. save decides between inserting, merging into or updating an existing
 * row, and asks the status manager to refresh likes and comments when their version strings rise.
 * A status whose media is not yet local stays not ready to show until downloadIfNeeded fetches its
 * video, stickers or image. Each download callback re-reads the row by status id and server, saves
 * it (marking it ready on success) and reports to the manager. wasPostedWithIQ stores posted media
 * and rewrites the row and message under the server-assigned id, and delete removes the row, media
 * files, message, likes and comments.
 */
package to.typing.core.status24;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.Status24Manager.StatusDownloaderListener;
import to.typing.content_providers.contracts.Status24CommentsContract;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.content_providers.contracts.Status24LikesContract;
import to.typing.content_providers.contracts.Status24MessageContract;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.BingMessage;
import to.typing.core.widgets.CameraMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.Cloud9Message.MessageState;
import to.typing.core.widgets.Cloud9Message.MessageType;
import to.typing.core.widgets.Cloud9Message.WidgetType;
import to.typing.core.widgets.GalleryMessage;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.core.widgets.StickerMessage;
import to.typing.core.widgets.UploadableMessage;
import to.typing.core.widgets.WidgetManager;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.Status24IQ;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.C9IMAudioDownloadManager;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.C9IMStickerDownloadManager;
import to.typing.util.C9IMVideoDownloadManager;
import to.typing.util.EncryptUtils;
import to.typing.util.FileUtils;
import to.typing.util.GCD;
import to.typing.util.GCD.GCDPriority;
import to.typing.util.PingTemplate;

/**
 * In memory a status is identified by status id, username and server, as in equals. Many store
 * updates and getStatus24 match rows on status id and server alone, which the unique index over
 * that pair supports.
 */
public class Status24 {
    private static final String TAG = "Status24";

    /**
     * Passed to reloadImageFromServer. onPostExecute calls it once the reload task ends, whether
     * or not a new file was written.
     */
    public interface OnReloadImageFromServer {
        void onReloadImageFromServerSuccess();
    }

    /**
     * Flag columns such as ready_to_show, unread, liked_by_me and the two ready columns store 0 or
     * 1. The message column holds the packet ID of the matching row in the message table, not the
     * message body.
     */
    private static final String STATUS24_CREATE_TABLE = "create table if not exists statusvq("
            + "_id integer primary key autoincrement,"
            + "status_id long not null,"
            + "server string not null,"
            + "username string not null,"
            + "message string not null,"
            + "created_at long not null,"
            + "time_to_live int not null,"
            + "expires_at long not null,"
            + "ready_to_show int not null,"
            + "unread int not null,"
            + "likes_version string not null,"
            + "likes_count int not null,"
            + "liked_by_me int not null,"
            + "comments_version string not null,"
            + "comments_count int not null,"
            + "comments_ready int not null,"
            + "likes_ready int not null"
            + ");";

    /**
     * Makes (status_id, server) unique, so at most one row per status id on a server. getStatus24
     * relies on this pairing and only logs when it finds more than one row.
     */
    private static final String STATUS24_CREATE_INDEX = "CREATE UNIQUE INDEX status_index ON statusvq(status_id,server);";

    /**
     * Columns added for databases created before the likes and comments fields existed. Counts
     * default to 0 and version strings to empty, which save later parses as version 0.
     */
    private static final String STATUS24_ALTERADDCOMMENTSCOUNT_V2 = "ALTER TABLE statusvq ADD comments_count int DEFAULT 0;";
    private static final String STATUS24_ALTERADDLIKESCOUNT_V2 = "ALTER TABLE statusvq ADD likes_count int DEFAULT 0;";

    private static final String STATUS24_ALTERADDCOMMENTSVERSION_V2 = "ALTER TABLE statusvq ADD comments_version string DEFAULT '';";
    private static final String STATUS24_ALTERADDLIKESVERSION_V2 = "ALTER TABLE statusvq ADD likes_version string DEFAULT '';";

    private static final String STATUS24_ALTERADDLIKED_V2 = "ALTER TABLE statusvq ADD liked_by_me int DEFAULT 0;";

    /**
     * Both ready flags default to 1, so rows that existed before the migration count as already
     * having their comments and likes.
     */
    private static final String STATUS24_ALTERADDCOMREADY_V2 = "ALTER TABLE statusvq ADD comments_ready int DEFAULT 1;";
    private static final String STATUS24_ALTERADDLIKESREADY_V2 = "ALTER TABLE statusvq ADD likes_ready int DEFAULT 1;";

    public static final int STATUS24_MINIMUM_IMAGE_FILESIZE = 90000;
    /**
     * Threshold in bytes that Status24ImageProcessingTask uses to decide whether an existing image
     * file on disk is kept or rewritten.
     */
    public static final int STATUS24_NANO_IMAGE_FILESIZE = 25000;

    private static final boolean NEEDS_BIDI_RELATION = false;

    /**
     * Row _id. It stays 0 until save inserts the row or a loader reads it, and delete falls back
     * to matching on status id, username and server while it is 0.
     */
    private long mId;
    private long mStatusId;
    private int mTimeToLive;
    private long mCreatedAt;
    /**
     * The expires_at value exactly as read from the database. save compares it with the computed
     * getExpiresAt to decide whether the row needs rewriting.
     */
    private long mDBExpiresAt;
    private String mUsername;
    private String mServer;
    /**
     * unreadCount and hasNext are filled only by loadFromCursorToShowInList and keep their
     * defaults on instances built any other way.
     */
    private int unreadCount = 0;
    private boolean hasNext = false;

    /**
     * TODO Move this to a wrapper class
     */
    private Cloud9Message mMessage;

    private String mLikesVersion = "";
    private int mLikesCount = 0;
    private boolean mLikedByMe = false;


    private String mCommentsVersion = "";
    private int mCommentsCount = 0;

    private boolean mIsToDelete = false;
    private boolean mIsUnread = true;
    private boolean mIsReadyToShow = false;
    private boolean mCommentsAreReady = false;
    private boolean mLikesAreReady = false;

    private boolean mShareFacebook = false;
    private boolean mShareTwitter = false;

    /**
     * Returns a fresh empty list, which is not stored, when the list loader has not run; otherwise
     * it returns the stored list itself.
     */
    public List<Cloud9Message> getMessagesToShowInList() {
        return mMessagesToShowInList == null ? new ArrayList<Cloud9Message>(0) : mMessagesToShowInList;
    }

    private List<Cloud9Message> mMessagesToShowInList = null;

    @Override
    public boolean equals(Object o) {
        // Two statuses are equal when status id, username and server all match. A status with a
        // null username or server throws from equals unless it is compared with itself.
        return this == o
                || (o instanceof Status24 && (((Status24) o).getStatusId() == this.getStatusId())
                && ((Status24) o).getUsername().equals(this.getUsername())
                && ((Status24) o).getServer().equals(this.getServer()));
    }

    /**
     * Creates the table and its unique index. The index statement has no IF NOT EXISTS, so it must
     * run only once per database.
     */
    public static void onCreate(SQLiteDatabase database) {
        Log.d(TAG, "Creating database");
        database.execSQL(STATUS24_CREATE_TABLE);
        database.execSQL(STATUS24_CREATE_INDEX);
    }

    /**
     * Versions below 7 lose all status data. Newer databases only get the steps whose version
     * range they cross.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drops and recreates the table, then returns, so no later migration runs for these old
        // versions.
        if (oldVersion < 7) {
            Log.w(TAG,
                    "Upgrading database from version " + oldVersion + " to " + newVersion
                            + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS statusvq");
            onCreate(database);
            return;
        }

        //
        // Migration level: 2
        //
        if (oldVersion < 2 && 2 <= newVersion) {
            Log.d(TAG, "running migration 2");
            database.execSQL(STATUS24_ALTERADDCOMMENTSCOUNT_V2);
            database.execSQL(STATUS24_ALTERADDCOMMENTSVERSION_V2);
            database.execSQL(STATUS24_ALTERADDLIKESCOUNT_V2);
            database.execSQL(STATUS24_ALTERADDLIKESVERSION_V2);
            database.execSQL(STATUS24_ALTERADDLIKED_V2);
            database.execSQL(STATUS24_ALTERADDCOMREADY_V2);
            database.execSQL(STATUS24_ALTERADDLIKESREADY_V2);
        }

        // Adds the unique (status_id, server) index to databases coming from a version before 89.
        if (oldVersion < 89 && 89 <= newVersion) {
            Log.d(TAG, "running migration 89");
            database.execSQL(STATUS24_CREATE_INDEX);
        }

        Log.d(TAG, "Nothing to upgrade in database yet");
    }

    /**
     * Builds the row that save inserts or updates. expires_at is taken from the computed
     * getExpiresAt, not from the stored mDBExpiresAt.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("status_id", this.getStatusId());
        values.put("server", this.getServer());

        // With no message the message column is left out, so these values can update an existing
        // row but cannot satisfy the not-null column on insert.
        if (this.getMessage() == null) {
            /*
             * TODO remove this, ensure no one assigns -empty- messages and skip
             * that instead
             */
            Log.d(TAG, this.toString());
        } else {
            values.put("message", this.getMessage().getPacketID());
        }

        values.put("username", this.getUsername());
        values.put("created_at", this.getCreatedAt());
        values.put("expires_at", this.getExpiresAt());

        values.put("time_to_live", this.getTimeToLive());

        // Booleans are written as the strings "1" and "0". The loaders read them back with
        // getInt(...) == 1.
        values.put("ready_to_show", this.getIsReadyToShow() ? "1" : "0");
        values.put("unread", this.getIsUnread() ? "1" : "0");

        values.put("likes_version", this.getLikesVersion());
        values.put("likes_count", this.getLikesCount());
        values.put("liked_by_me", this.isLikedByMe() ? "1" : "0");

        values.put("comments_version", this.getCommentsVersion());
        values.put("comments_count", this.getCommentsCount());

        values.put("comments_ready", this.getCommentsAreReady() ? "1" : "0");
        values.put("likes_ready", this.getLikesAreReady() ? "1" : "0");
        return values;
    }

    /**
     * Returns the messages of one contact's ready statuses that share the unread state of the
     * first row. Unread ones come first, so if any unread statuses exist only those are returned,
     * otherwise only the read ones.
     */
    public static List<Cloud9Message> loadMessagesToShowForStatus(final Status24 status,
            final ContentResolver cr) {
        final String chatJID = status.getChatJID();

        // TODO get package id and getCreateAt

        // retrieve messages with id
        StringBuilder sb = new StringBuilder();
        // The chat JID is the first bind argument, so the message ids appended in the loop line up
        // with the placeholders after chat_with_jid=?.
        List<String> args = new ArrayList<String>();
        args.add(chatJID);

        {
            // Sorting by unread descending puts unread rows (1) before read rows (0), so the loop
            // below sees the whole unread group first.
            Cursor statuses = cr.query(//
                    Status24Contract.CONTENT_URI,//
                    new String[] {//
                            "message",//
                            "unread"//
                    },//
                    "server=? AND " //
                            + "username=? AND " //
                            + "ready_to_show=?",//
                    new String[] {//
                            status.getServer(),//
                            status.getUsername(),//
                            "1"//
                    },//
                    "unread DESC"//
            );

            boolean isFirst = true;
            boolean firstIsUnread = false;

            int idx_msg = statuses.getColumnIndex("message");
            int idx_unread = statuses.getColumnIndex("unread");

            // collect the first group of messages sharing the same unread state
            while (statuses.moveToNext()) {

                boolean unread = statuses.getInt(idx_unread) == 1;
                if (isFirst) {
                    firstIsUnread = unread;
                }

                // Stops at the first row whose unread state differs from the first row's. Example:
                // unread values 1, 1, 0 give placeholders "?,?", and the args become the JID and
                // the first two message ids.
                if (unread != firstIsUnread) {
                    break;
                }

                if (!isFirst) {
                    sb.append(",");
                }

                sb.append("?");
                args.add(statuses.getString(idx_msg));
                isFirst = false;
            }

            statuses.close();
        }

        // Messages are returned oldest first by their own created_at, not in the order the status
        // rows were read.
        Cursor messages = cr.query(//
                Status24MessageContract.CONTENT_URI,//
                null, // all columns
                "chat_with_jid=? AND " //
                        + "packet_id IN (" + sb.toString()
                        + ")",// messageList
                args.toArray(new String[args.size()]),//
                "created_at ASC"//
        );

        List<Cloud9Message> messagesList = new ArrayList<Cloud9Message>(messages.getCount());
        while (messages.moveToNext()) {
            Cloud9Message msg = Cloud9Message.loadStatusFromCursor(messages);
            messagesList.add(msg);
        }
        messages.close();
        return messagesList;
    }

    /**
     * Builds one list item for a contact: the base row, how many ready statuses are unread,
     * whether there is more than one to page through, and up to three messages, the first of which
     * becomes the status message.
     */
    public static Status24 loadFromCursorToShowInList(Cursor cursor, ContentResolver cr) {
        Status24 status = loadStatus(cursor);

        final String chatJID = status.getChatJID();
        String myJid = null;
        // On failure myJid stays null. The comparison below is then false and the contact's
        // statuses are read oldest first.
        try {
            myJid = RegisterManager.getInstance().getAccount().getJid();
        } catch (Exception ex) {
            // if a user logs out in the middle load of statuses this may get an exception
            Log.w(TAG, "Could not get own JID", ex);
        }

        // Your own statuses are listed newest first (DESC) and a contact's oldest first (ASC).
        // Example: chatJID "user@host" equal to the account JID gives " DESC".
        final String sorderBy = chatJID.equals(myJid) ? " DESC" : " ASC";

        // check how many messages there are to be shown
        {
            // Counts ready, unread rows for this contact. The count both becomes unreadCount and
            // chooses which group the next query reads.
            Cursor statuses = cr.query(//
                    Status24Contract.CONTENT_URI,//
                    new String[] {//
                            "message"//
                    },//
                    "server=? AND " //
                            + "username=? AND " //
                            + "ready_to_show=? AND " //
                            + "unread=?",//
                    new String[] {//
                            status.getServer(),//
                            status.getUsername(),//
                            "1",//
                            "1"//
                    },//
                    null//
            );
            status.unreadCount = statuses.getCount();
            statuses.close();
        }

        final int maxMessagestoDisplay = 3;
        final List<String> messageIdsToLoad = new ArrayList<String>(maxMessagestoDisplay);

        // Reads message ids from the unread group when unreadCount is above zero, otherwise from
        // the read group. The LIMIT is max(2, 3) = 3.
        final Cursor messageIdQuery = cr.query(//
                Status24Contract.CONTENT_URI,//
                new String[] {//
                        "message"//
                },//
                "server=? AND " //
                        + "username=? AND " //
                        + "ready_to_show=? " //
                        + " AND " + "unread=?",//
                new String[] { //
                        status.getServer(), //
                        status.getUsername(), //
                        "1", //
                        (status.unreadCount > 0 ? "1" : "0"),
                },//
                "created_at" + sorderBy + " LIMIT "
                        + Math.max(2, maxMessagestoDisplay)//
        );

        // hasNext is true when at least two rows came back, meaning there is a next status to show
        // after the first.
        status.hasNext = messageIdQuery.getCount() > 1;
        int stillToAdd = maxMessagestoDisplay;
        final int msgIdIdx = messageIdQuery.getColumnIndex("message");
        // Copies at most maxMessagestoDisplay ids, in the order the query returned them; this
        // order is used again below to arrange the messages.
        while (stillToAdd > 0 && messageIdQuery.moveToNext()) {
            stillToAdd--;
            messageIdsToLoad.add(messageIdQuery.getString(msgIdIdx));
        }

        int loadedMessageIdsCount = messageIdsToLoad.size();
        if (loadedMessageIdsCount == 0) {
            Log.e(TAG, "Didn't retrieve any message id from status db");
        }
        messageIdQuery.close();

        // From here the list is non-null, even when no ids were found, so getMessagesToShowInList
        // returns this empty list rather than a fresh one.
        status.mMessagesToShowInList = new ArrayList<Cloud9Message>(loadedMessageIdsCount);

        if (loadedMessageIdsCount > 0) {
            final Cursor message;
            // Several ids need an IN list; a single id uses a plain equality match.
            if (loadedMessageIdsCount != 1) {
                // Capacity 2n-1 fits n placeholders joined by commas. For n = 3 that is "?,?,?", 5
                // characters.
                final StringBuilder inIdsArgs = new StringBuilder(loadedMessageIdsCount * 2 - 1);
                for (int i = 0; i < loadedMessageIdsCount; i++) {
                    if (i > 0) {
                        inIdsArgs.append(",");
                    }

                    inIdsArgs.append("?");
                }

                // The chat JID goes first, followed by the ids, matching chat_with_jid=? and then
                // the IN placeholders.
                final List<String> args = new ArrayList<String>(loadedMessageIdsCount + 1);
                args.add(chatJID);
                args.addAll(messageIdsToLoad);
                final String[] argsArray = new String[loadedMessageIdsCount + 1];
                args.toArray(argsArray);

                message = cr.query(//
                        Status24MessageContract.CONTENT_URI,//
                        null, // allColumns
                        "chat_with_jid=? AND "
                                + "packet_id IN("
                                + inIdsArgs.toString() + ")",
                        argsArray,// messageList
                        "packet_id ASC LIMIT "
                                + loadedMessageIdsCount
                );
            } else {
                // a single id needs no IN list

                message = cr.query(//
                        Status24MessageContract.CONTENT_URI,//
                        null, // allColumns
                        "chat_with_jid=? AND "
                                + "packet_id=?",
                        new String[] { chatJID, messageIdsToLoad.get(0)},// messageList
                        "packet_id ASC LIMIT 1"
                );
            }

            if (message != null) {

                List<Cloud9Message> messages = new ArrayList<Cloud9Message>(loadedMessageIdsCount);

                // Rows that loadStatusFromCursor cannot turn into a message are skipped, so fewer
                // messages than ids may remain.
                while (message.moveToNext()) {
                    Cloud9Message msg = Cloud9Message.loadStatusFromCursor(message);
                    if (msg != null) messages.add(msg);
                }

                if (messages.size() == 0) {
                    Log.e(TAG,
                            "Didn't retrieve any message from db according to the first to read");
                } else {
                    // keep the order of the ids read from the status table
                    final String firstIdToLoad = messageIdsToLoad.get(0);

                    // Rebuilds the status-table order from the packet_id-sorted results. Example:
                    // ids [b, a, c] and results a, b, c give the list b, a, c with b as the status
                    // message. An id with no loaded message is simply left out.
                    for (final String msgId : messageIdsToLoad) {
                        for (final Cloud9Message msg : messages) {
                            if (msg.getPacketID().equals(msgId)) {
                                status.mMessagesToShowInList.add(msg);

                                if (firstIdToLoad.equals(msgId)) {
                                    status.setMessage(msg);
                                }
                                break;
                            }
                        }
                    }
                }

                message.close();
            }
        }

        return status;
    }

    /**
     * Fills every stored column except message. Callers resolve the message themselves, since they
     * need different numbers of messages.
     */
    private static Status24 loadStatus(Cursor cursor) {
        Status24 status = new Status24();

        int idx_id = cursor.getColumnIndex("_id");
        int idx_status_id = cursor.getColumnIndex("status_id");
        int idx_server = cursor.getColumnIndex("server");
        int idx_username = cursor.getColumnIndex("username");

        int idx_created_at = cursor.getColumnIndex("created_at");
        int idx_expires_at = cursor.getColumnIndex("expires_at");

        int idx_expires_in = cursor.getColumnIndex("time_to_live");

        int idx_unread = cursor.getColumnIndex("unread");
        int idx_ready_to_show = cursor.getColumnIndex("ready_to_show");

        int idx_likes_count = cursor.getColumnIndex("likes_count");
        int idx_likes_version = cursor.getColumnIndex("likes_version");
        int idx_liked_by_me = cursor.getColumnIndex("liked_by_me");

        int idx_comments_version = cursor
                .getColumnIndex("comments_version");
        int idx_comments_count = cursor.getColumnIndex("comments_count");

        int idx_comments_ready = cursor.getColumnIndex("comments_ready");
        int idx_likes_ready = cursor.getColumnIndex("likes_ready");

        status.setId(cursor.getLong(idx_id));
        status.setStatusId(cursor.getLong(idx_status_id));
        status.setServer(cursor.getString(idx_server));
        status.setUsername(cursor.getString(idx_username));

        status.setCreatedAt(cursor.getLong(idx_created_at));
        // Stored directly in the field, because getExpiresAt is computed from createdAt and has no
        // setter.
        status.mDBExpiresAt = cursor.getLong(idx_expires_at);

        status.setTimeToLive(cursor.getInt(idx_expires_in));
        status.setIsUnread(cursor.getInt(idx_unread) == 1);
        status.setIsReadyToShow(cursor.getInt(idx_ready_to_show) == 1);

        status.setCommentsCount(cursor.getInt(idx_comments_count));
        status.setCommentsVersion(cursor.getString(idx_comments_version));

        status.setLikesCount(cursor.getInt(idx_likes_count));
        status.setLikesVersion(cursor.getString(idx_likes_version));
        status.setLikedByMe(cursor.getInt(idx_liked_by_me) == 1);

        status.setCommentsReady(cursor.getInt(idx_comments_ready) == 1);
        status.setLikesReady(cursor.getInt(idx_likes_ready) == 1);
        return status;
    }

    /**
     * Loads the row at the cursor's current position plus the single message its message column
     * names. The cursor must already be positioned on a row.
     */
    public static Status24 loadFromCursor(Cursor cursor, ContentResolver cr) {
        Status24 status = loadStatus(cursor);

        int idx_message = cursor.getColumnIndex("message");

        // get message that corresponds to that status
        final String chatJID = status.getChatJID();

        // Messages are keyed by both chat JID and packet ID, since packet IDs are matched only
        // within one contact's chat.
        Cursor message = cr.query(//
                Status24MessageContract.CONTENT_URI,//
                null,// allColumns
                "chat_with_jid=? AND " //
                        + "packet_id=?",//
                new String[] {//
                        chatJID,//
                        cursor.getString(idx_message)//
                },// messageList
                null);
        if (message != null) {

            // When no message row matches, the status is returned with a null message instead of
            // failing.
            if (message.moveToFirst()) {
                status.setMessage(Cloud9Message.loadStatusFromCursor(message));
            } else {
                Log.e(TAG,
                        "Didn't retrieve any message from db according to the first to read");

                // TODO trigger a quick recovery ?
            }

            message.close();
        }
        return status;
    }

    /**
     * Looks a status up by its full key. Returns null when no row matches, and uses only the first
     * row when several do.
     */
    public static Status24 loadFromCursor(String statusId, String username, String server) {
        ContentResolver cr = App.getInstance().getContentResolver();

        Status24 status = null;

        Cursor statusCursor = cr.query(Status24Contract.CONTENT_URI, //
                null, //
                "status_id =?" + //
                        " AND username =?" + //
                        " AND server =?",//
                new String[] { statusId, username, server },//
                null);

        if (statusCursor.moveToFirst()) {
            status = Status24.loadFromCursor(statusCursor, cr);
        }

        statusCursor.close();
        return status;
    }

    /**
     * Saves with update enabled, so an existing row may be rewritten.
     */
    public boolean save(ContentResolver cr) {
        return this.save(cr, true);
    }

    /**
     * Whether the roster entry allows seeing the contact's statuses.
     */
    public static boolean canViewStatusFromRoster(final RosterEntry entry) {
        return entry.isContact();
    }

    /**
     * Inserts a new row only for your own statuses or those of a roster contact, and merges into
     * an existing row otherwise. Returns true after an insert, or whenever a single existing row
     * is found while update is true, even if nothing was written; returns false in every other
     * case. Synchronized on this instance only.
     */
    public synchronized boolean save(ContentResolver cr, boolean update) {
        final String jid = getChatJID();

        /*
         * check if my user
         */
        final Account account = RegisterManager.getInstance().getAccount();
        // A status whose chat JID equals the logged-in account's JID is your own and may always be
        // inserted.
        boolean canInsert = account != null && account.getJid() != null
                && account.getJid().equals(jid);

        if (!canInsert) {
            /*
             * check if user has me on contact *only*
             */
            Roster roster = UserManager.getInstance().getRoster();
            // Without a live roster the stored roster is used. If neither exists, or the JID has
            // no entry, canInsert stays false.
            if (roster == null) roster = Roster.dbRoster(App.getInstance());

            if (roster != null) {
                RosterEntry entry = roster.getEntry(jid);
                if (entry != null) {
                    canInsert = canViewStatusFromRoster(entry);
                }
            }
        }

        // Looks for an existing row by status id, username and server. Its count picks the branch:
        // 0 inserts, 1 merges, and anything else is logged.
        Cursor cursor = cr.query(//
                Status24Contract.CONTENT_URI,//
                null,//
                "status_id=? and "
                        + "username=? and "
                        + "server=?",//
                new String[] { String.valueOf(getStatusId()), getUsername(), getServer()},//
                null);

        int count = cursor.getCount();
        // The values are built before the branches so the ready flags added below go into the
        // insert.
        ContentValues v = getContentValues();

        Cloud9Message msg = getMessage();
        // A new row needs a message, because the message column is not null.
        if (count == 0 && msg != null) {
            if (canInsert) {
                // Records the current media filter as the initial one before the message is saved;
                // the image task later removes the active filter after applying it.
                msg.setMessagePingMediaInitialFilter(msg.getMessagePingMediaFilter());
                msg.save(cr);
                // Read as (both versions empty) OR (no manager). Example: comments "" and likes ""
                // mean there is nothing to fetch, so both ready flags become "1". A version of "2"
                // with a manager present takes the else branch instead.
                if ((getCommentsVersion() == null || getCommentsVersion().length() <= 0)
                        && (getLikesVersion() == null || getLikesVersion().length() <= 0)
                        || Status24Manager.getInstance() == null) {

                    // The flags are put into v, and v is what the insert below writes. The update
                    // itself targets a row that the count above found missing.
                    if (Status24Manager.getInstance() != null) {
                        v.put("comments_ready", "1");
                        v.put("likes_ready", "1");
                        cr.update(Status24Contract.CONTENT_URI,
                                v,
                                "status_id =?" + //
                                        " AND server =?" + //
                                        " AND username =?",//
                                new String[] {
                                        String.valueOf(getStatusId()),
                                        getServer(),
                                        getUsername()
                                });
                    }
                } else {
                    // Non-empty versions are passed to the manager before the row exists. The
                    // inserted row keeps the ready flags from the status's own fields.
                    Status24Manager.getInstance().handleStatus24ExtraInfo(this,
                            cr,
                            getCommentsVersion(),
                            getLikesVersion());
                }

                // The new _id is parsed from the last path segment of the URI the provider
                // returns.
                final Uri insertedUri = cr.insert(Status24Contract.CONTENT_URI, v);
                this.setId(Long.parseLong(insertedUri.getLastPathSegment()));
                cursor.close();
                return true;
            } else {
                Log.e(TAG, "No inserting status due to canInsert being false");
            }
        } else if (count == 1) {
            // Merges this instance with the stored row. Each outcome below chooses which fields to
            // write and which key to match.
            if (update) {
                // The message is saved again only once the status is ready, which is when its
                // media is local.
                if (msg != null && getIsReadyToShow()) {
                    msg.save(cr);
                }

                cursor.moveToFirst();
                // The older status is read from the row the count query found, together with its
                // message.
                Status24 olderStatus = Status24.loadFromCursor(cursor, cr);

                // Entered when either version string differs and a manager exists to fetch likes
                // and comments.
                if ((!olderStatus.getCommentsVersion().equals(getCommentsVersion())
                        || !olderStatus.getLikesVersion().equals(getLikesVersion()))
                        && Status24Manager.getInstance() != null) {
                    // An empty version counts as 0. A non-numeric version makes Long.parseLong
                    // throw NumberFormatException, which leaves save.
                    long oldCommentsVersion = 0;
                    if (olderStatus.getCommentsVersion() != null
                            && !olderStatus.getCommentsVersion().equals("")) {
                        oldCommentsVersion = Long.parseLong(olderStatus.getCommentsVersion());
                    }
                    long oldLikesVersion = 0;
                    if (olderStatus.getLikesVersion() != null
                            && !olderStatus.getLikesVersion().equals("")) {
                        oldLikesVersion = Long.parseLong(olderStatus.getLikesVersion());
                    }

                    long newCommentsVersion = 0;
                    if (getCommentsVersion() != null && !getCommentsVersion().equals("")) {
                        newCommentsVersion = Long.parseLong(getCommentsVersion());
                    }
                    long newLikesVersion = 0;
                    if (getLikesVersion() != null && !getLikesVersion().equals("")) {
                        newLikesVersion = Long.parseLong(getLikesVersion());
                    }

                    // The manager is called only when a version rose. Example: old comments "" (0)
                    // and new "3" call it; old "5" and new "4" skip it, though the row below is
                    // still rewritten.
                    if (oldCommentsVersion < newCommentsVersion || oldLikesVersion < newLikesVersion) {
                        Status24Manager.getInstance().handleStatus24ExtraInfo(
                                this,
                                cr,
                                getCommentsVersion(),
                                getLikesVersion());
                    }

                    // Readiness never goes back once set: the three branches come down to new OR
                    // old. Example: new false and old true gives true.
                    if (getIsReadyToShow()) {
                        setIsReadyToShow(getIsReadyToShow());
                    } else if (!getIsReadyToShow() && olderStatus.getIsReadyToShow()) {
                        setIsReadyToShow(true);
                    } else {
                        setIsReadyToShow(olderStatus.getIsReadyToShow());
                    }

                    // Keyed on status id and server only, unlike the branches below, which also
                    // match username.
                    cr.update(Status24Contract.CONTENT_URI,
                            getContentValues(),
                            "status_id = ?" + //
                                    " AND server= ?",//
                            new String[] { String.valueOf(getStatusId()), getServer()});
                } else if (Status24Manager.getInstance() != null
                        && (!olderStatus.getCommentsAreReady() || !olderStatus.getLikesAreReady())) {

                    // Versions are unchanged, but the stored row still lacks its comments or
                    // likes, so the manager is asked again and readiness is merged as above.
                    Status24Manager.getInstance().handleStatus24ExtraInfo(
                            this,
                            cr,
                            getCommentsVersion(),
                            getLikesVersion());
                    if (getIsReadyToShow()) {
                        setIsReadyToShow(getIsReadyToShow());
                    } else if (!getIsReadyToShow() && olderStatus.getIsReadyToShow()) {
                        setIsReadyToShow(true);
                    } else {
                        setIsReadyToShow(olderStatus.getIsReadyToShow());
                    }

                    cr.update(Status24Contract.CONTENT_URI,
                            getContentValues(),
                            "status_id = ? AND "
                                    + "server= ?",
                            new String[] { String.valueOf(getStatusId()), getServer()});
                } else if (olderStatus.getIsReadyToShow() != getIsReadyToShow()) {
                    // Readiness differs between memory and store. A newly ready status is written
                    // at once.
                    if (getIsReadyToShow()) {
                        cr.update(
                                Status24Contract.CONTENT_URI,
                                getContentValues(),
                                "status_id = ? AND "
                                        + "username =? AND "
                                        + "server= ?",
                                new String[] { String.valueOf(getStatusId()), getUsername(),
                                        getServer()});
                    } else {
                        // The stored row is ready and this copy is not. Readiness is raised to
                        // match, so an older copy cannot mark the row not ready again.
                        setIsReadyToShow(true);
                        // After raising readiness, a write is needed only if the computed expiry
                        // differs from the stored one.
                        if (olderStatus.mDBExpiresAt != this.getExpiresAt()) {
                            cr.update(
                                    Status24Contract.CONTENT_URI,
                                    getContentValues(),
                                    "status_id = ? AND "
                                            + "username =? AND "
                                            + "server= ?",
                                    new String[] { String.valueOf(getStatusId()), getUsername(),
                                            getServer()});
                        }
                    }
                } else if ((olderStatus.getIsUnread() && !getIsUnread())
                        || (olderStatus.mDBExpiresAt != this.getExpiresAt())) {
                    // Also written when the status changes from unread to read, or when the
                    // computed expiry moved. A change from read back to unread alone is not
                    // written.
                    cr.update(
                            Status24Contract.CONTENT_URI,
                            getContentValues(),
                            "status_id = ? AND "
                                    + "username =? AND "
                                    + "server= ?",
                            new String[] { String.valueOf(getStatusId()), getUsername(), getServer()});
                }

                /* END SAVING STATUS */

                cursor.close();
                // Reached for every single-row merge, even when none of the branches wrote
                // anything.
                return true;
            } else {
                Log.d(TAG, "Status already found, not saving");
            }
        } else {
            // Covers a missing message on a new row, and more than one row for the same key.
            Log.e(TAG, "Error saving status: count " + count + " hasMessage "
                    + (msg == null ? "no" : "yes"));
        }

        cursor.close();
        return false;
    }

    public long getId() {
        return mId;
    }

    private void setId(long id) {
        this.mId = id;
    }

    public long getStatusId() {
        return mStatusId;
    }

    public void setStatusId(long mStatusId) {
        this.mStatusId = mStatusId;
    }

    /**
     * Seeded with the current time, giving an id from 0 to 9999. Two statuses created within the
     * same millisecond get the same id.
     */
    public void setRandomStatusId() {
        this.setStatusId(new Random(new Date().getTime()).nextInt(10000));
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String mServer) {
        this.mServer = mServer;
    }

    public Cloud9Message getMessage() {
        return mMessage;
    }

    public void setMessage(Cloud9Message mMessage) {
        this.mMessage = mMessage;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long createdAt) {
        this.mCreatedAt = createdAt;
    }

    public int getTimeToLive() {
        return mTimeToLive;
    }

    public void setTimeToLive(int timeToLive) {
        this.mTimeToLive = timeToLive;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Expiry is always creation time plus a fixed constant offset. The stored expires_at is kept
     * apart in mDBExpiresAt so save can detect when the two differ.
     */
    public long getExpiresAt() {
        return mCreatedAt + 933120000L;
    }

    public boolean getIsUnread() {
        return mIsUnread;
    }

    /**
     * Marking a status read also marks its message read, but only when the message's packet ID is
     * the status id written as a string.
     */
    public void setIsUnread(boolean mIsUnread) {
        this.mIsUnread = mIsUnread;

        // Example: status id 42 with packet ID "42" marks the message READED_BY_USER; any other
        // packet ID leaves the message state unchanged.
        if (!this.mIsUnread && mMessage != null
                && mMessage.getPacketID().equals(Long.toString(getStatusId()))) {
            mMessage.setMessageState(MessageState.READED_BY_USER, null);
        }
    }

    public boolean getCommentsAreReady() {
        return mCommentsAreReady;
    }

    public void setCommentsReady(boolean mIsReadyToShow) {
        this.mCommentsAreReady = mIsReadyToShow;
    }

    public boolean getLikesAreReady() {
        return mLikesAreReady;
    }

    public void setLikesReady(boolean mIsReadyToShow) {
        this.mLikesAreReady = mIsReadyToShow;
    }

    public boolean getIsReadyToShow() {
        return mIsReadyToShow;
    }

    public void setIsReadyToShow(boolean mIsReadyToShow) {
        this.mIsReadyToShow = mIsReadyToShow;
    }

    /**
     * Example: username "user" and server "host" give "user@host". A null part is written out as
     * "null".
     */
    public String getChatJID() {
        return this.getUsername() + "@" + this.getServer();
    }

    public boolean isToShareFacebook() {
        return mShareFacebook;
    }

    public void setShareFacebook(boolean mShareFacebook) {
        this.mShareFacebook = mShareFacebook;
    }

    public boolean isToShareTwitter() {
        return mShareTwitter;
    }

    public void setShareTwitter(boolean mShareTwitter) {
        this.mShareTwitter = mShareTwitter;
    }

    public String getLikesVersion() {
        return mLikesVersion;

    }

    public void setLikesVersion(String mLikesVersion) {
        this.mLikesVersion = mLikesVersion;
    }

    public int getLikesCount() {
        return mLikesCount;
    }

    public void setLikesCount(int mLikesCount) {
        this.mLikesCount = mLikesCount;
    }

    public boolean isLikedByMe() {
        return mLikedByMe;
    }

    public void setLikedByMe(boolean mLikedByMe) {
        this.mLikedByMe = mLikedByMe;
    }

    public String getCommentsVersion() {
        return mCommentsVersion;
    }

    public void setCommentsVersion(String mCommentsVersion) {
        this.mCommentsVersion = mCommentsVersion;
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    public void setCommentsCount(int mCommentsCount) {
        this.mCommentsCount = mCommentsCount;
    }

    /**
     * Parses the status message and sets it on this status.
     * 
     * @return true if it's ready to show
     */
    public boolean setMessageFromString(String message, String jid, long packet_id)
            throws XmlPullParserException, UnsupportedEncodingException {
        // The whole parse is inside the try below, so every exception, including the declared
        // ones, ends as a logged error and a false result.
        boolean ready = false;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            // Namespace processing is enabled so the Smack message parser sees qualified extension
            // elements.
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            xpp.setInput(new StringReader(message));
            // Moves to the first start tag. Only a root element named message is parsed; anything
            // else is logged and the method returns false.
            xpp.nextTag();
            if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("message")) {

                Packet packet = PacketParserUtils.parseMessage(xpp);

                if (packet != null) {
                    // To and from are both the status owner's JID, and the packet ID becomes the
                    // status id, which is how loaders match the message later.
                    packet.setTo(jid);
                    packet.setFrom(jid);
                    packet.setPacketID(String.valueOf(packet_id));

                    // TODO this is not the correct way for sure
                    Cloud9Message parsedMessage = WidgetManager.getInstance()
                            .messageToCloud9Message((Message) packet);

                    if (parsedMessage != null) {
                        parsedMessage.setIsStatus(true);

                        // Readiness depends on whether media must be fetched first. Text is ready
                        // at once, while bing, gallery, camera and music-video widgets wait for
                        // downloadIfNeeded.
                        switch (parsedMessage.getWidgetType()) {
                            case TEXT:
                                ready = true;
                                break;
                            case BING:
                            case GALLERY:
                            case CAMERA:
                            case MUSIC_VIDEO:
                                ready = false;
                                break;
                            case STICKER:
                                List<String> stickerDownloadURL = ((StickerMessage) parsedMessage)
                                        .getDownloadStickersListUrls();
                                // A sticker is ready only when it has no pending download URLs.
                                // Example: an empty list gives true, and one URL gives false.
                                ready = stickerDownloadURL.size() > 0 ? false : true;
                                break;
                            default:
                                Log.e(TAG, "Unknown status24 widget "
                                        + parsedMessage.getWidgetType().toString() + " of type "
                                        + parsedMessage.getMessageType().toString());
                                break;
                        }

                        // The message is stored as delivered even when it is not ready; readiness
                        // is tracked on the status, not in this state.
                        parsedMessage.setMessageState(MessageState.DELIVERED_TO_USER, null);
                        setMessage(parsedMessage);
                    } else {
                        Log.e(TAG, "Failed to parse status24 message");
                    }
                }
            } else {
                Log.e(TAG, "No message to parse in status24");
            }
        } catch (Exception e) {
            // On an unknown widget type or a parse failure the message may or may not have been
            // set, so callers rely on the returned flag.
            Log.e(TAG, "Got exception parsing status24", e);
            ready = false;
        }

        return ready;
    }

    /**
     * Hands the video to the shared download manager. The callbacks run without this instance and
     * update whatever row currently holds this status id.
     */
    private void loadVideo(UploadableMessage message, boolean highPriority) {
        C9IMVideoDownloadManager mVideoDownloadManager = C9IMVideoDownloadManager.getInstance_2();
        // Only the id and server are captured, so each callback re-reads the latest stored status
        // instead of using this possibly stale object.
        final long id = this.getStatusId();
        final String server = this.getServer();
        mVideoDownloadManager.download(Uri.parse(message.getMediaUri()),
                new C9IMDownloadManagerListener() {
                    public void downloadFinishedWithSuccess(Uri uri, File cacheFile,
                            Cloud9Message message) {
                        message.setMessageState(MessageState.DELIVERED_TO_USER, null);

                        ContentResolver cr = App.getInstance().getContentResolver();
                        // On success the re-read status takes the downloaded message, becomes
                        // ready, is saved, and the manager is told the download ended.
                        Status24 status = Status24.getStatus24(id, server);

                        if (status != null) {
                            status.setMessage(message);
                            status.setIsReadyToShow(true);
                            status.save(cr, true);
                            Status24Manager.getInstance().statusFinishedDownload(status);
                        } else {
                            Log.e(TAG,
                                    "Couldn't find status for video message id "
                                            + message.getPacketID() + " download uri " + uri);
                        }
                    }

                    public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
                        ContentResolver cr = App.getInstance().getContentResolver();

                        // On failure the message is still saved, but readiness is not raised, so a
                        // later downloadIfNeeded call can try again.
                        Status24 status = Status24.getStatus24(id, server);

                        if (status != null) {

                            status.setMessage(message);
                            status.save(cr, true);
                            Status24Manager.getInstance().statusFinishedDownload(status);
                        } else {
                            Log.e(TAG, "Couldn't find status for video message id "
                                    + message.getPacketID() + " failed download uri " + uri);
                        }
                    }

                    public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {
                        Log.d("DownloadStatusVideo", "The video is being downloaded " + progress
                                + " %");
                    }
                },
                message,
                false,
                highPriority);
    }

    /**
     * Starts an image download through the image loader. The processing task receives the bitmap
     * and writes it to the status images directory.
     */
    private void loadImage(Cloud9Message message) {
        final long statusId = getStatusId();
        final String server = getServer();

        new AutoRunnable() {

            @Override
            public void run() {
                String url = null;

                // The URL comes from whichever of the three media subtypes the message is; for any
                // other subtype it stays null.
                if (message instanceof CameraMessage) {
                    url = ((CameraMessage) message).getRemoteMediaURL();
                } else if (message instanceof GalleryMessage) {
                    url = ((GalleryMessage) message).getRemoteMediaURL();
                } else if (message instanceof BingMessage) {
                    url = ((BingMessage) message).getRemoteMediaUri();
                }

                // The task serves as the loading listener: its callbacks set the bitmap or leave
                // it empty, then start the task's background work.
                ImageLoader.getInstance().loadImage(
                        url,
                        new Status24ImageProcessingTask(message, statusId, server));
            }
        };
    }

    /**
     * TODO
     * before removing from cache we need to know when download has finished !
     */
    public void reloadImageFromServer(final Cloud9Message message,
            final OnReloadImageFromServer listener) {
        // Captured the same way as in loadVideo so the task re-reads the stored status when it
        // finishes.
        final long statusId = getStatusId();
        final String server = getServer();

        // Posted to the main thread's looper, so the cache eviction and the new load run there and
        // not on the caller's thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                String url = null;

                if (message instanceof CameraMessage) {
                    url = ((CameraMessage) message).getRemoteMediaURL();
                } else if (message instanceof GalleryMessage) {
                    url = ((GalleryMessage) message).getRemoteMediaURL();
                } else if (message instanceof BingMessage) {
                    url = ((BingMessage) message).getRemoteMediaUri();
                }

                // Evicts both the message's media URI and the remote URL from the memory and disk
                // caches, so the loader fetches again from the network. Any error here is printed
                // and the load still goes ahead.
                try {
                    MemoryCacheUtils.removeFromCache(message.getMediaUri(), ImageLoader
                            .getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache(message.getMediaUri(), ImageLoader.getInstance()
                            .getDiscCache());
                    MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance()
                            .getMemoryCache());
                    DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiscCache());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Passing the listener makes the task delete an existing image file and report
                // back when done.
                ImageLoader.getInstance().loadImage(
                        url,
                        new Status24ImageProcessingTask(message, statusId, server, listener));
            }
        });
    }

    /**
     * Downloads a sticker message's files one at a time. After each success it checks the pending
     * list again and calls itself until the list is empty.
     */
    private void loadStickers(final Cloud9Message message) {
        final long statusId = getStatusId();
        final String server = getServer();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (message instanceof StickerMessage) {
                    StickerMessage msgSticker = (StickerMessage) message;
                    List<String> urlsToDownload = msgSticker.getDownloadStickersListUrls();

                    // Only the first pending URL is requested on each pass; an empty list does
                    // nothing.
                    if (urlsToDownload.size() > 0) {
                        C9IMStickerDownloadManager stickerDownloadManager = C9IMStickerDownloadManager
                                .getInstance_2();

                        stickerDownloadManager.download(Uri.parse(urlsToDownload.get(0)),
                                new C9IMDownloadManagerListener() {
                                    public void downloadFinishedWithSuccess(Uri uri, File cacheFile,
                                            Cloud9Message message) {

                                        // The last two URL path segments become the local path.
                                        // Example: ".../pack/img" is copied to the app dir plus
                                        // "/pack/img".
                                        String[] path = uri.toString().split("/");
                                        String finalPath = App.getAppDir() + "/"
                                                + path[path.length - 2] + "/"
                                                + path[path.length - 1];
                                        File stickerFile = new File(finalPath);
                                        boolean copy = false;
                                        // The copy happens only when the resolved target stays
                                        // inside the app directory; otherwise it is logged and
                                        // treated as a failed download.
                                        if (isInsideDir(new File(String.valueOf(App.getAppDir())),
                                                stickerFile)) {
                                            copy = FileUtils.copy(cacheFile, stickerFile);
                                        } else {
                                            Log.e(TAG, "Sticker path outside app dir for uri "
                                                    + uri);
                                        }

                                        if (copy) {
                                            StickerMessage msgSticker = (StickerMessage) message;
                                            List<String> urlsToDownload = msgSticker
                                                    .getDownloadStickersListUrls();
                                            // More URLs still pending start the next pass; only
                                            // when none remain is the status marked ready, saved
                                            // and reported.
                                            if (urlsToDownload.size() > 0) {
                                                loadStickers(message);
                                            } else {
                                                message.setMessageState(
                                                        MessageState.DELIVERED_TO_USER,
                                                        null);

                                                ContentResolver cr = App.getInstance()
                                                        .getContentResolver();
                                                Status24 status = Status24
                                                        .getStatus24(statusId, server);

                                                if (status != null) {
                                                    status.setMessage(message);
                                                    status.setIsReadyToShow(true);
                                                    status.save(cr, true);
                                                    Status24Manager.getInstance()
                                                            .statusFinishedDownload(status);
                                                } else {
                                                    Log.e(TAG,
                                                            "Couldn't find status for sticker message id "
                                                                    + message.getPacketID()
                                                                    + " download uri " + uri);
                                                }
                                            }
                                        } else {
                                            // A copy that failed or was refused takes the same
                                            // path as a failed download.
                                            downloadFinishedWithError(uri, message);
                                        }
                                    }

                                    // Progress is ignored; a failed sticker leaves the status not
                                    // ready and tells the manager the download finished.
                                    public void downloadFinishedWithError(Uri uri,
                                            Cloud9Message message) {
                                        // The status is left not ready, and the manager is still
                                        // told the download ended so it can update its records.
                                        Status24 status = Status24.getStatus24(statusId, server);
                                        if (status != null) {
                                            Status24Manager.getInstance()
                                                    .statusFinishedDownload(status);
                                        }
                                    }

                                    public void downloadDidHaveProgress(Uri uri,
                                            Integer progress, Cloud9Message message) {
                                    }
                                }, message);
                    }
                }
            }
        });
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
     * trailing separator stops a sibling such as "/data/appx" from matching the directory
     * "/data/app". An unresolvable path counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each instance is both the image loader's listener and the background task. The loader's
     * callbacks set the bitmap, then start the task, which writes the file and updates the stored
     * status.
     */
    private class Status24ImageProcessingTask extends C9IMAsyncTask<Void, Void, Void> implements
            ImageLoadingListener {

        private Cloud9Message mMessage = null;
        /**
         * Bitmap to write. It stays null when loading failed, and doInBackground then writes
         * nothing.
         */
        private Bitmap mImage = null;
        private File mImageFile = null;
        private long mStatusId = 0;
        private String mServer = null;
        private String mImageUri = null;
        /**
         * Non-null only for a reload. It forces the existing file to be replaced and is called
         * from onPostExecute.
         */
        private OnReloadImageFromServer mOnReloadImageFromServer = null;

        public Status24ImageProcessingTask(Cloud9Message message, long statusId, String server) {
            this.mMessage = message;
            this.mStatusId = statusId;
            this.mServer = server;
            this.setTaskName("ProcessStatus24ImageTask");
        }

        public Status24ImageProcessingTask(Cloud9Message message, long statusId, String server,
                OnReloadImageFromServer listener) {
            this(message, statusId, server);
            this.mOnReloadImageFromServer = listener;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {
            // Kept only for the log message written when no status is found.
            this.mImageUri = imageUri;
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // The task still runs with no bitmap, so the status is saved unchanged and the manager
            // is told the download ended.
            this.start();
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
            final String filterName = this.mMessage.getMessagePingMediaFilter();
            // Any filter name other than "none" (case ignored) is applied before the bitmap is
            // written.
            if (filterName.equalsIgnoreCase("none") == false) {
                // The filter runs on a background queue at the highest priority. The task starts
                // only after the filtered bitmap is set.
                new GCD.GCDRunnable(GCDPriority.MAX) {

                    @Override
                    public void run() {
                        GPUImage gpi = new GPUImage(App.getInstance().getApplicationContext());
                        gpi.setFilter(PingTemplate.getFilterByName(App.getInstance()
                                .getApplicationContext(), filterName));
                        gpi.setImage(loadedImage);
                        Status24ImageProcessingTask.this.mImage = gpi.getBitmapWithFilterApplied();
                        // The filter is removed from the message once applied, so the saved image
                        // is not filtered a second time.
                        Status24ImageProcessingTask.this.mMessage.removeMessagePingMediaFilter();
                        Status24ImageProcessingTask.this.start();
                    }
                };
            } else {
                this.mImage = loadedImage;
                this.start();
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }

        /**
         * Writes the bitmap as the status image file, keeping a suitable existing file. It then
         * records the local URI and delivered state on success, and saves the re-read status.
         */
        @Override
        protected Void doInBackground() throws Exception {
            boolean success = false;
            if (this.mImage != null) {
                // The file name comes from the packet ID and the remote URL; see
                // imageFileForMessage.
                this.mImageFile = imageFileForMessage(mMessage);
                if (this.mImageFile.exists()) {
                    // retrieve status
                    Status24 status = Status24.getStatus24(this.mStatusId, this.mServer);

                    // An existing file is kept only when the status is already ready, no reload
                    // was requested and the file is larger than STATUS24_NANO_IMAGE_FILESIZE
                    // (25000 bytes). In every other case it is deleted and rewritten from the
                    // bitmap.
                    boolean hasNanoFileSize = this.mImageFile.length() > STATUS24_NANO_IMAGE_FILESIZE;

                    // keep an existing file only when no reload was requested
                    if (status == null || !status.getIsReadyToShow()
                            || this.mOnReloadImageFromServer != null || !hasNanoFileSize) {
                        // Deletion happens before the write below, so the new JPEG never appends
                        // to an old file.
                        this.mImageFile.delete();
                    } else {
                        success = true;
                    }
                }

                if (success == false) {
                    FileOutputStream out = null;

                    try {
                        out = new FileOutputStream(this.mImageFile);
                        // Written as JPEG at quality 90. success reflects whether compress
                        // reported success.
                        success = this.mImage.compress(Bitmap.CompressFormat.JPEG, 90, out);

                        // Drops the bitmap reference once written, whether or not compression
                        // succeeded.
                        this.mImage = null;
                    } catch (Exception e) {
                        Log.e(TAG, "Error processing status24 image download", e);
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }

            // On failure the message keeps whatever state it had; only success sets delivered and
            // the local file URI.
            MessageState messageState;
            if (success) {
                messageState = MessageState.DELIVERED_TO_USER;
                this.mMessage.setLocalMediaUri(Uri.fromFile(this.mImageFile).toString());
            } else {
                messageState = this.mMessage.getMessageState();
            }

            ContentResolver cr = App.getInstance().getContentResolver();
            this.mMessage.setMessageState(messageState, null);

            // Re-read so that fields saved since the download began are not overwritten with stale
            // values.
            Status24 status = Status24.getStatus24(this.mStatusId, this.mServer);

            if (status != null) {
                status.setMessage(this.mMessage);
                if (success) {
                    status.setIsReadyToShow(true);
                }

                // Saved even on failure, so the message row is stored; readiness is raised only on
                // success.
                status.save(cr, true);
            } else {
                Log.e(TAG,
                        "Couldn't find status for image message id " + this.mMessage.getPacketID()
                                + " " + (success ? "" : "failed") + " download uri "
                                + this.mImageUri);
            }

            return null;
        }

        /**
         * The manager is notified whenever the stored status exists. The reload listener is called
         * even if writing the image failed.
         */
        protected void onPostExecute(Exception e, Void result) {
            Status24 status = Status24.getStatus24(this.mStatusId, this.mServer);
            if (status != null) {
                Status24Manager.getInstance().statusFinishedDownload(status);
            }

            if (this.mOnReloadImageFromServer != null) {
                this.mOnReloadImageFromServer.onReloadImageFromServerSuccess();
            }
        }

    }

    /**
     * Looks a status up by status id and server only, and returns null when none matches. With
     * more than one row it logs a duplicate after loading.
     */
    private static Status24 getStatus24(long id, String server) {
        Status24 status = null;

        ContentResolver cr = App.getInstance().getContentResolver();

        Cursor cursor = cr.query(Status24Contract.CONTENT_URI,
                null,
                "status_id = ? AND "
                        + "server = ?",
                new String[] { String.valueOf(id), server},
                null);

        // Exactly one row: move to it and load it together with its message.
        if (cursor.getCount() == 1 && cursor.moveToFirst()) {
            status = Status24.loadFromCursor(cursor, cr);
        } else if (cursor.getCount() > 1) {
            status = Status24.loadFromCursor(cursor, cr);
            Log.e(TAG, "Duplicate status");
        }

        cursor.close();
        return status;
    }

    public boolean getHasNext() {
        return this.hasNext;
    }

    public boolean isToDelete() {
        return this.mIsToDelete;
    }

    public void setIsToDelete(boolean mIsToDelete) {
        this.mIsToDelete = mIsToDelete;
    }

    /**
     * Removes the status row, then its cached media file, its message row, and all likes and
     * comments stored for it. Finally the manager re-checks notifications. The message must not be
     * null on entry.
     */
    public void delete(ContentResolver cr) {
        long id = this.getId();
        final String statusId = String.valueOf(this.getStatusId());
        final String chatJID = this.getChatJID();

        // A known _id deletes exactly that row; otherwise the row is matched on status id,
        // username and server.
        if (id != 0) {
            cr.delete(Status24Contract.CONTENT_URI,
                    "_id=?",
                    new String[] { String.valueOf(id)});
        } else {
            Log.w(TAG, "Status without _ID" + statusId);
            cr.delete(
                    Status24Contract.CONTENT_URI,
                    "status_id=? AND "
                            + "username=? AND "
                            + "server=?",
                    new String[] { statusId, this.getUsername(), this.getServer()});
        }

        // When the in-memory message is not the one stored under the status id, the stored one is
        // loaded so the right media and message row are deleted. If none is found, the message
        // becomes null and those steps are skipped.
        if (!this.getMessage().getPacketID().equals(statusId)) {
            final Cursor message = cr.query(//
                    Status24MessageContract.CONTENT_URI,//
                    null,//
                    "chat_with_jid=? AND "//
                            + "packet_id=?",//
                    new String[] { chatJID, statusId},// messageList
                    null);

            if (message.moveToFirst()) {
                this.setMessage(Cloud9Message.loadStatusFromCursor(message));
            } else {
                this.setMessage(null);
            }

            message.close();
        }

        // delete cached media files
        Cloud9Message msg = getMessage();

        if (msg != null) {
            // Only videos and non-sticker images have per-status files here. Text and audio leave
            // nothing to delete.
            switch (msg.getMessageType()) {
                case VIDEO:
                    File f = Config.getFile(EncryptUtils.getFileNameFromUri(msg.getMediaUri()));

                    if (f.exists()) {
                        Log.d(TAG, "Deleting Video File " + f.getAbsolutePath());
                        f.delete();
                    } else {
                        Log.d(TAG, "Video File " + f.getAbsolutePath() + " does not exist");
                    }
                    break;
                case IMAGE:
                    // Sticker files are left alone; they are copied into the app directory by
                    // loadStickers and not into the status images directory.
                    if (msg.getWidgetType() != WidgetType.STICKER) {
                        Log.d(TAG, "Removing Image " + msg.getMediaUri() + " from memoryCache");
                        File imageFile = imageFileForMessage(msg);

                        if (imageFile.exists()) {
                            imageFile.delete();
                        }
                    }
                    break;
                case TEXT:
                case AUDIO:
                default:
                    break;
            }
        }

        // The message row is deleted by chat JID and packet ID, like every other lookup of message
        // rows.
        if (msg != null) {
            Log.d(TAG, "Deleting Status24message" + msg.getPacketID());
            cr.delete(//
                    Status24MessageContract.CONTENT_URI,//
                    "chat_with_jid=? AND " //
                            + "packet_id=?",//
                    new String[] { chatJID, msg.getPacketID()});
        }

        // Likes and comments are keyed by status id and the owner's chat JID, not by server.
        cr.delete(Status24LikesContract.CONTENT_URI,
                "status_id=? AND "
                        + "status_jid=?",
                new String[] { statusId, chatJID});

        cr.delete(Status24CommentsContract.CONTENT_URI,
                "status_id=? AND "
                        + "status_jid=?",
                new String[] { statusId, chatJID});
        // Check if any notifications for this status has to be deleted
        Status24Manager.getInstance().processNotifications();
    }

    /**
     * The image path depends on the packet ID and the remote URL, so a changed URL gives a
     * different file. A message outside the three media subtypes has no URL, and hashCode then
     * throws.
     */
    public static File imageFileForMessage(Cloud9Message msg) {
        final File dir = Config.getStatusImagesDir();

        String url = null;

        if (msg instanceof CameraMessage) {
            url = ((CameraMessage) msg).getRemoteMediaURL();
        } else if (msg instanceof GalleryMessage) {
            url = ((GalleryMessage) msg).getRemoteMediaURL();
        } else if (msg instanceof BingMessage) {
            url = ((BingMessage) msg).getRemoteMediaUri();
        }
        // Example: packet ID "42" and a URL whose hashCode is 17 give the file "42_17" in the
        // status images directory.
        return new File(dir, msg.getPacketID() + "_" + url.hashCode());
    }

    /**
     * Raises priority only for a video that is already downloading and whose status is not yet
     * ready; other types are left alone.
     */
    public void maybeIncreaseDownloadPriority() {
        if (!getIsReadyToShow()) {
            final Cloud9Message message = getMessage();

            switch (message.getMessageType()) {
                case VIDEO:
                    C9IMVideoDownloadManager vd = C9IMVideoDownloadManager.getInstance_2();
                    final Uri uri = Uri.parse(message.getMediaUri());
                    if (vd.isDownloading(uri)) {
                        // Calling download again with no listener or message and the priority flag
                        // set changes the queued download's priority.
                        vd.download(uri, null, null, false, true); // set high priority
                    }
                    break;

                case IMAGE:
                case AUDIO:
                case TEXT:
                    break;
            }
        }
    }

    /**
     * Same as downloadIfNeeded(listener, false) with no listener.
     */
    public void downloadIfNeeded() {
        downloadIfNeeded(null);
    }

    public void downloadIfNeeded(StatusDownloaderListener listener) {
        downloadIfNeeded(listener, false);
    }

    /**
     * Does nothing once the status is ready or has no message. Otherwise it registers the listener
     * and asks the manager for permission before each video or image download.
     */
    public void downloadIfNeeded(StatusDownloaderListener listener, boolean highPriority) {
        if (!getIsReadyToShow()) {
            Cloud9Message msg = getMessage();

            if (msg != null) {
                MessageType msgType = msg.getMessageType();
                switch (msgType) {
                    case VIDEO:
                        // The listener is registered before the permission check, so it is
                        // attached even if a download for this status is already running.
                        Status24Manager.getInstance().addStatusListenerForStatus(this, listener);
                        // The download starts only when the manager returns true, so repeated
                        // calls do not start it twice.
                        if (Status24Manager.getInstance().statusWillStartDownload(this)) {
                            loadVideo((UploadableMessage) msg, highPriority);
                        }

                        break;
                    case IMAGE:
                        Status24Manager.getInstance().addStatusListenerForStatus(this, listener);
                        if (Status24Manager.getInstance().statusWillStartDownload(this)) {
                            if (msg instanceof StickerMessage) {
                                loadStickers(msg);
                            } else {
                                loadImage(msg);
                            }
                        }
                        break;
                    case AUDIO:
                    case TEXT:
                    default:
                        break;
                }

                // An attached song's preview is downloaded for any message type whose status is
                // not ready, at the same priority.
                ITunesSongEntry entry = msg.getSongEntry();
                if (entry != null) {
                    C9IMAudioDownloadManager.getInstance_2().download(Uri.parse(entry.mediaLink), null, null, highPriority);
                }

            }
        }
    }

    /**
     * Called after the server accepts a post. It stores the local media where the loaders expect
     * it, marks the status read, and rewrites the message and status under the ids from the IQ.
     */
    public void wasPostedWithIQ(Status24IQ iq, File uploadFile) {
        ContentResolver cr = App.getInstance().getContentResolver();
        Cloud9Message msg = getMessage();
        boolean canSave = false;
        // copied starts true, so types that copy nothing do not block readiness.
        boolean copied = true;

        MessageType msgType = msg.getMessageType();
        switch (msgType) {
            case VIDEO:
                // The video file is named from the remote URL, so it matches the path delete
                // computes from the message's media URI.
                File videoFile = Config.getFile(EncryptUtils.getFileNameFromUri(msg.getRemoteMediaURL()));
                if (!videoFile.exists()) {
                    try {
                        copied = FileUtils.copy(uploadFile, videoFile);
                        if (copied) {
                            uploadFile.delete();

                            msg.setLocalMediaUri(videoFile.getAbsolutePath());
                        }
                        // The row is still rewritten when the copy reports failure, but then the
                        // status is not marked ready and the upload file is kept.
                        canSave = true;
                    } catch (Exception ex) {
                        Log.e(TAG, "Error copying file", ex);
                    }
                } else {
                    canSave = true;
                }

                if (canSave && copied) {
                    this.setIsReadyToShow(true);
                }
                break;
            // Stickers, and images with no upload file, are saved without copying and without
            // becoming ready here.
            case IMAGE:
                canSave = true;

                if (msg.getWidgetType() != WidgetType.STICKER && uploadFile != null) {
                    canSave = false;

                    File imageFile = imageFileForMessage(msg);
                    if (!imageFile.exists()) {
                        try {
                            copied = FileUtils.copy(uploadFile, imageFile);
                            canSave = true;
                        } catch (Exception ex) {
                            Log.e(TAG, "Error copying file", ex);
                        }
                    } else {
                        canSave = true;
                    }

                    if (canSave && copied) {
                        this.setIsReadyToShow(true);
                        msg.setLocalMediaUri(Uri.fromFile(imageFile).toString());
                    }
                }
                break;

            // Text needs no media, so it is ready at once.
            case TEXT:
                this.setIsReadyToShow(true);
                canSave = true;
                break;
            // Audio is not saved here, so the row keeps its local ids.
            case AUDIO:
                canSave = false;
                break;
        }

        // Your own post counts as read. The date is set only when the creation time is positive.
        if (canSave) {
            this.setIsUnread(false);
            long c = this.getCreatedAt();
            if (c > 0) {
                msg.setDate(new Date(c));
            }

            // Replaces the local ids in both tables with those the server assigned.
            updateOnIqResult(cr, iq);
        }
    }

    /**
     * Moves the message and status rows from their local ids to the server's.
     */
    private void updateOnIqResult(ContentResolver cr, Status24IQ iq) {
        // The old ids are captured before the fields change, because the update where-clauses must
        // match the rows as they are stored now.
        long previousStatusId = this.getStatusId();

        Cloud9Message msg = this.getMessage();
        String previousStatusMessageId = msg.getPacketID();

        this.setStatusId(iq.getStatusId());
        this.setCreatedAt(iq.getPostTime());
        // Smack splits the recipient JID. Example: "user@host/res" gives the name "user" and the
        // server "host".
        this.setUsername(StringUtils.parseName(iq.getTo()));
        this.setServer(StringUtils.parseServer(iq.getTo()));

        msg.setPacketID(Long.toString(iq.getStatusId()));
        msg.setTo(iq.getTo());
        msg.setMessageState(MessageState.READED_BY_USER, null);

        // The message row is found by its old packet ID alone and receives the new packet ID,
        // recipient and read state.
        int messageUpdated = cr.update(Status24MessageContract.CONTENT_URI,
                msg.getSaveContentValues(),
                "packet_id =?",
                new String[] { previousStatusMessageId});

        Log.d(TAG, "Updated " + String.valueOf(messageUpdated) + " messages");

        ContentValues values = this.getContentValues();
        // The status row is matched by its previous status id together with the server just taken
        // from the IQ's recipient.
        int statusUpdated = cr.update(Status24Contract.CONTENT_URI,
                values,
                "status_id =?" + //
                        " AND server=?",
                new String[] { String.valueOf(previousStatusId), this.getServer()});

        Log.d(TAG, "Updated " + String.valueOf(statusUpdated) + " status");
    }

    /**
     * Copies the message's local media file into the status media directory
     * and points the message at the copy.
     */
    public void moveMessage() {
        // Only video and image messages are moved. Among them, only camera and gallery messages
        // with a local URI are copied; any other type is logged and left unchanged.
        Cloud9Message msg = this.getMessage();

        String messageDir;
        MessageType msgType = msg.getMessageType();
        switch (msgType) {
            case VIDEO:
                messageDir = Config.getStatusVideoDir().getAbsolutePath();
                break;
            case IMAGE:
                messageDir = Config.getStatusImagesDir().getAbsolutePath();
                break;
            default:
                Log.w(TAG, "Unexpected case value");
                return;
        }

        if (msg instanceof CameraMessage) {
            String path = ((CameraMessage) msg).getLocalMediaUri();

            if (path != null) {
                File file = new File(URI.create(path).getPath());
                String newFile = messageDir + "/" + file.getName();
                if (FileUtils.copy(file.getAbsolutePath(), newFile)) {
                    ((CameraMessage) msg).setLocalMediaUri(Uri.fromFile(new File(newFile)).toString());
                }

                // If the copy fails the message keeps its old URI, but it is set on the status
                // either way.
                this.setMessage(msg);
            }
        } else if (msg instanceof GalleryMessage) {
            String path = ((GalleryMessage) msg).getLocalMediaUri();

            if (path != null) {
                File file = new File(URI.create(path).getPath());
                String newFile = messageDir + "/" + file.getName();
                if (FileUtils.copy(file.getAbsolutePath(), newFile)) {
                    ((GalleryMessage) msg).setLocalMediaUri(Uri.fromFile(new File(newFile)).toString());
                }

                this.setMessage(msg);
            }
        } else {
            Log.e(TAG, "Unexpected message type");
        }
    }

    /**
     * Prepares a status you are about to post. It fills a missing username or server from your
     * account JID, marks the message as processing and ready, and sets the creation time.
     */
    public void prepareStatusToSave() {
        Cloud9Message m = this.getMessage();

        // Null and empty count the same. If either part is missing, both are replaced from the
        // account JID, and the message's from and to are set to it too.
        if (this.getUsername() == null || this.getServer() == null
                || "".equals(this.getUsername()) || "".equals(this.getServer())) {
            // Requires a logged-in account; getAccount returning null throws here.
            final String talkingWith = RegisterManager.getInstance().getAccount().getJid();

            m.setFrom(talkingWith);
            m.setTo(talkingWith);
            this.setUsername(StringUtils.parseName(talkingWith));

            this.setServer(StringUtils.parseServer(talkingWith));
        }

        // After the message is marked PROCESSING, the creation time is set in whole seconds, for
        // example 5999 ms becomes 5, and the status is marked ready.
        m.setMessageState(MessageState.PROCESSING, null);

        this.setMessage(m);

        // TODO set default values
        this.setCreatedAt(new Date().getTime() / 1000);
        this.setIsReadyToShow(true);
    }

    /**
     * Changes the status passed in, not this one: its message's from and to and its username and
     * server are set from your account JID.
     */
    public void setStatusToFromValues(Status24 status) {
        final String talkingWith = RegisterManager.getInstance().getAccount().getJid();

        status.getMessage().setFrom(talkingWith);
        status.getMessage().setTo(talkingWith);
        status.setUsername(StringUtils.parseName(talkingWith));

        status.setServer(StringUtils.parseServer(talkingWith));
    }

    /**
     * Returns every comment stored for this status, matched by status id and chat JID, in the
     * order the provider returns them.
     */
    public ArrayList<Status24Comments> loadCommentsFromStatus(ContentResolver cr) {
        ArrayList<Status24Comments> comments = new ArrayList<Status24Comments>();

        final Cursor cursor = cr.query(
                Status24CommentsContract.CONTENT_URI,
                null, // allColumns
                "status_id=? and "
                        + "status_jid=?",
                new String[] { String.valueOf(this.getStatusId()), this.getChatJID()},
                null);

        while (cursor.moveToNext()) {
            Status24Comments comment = Status24Comments.loadFromCursor(cursor);
            comments.add(comment);
        }

        cursor.close();

        return comments;
    }

    /**
     * Returns every like stored for this status, matched by status id and chat JID, in the order
     * the provider returns them.
     */
    public ArrayList<Status24Likes> loadLikesFromStatus(ContentResolver cr) {
        ArrayList<Status24Likes> likes = new ArrayList<Status24Likes>();

        final Cursor cursor = cr.query(
                Status24LikesContract.CONTENT_URI,
                null, // allColumns
                "status_id=? and "
                        + "status_jid=?",
                new String[] { String.valueOf(this.getStatusId()), this.getChatJID()},
                null);

        while (cursor.moveToNext()) {
            Status24Likes like = Status24Likes.loadFromCursor(cursor);
            likes.add(like);
        }
        cursor.close();

        return likes;
    }

    /**
     * Writes this instance's values over the row matching the given key, which may differ from
     * this status's own key. No row is inserted when none matches.
     */
    public void update(String statusId, String username, String server) {
        App.getInstance()
                .getContentResolver()
                .update(Status24Contract.CONTENT_URI,
                        this.getContentValues(),
                        "status_id =? AND "
                                + "username =? AND "
                                + "server =?",
                        new String[] { statusId, username, server});
    }
}
