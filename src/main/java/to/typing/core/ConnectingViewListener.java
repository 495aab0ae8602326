/*
 * Singleton that turns XMPP connection and authentication events into show/hide calls on one
 * ConnectingViewInterfaceListener. It also lazily inflates a connecting view (a title and a
 * spinner) for the Activity last passed to setup. Loading the class registers the instance with
 * App. Each connection App creates is then stored in a static field that setEnabled reads, and
 * gets this object as its connection listener. The Activity, the listener and the cached views are
 * per-Activity state: setup replaces them, and a lifecycle callback clears them when that Activity
 * is destroyed.
 */
package to.typing.core;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.jivesoftware.smack.AuthenticationListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

import to.typing.App;
import to.typing.Log;
import to.typing.R;

public class ConnectingViewListener implements ConnectionListener, ConnectionCreationListener,
		AuthenticationListener {
	
	private static ConnectingViewListener mInstance = null;
	private static final String TAG = "ConnectingViewListener";
	
	public static synchronized ConnectingViewListener getInstance() {
		if (mInstance == null)
			mInstance = new ConnectingViewListener();
		return mInstance;
	}
	
	/**
	 * Receives true when the connecting view should be shown and false when it should be hidden.
	 */
	public interface ConnectingViewInterfaceListener {
		void showConnectingView(boolean show);
	}
	
	private ConnectingViewListener() {
	}
	
	private ConnectingViewInterfaceListener mListener = null;
	
	/**
	 * Most recent connection passed to connectionCreated; null until one is created.
	 */
	static private Connection mConnection; 
	
	static {
		// Runs during class initialization, so connection events are received even before setup is
		// called.
		App.addConnectionCreationListener(ConnectingViewListener.getInstance());
	}
	
	private ProgressBar mSpinner;
	private TextView mTitle;
	private Activity mContext;
	protected View mConnectingView;
	private boolean mEnabled;
	private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;
	
	public void setup(Activity context, ConnectingViewInterfaceListener listener) {
		// Cached views were inflated with the previous Activity's context, so switching Activity
		// drops them and getConnectionView inflates afresh.
		if (mContext != context) {
			mConnectingView = null;
			mSpinner = null;
			mTitle = null;
		}
		mContext = context;
		setListener(listener);
		releaseOnDestroy(context, listener);
	}
	
	/**
	 * Keeps at most one lifecycle callback registered: the previous one is removed before a new
	 * one tied to this Activity and listener is added.
	 */
	private void releaseOnDestroy(final Activity context, final ConnectingViewInterfaceListener listener) {
		final Application app = context.getApplication();
		if (mLifecycleCallbacks != null)
			app.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
		mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityDestroyed(Activity activity) {
				// Callbacks fire for every Activity in the application; only the one passed to
				// setup matters.
				if (activity != context)
					return;
				app.unregisterActivityLifecycleCallbacks(this);
				if (mLifecycleCallbacks == this)
					mLifecycleCallbacks = null;
				// Clears only state this Activity still owns; a later setup with another Activity
				// has already replaced it.
				if (mContext == context) {
					mContext = null;
					mConnectingView = null;
					mSpinner = null;
					mTitle = null;
				}
				if (mListener == listener)
					mListener = null;
			}
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}
			@Override
			public void onActivityStarted(Activity activity) {
			}
			@Override
			public void onActivityResumed(Activity activity) {
			}
			@Override
			public void onActivityPaused(Activity activity) {
			}
			@Override
			public void onActivityStopped(Activity activity) {
			}
			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		};
		app.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
	}
	
	
	public void setListener(ConnectingViewInterfaceListener listener) {
		mListener = listener;
	}
	
	/**
	 * Inflated once per Activity passed to setup and reused; with a null root, the layout's root layout params are not applied.
	 */
	public View getConnectionView() {
		if (mConnectingView == null)
			mConnectingView =
					(View)LayoutInflater.from(mContext).
						inflate(R.layout.connecting_view, null);
		return mConnectingView;
	}
	
	public void setTitleColor(String color) {
		if (getConnectionView() == null)
			return;
		
		// Color.parseColor throws IllegalArgumentException for an unrecognised string, so
		// "#FF0000" works but a malformed value aborts before anything is tinted.
		int colorValue = Color.parseColor(color);
		
		getTitle().setTextColor(colorValue);
		getSpinner().getIndeterminateDrawable().setColorFilter(colorValue,  PorterDuff.Mode.MULTIPLY);
	}
	
	public void setTitleColor(int colorValue) {
		if (getConnectionView() == null)
			return;
		
		getTitle().setTextColor(colorValue);
		getSpinner().getIndeterminateDrawable().setColorFilter(colorValue,  PorterDuff.Mode.MULTIPLY);
	}
	
	
	private ProgressBar getSpinner() {
		if (mSpinner == null)
			mSpinner = (ProgressBar)getConnectionView().findViewById(R.id.spinner);
		return mSpinner;
	}
	
	private TextView getTitle() {
		if (mTitle == null)
			mTitle = (TextView)getConnectionView().findViewById(R.id.connecting_view_title_id);
		return mTitle;
	}
	
	
	/**
	 * When enabled, the view is shown unless a connection exists and reports connected; disabling
	 * requests hiding. mEnabled is only stored here; the event callbacks below do not read it.
	 */
	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
		
		if (mEnabled) {
			if (mConnection != null &&
					mConnection.isConnected()) {
				showConnecting(false);
			} else {
				showConnecting(true);
			}
		} else {
			showConnecting(false);			
		}
	}

	@Override
	public void connectionClosed() {
		showConnecting(true);
	}

	/**
	 * Every show/hide request passes through here and is dropped while no listener is set, e.g.
	 * before setup or after the owning Activity is destroyed.
	 */
	private void showConnecting(boolean show) {
		if (mListener != null)
			mListener.showConnectingView(show);
	}



	/**
	 * Closing, normally or on error, shows the view; reconnection or authentication hides it.
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		showConnecting(true);
		
	}

	@Override
	public void reconnectingIn(int seconds) {
		
	}

	@Override
	public void reconnectionSuccessful() {
		showConnecting(false);
	}

	@Override
	public void reconnectionFailed(Exception e) {
	
	}

	@Override
	public void connectionCreated(Connection connection) {
		mConnection = connection;
		try {
			// An IllegalStateException is logged and swallowed, so the connection is still stored
			// but this object gets no close or reconnect events from it.
			connection.addConnectionListener(this);
		} catch (IllegalStateException e) {
			Log.e(TAG, "Error adding connection listener", e);
		}
		
		XMPPConnection.addAuthenticationListener(this);
	}


	@Override
	public void didAuthenticate(XMPPConnection connection) {
		showConnecting(false);	
	}
}
