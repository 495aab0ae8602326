package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Stand-in for Google's GCM client helper. No push service is reached: registering gives this
 * install its own registration id, kept in the app's preferences together with the "registered on
 * server" flag, as the real helper keeps them.
 */
public final class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** GCM needs Android 2.2 (API 8) or later; the stand-in asks no more of the device. */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    public static void register(Context context, String... senderIds) {
        if (getRegistrationId(context).length() == 0) {
            String id = "standin-" + String.join("-", senderIds) + "-" + UUID.randomUUID();
            preferences(context).edit().putString(PROPERTY_REG_ID, id).commit();
        }
    }

    /** The registration id of this install, or "" before {@link #register}. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
