/*
 * Names the momentsfe table, the columns a moment row stores, and a content URI under the provider
 * authority; _ID and _COUNT come from BaseColumns.
 */
package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

public class MomentsContract implements BaseColumns{
    public static final Uri CONTENT_URI = Uri.parse("content://" + C9IMProvider.AUTHORITY + "/memories");

    public static final String TABLE_NAME = "momentsfe"; 
    /**
     * The stored column is moments_id, with an s, though the constant is MOMENT_ID.
     */
    public static final String MOMENT_ID = "moments_id";
    public static final String TYPE = "type";
    public static final String URL = "url";
    public static final String SERVER = "server";
    public static final String USERNAME = "username";
    public static final String CREATED_AT = "created_at";
    public static final String PREVIEW_PATH = "preview_path";
}
