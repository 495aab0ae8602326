/*
 * Names the memories table, its content URI under the provider authority with path memories, and
 * the columns each memory row uses; _ID and _COUNT come from BaseColumns.
 */
package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

public class MemoriesContract implements BaseColumns{
    public static final Uri CONTENT_URI = Uri.parse("content://" + C9IMProvider.AUTHORITY + "/memories");

    public static final String TABLE_NAME = "memories"; 
    public static final String MEMORY_ID = "memory_id";
    public static final String TYPE = "type";
    public static final String URL = "url";
    /**
     * The stored column is textmemory, not text, so queries must go through this constant.
     */
    public static final String TEXT = "textmemory";
    public static final String EXTRA = "extra";
    public static final String SOURCEUI = "sourceui";
    public static final String THUMBURL = "thumburl";
    public static final String ORIGINUSER = "originuser";
    public static final String DESTINATIONUSER = "destinationuser";
    public static final String DATE = "date";
}
