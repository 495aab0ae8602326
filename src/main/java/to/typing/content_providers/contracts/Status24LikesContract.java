package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

/**
 * Column names for status likes. The uri path "status24Likes" and the table name "statusvqlikes"
 * differ. STATUS_ID and STATUS_JID tie each like to its status.
 */
public class Status24LikesContract implements BaseColumns {

	/** The content provider uri for the status likes table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + C9IMProvider.AUTHORITY + "/status24Likes");

	/** The table name for the contract */
	public static final String TABLE_NAME = "statusvqlikes";

	/** The like JID */
	public static final String LIKE_JID = "like_jid";

	/** The status JID */
	public static final String STATUS_JID = "status_jid";

	/** The created at date */
	public static final String CREATED_AT = "created_at";

	/** The like id */
	public static final String LIKE_ID = "like_id";

	/** The status id */
	public static final String STATUS_ID = "status_id";

	/** The version when fetched */
	public static final String VERSION = "version";
	
}
