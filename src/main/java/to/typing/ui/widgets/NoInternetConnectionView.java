/*
 * Inflates a no-connection banner into a parent ViewGroup and toggles it, holding the inner box
 * back until five seconds after the launch time shared in Utils.appLaunchTime.
 * showNoConnectionView changes the outer view at once. The inner box follows at once when launch
 * was over five seconds ago; otherwise it follows after an AutoRunnable delay, whose result is
 * dropped if a newer call has bumped mShowGeneration.
 */
package to.typing.ui.widgets;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import to.typing.R;
import to.typing.util.AutoRunnable;
import to.typing.util.Utils;

public class NoInternetConnectionView {
	private Activity mParentActivity = null;
	private ViewGroup mParentLayout = null;
	private RelativeLayout mNoConnectionView = null;
	private RelativeLayout mNoConnectionViewInner = null;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Incremented on each showNoConnectionView call; a delayed update applies only if no later
	 * call has happened, so the latest request wins.
	 */
	private volatile int mShowGeneration = 0;
	
	public NoInternetConnectionView(ViewGroup view, Activity act) {		
		mParentLayout = view;
		mParentActivity = act;

		if (mParentActivity != null)
			mLayoutInflater = mParentActivity.getLayoutInflater();
		
		prepareLayout();
		if (mNoConnectionViewInner != null) {
			long curr_tm = System.currentTimeMillis();
			// Records the launch time if nothing else has set it, so that this moment counts as
			// launch.
			if (Utils.appLaunchTime == 0) {
				Utils.appLaunchTime = curr_tm;
			}

			long tmdiff = System.currentTimeMillis() - Utils.appLaunchTime;
			if (tmdiff > 5000L) {
				// Too old, just configure the box appearance
				mNoConnectionViewInner.setVisibility(View.VISIBLE);
			} else {
				final View innerView = mNoConnectionViewInner;
				// The delay is whatever remains of the five seconds; for example, an instance
				// built 1200 ms after launch waits 3800 ms.
				new AutoRunnable((5000L - tmdiff)) {
					@Override
					public void run() {
						// Shown 5 sec after the app launch
						innerView.setVisibility(View.VISIBLE);
					}
				};				
			}
		}
	}
	
	private void prepareLayout() {
		if (mNoConnectionView == null) {
			int id_layout = R.layout.no_connection_view;			
			
			if (mLayoutInflater != null && mParentLayout != null) {
				// Inflated with the parent for layout params but not attached, so inflate returns
				// the RelativeLayout itself; it is then added explicitly.
				mNoConnectionView = (RelativeLayout)mLayoutInflater.inflate(id_layout, mParentLayout, false);
				mNoConnectionViewInner = (RelativeLayout)mNoConnectionView.findViewById(R.id.no_internet_holder);
				if (mParentLayout != null && mNoConnectionView != null) {
					mParentLayout.addView(mNoConnectionView);
				}
			}
		}		
	}
	
	public void showNoConnectionView(final boolean runShow) {
		if (mNoConnectionView != null) {
			final int showGeneration = ++mShowGeneration;
			if (runShow) {
				mNoConnectionView.setVisibility(View.VISIBLE);
			}
			else {
				mNoConnectionView.setVisibility(View.GONE);
			}
		
			long tmdiff = System.currentTimeMillis() - Utils.appLaunchTime;
			// The > 0 check sends an unset launch time to the delayed branch rather than treating
			// it as old.
			if (tmdiff > 5000L && Utils.appLaunchTime > 0) {
				// Too old, just configure the box appearance
				mNoConnectionViewInner.setVisibility(runShow ? View.VISIBLE : View.GONE);
			} else {
				final boolean runShowF = runShow;
				// This path waits a full 5000 ms rather than the remaining time.
				new AutoRunnable(5000L) {

					@Override
					public void run() {
						// The generation check runs inside the posted Runnable, so a call made
						// during the delay still cancels this update.
						new Handler().post(new Runnable() {

							@Override
							public void run() {
								if (showGeneration == mShowGeneration) {
									mNoConnectionViewInner.setVisibility(runShowF ? View.VISIBLE : View.GONE);
								}
							}
							
						});
					}
				};
			}
		}
	}

}
