package com.crashlytics.android;

import android.content.Context;

/**
 * Stand-in for the Crashlytics crash-reporting SDK: no report leaves the device; each line the
 * app hands over is written to the platform log under the tag "Crashlytics".
 */
public class Crashlytics {

    public static void start(Context context) {
        android.util.Log.i("Crashlytics", "crash reporting stand-in started");
    }

    public static void log(int priority, String tag, String msg) {
        android.util.Log.println(priority, "Crashlytics", tag + ": " + msg);
    }
}
