package to.typing.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import to.typing.core.register.RegisterStateManager;
import to.typing.core.user.User;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.ui.register.RegisterActivity;
import to.typing.ui.widgets.MuSharingFragmentActivity;

/**
 * Base of the launcher activity. A phone registration under way (RegisterActivity saved its step)
 * is sent back to RegisterActivity; an unregistered (dummy) account that has not finished the intro
 * is sent to VideoIntroActivity and this activity ends: shouldEnd() then tells the subclass to
 * skip its own set-up. For a dummy account the user row of "me@dummy" is made here, since the
 * settings and contacts screens read it.
 */
public abstract class StartScreenActivity extends MuSharingFragmentActivity {

	private boolean mShouldEnd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isDummy = RegisterManager.getInstance().getAccount().isDummy();
		if (isDummy && User.findByJid(Account.DUMMY_JID, false) == null) {
			User me = new User(Account.DUMMY_JID);
			me.setUsername(User.dummyUsername());
			me.save();
		}
		SharedPreferences prefs = getSharedPreferences(VideoIntroActivity.INTRO_SHARED_PREFERENCES, MODE_PRIVATE);
		if (RegisterManager.getInstance().isRegisterInProcess() && RegisterStateManager.getInstance().getState() != null) {
			// A phone registration under way goes on in RegisterActivity, at its saved step.
			mShouldEnd = true;
			startActivity(new Intent(this, RegisterActivity.class));
			finish();
		} else if (isDummy && !prefs.getBoolean(VideoIntroActivity.INTRO_SHOW_BOOLEAN_KEY, false)) {
			mShouldEnd = true;
			startActivity(new Intent(this, VideoIntroActivity.class));
			finish();
		}
	}

	/**
	 * True when onCreate started another activity and finished this one.
	 */
	protected boolean shouldEnd() {
		return mShouldEnd;
	}
}
