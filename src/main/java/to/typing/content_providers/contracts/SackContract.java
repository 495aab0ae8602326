package to.typing.content_providers.contracts;

import android.net.Uri;

import to.typing.content_providers.C9IMProvider;

/**
 * Holder for the two tables of messages and packets that wait for acknowledgement. They share one
 * set of columns.
 */
public class SackContract {
	
	/**
	 * Inherits every MessageContract column name and adds retry count, sent date and acknowledged
	 * flag. Both nested tables therefore have identical column names.
	 */
	private static class SackBaseColumns extends MessageContract {
		
		/** Number of message retries */
		public static final String COLUMN_NUM_RETRIES = "num_retries";
		
		/** Sent date */
		public static final String COLUMN_SENT_DATE = "sent_date";
		
		/** True if acknowledged */
		public static final String COLUMN_WAS_SACKED = "was_sacked";
	}
	
	/**
	 * Messages table. It has the same columns as SackPacket and differs only in uri and table
	 * name.
	 */
	public static class SackMessage extends SackBaseColumns {
		
		/**
		 * The content uri of the sackable message queue
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + 
				C9IMProvider.AUTHORITY + "/sack_message_queue");
		
		/**
		 * The name of the table of sackable messages
		 */
		public static final String TABLE_NAME = "sackable_message";		
	}
	
	public static class SackPacket extends SackBaseColumns {
		
		/**
		 * The content uri of the sackable packets
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + 
				C9IMProvider.AUTHORITY + "/sack_packet");
		
		/**
		 * The name of the table of sackable packets
		 */
		public static final String TABLE_NAME = "sackable_packet";
		
	}
	
	/**
	 * Private constructor. This class cannot be instantiated
	 */
	private SackContract() {}
}
