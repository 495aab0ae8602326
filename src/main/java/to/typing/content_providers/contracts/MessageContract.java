/*
 * Describes the message table: its content URI, table name, each column name with a matching
 * position, and a ready INSERT statement. Each _idx value is the 1-based position of its column in
 * the INSERT column list, so the same number picks the matching ? placeholder.
 */
package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

/**
 * Database scheme for messages
 */
public class MessageContract implements BaseColumns{

    public static final Uri CONTENT_URI = Uri.parse("content://" + C9IMProvider.AUTHORITY + "/messages");
    public static final String TABLE_NAME = "message"; 

    public static final String CHAT_WITH_JID = "chat_with_jid";
    /**
     * Position 1 is the first column and the first placeholder of NORMAL_MESSAGES_DATABASE_INSERT;
     * the _id column is not in that list, so no index is given for it.
     */
    public static final int CHAT_WITH_JID_idx = 1;

    public static final String CHAT_WITH_PHONE = "chat_with_phone";
    public static final int CHAT_WITH_PHONE_idx = 2;

    public static final String IS_MY_MESSAGE = "is_my_message";
    public static final int IS_MY_MESSAGE_idx = 3;

    public static final String IS_MUC_MESSAGE = "is_muc_message";
    public static final int IS_MUC_MESSAGE_idx = 4;

    public static final String IS_SMS_MESSAGE = "is_sms_message";
    public static final int IS_SMS_MESSAGE_idx = 5;

    public static final String FROM = "from_jid";
    public static final int FROM_idx = 6;

    public static final String TO = "to_jid";
    public static final int TO_idx = 7;

    public static final String BODY = "body";
    public static final int BODY_idx = 8;

    public static final String PACKET_ID = "packet_id";
    public static final int PACKET_ID_idx = 9;

    public static final String MESSAGE_STATE = "message_state";
    public static final int MESSAGE_STATE_idx = 10;

    public static final String COUNT_AS_VIEWED = "count_as_viewed";
    public static final int COUNT_AS_VIEWED_idx = 11;

    public static final String TYPE = "type";
    public static final int TYPE_idx = 12;

    public static final String IS_HISTORY = "is_history";
    public static final int IS_HISTORY_idx = 13;

    public static final String CREATED_AT = "created_at";
    public static final int CREATED_AT_idx = 14;

    public static final String MESSAGE_ERROR = "error_msg";
    public static final int MESSAGE_ERROR_idx = 15;

    public static final String WIDGET_EXTENSION = "widget_extension";
    public static final int WIDGET_EXTENSION_idx = 16;
    public static final String LOCAL_PARAMS = "local_params";
    public static final int LOCAL_PARAMS_idx = 17;

    /**
     * Lists 17 columns and 17 placeholders in the order of the _idx constants; for example,
     * created_at is the 14th column, so CREATED_AT_idx is 14. A new column must extend the column
     * list, the placeholders and the indices together, or values bind to the wrong column.
     */
    public static final String NORMAL_MESSAGES_DATABASE_INSERT = "INSERT INTO " 
        + TABLE_NAME + " (chat_with_jid,chat_with_phone,is_my_message,is_muc_message," +
                "is_sms_message,from_jid,to_jid,body,packet_id,message_state,count_as_viewed,type," +
                "is_history,created_at,error_msg,widget_extension,local_params)" +
                "  " + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
}
