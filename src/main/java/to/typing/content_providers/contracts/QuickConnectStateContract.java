/*
 * Holds only the quick_connect_state table name and a content URI whose path is md5 under the
 * provider authority.
 */
package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

public class QuickConnectStateContract implements BaseColumns{
	public static final Uri CONTENT_URI = Uri.parse("content://" + C9IMProvider.AUTHORITY + "/md5");
	public static final String TABLE_NAME = "quick_connect_state";
	
}
