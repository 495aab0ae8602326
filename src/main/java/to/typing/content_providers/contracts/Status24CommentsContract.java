package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

/**
 * Column names for status comments. The uri path "status24Comments" and the table name
 * "statusvqcomments" differ, so neither can be derived from the other.
 */
public class Status24CommentsContract implements BaseColumns {
	
	/** The content provider uri for the status comments table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + 
			C9IMProvider.AUTHORITY + "/status24Comments");
	
	/** The table name for the contract */
	public static final String TABLE_NAME = "statusvqcomments";
	
	/** The comment JID */
	public static final String COMMENT_JID = "comment_jid";
	
	/** The status JID */
	public static final String STATUS_JID = "status_jid";
	
	/** The comment text */
	public static final String COMMENT = "comment";
	
	/** The created at date */
	public static final String CREATED_AT = "created_at";
	
	/** The status id */
	public static final String STATUS_ID = "status_id";
	
	/** The comment id */
	public static final String COMMENT_ID = "comment_id";
	
	/** The version when fetched */
	public static final String VERSION = "version";
}
