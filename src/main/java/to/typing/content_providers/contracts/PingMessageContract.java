/*
 * Describes the ping_message table and its content URI with path ping_messages. Its column names
 * reuse the strings MessageContract uses for the shared fields, but it has no chat_with_phone,
 * is_muc_message, is_sms_message or is_history columns, and no position constants or insert
 * statement.
 */
package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

/**
 * Database scheme for ping messages
 */
public class PingMessageContract implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://" + C9IMProvider.AUTHORITY + "/ping_messages");
    public static final String TABLE_NAME = "ping_message"; 

    public static final String CHAT_WITH_JID = "chat_with_jid";
    public static final String IS_MY_MESSAGE = "is_my_message";
    /**
     * Sender and recipient are stored as from_jid and to_jid.
     */
    public static final String FROM = "from_jid";
    public static final String TO = "to_jid";
    public static final String BODY = "body";
    public static final String PACKET_ID = "packet_id";
    public static final String MESSAGE_STATE = "message_state";
    public static final String COUNT_AS_VIEWED = "count_as_viewed";
    public static final String TYPE = "type";
    public static final String CREATED_AT = "created_at";
    public static final String MESSAGE_ERROR = "error_msg";
    public static final String WIDGET_EXTENSION = "widget_extension";
    public static final String LOCAL_PARAMS = "local_params";

}
