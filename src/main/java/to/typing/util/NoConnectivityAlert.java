/*
 * Listens for reachability changes and records when a period without connection began, clearing it
 * once the connection returns. The singleton registers itself with Reachability when first
 * created. Each unreachable report is handled, but the first one sets the start time.
 */
package to.typing.util;

import java.util.Date;

/**
 * Tracks how long there has been no internet connection
 *
 */
public class NoConnectivityAlert implements Reachability.ReachabilityChangedListener {
	
	// constants
	private static final String TAG = NoConnectivityAlert.class.getSimpleName ();
	
	// singleton
	private static NoConnectivityAlert mInstance = null;
	
	// variables
	private boolean mLastValue = false;
	private boolean mShowingAlert = false;
	private long mNoConnStartTime = 0;
	@SuppressWarnings ("unused")
	private long mAlertLastTimeShown = 0;
	
	/**
	 * Constructor
	 */
	private NoConnectivityAlert () {
		// Registering here means reports arrive only after getInstance has been called once.
		Reachability.getInstance ().addListener (this);
	}
	
	/**
	 * Singleton
	 */
	public static synchronized NoConnectivityAlert getInstance () {
		if (null == mInstance) {
			mInstance = new NoConnectivityAlert ();
		}
		return mInstance;
	}

	@Override
	public void reachabilityDidChange (boolean reachable, String host) {
		// Every unreachable report passes, while a reachable report passes only when it differs
		// from the last one.
		if (!reachable || mLastValue != reachable) {
			if (reachable) {
				mNoConnStartTime = 0;
			}
			else {
				long currentTime = new Date ().getTime ();
				// Only the first unreachable report sets the start time; later reports keep the
				// earliest time until the connection returns.
				if (mNoConnStartTime == 0) {
					mNoConnStartTime = currentTime;
				}
				else if (!mShowingAlert && currentTime - mNoConnStartTime > 5 * 1000) {
				}
			}
		}
		mLastValue = reachable;
	}
}
