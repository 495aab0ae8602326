/*
 * Exposes one writable SQLite database through content URIs under a single authority. A static
 * UriMatcher turns each path into an integer code, and query, update, delete and insert each
 * switch on that code to pick a table. Paths come in Bing and YouTube forms: info, favorites,
 * tops, search, search info, suggestions and favorites copies. The database handle is opened once
 * in onCreate and shared by all four operations. Paths ending in a number read single rows by
 * their _order column. Reading a copy-all-favorites path first rebuilds a snapshot table, so that
 * read also writes.
 */
package to.typing.content_providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import to.typing.content_providers.contracts.BingCloudContract;

//this ProvidersServer needed to be able to make SQL queries to the database
public class CloudProvider extends ContentProvider {

	/**
	 * Codes returned by URL_MATCHER, on which every switch in this class dispatches; they must
	 * stay distinct but need not follow declaration order (search info is 7, search image 8).
	 */
	private static final int BING_INFO = 1;
	private static final int BING_FAVORITES = 2;
	private static final int BING_FAVORITES_IMAGE = 3;
	private static final int BING_TOPS = 4;
	private static final int BING_TOP_IMAGE = 5;
	private static final int BING_SEARCH = 6;
	private static final int BING_SEARCH_IMAGE = 8;
	private static final int BING_SEARCH_INFO = 7;
	private static final int BING_SUGGESTION = 9;
	private static final int BING_FAVORITES_COPY = 10;
	private static final int BING_COPY_FAVORITES_TO_TEMPORARY = 11;

	/**
	 * YouTube codes start at 12 so they never collide with the Bing codes above.
	 */
	private static final int YT_INFO = 12;
	private static final int YT_FAVORITES = 13;
	private static final int YT_FAVORITES_IMAGE = 14;
	private static final int YT_TOPS = 15;
	private static final int YT_TOP_IMAGE = 16;
	private static final int YT_SEARCH = 17;
	private static final int YT_SEARCH_IMAGE = 19;
	private static final int YT_SEARCH_INFO = 18;
	private static final int YT_SUGGESTION = 20;
	private static final int YT_FAVORITES_COPY = 21;
	private static final int YT_COPY_FAVORITES_TO_TEMPORARY = 22;
	

	/**
	 * Shared writable handle set in onCreate; query, update, delete and insert all run against it.
	 */
	private SQLiteDatabase db;

	private static final UriMatcher URL_MATCHER;

	static {
		// NO_MATCH makes match return -1 for unregistered URIs, which reaches the default branches
		// and throws IllegalArgumentException.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

		// YouTube paths hang under this same authority too; only the path text decides the table.
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "bing_info", BING_INFO);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "bing_favorites",
				BING_FAVORITES);
		// "#" matches only a numeric segment, so bing_favorites/3 yields BING_FAVORITES_IMAGE and
		// query filters on _order=3, while a non-numeric segment gives no match.
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "bing_favorites/#",
				BING_FAVORITES_IMAGE);
		URL_MATCHER
				.addURI(BingCloudContract.AUTHORITY, "bing_tops", BING_TOPS);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "bing_tops/#",
				BING_TOP_IMAGE);

		// The list path is bing_search_entries but the single-row path is bing_search/#; query
		// maps both to the bing_search table.
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "bing_search_entries",
				BING_SEARCH);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY,
				"bing_search/#", BING_SEARCH_IMAGE);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "bing_search_info",
				BING_SEARCH_INFO);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "bing_suggestions",
				BING_SUGGESTION);

		URL_MATCHER
				.addURI(BingCloudContract.AUTHORITY, "bing_favorites_copy", BING_FAVORITES_COPY);
		// The path bing_copy_all_favorites maps to BING_COPY_FAVORITES_TO_TEMPORARY, which only
		// query accepts.
		URL_MATCHER
		.addURI(BingCloudContract.AUTHORITY, "bing_copy_all_favorites", BING_COPY_FAVORITES_TO_TEMPORARY);

		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "yt_info", YT_INFO);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "yt_favorites",
				YT_FAVORITES);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "yt_favorites/#",
				YT_FAVORITES_IMAGE);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "yt_tops",
				YT_TOPS);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "yt_tops/#",
				YT_TOP_IMAGE);

		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "yt_search_entries",
				YT_SEARCH);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY,
				"yt_search/#", YT_SEARCH_IMAGE);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "yt_search_info",
				YT_SEARCH_INFO);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY, "yt_suggestions",
				YT_SUGGESTION);

		URL_MATCHER
				.addURI(BingCloudContract.AUTHORITY, "yt_favorites_copy", YT_FAVORITES_COPY);
		URL_MATCHER.addURI(BingCloudContract.AUTHORITY,
				"yt_copy_all_favorites", YT_COPY_FAVORITES_TO_TEMPORARY);

	}

	/**
	 * Called when the provider is first loaded
	 * 
	 * @return boolean returning true if successful
	 * 
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// getWritableDatabase lets CloudDatabase create or upgrade the schema on first use; a null
		// handle makes onCreate report failure.
		CloudDatabase dbHelper = new CloudDatabase(getContext());
		db = dbHelper.getWritableDatabase();
		return db == null ? false : true;
	}

	/**
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 *      java.lang.String[], java.lang.String, java.lang.String[],
	 *      java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Starts as the caller's order; only the favorites lists substitute a default.
		String orderBy = sortOrder;
		String SQL;

		// Each case only chooses the table and an optional row filter; the shared query after the
		// switch applies projection, selection and order.
		switch (URL_MATCHER.match(uri)) {
		case BING_INFO:
			qb.setTables("bing_info");
			break;

		case YT_INFO:
			qb.setTables("youtube_info");
			break;

		case BING_SEARCH_INFO:
			qb.setTables("bing_search_info");
			break;

		// Unlike the other YouTube tables this one uses the yt_ prefix, and update, delete and
		// insert use the same name.
		case YT_SEARCH_INFO:
			qb.setTables("yt_search_info");
			break;
		case BING_FAVORITES:
			// A null or empty sortOrder falls back to ascending _order; any non-empty order string
			// is passed through unchanged.
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "_order ASC";
			} else {
				orderBy = sortOrder;
			}
			qb.setTables("bing_favorites");
			break;

		case YT_FAVORITES:
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = "_order ASC";
			} else {
				orderBy = sortOrder;
			}
			qb.setTables("youtube_favorites");
			break;

		case BING_FAVORITES_COPY:
			qb.setTables("bing_favorites_copy");
			break;

		// Drops and recreates bing_favorites_copy as a full copy of bing_favorites before reading
		// it, so each such query discards any earlier edits made to the copy.
		case BING_COPY_FAVORITES_TO_TEMPORARY:
			// IF EXISTS lets the first call succeed when no copy exists yet.
			SQL = "DROP TABLE IF EXISTS bing_favorites_copy";
			db.execSQL(SQL);
			SQL = "CREATE TABLE bing_favorites_copy"
					+ " as select * from bing_favorites";
			db.execSQL(SQL);
			qb.setTables("bing_favorites_copy");
			break;
			
		case YT_FAVORITES_COPY:
			qb.setTables("youtube_favorites_copy");
			break;

		case YT_COPY_FAVORITES_TO_TEMPORARY:
			SQL = "DROP TABLE IF EXISTS youtube_favorites_copy";
			db.execSQL(SQL);
			SQL = "CREATE TABLE youtube_favorites_copy"
					+ " as select * from youtube_favorites";
			db.execSQL(SQL);
			qb.setTables("youtube_favorites_copy");
			break;
			
		case BING_FAVORITES_IMAGE:
			qb.setTables("bing_favorites");
			// appendWhere is ANDed with any caller selection; the segment is numeric because "#"
			// matched, so bing_favorites/2 gives _order=2.
			qb.appendWhere("_order="
					+ uri.getLastPathSegment());
			break;

		case YT_FAVORITES_IMAGE:
			qb.setTables("youtube_favorites");
			qb.appendWhere("_order="
					+ uri.getLastPathSegment());
			break;

		case BING_TOPS:
			qb.setTables("bing_tops");
			break;

		case BING_TOP_IMAGE:
			qb.setTables("bing_tops");
			qb.appendWhere("_order="
					+ uri.getLastPathSegment());
			break;

		case YT_TOPS:
			qb.setTables("youtube_tops");
			break;

		case YT_TOP_IMAGE:
			qb.setTables("youtube_tops");
			qb.appendWhere("_order="
					+ uri.getLastPathSegment());
			break;

		case BING_SEARCH:
			qb.setTables("bing_search");
			break;
		case YT_SEARCH:
			qb.setTables("youtube_search");
			break;
		case BING_SUGGESTION:
			qb.setTables("bing_suggestions");
			break;
		case YT_SUGGESTION:
			qb.setTables("youtube_suggestions");
			break;
		case BING_SEARCH_IMAGE:
			qb.setTables("bing_search");
			qb.appendWhere("_order="
					+ uri.getLastPathSegment());
			break;
		case YT_SEARCH_IMAGE:
			qb.setTables("youtube_search");
			qb.appendWhere("_order="
					+ uri.getLastPathSegment());
			break;
			

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		// No grouping or having; for tables other than favorites orderBy stays null unless the
		// caller gave one.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// Registers the request URI so notifyChange from update, delete or insert on that URI
		// refreshes this cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 *      android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count;
		String tableName;
		// Only list URIs for info, favorites, favorites copies and tops are updatable; single-row,
		// search and suggestion URIs throw.
		switch (URL_MATCHER.match(uri)) {
		case BING_INFO:
			tableName = "bing_info";
			break;
		case YT_INFO:
			tableName = "youtube_info";
			break;
		case BING_FAVORITES:
			tableName = "bing_favorites";
			break;
		case YT_FAVORITES:
			tableName = "youtube_favorites";
			break;
		case BING_FAVORITES_COPY:
			tableName = "bing_favorites_copy";
			break;
		case YT_FAVORITES_COPY:
			tableName = "youtube_favorites_copy";
			break; 
		case BING_TOPS:
			tableName = "bing_tops";
			break;
		case YT_TOPS:
			tableName = "youtube_tops";
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// where and whereArgs go straight to SQLiteDatabase.update; a null where updates every row
		// of the table.
		count = db.update(tableName, values, where, whereArgs);

		// Observers are notified only when at least one row changed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/**
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 *      java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		String tableName;
		// Unlike update, delete also accepts search and search info, but still rejects suggestions
		// and single-row URIs.
		switch (URL_MATCHER.match(uri)) {
		case BING_INFO:
			tableName = "bing_info";
			break;
		case BING_FAVORITES:
			tableName = "bing_favorites";
			break;
		case YT_INFO:
			tableName = "youtube_info";
			break;
		case YT_FAVORITES:
			tableName = "youtube_favorites";
			break;
		case BING_TOPS:
			tableName = "bing_tops";
			break;
		case YT_TOPS:
			tableName = "youtube_tops";
			break;
		case BING_SEARCH:
			tableName = "bing_search";
			break;

		case BING_SEARCH_INFO:
			tableName = "bing_search_info";
			break;

		case YT_SEARCH:
			tableName = "youtube_search";
			break;
		case YT_SEARCH_INFO:
			tableName = "yt_search_info";
			break;
		case BING_FAVORITES_COPY:
			tableName = "bing_favorites_copy";
			break;
		case YT_FAVORITES_COPY:
			tableName = "youtube_favorites_copy";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// A null where removes every row of the table.
		count = db.delete(tableName, where, whereArgs);

		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}

	/**
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 *      android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName;
		// Accepts the same twelve URIs as delete.
		switch (URL_MATCHER.match(uri)) {
		case BING_INFO:
			tableName = "bing_info";
			break;
		case BING_FAVORITES:
			tableName = "bing_favorites";
			break;
		case BING_FAVORITES_COPY:
			tableName = "bing_favorites_copy";
			break;
		case YT_INFO:
			tableName = "youtube_info";
			break;
		case YT_FAVORITES:
			tableName = "youtube_favorites";
			break;
		case YT_FAVORITES_COPY:
			tableName = "youtube_favorites_copy";
			break;	
		case BING_TOPS:
			tableName = "bing_tops";
			break;
		case YT_TOPS:
			tableName = "youtube_tops";
			break;

		case BING_SEARCH:
			tableName = "bing_search";
			break;

		case BING_SEARCH_INFO:
			tableName = "bing_search_info";
			break;

		case YT_SEARCH:
			tableName = "youtube_search";
			break;

		case YT_SEARCH_INFO:
			tableName = "yt_search_info";
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// SQLiteDatabase.insert returns -1 on failure, which fails the rowID > 0 test and throws;
		// row 5 inserted via .../bing_favorites returns .../bing_favorites/5.
		long rowID = db.insert(tableName, null, values);

		if (rowID > 0) {
			Uri uriWithPath = Uri.withAppendedPath(uri, Long.toString(rowID));
			// Notification goes to the list URI, not to the returned row URI.
			getContext().getContentResolver().notifyChange(uri, null);
			return uriWithPath;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		// No MIME type is reported for any URI.
		return null;
	}
}
