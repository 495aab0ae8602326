package to.typing.content_providers.contracts;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.Log;
import to.typing.content_providers.C9IMProvider;

/**
 * Database scheme for chats
 */
public class ChatContract implements BaseColumns{

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private ChatContract() {
    }

    public static final Uri CONTENT_URI = Uri.parse("content://" + C9IMProvider.AUTHORITY + "/chats");
    public static final String TABLE_NAME = "chat";

    /**
     * Each _idx is the column's position in DATABASE_CREATE, with _ID at 0. It is also the 1-based
     * bind position in getInsertSqlString. Adding or reordering a column means changing the create
     * statement, these indexes and the insert string together.
     */
    public static final String CHAT_WITH_JID = "chat_with";
    public static final int CHAT_WITH_JID_idx = 1;

    public static final String CHAT_WITH_PHONE = "chat_phone_number";
    public static final int CHAT_WITH_PHONE_idx = 2;

    public static final String LAST_PACKET_ID = "last_packet_id";
    public static final int LAST_PACKET_ID_idx = 3;

    public static final String LAST_MESSAGE_DATE = "last_message_date";
    public static final int LAST_MESSAGE_DATE_idx = 4;

    public static final String UNREAD_MESSAGE_COUNT = "unread_message_count";
    public static final int UNREAD_MESSAGE_COUNT_idx = 5;

    public static final String IS_OPENED = "is_open";
    public static final int IS_OPENED_idx = 6;

    public static final String IS_ACTIVE = "is_active";
    public static final int IS_ACTIVE_idx = 7;

    public static final String IS_MUC = "is_muc";
    public static final int IS_MUC_idx = 8;

    public static final String IS_SMS_ONLY = "is_sms_only";
    public static final int IS_SMS_ONLY_idx = 9;

    public static final String MUC_SUBJECT = "muc_subject";
    public static final int MUC_SUBJECT_idx = 10;

    public static final String MUC_USERS = "muc_users";
    public static final int MUC_USERS_idx = 11;
    
    /**
     * This column has no _idx constant. By DATABASE_CREATE order it is column 12 and the twelfth
     * insert placeholder.
     */
    public static final String IS_MUTED = "is_muted";
    
    private static final String TAG = null;

    // update the last_packet_id when a new message it's received
    private static String UPDATE_LAST_PACKET_QUERY = "update chat set " +
        " last_packet_id = new.packet_id " + 
        " where new.chat_with_jid=chat_with" +
        " and new.is_my_message=0;";

    /**
     * Because of "if not exists", onCreate can run against a database that already has the table.
     * MUC_USERS defaults to the text [].
     */
    private static final String DATABASE_CREATE = "create table if not exists "
        + TABLE_NAME + "(" 
        + _ID + " integer primary key autoincrement, "
        + CHAT_WITH_JID + " TEXT,"
        + CHAT_WITH_PHONE + " TEXT,"
        + LAST_PACKET_ID + " TEXT ,"
        + LAST_MESSAGE_DATE + " TIMESTAMP,"
        + UNREAD_MESSAGE_COUNT + " integer DEFAULT 0,"
        + IS_OPENED + " BOOLEAN DEFAULT 1,"
        + IS_ACTIVE + " BOOLEAN DEFAULT 0,"
        + IS_MUC + " BOOLEAN,"
        + IS_SMS_ONLY + " BOOLEAN DEFAULT 0,"
        + MUC_SUBJECT + " TEXT,"
        + MUC_USERS + " TEXT DEFAULT \"[]\","
        + IS_MUTED + " BOOLEAN DEFAULT 0"
        + ");";

    /**
     * This recounts from scratch rather than incrementing. A message counts as unread only when it
     * is not READED_BY_USER, has count_as_viewed = 0 and has is_my_message = 0. Note that
     * chat.chat_with is matched against message.chat_with_jid.
     */
    private static final String UPDATE_TRIGGER_QUERY = "update "
        + TABLE_NAME
        + " SET "
        + UNREAD_MESSAGE_COUNT
        + "= (select count(*) from " + MessageContract.TABLE_NAME + "  WHERE " 
            + MessageContract.CHAT_WITH_JID + "=" + TABLE_NAME+"." + CHAT_WITH_JID 
            + " and (" + MessageContract.MESSAGE_STATE + " != \"READED_BY_USER\") "
            + " AND(" + MessageContract.COUNT_AS_VIEWED + " = 0) AND " 
            + MessageContract.IS_MY_MESSAGE + "=0) " 
        + "WHERE " + TABLE_NAME +".chat_with = new." + MessageContract.CHAT_WITH_JID + ";";
        
    /**
     * Used after a delete, so the removed row is reached through old. This count has no
     * message_state test.
     */
    private static final String UPDATE_TRIGGER_QUERY_END = "update "
        + TABLE_NAME
        + " SET "
        + UNREAD_MESSAGE_COUNT
        + "= (select count(*) from " + MessageContract.TABLE_NAME + "  WHERE " 
            + MessageContract.CHAT_WITH_JID + "=" + TABLE_NAME+"." + CHAT_WITH_JID 
            + "  AND(" + MessageContract.COUNT_AS_VIEWED + " = 0) AND " 
            + MessageContract.IS_MY_MESSAGE + "=0) " 
        + "where " + TABLE_NAME +".chat_with = old." + MessageContract.CHAT_WITH_JID + ";";

    /**
     * Fires only when count_as_viewed is written. Changing message_state alone does not trigger a
     * recount.
     */
    private static final String CREATE_TRIGGER_UPDATE = "CREATE TRIGGER "
        + " if not exists " 
        + " update_chat_count_update AFTER UPDATE OF " 
        + MessageContract.COUNT_AS_VIEWED + " ON " 
        + MessageContract.TABLE_NAME + " BEGIN" + " "
        + UPDATE_TRIGGER_QUERY
        + "END; ";
    
    /**
     * Runs two statements for each inserted message: the recount, then last_packet_id. Only
     * incoming messages (is_my_message = 0) change last_packet_id.
     */
    private static final String CREATE_TRIGGER_INSERT = "CREATE TRIGGER "
        + " if not exists " 
        + " update_chat_count_insert AFTER INSERT ON " 
        + MessageContract.TABLE_NAME + " BEGIN" + " "
        + UPDATE_TRIGGER_QUERY
        + UPDATE_LAST_PACKET_QUERY 
        + "END;";
    
    private static final String CREATE_TRIGGER_DELETE = "CREATE TRIGGER "
    + " if not exists " 
    + " update_chat_count_delete AFTER DELETE  ON " 
    + MessageContract.TABLE_NAME + " BEGIN" + " "
    + UPDATE_TRIGGER_QUERY_END
    + " END; ";


    /**
     * Creates the chat table and its triggers.
     * @param database the database
     */ 
    public static void onCreate(SQLiteDatabase database) {
        // The triggers are declared ON the message table, so that table must already exist;
        // otherwise CREATE TRIGGER fails.
        database.execSQL(DATABASE_CREATE);
        database.execSQL(CREATE_TRIGGER_UPDATE);
        database.execSQL(CREATE_TRIGGER_INSERT);
        database.execSQL(CREATE_TRIGGER_DELETE);
    }
    
    public static void onDelete(SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // The triggers belong to the message table, so dropping chat does not remove them. Each
        // one is dropped here by name.
        database.execSQL("DROP TRIGGER IF EXISTS [update_chat_count_update]");
        database.execSQL("DROP TRIGGER IF EXISTS update_chat_count_delete;");
        database.execSQL("DROP TRIGGER IF EXISTS update_chat_count_insert;");
    }

    /**
     * Any version below 7 loses all chat rows and is rebuilt. From 7 on nothing changes, and
     * newVersion is only logged.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 7) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion 
                    + ", which will destroy all old data");
            onDelete(db);
            onCreate(db);
        } else {
            Log.d(TAG, "Nothing to upgrade in database yet");
        }
    }

    /**
     * Placeholder n binds to the column whose _idx is n, e.g. IS_MUTED binds at 12.
     */
    static String getInsertSqlString() {
        return "INSERT INTO " + TABLE_NAME +  
            " (" + 
            CHAT_WITH_JID + "," + 
            CHAT_WITH_PHONE + "," + 
            LAST_PACKET_ID + "," + 
            LAST_MESSAGE_DATE + "," + 
            UNREAD_MESSAGE_COUNT + "," +
            IS_OPENED + "," + 
            IS_ACTIVE + "," +
            IS_MUC + "," +
            IS_SMS_ONLY + "," +
            MUC_SUBJECT + "," +
            MUC_USERS + "," + 
            IS_MUTED + 
            ")  VALUES (?,?,?,?,?,?,?,?,?,?,?,?);";
        
    }

}
