/*
 * Reports whether the device has a usable network and, optionally, whether a host answers an HTTP
 * request. A lazily created singleton gets the ConnectivityManager once through init.
 * isNetworkAvailable chooses the host to probe and isNetworkAvailableAux performs the checks. The
 * result is then stored and pushed to registered listeners. The last result and host are shared
 * state guarded by the listener list's lock, so a listener added later is told the latest known
 * state at once.
 */
package to.typing.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import to.typing.Config;
import to.typing.App;
import to.typing.Log;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;

/**
 * Singleton class to check whether the network is available.
 * 
 * if (!Reachability.getInstance().isNetworkAvailable(false))
 * 
 * If you want to add a listener, just call: <code>Reachability.getInstance().addListener</code>
 * 
 * Listeners are called on the thread that runs the check.
 */
public class Reachability {
    private static final String TAG = Reachability.class.getSimpleName();
    private static Reachability mInstance = null;
    private Context mContext = null;
    private ConnectivityManager mConnectivityManager = null;
    private ArrayList<ReachabilityChangedListener> mListeners = null;
    /**
     * Last reported result and host; false and null until the first check.
     */
    private boolean mLastReachabilityValue = false;
    private String mLastReachabilityHost = null;
    /**
     * Guards init so only its first call takes effect.
     */
    private boolean inited = false;

    private Reachability() {
        mListeners = new ArrayList<ReachabilityChangedListener>();
        init(App.getInstance());
    }

    public static synchronized Reachability getInstance() {
        if (mInstance == null) {
            mInstance = new Reachability();
        }
        return mInstance;
    }

    public synchronized void init(Context context) {
        if (inited)
            return;
        else
            inited = true;
        mContext = context;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Registers the listener only once, but calls it back in both branches with the last result,
     * so a caller always gets a value right away. The callback runs while the list's lock is held.
     */
    public void addListener(ReachabilityChangedListener listener) {
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
                listener.reachabilityDidChange(mLastReachabilityValue, mLastReachabilityHost);
            } else {
                listener.reachabilityDidChange(mLastReachabilityValue, mLastReachabilityHost);
            }
        }
    }

    public void removeListener(ReachabilityChangedListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * True when some Wi-Fi network is available and connecting but not yet connected, meaning a
     * handover is in progress.
     */
    private boolean isSwitchingToWifi() {
        boolean result = false;
        if (mConnectivityManager != null) {
            NetworkInfo[] nis = mConnectivityManager.getAllNetworkInfo();
            for (int i = 0; i < nis.length; i++) {
                NetworkInfo ni = nis[i];
                if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isAvailable() && ni.isConnectedOrConnecting()
                        && !ni.isConnected()) {
                    return true;
                }
            }
        }
        return result;
    }

    public boolean isNetworkAvailable(boolean checkAccountHost) {
        String host = null;
        if (checkAccountHost) {
            Account acc = RegisterManager.getInstance().getAccount();
            if (acc != null && !acc.isDummy()) {
                host = "http://" + RegisterManager.getInstance().getAccount().host;
            } else {
                host = null;
            }
            if (host == null) {
                host = Config.REACHABILITY_URL;
            }
        }
        boolean ret = isNetworkAvailableAux(host);
        // Stores the result and notifies every listener on the calling thread. It holds the same
        // lock that addListener uses, so a listener being added cannot miss this update.
        synchronized (mListeners) {
            mLastReachabilityHost = host;
            mLastReachabilityValue = ret;
            for (ReachabilityChangedListener l : mListeners) {
                l.reachabilityDidChange(ret, host);
            }
        }
        return ret;

    }

    /**
     * checks whether the actual app is connected at the moment
     * 
     * @param host null - only checks the connectivity status, else does a request to host
     * @return true if connected and responds correctly to the url request,
     */
    public boolean isNetworkAvailableAux(String host) {
        boolean result = false;

        // The cheap checks run first: no manager, no connected and available active network, or a
        // Wi-Fi handover each return false before any request is made.
        if (mConnectivityManager == null)
            return false;
        final NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable()) {
            return false;
        }
        if (isSwitchingToWifi()) {
            // a wifi connection is still being established
            return false;
        }

        // A null host means a connectivity-only check.
        if (host == null) {
            return true;
        }
        HttpURLConnection urlc = null;
        try {
            URL url = new URL(host);
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "exampleclient");
            urlc.setRequestProperty("Connection", "close");
            // 2000 ms bound on connecting and on reading. Only a 200 response counts as reachable.
            final int msToTimeout = 2000;
            urlc.setConnectTimeout(msToTimeout);
            urlc.setReadTimeout(msToTimeout);
            urlc.connect();
            result = (urlc.getResponseCode() == 200);
        } catch (IOException e) {
            final String errorMessage = e.getMessage();
            Log.w(TAG, errorMessage != null ? errorMessage : e.toString());
            result = false;
        } finally {
            // close the response stream and release the connection
            if (urlc != null) {
                try {
                    // Closes the response stream before disconnecting. getInputStream throws for
                    // error responses or failed connections, and that exception is ignored here.
                    InputStream is = urlc.getInputStream();
                    is.close();
                } catch (Exception e2) {
                }
                urlc.disconnect();
            }
        }
        return result;
    }

    /**
     * Callback for reachability results; it receives the result and the host that was probed,
     * which is null for a connectivity-only check.
     */
    public interface ReachabilityChangedListener {
        public void reachabilityDidChange(boolean isReachable, String host);
    }
}
