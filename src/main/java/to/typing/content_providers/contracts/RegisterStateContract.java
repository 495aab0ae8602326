package to.typing.content_providers.contracts;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import to.typing.Log;
import to.typing.content_providers.C9IMProvider;

/**
 * Contract for the single table that holds registration progress. Inserts must give both country
 * columns, since they are NOT NULL.
 */
public class RegisterStateContract implements BaseColumns {

	/** The content uri for the provider */
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ C9IMProvider.AUTHORITY + "/register_state");

	/** The name of the table for the provider */
	public static final String TABLE_NAME = "register_state";

	public static final String CURRENT_STEP = "current_step";

	public static final String COUNTRY_CODE = "country_code";

	/**
	 * The stored column string is "county_name", so refer to the column through this constant
	 * rather than a literal.
	 */
	public static final String COUNTRY_NAME = "county_name";

	public static final String FEDERATION = "federation";

	public static final String ALREADY_REGISTERED = "already_registered";

	public static final String PHONE_NUMBER_EDIT_TEXT = "phone_number_edit_text";

	public static final String USERNAME_EDIT_TEXT = "username_edit_text";

	/** The TAG for the class */
	private static final String TAG = null;

	/**
	 * Statement for creating the tables of the database
	 */
	private static final String DATABASE_CREATE = "create table if not exists"
			+ " "
			+ TABLE_NAME
			+ "("
			+ _ID
			+ " integer primary key DEFAULT 1, "
			+ CURRENT_STEP
			+ " integer DEFAULT 1,"
			+ COUNTRY_NAME
			+ " TEXT NOT NULL,"
			+ COUNTRY_CODE
			+ " TEXT NOT NULL,"
			+ PHONE_NUMBER_EDIT_TEXT
			+ " TEXT,"
			+ ALREADY_REGISTERED
			+ " BOOLEAN DEFAULT 0,"
			+ FEDERATION
			+ " TEXT,"
			+ USERNAME_EDIT_TEXT + " TEXT " + ");";

	/**
	 * This class cannot be instantiated
	 */
	private RegisterStateContract() {
	}

	/**
	 * Method to create the tables of the database
	 * 
	 * @param db
	 *            The database reference
	 */
	public static void onCreate(SQLiteDatabase db) {
		// "if not exists" makes repeated calls leave an existing table and its data as they are.
		db.execSQL(DATABASE_CREATE);
	}

	/**
	 * Method to update the database by dropping and recreating the table
	 * when the old version is below 7
	 * 
	 * @param db
	 *            The database reference
	 * @param oldVersion
	 *            The old version of the database
	 * @param newVersion
	 *            The new version of the database
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Only versions below 7 are rebuilt. From 7 upward the table is kept unchanged, so a later
		// schema change needs its own branch here.
		if (oldVersion < 7) {
			Log.d(TAG,
					"Upgrading database from version " + oldVersion
							+ " to " + newVersion
							+ ", which will destroy all old data");
			// The drop has to come first. Otherwise "if not exists" in onCreate would keep the old
			// schema.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		} else {
			Log.d(TAG, "Nothing to upgrade in database yet");
		}

	}
}
