package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.Config;

/**
 * The Class BingCloudContract.
 */
public class BingCloudContract
{

    /**
     * AUTHORITY_URI is computed from this field once, when the class loads. Assigning a new value
     * here afterwards leaves AUTHORITY_URI, and every URI built from it, unchanged.
     */
    public static String AUTHORITY = Config.CLOUD_PROVIDER_AUTHORITY;
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The Class BingColumns.
     */
    public static class BingColumns implements BaseColumns{
        /** The Constant THUMB_URL. */
        public static final String THUMB_URL = "thumb_url";
       
        /** The Constant IMAGE_FILESIZE. */
        public static final String IMAGE_FILESIZE = "image_file_size";
        
        /** The Constant IMAGE_HEIGHT. */
        public static final String IMAGE_HEIGHT = "image_height";
        
        /** The Constant IMAGE_WIDTH. */
        public static final String IMAGE_WIDTH = "image_width";
        
        /** The Constant IMAGE_URL. */
        public static final String IMAGE_URL = "image_url";
        
        /** The Constant ORDER. */
        public static final String ORDER = "_order";
    }


    /**
     * Unlike the other Bing classes this one does not extend BingColumns. It has no image columns
     * and only gets _ID and _COUNT from BaseColumns.
     */
    public static class BingTopsFavInfo implements BaseColumns{
        public static final String TABLE_NAME = "bing_info";
        public static final String JID = "jid";
        public static final String FAVORITES_VERSION = "favs_version";
        public static final String FAVORITES_TOTAL = "favs_total";
        /**
         * The value has an upper-case V. SQLite column names are case-insensitive, so SQL written
         * with tops_version still refers to this column.
         */
        public static final String TOPS_VERSION = "tops_Version";
        public static final String TOPS_TOTAL = "tops_total";
        /**
         * Here the path segment is the same string as TABLE_NAME.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "bing_info");
    }
    /**
     * The Class BingSuggestions.
     */
    public static class BingSuggestions implements BaseColumns{
        
        /** The Constant SUGGESTION. */
        public static final String SUGGESTION = "suggestion";
        
        /** The Constant TABLE_NAME. */
        public static final String TABLE_NAME = "bing_suggestions";
        
        /** The bing_suggestions_list. */
        public static String[] BING_SUGGESTIONS_LIST = new String[]{ 
            "like a boss"
            ,"miss ui love you"
            ,"angry"
            ,"sorry"
            ,"please"
            ,"coffee"
            ,"it's friday"
            ,"surprise"
            ,"smile"
            ,"good luck"
            ,"good morning"
            ,"good night"
            ,"hello"
            ,"goodbye"
            ,"i'm fabulous"
            ,"get lost"
            ,"help me"
            ,"tired"
            ,"awesome"
            ,"be happy"
            ,"sad"
        };
        
        /** The Constant CONTENT_URI. */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "bing_suggestions");
        
    }
    
    
    /**
     * The Class BingSearchInfo.
     */
    public static class BingSearchInfo implements BaseColumns{
        
        /** The Constant TABLE_NAME. */
        public static final String TABLE_NAME = "bing_search_info";
        
        /** The Constant KEYWORD. */
        public static final String KEYWORD = "search";
        
        /** The Constant FILTER. */
        public static final String FILTER = "filter";
        
        /** The Constant CONTENT_URI. */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "bing_search_info");
        
        /** The Constant FILTER_ALL. */
        public static final int FILTER_ALL = 0;
        
        /** The Constant FILTER_9GAG. */
        public static final int FILTER_9GAG = 1;
        
        /** The Constant FILTER_CHEEZ_BURGER. */
        public static final int FILTER_CHEEZ_BURGER = 2;
        
        /** The Constant FILTER_MEME. */
        public static final int FILTER_MEME = 3;
        
        /** The Constant FILTER_THUMBLR. */
        public static final int FILTER_THUMBLR = 4;
        
        /** The Constant FILTER_WEHEARTIT. */
        public static final int FILTER_WEHEARTIT = 5;
        
        /** The Constant FILTER_PINTEREST. */
        public static final int FILTER_PINTEREST = 6;
        
        /** The Constant FILTER_LOLCAT. */
        public static final int FILTER_LOLCAT = 7;
        
        /** The Constant FILTER_LOGDOG. */
        public static final int FILTER_LOGDOG = 8;
        
    }
    
    /**
     * The Class BingFavorites.
     */
    public static class BingFavorites extends BingColumns{
        
        /** The Constant JID. */
        public static final String JID = "jid";
        
        /** The Constant TABLE_FAVORITES. */
        public static final String TABLE_FAVORITES = "bing_favorites";
        
        /** The Constant TABLE_BING_FAVORITES_COPY. */
        public static final String TABLE_BING_FAVORITES_COPY = "bing_favorites_copy";
        
        /** The Constant FAVORITES_URI. */
        public static final Uri FAVORITES_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_FAVORITES);
        
        /** The Constant FAVORITES_COPY_URI. */
        public static final Uri FAVORITES_COPY_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_BING_FAVORITES_COPY);
        
        /** The Constant FAVORITES_COPY_URI_COPY_FAVS. */
        public static final Uri FAVORITES_COPY_URI_COPY_FAVS = Uri.withAppendedPath(AUTHORITY_URI, "bing_copy_all_favorites");
    }
    
    /**
     * The Class BingSearchEntry.
     */
    public static class BingSearchEntry extends BingColumns{
        
        /** The Constant TABLE_NAME. */
        public static final String TABLE_NAME = "bing_search";
        
        /** The Constant FILTER. */
        public static final String FILTER = "filter";
        
        /** The Constant CONTENT_URI. */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "bing_search_entries");
    }
    
    /**
     * The Class BingTops.
     */
    public static class BingTops extends BingColumns{
        
        /** The Constant TABLE_TOPS. */
        public static final String TABLE_TOPS = "bing_tops";
        
        /** The Constant FEATURED_URI. */
        public static final Uri FEATURED_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_TOPS);
    }
   
}
