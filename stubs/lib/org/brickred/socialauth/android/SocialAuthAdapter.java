package org.brickred.socialauth.android;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.brickred.socialauth.util.AccessGrant;
import org.brickred.socialauth.util.HttpUtil;
import org.brickred.socialauth.util.MethodType;
import org.brickred.socialauth.util.Response;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for socialauth-android's SocialAuthAdapter (the socialauth core library itself is the
 * served org.brickred:socialauth). Authorizing opens no sign-in dialog: it signs in a stand-in
 * user at once, whose access token is the setting to.typing.FACEBOOK_TOKEN (a system property,
 * like the app's other settings), and tells the dialog listener on the main thread. Provider calls
 * are real HTTP requests through socialauth's HttpUtil: api() to the URL it is given, uploadImage()
 * and uploadVideo() to "/me/photos" and "/me/videos" under the setting to.typing.FACEBOOK_GRAPH_URL.
 */
public class SocialAuthAdapter {

    public enum Provider {
        FACEBOOK("facebook");

        private final String mName;

        Provider(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /** The signed-in provider: its id and access grant. */
    public static class SignedInProvider {
        private final AccessGrant mGrant;

        SignedInProvider(AccessGrant grant) {
            mGrant = grant;
        }

        public AccessGrant getAccessGrant() {
            return mGrant;
        }

        @Override
        public String toString() {
            return mGrant.getProviderId();
        }
    }

    private final DialogListener mListener;
    private SignedInProvider mCurrent;

    public SocialAuthAdapter(DialogListener listener) {
        mListener = listener;
    }

    private static String setting(String name, String defaultValue) {
        return System.getProperty("to.typing." + name, defaultValue);
    }

    public void authorize(Context context, Provider provider) {
        AccessGrant grant = new AccessGrant(setting("FACEBOOK_TOKEN", "standin-facebook-token"), null);
        grant.setProviderId(provider.toString());
        mCurrent = new SignedInProvider(grant);
        final Bundle values = new Bundle();
        values.putString("provider", provider.toString());
        new Handler(Looper.getMainLooper()).post(() -> mListener.onComplete(values));
    }

    /** Signs the named provider out; false when it was not the one signed in. */
    public boolean signOut(Context context, String providerName) {
        if (mCurrent == null || !mCurrent.toString().equals(providerName)) {
            return false;
        }
        mCurrent = null;
        return true;
    }

    public SignedInProvider getCurrentProvider() {
        return mCurrent;
    }

    /** Calls the provider's API at url, with params on the query string. */
    public Response api(String url, String method, Map<String, String> params, Map<String, String> headers,
            String body) throws Exception {
        if (params != null && !params.isEmpty()) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + HttpUtil.buildParams(params);
        }
        return HttpUtil.doHttpRequest(url, method, body, headers);
    }

    /** Uploads the bitmap as a photo with the message; returns the HTTP status. */
    public Integer uploadImage(String message, String fileName, Bitmap bitmap, int quality) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        boolean png = fileName != null && fileName.toLowerCase().endsWith(".png");
        bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, image);
        Map<String, String> params = new HashMap<String, String>();
        params.put("message", message);
        params.put("access_token", mCurrent.getAccessGrant().getKey());
        Response response = HttpUtil.doHttpRequest(setting("FACEBOOK_GRAPH_URL", "https://graph.facebook.com")
                + "/me/photos", MethodType.POST.toString(), params, null, new ByteArrayInputStream(image.toByteArray()),
                fileName, "source");
        return response.getStatus();
    }

    /** Uploads the video file with the message as its description; returns the HTTP status. */
    public Integer uploadVideo(String message, File video) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("description", message);
        params.put("access_token", mCurrent.getAccessGrant().getKey());
        try (InputStream in = new BufferedInputStream(new FileInputStream(video))) {
            return HttpUtil.doHttpRequest(setting("FACEBOOK_GRAPH_URL", "https://graph.facebook.com") + "/me/videos",
                    MethodType.POST.toString(), params, null, in, video.getName(), "source").getStatus();
        }
    }
}
