/*
 * Names the invites table, its content URI under the provider authority, and its columns;
 * COLUMN_ID holds the same "_id" name that BaseColumns supplies as _ID.
 */
package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

public class InvitesContract implements BaseColumns{
    public static final Uri CONTENT_URI = Uri.parse("content://" + C9IMProvider.AUTHORITY + "/invites");

    public static final String TABLE_NAME = "invites"; 
    public static final String COLUMN_ID = "_id";
    
    public static final String COL_INVITED = "invited";    
    public static final String COL_LIST_VERSION = "version";
}
