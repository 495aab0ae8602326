/*
 * Opens the c9im.sqlite file through a process-wide SQLiteOpenHelper singleton and hands table
 * setup to model and contract classes. When the file is new, each class's static onCreate builds
 * its tables. When the stored version differs, a subset of those classes receive onUpgrade, and
 * downgrades are routed to the same hooks.
 */
package to.typing.content_providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SackablePacket;
import org.jivesoftware.smack.packet.PrivacyItem;

import to.typing.Log;
import to.typing.content_providers.contracts.ChatContract;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.RegisterStateContract;
import to.typing.core.memories.Memory;
import to.typing.core.status24.Status24;
import to.typing.core.status24.Status24Comments;
import to.typing.core.status24.Status24Likes;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.Cloud9Message;

public class Cloud9imDatabase extends SQLiteOpenHelper {

	public static final String	DATABASE_NAME						= "c9im.sqlite";
	/**
	 * SQLiteOpenHelper stores this number in the file. Raising it makes the next open call
	 * onUpgrade with the old and new values, for example 7 and 8.
	 */
	public static final int		DATABASE_UPGRADES_BASE_VERSION		= 7;
	private static final int	DATABASE_VERSION					= DATABASE_UPGRADES_BASE_VERSION;

	private static final String	TAG									= "Cloud9imDatabase";

	private static Cloud9imDatabase	helper								= null;

	public Cloud9imDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the single helper lazily under the class lock. It uses the application context so
	 * the helper holds no shorter-lived context such as the caller's Activity.
	 */
	public static synchronized Cloud9imDatabase getInstance(Context context) {
		if (helper == null) {
			helper = new Cloud9imDatabase(context.getApplicationContext());
		}
		return helper;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		Cloud9Message.onCreate(db);
		User.onCreate(db);
		Status24.onCreate(db);
		Status24Comments.onCreate(db);
		Status24Likes.onCreate(db);
		PrivacyList.onCreate(db);
		PrivacyItem.onCreate(db);
		UserManager.onCreate(db);
		SackablePacket.onCreate(db);
		Roster.onCreate(db);
		ChatContract.onCreate(db);
		Memory.onCreate(db);
		PingChatContract.onCreate(db);
		RegisterStateContract.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Status24.onUpgrade(db, oldVersion, newVersion);
		Status24Comments.onUpgrade(db, oldVersion, newVersion);
		Status24Likes.onUpgrade(db, oldVersion, newVersion);
		User.onUpgrade(db, oldVersion, newVersion);
		ChatContract.onUpgrade(db, oldVersion, newVersion);
		RegisterStateContract.onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Removes the database file through the given context.
	 */
	public static void deleteDatabase(Context context) {
		Log.w(TAG, "DELETING THE DATABSE " + DATABASE_NAME);
		context.deleteDatabase(DATABASE_NAME);
	}
}
