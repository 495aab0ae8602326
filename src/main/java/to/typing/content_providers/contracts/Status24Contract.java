package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

/**
 * Column names for statuses. The uri path "status24" and the table name "statusvq" differ. Some
 * constants differ from their column strings: EXPIRES_IN is stored as "time_to_live" and
 * MEDIA_DATA as "mediaData". Use the constants, not literals. The likes and comments versions pair
 * with the VERSION columns of the likes and comments tables.
 */
public class Status24Contract implements BaseColumns {
	
	/** The content provider uri for the status table */
	public static final Uri CONTENT_URI = Uri.parse("content://" + 
			C9IMProvider.AUTHORITY + "/status24");
	
	/** The table name for the contract */
	public static final String TABLE_NAME = "statusvq";
	
	/** The status id */
	public static final String STATUS_ID = "status_id";
		
	/** The created at date */
	public static final String CREATED_AT = "created_at";
	
	/** The status media data */
	public static final String MEDIA_DATA = "mediaData";
	
	/** The status text message */
	public static final String MESSAGE = "message";
	
	/** The expires at date */
	public static final String EXPIRES_AT = "expires_at";
	
	/** The username */
	public static final String USERNAME = "username";
	
	/** The server */
	public static final String SERVER = "server";
	
	/** True when ready to show */
	public static final String READY_TO_SHOW = "ready_to_show";
	
	/** True when comments are ready to show */
	public static final String COMMENTS_READY = "comments_ready";
	
	/** True when likes are ready */
	public static final String LIKES_READY = "likes_ready";
	
	/** The likes count */
	public static final String LIKES_COUNT = "likes_count";
	
	/** The seconds to live */
	public static final String EXPIRES_IN = "time_to_live";
	
	/** True when can unlike */
	public static final String LIKED_BY_ME = "liked_by_me";
	
	/** Comments count */
	public static final String COMMENTS_COUNT = "comments_count";
	
	/** The likes version */
	public static final String LIKES_VERSION = "likes_version";
	
	/** The comments version */
	public static final String COMMENTS_VERSION = "comments_version";
	
	/** Boolean to know if the status is unread or not */
	public static final String UNREAD = "unread";

}
