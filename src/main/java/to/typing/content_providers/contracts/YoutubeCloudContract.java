package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.Config;

/**
 * Tables behind a separate provider whose authority comes from Config, not C9IMProvider. AUTHORITY
 * is not final, but AUTHORITY_URI and every CONTENT_URI built from it are computed once when the
 * class is loaded, so reassigning AUTHORITY later changes none of them. YoutubeColumns has no
 * table of its own. YtSearch, YtTops and YtFavorite each reuse its columns under their own table
 * name. In most nested classes the uri path differs from the table name; for example, "yt_info"
 * maps to "youtube_info". YtFavorite exposes three uris for two tables, and its JID column tells
 * whose favorites a row holds. SUGGESTION_LIST starts empty and, like AUTHORITY, is not final.
 */
public class YoutubeCloudContract {
		
	/** The authority of the Youtube Cloud Content Provider */
	public static String AUTHORITY = Config.CLOUD_PROVIDER_AUTHORITY;
	
	/** Authority uri */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + YoutubeCloudContract.AUTHORITY);
	
	/** Youtube info is table name to counter any changes in version number */
	public static class YtTopsFavInfo implements BaseColumns {
		
		/** The uri to access this table */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "yt_info");
		
		/** The table name */
		public final static String TABLE_NAME = "youtube_info";
		
		/** The favorites version */
		public static final String FAVORITES_VERSION = "favs_version";
		
		/** The favorites total */
		public static final String FAVORITES_TOTAL = "favs_total"; 
		
		/** The tops version */
		public static final String TOPS_VERSION = "tops_Version";
		
		/** The tops total */
		public static final String TOPS_TOTAL = "tops_total"; 
		
		/** The Jid from which this youtube info data is */
		public static final String JID = "jid";
		
	}
	
	/** Youtube columns */
	public static class YoutubeColumns implements BaseColumns {
		/** The title of the yt video */
		public static final String TITLE = "title";

		/** The video duration */
		public static final String DURATION = "duration";

		/** The video link to download the video */
		public static final String LINK = "link";

		/** The summary of the video */
		public static final String SUMMARY = "summary";

		/** The thumb url of this video */
		public static final String THUMB_URL = "thumb_url";

		/** The high quality thumb url of this video */
		public static final String HQ_THUMB_URL = "hq_thumb_url";

		/** The youtube id of the video */
		public static final String VIDEO_ID = "video_id";

		/** Number of times the video was watched */
		public static final String VIEW_COUNT = "viewCount";

		/** The author of the video */
		public static final String AUTHOR = "author";
		
		/** The rating for this video */
		public static final String RATING = "rating";
		
		/** The order of the video */
		public static final String ORDER = "_order";
		
		/** The url of the related videos */
		public static final String RELATED_URL = "related_url";
				
	}

	/** Suggestions columns */
	public static class YtSuggestions implements BaseColumns {
		
		/** The table name for the suggestions */
		public static final String TABLE_NAME = "youtube_suggestions";

		/** The table for the suggestions */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "yt_suggestions");

		/** The suggestion text */
		public static final String SUGGESTION = "suggestion"; 
		
		/** The suggestions array list */
		public static String[] SUGGESTION_LIST = new String[] { };
				
	}
	
	/** Youtube search info */
	public static class YtSearchInfo implements BaseColumns {
		
		/** The table name for the search info */
		public static final String TABLE_NAME = "yt_search_info";
		
		/** The uri for the search info */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "yt_search_info");
		
		/** Keyword of the search */
		public static final String KEYWORD = "search";
		
	}
	
	/** Youtube search entry table */
	public static class YtSearch extends YoutubeColumns {
		
		/** The table name for the new entries when offset */
		public static final String TABLE_NAME = "youtube_search";

		/** The table suffix to know what table are we accessing */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "yt_search_entries");
				
	}

	/** Youtube top rated search */
	public static class YtTops extends YoutubeColumns {
		
		/** The table name for the tops entry */
		public static final String TABLE_NAME = "youtube_tops";

		/**
		 * Uri path "yt_tops" for the "youtube_tops" table.
		 */
		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "yt_tops");
		
	}

	/** Youtube favorites table */
	public static class YtFavorite extends YoutubeColumns {
		
		/** The table name for the favorites entry */
		public static final String TABLE_NAME = "youtube_favorites";
		
		/** The table name for the favorites copy entry */
		public static final String TABLE_YT_FAVORITES_COPY = "youtube_favorites_copy";
		
		/** The table suffix to know what table are we accessing */
		public static final Uri FAVORITES_URI = Uri.withAppendedPath(AUTHORITY_URI, "yt_favorites");
		
		/** The table suffix to know what table are we accessing */
		public static final Uri FAVORITES_COPY_URI = Uri.withAppendedPath(AUTHORITY_URI, "yt_favorites_copy");
		
		/** The table suffix to know what table are we accessing for refavs copy */
		public static final Uri FAVORITES_COPY_URI_COPY_FAVS = Uri.withAppendedPath(AUTHORITY_URI, "yt_copy_all_favorites");
		
		/** The jid which favorites you are retrieving */
		public static final String JID = "jid";
		
	}

}
