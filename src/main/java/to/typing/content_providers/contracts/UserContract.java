package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

/**
 * Column names for users. Several constants differ from their column strings: IS_BLOCKED is
 * "blocked", IS_CONTACT is "contact", FACEBOOK_ID is "fb_id", and PHONE_NUMBERS is "phone_number".
 * PHONE_NUMBERS holds every number in one comma-separated string, so split it on read. VERSION
 * records the last query this user appeared in, so older values mark rows missing from later
 * results.
 */
public class UserContract implements BaseColumns {

	/** Private constructor. This class cannot be instantiated */
	private UserContract() {
	}

	/** The content uri for the provider */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ C9IMProvider.AUTHORITY + "/users");

	/** The name of the table for the provider */
	public static final String TABLE_NAME = "user";

	/** The user name of the user */
	public static final String USERNAME = "username";

	/** The real name of the user */
	public static final String REAL_NAME = "realname";

	/** The user jid representation */
	public static final String JID = "jid";

	/** The user status message */
	public static final String STATUS_MSG = "status_message";

	/** The user culture */
	public static final String CULTURE = "culture";

	/** True if the user is available */
	public static final String AVAILABLE = "available";

	/** True if user is online */
	public static final String ONLINE = "online";

	/** The user theme selection */
	public static final String THEME = "theme";

	/** True if the user is blocked */
	public static final String IS_BLOCKED = "blocked";
	
	/** True if the user is contact */
	public static final String IS_CONTACT = "contact";
	
	/** True if is cloud */
	public static final String IS_PRIVATE_CLOUD = "private_cloud";
	
	/** True if its a new contact */
	public static final String IS_NEW_CONTACT = "new_contact";
	
	/** Has image favorites */
	public static final String HAS_IMAGE_FAVORITES = "has_image_favorites";
	
	/** Has video favorites */
	public static final String HAS_VIDEO_FAVORITES = "has_video_favorites";
	
	/** The link to the photo */
	public static final String PHOTO = "photo";

	/** The version of the last time this user appeared in a query results */
	public static final String VERSION = "version";
	
	/** The users bio */
	public static final String BIO = "bio";
	
	/** The users pin */
	public static final String PIN = "pin";
	
	/** The users birthdate */
	public static final String BIRTHDATE = "birthdate";
	
	/** The users gender */
	public static final String GENDER = "gender";
	
	/** The users facebook id */
	public static final String FACEBOOK_ID = "fb_id";
	
	/** Phone numbers coma separated */
	public static final String PHONE_NUMBERS = "phone_number";
	
	/** True if the user is a typing user */
	public static final String IS_TYPING_USER = "is_typing_user";

}
