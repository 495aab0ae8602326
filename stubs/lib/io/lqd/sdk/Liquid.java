package io.lqd.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the Liquid analytics SDK. No analytics service is reached: tracked events go to the
 * platform log, a request for values receives none, and so every variable answers the default the
 * caller gives. Listeners hear of requests and loads on the main thread, as with the real SDK.
 */
public class Liquid {

    private static final String TAG = "Liquid";
    private static Liquid sInstance;

    private final List<LiquidOnEventListener> mListeners = new ArrayList<LiquidOnEventListener>();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public static synchronized Liquid getInstance() {
        if (sInstance == null) {
            sInstance = new Liquid();
        }
        return sInstance;
    }

    public synchronized void attachLiquidEventListener(LiquidOnEventListener listener) {
        mListeners.add(listener);
    }

    /** Asks for fresh values; none come, and the listeners are told the request is answered. */
    public void requestValues() {
        for (final LiquidOnEventListener l : listeners()) {
            mMain.post(new Runnable() {
                public void run() {
                    l.onValuesReceived();
                }
            });
        }
    }

    /** Makes the received values current (there are none) and tells the listeners. */
    public void loadValues() {
        for (final LiquidOnEventListener l : listeners()) {
            mMain.post(new Runnable() {
                public void run() {
                    l.onValuesLoaded();
                }
            });
        }
    }

    public int getIntVariable(String name, int defaultValue) {
        return defaultValue;
    }

    public String getStringVariable(String name, String defaultValue) {
        return defaultValue;
    }

    public void track(String eventName, Map<String, Object> attributes) {
        Log.i(TAG, eventName + " " + attributes);
    }

    private synchronized List<LiquidOnEventListener> listeners() {
        return new ArrayList<LiquidOnEventListener>(mListeners);
    }
}
