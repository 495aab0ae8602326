/*
 * Activity that only sets the user profile layout on top of its C9IMFragmentActivity base.
 */
package to.typing;

import android.os.Bundle;

import to.typing.ui.widgets.C9IMFragmentActivity;

public class ShowUserProfile extends C9IMFragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_show_user_profile);

	}
}
