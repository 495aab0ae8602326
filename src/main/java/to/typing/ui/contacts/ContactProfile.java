/*
 * Shows the profile screen of the contact whose JID arrives in the EXTRA_JID extra, and keeps that
 * JID across recreation through the saved instance state. On creation it registers a content
 * observer on the contact's user row, resolves the JID and binds to TypingService; mService is
 * filled in later, when the binding completes. On destroy it unregisters the observer, clears the
 * contact's new-contact flag when it can, and only then unbinds, because clearing the flag needs
 * the bound service.
 */
package to.typing.ui.contacts;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.contracts.UserContract;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.util.Utils;

public class ContactProfile extends C9IMFragmentActivity {

	/**
	 * Intent extra key for the contact's JID; ContactsFragment sets it when it opens this screen
	 * from a search suggestion.
	 */
	public static final String EXTRA_JID = "extra_jid";
	private String mJid;

	private static final String TAG = null;
	private TypingService mService;
	ContentObserver observer = new ContentObserver(new Handler()){
		 @Override
		 public void onChange(boolean selfChange) {
			 super.onChange(selfChange);
		 }
		 
	   };

	String username = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_profile);

		Intent intent = getIntent();
		ContentResolver cr = getContentResolver();
		// The observed URI is built straight from the intent extra, before the bundle and
		// saved-state check below runs.
		Uri uri = Uri.withAppendedPath(UserContract.CONTENT_URI,
				intent.getStringExtra(EXTRA_JID));
		cr.registerContentObserver(uri, false, observer);

		// The intent wins over saved state: a JID in the extras is used even after recreation, and
		// the saved "mJid" is read only when the intent lacks the key.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(EXTRA_JID)) {
			mJid = bundle.getString(EXTRA_JID);
		} else if (savedInstanceState != null) {
			mJid = savedInstanceState.getString("mJid");
		}

		bindService(new Intent(this, TypingService.class), mServiceConn,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("mJid", mJid);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
		// Must run before unbindService because it reads mService; if the binding never completed,
		// mService is null and the flag is left as it was.
		removeUserFromNewContact();
		unbindService(mServiceConn);
		super.onDestroy();
	}

	private void removeUserFromNewContact() {
		// remove user from NEW icon
		if (mService != null && TypingService.isConnected() && mJid != null) {
			Roster r = mService.getConnection().getRoster();
			if (r == null)
				Log.e(TAG, "This user doesn'y have a roster");
			else {
				// Only a roster entry that exists and is a contact clears the flag, and only the
				// user row whose jid equals mJid is updated.
				RosterEntry rosterEntry = r.getEntry(mJid);
				if (rosterEntry != null) {
					if (rosterEntry.isContact()) {
						ContentResolver cr = getContentResolver();
						ContentValues values = new ContentValues();
						values.put("new_contact", false);
						cr.update(UserContract.CONTENT_URI, values,
								"jid=?", new String[] { mJid });
					}

				}
			}
		} else {
			Log.e(TAG, "will not update user is new contact");
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The leave animation is applied after super.onBackPressed() has started finishing the
		// activity.
		Utils.setLeaveAnimation(this);
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this runs, removeUserFromNewContact skips its update and only logs.
			mService = ((TypingService.LocalBinder) service).getService();
		}
	};

}
