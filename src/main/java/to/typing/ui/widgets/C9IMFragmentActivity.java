package to.typing.ui.widgets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import to.typing.App;
import to.typing.core.ConnectingViewListener;
import to.typing.util.Utils;

/**
 * Base of the app's activities. It applies the chosen theme, tells App when an activity starts
 * and stops (that count is what puts the app in foreground or background), and shows the
 * no-connection banner while ConnectingViewListener reports the connection down.
 */
public class C9IMFragmentActivity extends FragmentActivity implements
		ConnectingViewListener.ConnectingViewInterfaceListener {

	/** True between an onStart that was counted in App and the matching onStop. */
	private boolean mCounted = false;
	/** Set while an outside activity started for a result covers this one. */
	private boolean mInExternalActivity = false;

	private boolean mIsToShowNoConnection = true;
	private NoInternetConnectionView mNoConnectionView = null;
	private RelativeLayout mRelativeLayoutFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.getThemeClass().onActivityCreateSetTheme(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		mInExternalActivity = false;
		// Already counted when the stop was skipped for an outside activity.
		if (!mCounted && shouldCountActivity()) {
			mCounted = true;
			App.getInstance().onActivityStarted(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mInExternalActivity = false;
		// The visible activity is the one the connection state is reported to.
		ConnectingViewListener.getInstance().setup(this, this);
	}

	@Override
	protected void onStop() {
		// Only what was counted is uncounted, even if shouldCountActivity changed meanwhile.
		if (mCounted && !mInExternalActivity) {
			mCounted = false;
			App.getInstance().onActivityStopped(this);
		}
		super.onStop();
	}

	/**
	 * Whether this activity takes part in App's foreground count.
	 */
	protected boolean shouldCountActivity() {
		return true;
	}

	/**
	 * Starts an activity of another app (gallery, camera) for a result. While it covers this one
	 * the app stays in foreground: no away presence, no disconnect timer.
	 */
	public void startExternalActivityForResult(Intent intent, int requestCode) {
		mInExternalActivity = true;
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Whether the no-connection banner may show on this activity (set before onResume).
	 */
	public void setIsToShowNoConnection(boolean show) {
		mIsToShowNoConnection = show;
		if (!show && mNoConnectionView != null)
			mNoConnectionView.showNoConnectionView(false);
	}

	/**
	 * Called by ConnectingViewListener, from any thread, as the connection goes down or comes
	 * back.
	 */
	@Override
	public void showConnectingView(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean showBanner = show && mIsToShowNoConnection;
				if (mNoConnectionView == null) {
					ViewGroup parent = getParentView();
					if (!showBanner || parent == null)
						return;
					mNoConnectionView = new NoInternetConnectionView(parent, C9IMFragmentActivity.this);
				}
				mNoConnectionView.showNoConnectionView(showBanner);
			}
		});
	}

	/**
	 * The view the banner is added to: the content view unless a subclass names another.
	 */
	public ViewGroup getParentView() {
		View content = findViewById(android.R.id.content);
		return content instanceof ViewGroup ? (ViewGroup) content : null;
	}

	/**
	 * The container that shows a fragment over the activity.
	 */
	public void setRelativeLayoutFragment(RelativeLayout layout) {
		mRelativeLayoutFragment = layout;
	}

	/**
	 * Hides the fragment container set with setRelativeLayoutFragment.
	 */
	public void hideFragment() {
		if (mRelativeLayoutFragment != null)
			mRelativeLayoutFragment.setVisibility(View.GONE);
	}
}
