package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

/**
 * Column names for status chat messages. CHAT_WITH_JID is filled locally: it is the TO jid for my
 * own messages, otherwise the FROM jid. LOCAL_PARAMS is only read when sending and is not stored
 * as a column. CREATED_AT holds the server date, or the device date when the server gives none.
 */
public class Status24MessageContract implements BaseColumns {
	
	/**
	 * The content uri of the table status messages
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + 
			C9IMProvider.AUTHORITY + "/status_messages");
	
	/**
	 * The name of the table to retrieve message information
	 */
	public static final String TABLE_NAME = "status_message";
	
	/**
	 * The generated packet id for the row
	 */
	public static final String PACKET_ID = "packet_id";
	
	/**
	 * The to user
	 */
	public static final String TO = "to_jid";
	
	/**
	 * Who send the message
	 */
	public static final String FROM = "from_jid";
	
	/**
	 * The packet type
	 */
	public static final String TYPE = "type";
	
	/**
	 * The message itself
	 */
	public static final String BODY = "body";
	
	/**
	 * The date the message was created at on the server (or if not present on the device cut)
	 */
	public static final String CREATED_AT = "created_at";
	
	/**
	 * The state of the message
	 */
	public static final String MESSAGE_STATE = "message_state";
	
	/**
	 * The chat_with_jid this message chat with. If this is my message, it is the TO Jid, otherwise it is the FROM jid.
	 * This is a locally created column
	 */
	public static final String CHAT_WITH_JID = "chat_with_jid";
	
	/** Message has errors */
	public static final String MESSAGE_ERROR = "error_msg";
	
	/**
	 * Not a database column. This column is only taken into account when
	 * sending a chat message. It specifies the actions this new message
	 * will perform
	 */
	public static final String LOCAL_PARAMS = "local_params";
	
	/** True if it should count as viewed in the transition between conversations */
	public static final String COUNT_AS_VIEWED = "count_as_viewed";
	
	/** True if is my message */
	public static final String IS_MY_MESSAGE = "is_my_message";
	
	/** Is widget extension */
	public static final String WIDGET_EXTENSION = "widget_extension";
}
