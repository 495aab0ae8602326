/*
 * Keeps a set of nearby circular regions up to date from a remote service and fires enter and exit
 * events on them. A location fix arrives through mLocationListener in updatedLocation. That method
 * sends one HTTP GET per refresh cycle with the fix's coordinates. parseResponse then turns the
 * JSON reply into GeofencingObject instances, keeps the nearest twenty and swaps them into the
 * geofences map. The working and didStartMonitoringRegion flags together gate cycles:
 * updateLocationAndGeofences opens one, the first fix that sends a request blocks further
 * requests, and a parsed reply or a failure clears working. Enter and exit events run each
 * region's own handler on a new thread.
 */
package to.typing.core.geo;

import android.location.Location;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import to.typing.Config;
import to.typing.App;
import to.typing.C9ImKeystore;
import to.typing.Log;
import to.typing.util.AutoRunnable;

public class GeofencingManager {
    public static final String TAG = GeofencingManager.class.getSimpleName();
    private static GeofencingManager mInstance = null;

    boolean connected = false;

    /**
     * Lazily creates the shared instance on first call; the constructor starts locating, so that
     * first call also begins the first cycle.
     */
    public static GeofencingManager getInstance() {
        if (mInstance == null)
            mInstance = new GeofencingManager();
        return mInstance;
    }

    /**
     * Registers mLocationListener, whose callback forwards fixes to updatedLocation, before
     * starting location updates; didStartMonitoringRegion starts false, so the first fix handled
     * sends a request.
     */
    public GeofencingManager() {
        GeolocationManager.getInstance().setGeolocationListener(mLocationListener).startLocating();
        startGoogleApi();
    }

    public void startGoogleApi() {
    }

    /**
     * Forwards every fix through getInstance() rather than through this object, so fixes land on
     * the shared instance.
     */
    public GeolocationManager.OnLocationDetectectionListener mLocationListener = new GeolocationManager.OnLocationDetectectionListener() {
        @Override
        public void onLocationDetected(Location mLocation) {
            getInstance().updatedLocation(mLocation);
        }
    };

    boolean requestAuth;

    /**
     * Set when updatedLocation sends its request and cleared by updateLocationAndGeofences; while
     * true, further fixes are ignored, so a cycle makes at most one request.
     */
    boolean didStartMonitoringRegion;

    /**
     * The list of geofence objects that are currently being monitored
     */
    Map<String, GeofencingObject> geofences = new HashMap<>();

    /**
     * True from updateLocationAndGeofences until the response is applied or the request fails.
     * While true and a request is out, a new refresh cycle cannot start; a cycle that never got a
     * fix (no permission or provider then) does not hold back the next one.
     */
    boolean working;

    /**
     * Starts a cycle when none is running, or when the running one has not yet sent its request.
     * Example: working true with didStartMonitoringRegion false (no fix yet) restarts locating,
     * while working true with the flag true (reply pending) does nothing.
     */
    public void updateLocationAndGeofences() {
        if (!working || !didStartMonitoringRegion) {
            working = true;
            didStartMonitoringRegion = false;
            GeolocationManager.getInstance().startLocating();
        }
    }

    /**
     * Iterates a HashMap, whose order is unspecified, so with two regions inside either may be
     * returned; null when none is inside.
     */
    public GeofencingObject getFirstRegionInside() {
        GeofencingObject geoObj;
        for (Iterator<GeofencingObject> it = geofences.values().iterator(); it.hasNext(); ) {
            geoObj = it.next();
            if (geoObj.isInside()) {
                return geoObj;
            }
        }
        return null;
    }

    /**
     * Keeps entries whose centre lies within distanceFilter metres of origin, edge included, as
     * measured by Location.distanceTo; input order is kept.
     */
    private List<GeofencingObject> filterGeofencingObjectsByDistanceLimit(List<GeofencingObject> list, Location origin, double distanceFilter) {
        List<GeofencingObject> ret = new ArrayList<>();
        for (GeofencingObject geoObj : list) {
            Location destiny = new Location("destiny");
            destiny.setLatitude(geoObj.getLatitude());
            destiny.setLongitude(geoObj.getLongitude());

            double value = origin.distanceTo(destiny);
            if (value <= distanceFilter) {
                ret.add(geoObj);
            }
        }
        return ret;
    }

    /**
     * Rebuilds the monitored set from the response's JSON array. Entries that fromJson cannot
     * parse come back null and are skipped. A malformed array is logged and ends the cycle, and the
     * current set stays as it is.
     */
    private void parseResponse(final Location location, String response) {
        try {

            JSONArray arrayOfLocations = new JSONArray(response);
            List<GeofencingObject> mapOfGeofencingObjects = new ArrayList<>();
            for (int i = 0; i < arrayOfLocations.length(); i++) {
                GeofencingObject obj = GeofencingObject.fromJson(arrayOfLocations.getJSONObject(i));
                if (obj != null) {
                    mapOfGeofencingObjects.add(obj);
                }
            }

            // 1,000,000 metres is a thousand kilometres, so only far-off entries are dropped
            // before sorting.
            final List<GeofencingObject> newGeofences = filterGeofencingObjectsByDistanceLimit(mapOfGeofencingObjects, location, 1000000);
            // Sort by distance, nearest first
            Collections.sort(newGeofences, new Comparator<GeofencingObject>() {
                @Override
                public int compare(GeofencingObject lhs, GeofencingObject rhs) {
                    // Distances are recomputed on every comparison, and each getLocation call
                    // builds a new Location.
                    double d1 = location.distanceTo(lhs.getLocation());
                    double d2 = location.distanceTo(rhs.getLocation());
                    return Double.compare(d1, d2);
                }
            });

            // Keep at most 20 geofences
            List<GeofencingObject> finalList = newGeofences;
            // Example: 35 parsed regions sorted by distance leave the 20 nearest; subList is a
            // view over newGeofences, which is not changed afterwards.
            if (newGeofences.size() > 20) {
                finalList = newGeofences.subList(0, 20);
            }

            final Map<String, GeofencingObject> newGeofencesMap = new HashMap<>();

            final List<GeofencingObject> toExit = new ArrayList<>();

            // Starts as a copy of the current map; each identifier that reappears in the new list
            // is removed, so what remains are regions this reply dropped.
            Map<String, GeofencingObject> currGeofences = new HashMap<>(geofences);
            for (GeofencingObject go : finalList) {
                boolean add = true;
                // An existing region is kept as the same object, which preserves its state,
                // unless it is inside and its version differs, compared without case. Then it is
                // replaced by the fresh object, whose inside flag starts false, and queued for exit.
                GeofencingObject existing = geofences.get(go.getIdentifier());
                if (existing != null) {
                    if (existing.isInside() && !existing.getVersion().equalsIgnoreCase(go.getVersion())) {
                        if (existing.isAbleToExit()) {
                            toExit.add(existing);
                        }
                    } else {
                        add = false;
                        newGeofencesMap.put(existing.identifier, existing);
                    }
                    currGeofences.remove(go.getIdentifier());
                }
                if (add) {
                    // Radii below 100 are raised to 100, so a region sent with radius 40 is
                    // monitored with radius 100; kept existing objects are not clamped again here.
                    if (go.getRadius() < 100)
                        go.setRadius(100);
                    newGeofencesMap.put(go.getIdentifier(), go);
                }


            }

            // Dropped regions the device is still inside get an exit event; dropped regions
            // outside simply disappear.
            for (GeofencingObject go : currGeofences.values()) {
                if (go.isInside() && go.isAbleToExit()) {
                    toExit.add(go);
                }
            }

            new AutoRunnable() {
                @Override
                public void run() {

                    // Exits run before the map swap, and enter checks then run against the new map
                    // using the fix that triggered this request.
                    if (toExit.size() > 0) {

                        for (GeofencingObject go : toExit) {
                            didExitRegion(go);
                        }

                    }

                    geofences.clear();
                    geofences.putAll(newGeofencesMap);

                    List<GeofencingObject> alreadyInside = new ArrayList<>();
                    for (GeofencingObject geofencingObject : geofences.values()) {
                        // A kept region that was already inside matches again, but its handler
                        // acts only when isAbleToEnter, which is false while inside, so it is not
                        // entered twice.
                        if (geofencingObject.checkIfLocationIsInside(location)) {
                            alreadyInside.add(geofencingObject);
                        }
                    }

                    // Cleared before the enter events fire, so a new cycle may start while their
                    // threads run.
                    working = false;

                    if (alreadyInside.size() > 0) {
                        for (GeofencingObject geofencingObject : alreadyInside) {
                            didEnterRegion(geofencingObject);
                        }
                    }
                }
            };


        } catch (JSONException ex) {
            // Clearing working here lets updateLocationAndGeofences start a fresh cycle after a
            // malformed reply.
            Log.e(TAG, "Error parsing response: " + ex.getMessage());
            working = false;
        }
    }

    public void updatedLocation(final Location location) {
        if (location != null) {
            if (!didStartMonitoringRegion) {
                didStartMonitoringRegion = true;
                Log.d(TAG, "Updating location: " + location.getLatitude() + "," + location.getLongitude());

                double lat = location.getLatitude();
                double lon = location.getLongitude();

                // Example: a fix at 40.5, -3.7 gives GEOLOCATION_URL +
                // "/geolocation?lat=40.5&long=-3.7", with values in Double's default string form.
                String url = Config.GEOLOCATION_URL + "/geolocation?lat=" + lat + "&long=" + lon;

                AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
                // A new client is built per request, using an SSL socket factory from C9ImKeystore
                // built with the application context.
                asyncHttpClient.setSSLSocketFactory(C9ImKeystore.createAdditionalCertsSSLSocketFactory(App.getInstance().getApplicationContext()));

                asyncHttpClient.get(App.getInstance().getApplicationContext(), url, null, null, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String content) {

                        // A 200 with a non-empty body goes to parseResponse, which clears working
                        // itself; any other status or an empty body ends the cycle here.
                        if (statusCode == 200 && content != null && content.length() > 0) {
                            parseResponse(location, content);

                        } else {
                            working = false;
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {

                        // Both failure overloads clear working through an AutoRunnable and log the
                        // error, so either callback unblocks the next cycle.
                        new AutoRunnable() {
                            @Override
                            public void run() {
                                working = false;
                            }
                        };
                        Log.e(TAG, "Failed to obtain geoinfo", error);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {

                        new AutoRunnable() {
                            @Override
                            public void run() {
                                working = false;
                            }
                        };
                        Log.e(TAG, "Failed to obtain geoinfo", error);
                    }
                });
            }
        }
    }

    /**
     * Logs, then runs the region's own enter handler on a new thread; the null branch only logs.
     */
    public void didEnterRegion(final GeofencingObject go) {
        if (go != null) {
            Log.d(TAG, "Entered region: " + go.getIdentifier());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Checked here and again inside go.didEnterRegion, so an object already marked
                    // inside does nothing.
                    if (go.isAbleToEnter()) {
                        go.didEnterRegion();
                    }
                }
            }).start();

        } else {
            Log.w(TAG, "entered region  but not in our geofencing map!");
        }
    }

    /**
     * Counterpart of didEnterRegion for leaving; the region's handler clears its inside flag and
     * its per-visit data.
     */
    public void didExitRegion(final GeofencingObject go) {
        if (go != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (go.isAbleToExit()) {
                        go.didExitRegion();
                    }
                }
            }).start();
        } else {
            Log.w(TAG, "exited region  but not in our geofencing map!");
        }
    }
}
