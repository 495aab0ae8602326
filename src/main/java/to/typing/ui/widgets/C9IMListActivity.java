/*
 * Base for list screens: it applies the chosen theme before the activity's views are made, and
 * counts the activity in App between onStart and onStop.
 */
package to.typing.ui.widgets;

import android.app.ListActivity;
import android.os.Bundle;

import to.typing.App;
import to.typing.util.Utils;

/**
 * ListActivity counterpart of C9IMFragmentActivity: the chosen theme and App's foreground count.
 */
public class C9IMListActivity extends ListActivity {

	/**
	 * True only after a counted onStart, so onStop reports a stop to App only for a start it was
	 * told of.
	 */
	private boolean mCounted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.getThemeClass().onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!mCounted && shouldCountActivity()) {
			mCounted = true;
			App.getInstance().onActivityStarted(this);
		}
	}

	@Override
	protected void onStop() {
		if (mCounted) {
			mCounted = false;
			App.getInstance().onActivityStopped(this);
		}
		super.onStop();
	}

	protected boolean shouldCountActivity() {
		return true;
	}
}
