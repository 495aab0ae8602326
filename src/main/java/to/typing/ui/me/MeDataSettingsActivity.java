/*
 * Shows the display-name settings screen: it reads the user's JID from the launching intent, looks
 * up that user's row through the user content provider, and fills the name field with the stored
 * username.
 */
package to.typing.ui.me;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;

import to.typing.R;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.user.User;
import to.typing.ui.widgets.C9IMFragmentActivity;

public class MeDataSettingsActivity extends C9IMFragmentActivity {
	
	public static final String EXTRA_JID = "extra_jid";
	public static final String EXTRA_NAME = "extra_name";
	public static final String EXTRA_RESULT = "result";
	
	private static final int OK = 1;
	
	private String				mJid;
	private User                mUser;
	private EditText			mEditName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_data_settings);

		// The JID extra is optional; without it mJid stays null and that null is passed as the
		// selection argument of the query below.
		Bundle extra = getIntent().getExtras();
		if (extra != null && extra.containsKey(EXTRA_JID)) {
			mJid = extra.getString(EXTRA_JID);
		}

		mEditName = (EditText)findViewById(R.id.me_display_name_edit_text);		

		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(UserContract.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
		// Only the first matching row is read; when no row matches, mUser stays null and the name
		// field is left empty.
		if (c.moveToFirst()) {
			mUser = User.loadFromCursor(c);
		}
		c.close();
		
		if (mUser != null) {
			mEditName.setText(mUser.getUsername());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
