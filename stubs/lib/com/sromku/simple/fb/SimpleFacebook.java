package com.sromku.simple.fb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sromku.simple.fb.entities.Page;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.entities.Video;
import com.sromku.simple.fb.listeners.OnActionListener;
import com.sromku.simple.fb.listeners.OnFriendsListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;
import com.sromku.simple.fb.utils.PictureAttributes;

/**
 * Stand-in for android-simple-facebook (over the Facebook SDK). No Facebook service is reached:
 * logging in signs in a stand-in user at once, granting every permission asked; the session token
 * is kept in the app's preferences until logout. The user's id, name and token (and optional
 * gender and picture URL) are settings, read like the app's others from the system properties
 * to.typing.FACEBOOK_USER_ID, _NAME, _GENDER, _PICTURE and to.typing.FACEBOOK_TOKEN. Publishing
 * is logged and answered with a new post id. The user's friends and liked pages are the ids in
 * the settings to.typing.FACEBOOK_FRIENDS and to.typing.FACEBOOK_LIKES (comma-separated).
 * Listeners are called on the main thread.
 */
public class SimpleFacebook {

    private static final String TAG = "SimpleFacebook";
    private static final String PREFERENCES = "com.sromku.simple.fb";
    private static final String TOKEN = "token";

    private static SimpleFacebookConfiguration sConfiguration;
    private static SimpleFacebook sInstance;

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private int mPosts;

    private SimpleFacebook(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized SimpleFacebook getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SimpleFacebook(context);
        }
        return sInstance;
    }

    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
        sConfiguration = configuration;
    }

    static String setting(String name, String defaultValue) {
        return System.getProperty("to.typing." + name, defaultValue);
    }

    public boolean isLogin() {
        return preferences().getString(TOKEN, null) != null;
    }

    public void login(final OnLoginListener listener) {
        if (sConfiguration == null) {
            mMain.post(() -> listener.onFail("SimpleFacebook is not configured"));
            return;
        }
        Log.i(TAG, "stand-in login with " + sConfiguration);
        preferences().edit().putString(TOKEN, setting("FACEBOOK_TOKEN", "standin-facebook-token")).commit();
        mMain.post(listener::onLogin);
    }

    public void logout(final OnLogoutListener listener) {
        preferences().edit().remove(TOKEN).commit();
        if (listener != null) {
            mMain.post(listener::onLogout);
        }
    }

    /** Login never leaves for the Facebook activity here, so no result is ever the session's. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void publish(Photo photo, boolean showDialog, OnPublishListener listener) {
        publish(photo.toString(), listener);
    }

    public void publish(Video video, OnPublishListener listener) {
        publish(video.toString(), listener);
    }

    private void publish(String what, final OnPublishListener listener) {
        final String id = setting("FACEBOOK_USER_ID", "100000000000001") + "_" + (++mPosts);
        Log.i(TAG, "published " + what + " as " + id);
        mMain.post(() -> listener.onComplete(id));
    }

    public void getProfile(Profile.Properties properties, final OnProfileListener listener) {
        Map<String, String> known = new LinkedHashMap<String, String>();
        known.put("id", setting("FACEBOOK_USER_ID", "100000000000001"));
        known.put("name", setting("FACEBOOK_USER_NAME", "Stand-in User"));
        known.put("gender", setting("FACEBOOK_USER_GENDER", null));
        known.put("locale", Locale.getDefault().toString());
        String picture = setting("FACEBOOK_USER_PICTURE", null);
        PictureAttributes attributes = properties.attributes("picture");
        known.put("picture", picture == null || attributes == null ? picture : picture + "?" + attributes);
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : known.entrySet()) {
            if (properties.has(e.getKey())) {
                fields.put(e.getKey(), e.getValue());
            }
        }
        mMain.post(() -> listener.onComplete(new Profile(fields)));
    }

    public void getFriends(final OnFriendsListener listener) {
        final List<Profile> friends = new ArrayList<Profile>();
        for (String id : ids("FACEBOOK_FRIENDS")) {
            Map<String, String> fields = new LinkedHashMap<String, String>();
            fields.put("id", id);
            friends.add(new Profile(fields));
        }
        mMain.post(() -> listener.onComplete(friends));
    }

    /** A Graph edge of an entity; the stand-in knows the signed-in user's likes only. */
    @SuppressWarnings("unchecked")
    public <T> void get(String entityId, String edge, Bundle params, final OnActionListener<T> listener) {
        if (!"me".equals(entityId) || !"likes".equals(edge)) {
            mMain.post(() -> listener.onFail("unknown edge " + entityId + "/" + edge));
            return;
        }
        final List<Page> pages = new ArrayList<Page>();
        for (String id : ids("FACEBOOK_LIKES")) {
            pages.add(new Page(id));
        }
        mMain.post(() -> listener.onComplete((T) pages));
    }

    private static List<String> ids(String setting) {
        List<String> ids = new ArrayList<String>();
        for (String id : setting(setting, "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    public Session getSession() {
        return new Session(preferences().getString(TOKEN, null));
    }

    private SharedPreferences preferences() {
        return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The signed-in session: its access token, null when logged out. */
    public static class Session {
        private final String mAccessToken;

        Session(String accessToken) {
            mAccessToken = accessToken;
        }

        public String getAccessToken() {
            return mAccessToken;
        }
    }
}
