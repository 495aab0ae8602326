/*
 * Opens a second SQLite file, cloud.sqlite, at version 2 and lets BingManager and YouTubeManager
 * create and upgrade their own tables through their static hooks.
 */
package to.typing.content_providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CloudDatabase extends SQLiteOpenHelper {
	private static final String	DATABASE_NAME						= "cloud.sqlite";
	public static final int		DATABASE_UPGRADES_BASE_VERSION		= 2;
	private static final int	DATABASE_VERSION					= DATABASE_UPGRADES_BASE_VERSION;
	
	public CloudDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(final SQLiteDatabase db) {
		BingManager.onCreate(db);
		YouTubeManager.onCreate(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		BingManager.onUpgrade(db, oldVersion, newVersion);
		YouTubeManager.onUpgrade(db, oldVersion, newVersion);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}
	
}
