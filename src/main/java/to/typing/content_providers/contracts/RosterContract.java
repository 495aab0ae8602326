package to.typing.content_providers.contracts;

import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.content_providers.C9IMProvider;

/**
 * Provider uri and column names for the roster table. _ID comes from BaseColumns, and the version,
 * groups, entries and unfiled entries columns are declared here.
 */
public class RosterContract implements BaseColumns {
	
	/** Roster content uri */
	public static final Uri CONTENT_URI = Uri.parse("content://" + C9IMProvider.AUTHORITY + "/roster");
	
	/** Roster table name */
	public static final String TABLE_NAME = "roster";
	
	/** Roster xml version */
	public static final String COL_ROSTER_VERSION = "version";
	
	/** Groups list column name */
	public static final String COL_GROUPS = "groups";
	
	/** Entries list column name */
	public static final String COL_ENTRIES = "entries";
	
	/** Unfiled entries column name */
	public static final String COL_UNFILED_ENTRIES = "unfiled_entries";
}
