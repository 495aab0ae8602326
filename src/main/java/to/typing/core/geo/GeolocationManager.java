package to.typing.core.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;

import to.typing.App;
import to.typing.Log;
import to.typing.core.widgets.Cloud9Message;

/**
 * Singleton that gets device fixes from Android's LocationManager and hands each one to its
 * listener: the freshest last known fix at once, then one new fix per enabled provider.
 */
public class GeolocationManager implements LocationListener {
    public static final String TAG = GeolocationManager.class.getSimpleName();
    private static GeolocationManager mInstance = null;

    public interface OnLocationDetectectionListener {
        void onLocationDetected(Location location);
    }

    private OnLocationDetectectionListener mListener;

    public static GeolocationManager getInstance() {
        if (mInstance == null)
            mInstance = new GeolocationManager();
        return mInstance;
    }

    public GeolocationManager setGeolocationListener(OnLocationDetectectionListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Without a location permission or an enabled provider nothing is delivered.
     */
    public void startLocating() {
        LocationManager lm = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location last = lm.getLastKnownLocation(provider);
                if (last != null && (best == null || last.getTime() > best.getTime()))
                    best = last;
                lm.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission: " + e.getMessage());
        }
        if (best != null)
            onLocationChanged(best);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null)
            mListener.onLocationDetected(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Puts the watermarks of the region the device is in on a ping, each with the share of the
     * screen width it was made for (the smaller of the two widths over the larger).
     */
    public static void setWatermarksInMessage(Cloud9Message message) {
        GeofencingObject region = GeofencingManager.getInstance().getFirstRegionInside();
        JSONObject wmInfo = region == null ? null : region.getWmInfo();
        if (wmInfo == null)
            return;
        String[] keys = {"tl", "tr", "bl", "br"};
        for (String key : keys) {
            String url = wmInfo.optString(key + "_url", null);
            if (url == null)
                continue;
            float madeFor = (float) wmInfo.optDouble(key + "_madeForWidth", 1);
            float width = (float) wmInfo.optDouble(key + "_watermarkWidthMadeForWidth", 1);
            float ratio = Math.min(madeFor, width) / Math.max(madeFor, width);
            if (key.equals("tl"))
                message.setPingMediaOverlayImageTopLeft(url, ratio);
            else if (key.equals("tr"))
                message.setPingMediaOverlayImageTopRight(url, ratio);
            else if (key.equals("bl"))
                message.setPingMediaOverlayImageBottomLeft(url, ratio);
            else
                message.setPingMediaOverlayImageBottomRight(url, ratio);
        }
    }
}
