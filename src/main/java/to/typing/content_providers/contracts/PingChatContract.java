package to.typing.content_providers.contracts;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.Log;
import to.typing.content_providers.C9IMProvider;

/**
 * Database scheme for pings
 */
public class PingChatContract implements BaseColumns {

    private PingChatContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://" + C9IMProvider.AUTHORITY + "/pings");
    public static final String TABLE_NAME = "ping_chat";

    public static final String CHAT_WITH_JID = "chat_with";
    public static final String LAST_PACKET_ID = "last_packet_id";
    public static final String LAST_MESSAGE_ACTIVITY_DATE = "last_message_activity_date";
    public static final String LAST_MESSAGE_RECEIVED_DATE = "last_message_received_date";
    public static final String UNREAD_MESSAGE_COUNT = "unread_message_count";
    public static final String IS_OPENED = "is_open";
    /**
     * Private, unlike the other column names; only DATABASE_CREATE in this class uses it.
     */
    private static final String IS_ACTIVE = "is_active";
    
    private static final String TAG = null;

    // update the last_packet_id when a new message it's received
    private static String UPDATE_LAST_PACKET_QUERY = "update " + TABLE_NAME  +
        " set " +
        " last_packet_id = new.packet_id " + 
        " where new.chat_with_jid=chat_with" +
        " and new.is_my_message=0;";

    /**
     * chat_with is NOT NULL here, unlike in ChatContract, so an insert without it fails.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
        + TABLE_NAME + "(" 
        + _ID + " integer primary key autoincrement, "
        + CHAT_WITH_JID + " TEXT NOT NULL,"
        + LAST_PACKET_ID + " TEXT ,"
        + LAST_MESSAGE_ACTIVITY_DATE + " TIMESTAMP,"
        + LAST_MESSAGE_RECEIVED_DATE + " TIMESTAMP,"
        + UNREAD_MESSAGE_COUNT + " integer DEFAULT 0,"
        + IS_OPENED + " BOOLEAN DEFAULT 1,"
        + IS_ACTIVE + " BOOLEAN DEFAULT 0"
        + ");";

    /**
     * Recounts from scratch. A row counts only when it is not READED_BY_USER, has count_as_viewed
     * = 0 and has is_my_message = 0.
     */
    private static final String UPDATE_TRIGGER_QUERY = "update "
        + TABLE_NAME
        + " SET "
        + UNREAD_MESSAGE_COUNT
        + "= (select count(*) from " + PingMessageContract.TABLE_NAME + " WHERE " 
            + PingMessageContract.CHAT_WITH_JID + "=" + TABLE_NAME+"." + CHAT_WITH_JID 
            + " and (" + PingMessageContract.MESSAGE_STATE + " != \"READED_BY_USER\") "
            + " AND(" + PingMessageContract.COUNT_AS_VIEWED + " = 0) AND " 
            + MessageContract.IS_MY_MESSAGE + "=0) " 
        + "WHERE " + TABLE_NAME +".chat_with = new." + PingMessageContract.CHAT_WITH_JID + ";";
        
    /**
     * Used after a delete through old. Unlike the query above, it has no message_state test.
     */
    private static final String UPDATE_TRIGGER_QUERY_END = "update "
        + TABLE_NAME
        + " SET "
        + UNREAD_MESSAGE_COUNT
        + "= (select count(*) from " + PingMessageContract.TABLE_NAME + " WHERE " 
            + PingMessageContract.CHAT_WITH_JID + "=" + TABLE_NAME+"." + CHAT_WITH_JID 
            + "  AND(" + PingMessageContract.COUNT_AS_VIEWED + " = 0) AND " 
            + MessageContract.IS_MY_MESSAGE + "=0) " 
        + "where " + TABLE_NAME +".chat_with = old." + PingMessageContract.CHAT_WITH_JID + ";";

    /**
     * The update_ping_ prefix keeps these names distinct from ChatContract's update_chat_
     * triggers. With "if not exists", a shared name would silently skip creating one of them.
     */
    private static final String CREATE_TRIGGER_UPDATE = "CREATE TRIGGER "
        + " if not exists " 
        + " update_ping_count_update AFTER UPDATE OF " 
        + PingMessageContract.COUNT_AS_VIEWED + " ON " 
        + MessageContract.TABLE_NAME + " BEGIN" + " "
        + UPDATE_TRIGGER_QUERY
        + "END; ";
    
    private static final String CREATE_TRIGGER_INSERT = "CREATE TRIGGER "
        + " if not exists " 
        + " update_ping_count_insert AFTER INSERT ON " 
        + MessageContract.TABLE_NAME + " BEGIN" + " "
        + UPDATE_TRIGGER_QUERY
        + UPDATE_LAST_PACKET_QUERY 
        + "END;";
    
    private static final String CREATE_TRIGGER_DELETE = "CREATE TRIGGER "
    + " if not exists " 
    + " update_ping_count_delete AFTER DELETE  ON " 
    + MessageContract.TABLE_NAME + " BEGIN" + " "
    + UPDATE_TRIGGER_QUERY_END
    + " END; ";
    

    /**
     * Creates the ping chat table and its triggers.
     * @param database the database
     */
    public static void onCreate(SQLiteDatabase database) {
        // The table is created before the triggers, and the table the triggers are ON must already
        // exist.
        database.execSQL(DATABASE_CREATE);
        database.execSQL(CREATE_TRIGGER_UPDATE);
        database.execSQL(CREATE_TRIGGER_INSERT);
        database.execSQL(CREATE_TRIGGER_DELETE);
    }


    /**
     * Below version 7 this drops the table and all three triggers by name, since triggers are not
     * removed with this table, then recreates them. Version 7 and later are left untouched.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 7) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion 
                    + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            db.execSQL("DROP TRIGGER IF EXISTS [update_ping_count_update]");
            db.execSQL("DROP TRIGGER IF EXISTS update_ping_count_delete;");
            db.execSQL("DROP TRIGGER IF EXISTS update_ping_count_insert;");
            onCreate(db);
        } else {
            Log.d(TAG, "Nothing to upgrade in database yet");
        }
    }

}
