/*
 * Models one circular region from the service reply: its centre, radius, validity window, version
 * strings and a JSON action that says what happens on entry. fromJson builds an object from one
 * reply entry, and the constructor's init preloads images named by watermark and popup actions
 * through ImageLoader. GeofencingManager calls checkIfLocationIsInside, then didEnterRegion and
 * didExitRegion. Those methods flip the inside flag and send Liquid track events. On entry they
 * fill per-visit data (popupInfo, hashtags, wmInfo, the custom genres key), which exit clears
 * again. Popup handling is recorded in SharedPreferences keyed by identifier and popup version, so
 * a given popup version is prepared once.
 */
package to.typing.core.geo;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.lqd.sdk.Liquid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import to.typing.App;
import to.typing.ui.ping.PingMainComposerCameraFragment;
import to.typing.ui.ping.PingMainComposerImageFragment;
import to.typing.util.AutoRunnable;
import to.typing.util.DateUtils;
import to.typing.util.Utils;

public class GeofencingObject {
	static final int TIME_BEFORE_SHOWING_NOTIFY_AGAIN = 3600 * 12;
	static final String TAG = GeofencingObject.class.getSimpleName();
	public static final String SHARED_PREFERENCES_TAG = "GeofencingSP";
	/**
	 * Prefixes of per-region keys in the GeofencingSP preferences file; the identifier and a
	 * version are appended, e.g. kGeofencingManagerHasShownPopup_abc_2 for identifier abc and
	 * popup version 2.
	 */
	public static final String GM_KEY_SHOWN_POPUP = "kGeofencingManagerHasShownPopup";
	public static final String GM_KEY_SHOWN_NOTIFY = "kGeofencingManagerHasNotified";

	double latitude;
	double longitude;
	int radius;
	String identifier, version, title, info;
	String popupVersion, notifyVersion;
	Location tmpLocation;
	/**
	 * True between an accepted entry and the following exit; the manager decides exits and repeat
	 * entries from this flag.
	 */
	boolean inside;
	/**
	 * Validity window in seconds since the epoch, compared in isWithinDate; both zero means no
	 * window.
	 */
	long startTime;
	long endTime;
	// Data for action:
	JSONObject action;
	/**
	 * Fields from here down are filled by didEnterRegionAux for the current visit and cleared by
	 * didExitRegion.
	 */
	String liquidCustomGenresKey;
	boolean customGenresOnly;
	List<String> hashtags;
	JSONObject wmInfo;
	JSONObject popupInfo;

	/**
	 * init reads action right away; any failure there, including a missing type, is caught and
	 * logged, so construction itself goes on.
	 */
	public GeofencingObject(double latitude, double longitude, int radius, String identifier, String version, String title, String info, String popupVersion, String notifyVersion, long startTime, long endTime, JSONObject action) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.identifier = identifier;
		this.version = version;
		this.title = title;
		this.info = info;
		this.popupVersion = popupVersion;
		this.notifyVersion = notifyVersion;
		this.startTime = startTime;
		this.endTime = endTime;
		this.action = action;
		init();
	}

	private void init() {
		try {
			// Substring test on the whole type string, so "popup,watermark" matches here;
			// didEnterRegionAux instead compares each comma-separated part exactly.
			boolean containsWatermark = action.getString("type").contains("watermark");
			if (containsWatermark) {
				JSONObject watermark = getJSONObjectFromObjectString(action, "watermark");
				if (watermark != null) {
					// Corner keys; each present corner whose object has a non-empty url has its
					// image loaded by ImageLoader with no listener.
					String[] keys = {"tl", "tr", "br", "bl"};
					for (String key : keys) {
						if (watermark.has(key)) {
							JSONObject wm = getJSONObjectFromObjectString(watermark, key);
							if (wm != null && wm.has("url")) {
								String url = wm.getString("url");
								if (url != null && url.length() > 0) {
									ImageLoader.getInstance().loadImage(url, null);
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error initing (watermark) GeofencingObject with identifier:" + this.identifier + ".Reason: " + ex.getMessage());
		}
        // A separate try, so a watermark failure does not stop popup preloading, and the reverse.
        try {
			boolean containsPopup = action.getString("type").contains("popup");
			if (containsPopup) {
                if (action.has("popup")) {
                    JSONObject popup = getJSONObjectFromObjectString(action, "popup");
                    if (popup != null) {
                        // JSONObject.getString throws when a key is missing, so a popup without
                        // bg_image_url also skips logo_url preloading; the catch below logs it.
                        String url = popup.getString("bg_image_url");
                        if (url != null && url.length() > 0) {
                            ImageLoader.getInstance().loadImage(url, null);
                        }

                        String logoUrl = popup.getString("logo_url");
                        if (logoUrl != null && logoUrl.length() > 0) {
                            ImageLoader.getInstance().loadImage(logoUrl, null);
                        }
                    }
                }
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error initing (popup) GeofencingObject with identifier:" + this.identifier + ".Reason: " + ex.getMessage());
		}
	}

	/**
	 * Example: identifier abc gives geotag_abc, which is stored in popupInfo as its tag.
	 */
	public String getTag() {
		return "geotag_" + identifier;
	}

	public boolean isWithinDate() {
		// Current time in seconds, to match startTime and endTime. Example: start 1000 and end
		// 2000 pass only while now is in 1000..2000 inclusive; start 0 with end 5000 passes only
		// while now ≤ 5000, since only both zero skips the window.
		long now = new Date().getTime() / 1000l;
		return (this.startTime == 0 && this.endTime == 0) || (this.startTime <= now && now <= this.endTime);
	}

	/**
	 * Entry needs the object to be outside and within its window; exit needs only the inside flag.
	 */
	public boolean isAbleToEnter() {
		return !this.inside && isWithinDate();
	}

	public boolean isAbleToExit() {
		return this.inside;
	}

	/**
	 * Builds a new Location on each call, with the identifier as provider name.
	 */
	public Location getLocation() {
		Location loc = new Location(this.identifier);
		loc.setLatitude(this.latitude);
		loc.setLongitude(this.longitude);
		return loc;
	}

	/**
	 * didEnterRegionAux sets inside before reading the action, so a JSONException there resets
	 * inside to false and leaves the region able to enter again on a later check.
	 */
	public void didEnterRegion() {
		try {
			didEnterRegionAux();
		} catch (JSONException ex) {
			Log.e(TAG, "Error didEnterRegion: " + ex.getMessage());
			inside = false;
		}
	}

	private void didEnterRegionAux() throws JSONException {
		if (isAbleToEnter()) {
			this.inside = true;

			HashMap<String, Object> attributes = new HashMap<>();
			attributes.put("title", this.title);
			attributes.put("identifier", this.identifier);
			try {
				// Tracking errors are caught on their own, so they cannot stop the actions below.
				Liquid.getInstance().track("entered_region", attributes);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Action type
			String[] actions = this.action.getString("type").split(",");
			for (String actionType : actions) {

				if (actionType.equalsIgnoreCase("popup")) {
					SharedPreferences sp = App.getInstance().getSharedPreferences(SHARED_PREFERENCES_TAG, 0);
					String key = GM_KEY_SHOWN_POPUP + "_" + this.identifier + "_" + this.popupVersion;
					// The key includes popupVersion, so a new popup version for the same region is
					// prepared again while a version already recorded is skipped.
					if (!sp.contains(key)) {
						JSONObject popup = getJSONObjectFromObjectString(action, "popup");
						// Copies the popup JSON through toString, so the bg_image, logo and tag
						// keys added below do not change action.
						popupInfo = new JSONObject(popup.toString());

						String url = popup.getString("bg_image_url");
						if (url != null) {
							popupInfo.put("bg_image", url);
							ImageLoader.getInstance().loadImage(url, null);
						}

						String logoUrl = popup.getString("logo_url");
						if (logoUrl != null) {
							popupInfo.put("logo", logoUrl);
							ImageLoader.getInstance().loadImage(logoUrl, null);
						}
                        popupInfo.put("tag", getTag());
                        // Written with apply, which saves asynchronously; the key is set before
                        // the AutoRunnable is built.
                        sp.edit().putBoolean(key, true).apply();
                        new AutoRunnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "going to show dialog");
                            }
                        };

					}
				} else if (actionType.equalsIgnoreCase("custom_genres")) {
					// Getting: variable >> id custom genres
					// Getting: id custom genres >> value custom genres
					liquidCustomGenresKey = action.getString("custom_genres");
					// A missing custom_genres or show_custom_genres_only key throws JSONException,
					// which makes didEnterRegion reset inside.
					customGenresOnly = Utils.booleanFromInteger(action.getInt("show_custom_genres_only"));
					String customGenresString = "";
					try {
						customGenresString = Liquid.getInstance().getStringVariable(liquidCustomGenresKey, "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (actionType.equalsIgnoreCase("notify")) {
					// Acts only while App.inBackground() is true; its key uses notifyVersion just
					// as the popup key uses popupVersion.
					if (App.inBackground()) {
						SharedPreferences sp = App.getInstance().getSharedPreferences(SHARED_PREFERENCES_TAG, 0);
						String key = GM_KEY_SHOWN_NOTIFY + "_" + this.identifier + "_" + this.notifyVersion;
						DateUtils.howManyMilliSecondsSinceEpoch(sp.getInt(key, 0));
					}
				} else if (actionType.equalsIgnoreCase("hashtags")) {
					String hashtagsString = this.action.getString("hashtags");
					if (hashtagsString != null) {
						// Spaces become commas before splitting, so "a b,c" gives [a, b, c] while
						// "a, b" gives [a, , b] with an empty middle entry; String.split drops
						// only trailing empty parts, and Arrays.asList returns a fixed-size list.
						hashtags = Arrays.asList(hashtagsString.replace(" ", ",").split(","));
					}
				} else if (actionType.equalsIgnoreCase("watermark")) {
					JSONObject watermark = getJSONObjectFromObjectString(action, "watermark");
					if (watermark != null) {
						String[] keys = {"tl", "tr", "br", "bl"};
						// Replaced on each entry; per corner it stores url (only if non-empty),
						// madeForWidth and width under keys such as tl_url, tl_madeForWidth and
						// tl_watermarkWidthMadeForWidth.
						wmInfo = new JSONObject();

						for (String key : keys) {
							if (watermark.has(key)) {
								JSONObject wm = getJSONObjectFromObjectString(watermark, key);
								if (wm != null) {
									// getString throws if url, madeForWidth or width is missing,
									// which ends the whole entry through didEnterRegion's catch.
									String url = wm.getString("url");
									String madeForWidth = wm.getString("madeForWidth");
									String watermarkWidthMadeForWidth = wm.getString("width");

									if (url != null && url.length() > 0) {
										wmInfo.put(key + "_url", url);
									}
									if (madeForWidth != null) {
										wmInfo.put(key + "_madeForWidth", madeForWidth);
									}
									if (watermarkWidthMadeForWidth != null) {
										wmInfo.put(key + "_watermarkWidthMadeForWidth", watermarkWidthMadeForWidth);
									}
								}
							}
						}
						// Only when at least one corner produced data are the camera and image
						// composer fragments given the watermarks; the image fragment's
						// AutoRunnable is built with the argument 1000.
						if (wmInfo != null && wmInfo.length() > 0) {
							new AutoRunnable() {
								@Override
								public void run() {
									try {
										// A null instance skips the call, and a JSONException from
										// showWatermarks is only printed.
										if (PingMainComposerCameraFragment.getInstance() != null) {
											PingMainComposerCameraFragment.getInstance().showWatermarks(wmInfo);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							};

							new AutoRunnable(1000) {
								@Override
								public void run() {
									try {

										if (PingMainComposerImageFragment.getInstance() != null) {
											PingMainComposerImageFragment.getInstance().showWatermarks(wmInfo);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							};
						}
					}
				} else {
					Log.w(TAG, "unrecognized action type " + actionType);
				}
			}
		}
	}

	/**
	 * Does nothing unless inside; then it clears the flag, tracks exited_region with title and
	 * identifier, and drops popupInfo, the custom genres key, hashtags and wmInfo, so a later
	 * entry rebuilds them.
	 */
	public void didExitRegion() {
		if (isAbleToExit()) {
			this.inside = false;

			// Analytics
			HashMap<String, Object> attributes = new HashMap<>();
			attributes.put("title", this.title);
			attributes.put("identifier", this.identifier);
			try {
				Liquid.getInstance().track("exited_region", attributes);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Clean up
			if (popupInfo != null) {
				popupInfo = null;
			}

			if (liquidCustomGenresKey != null) {
				liquidCustomGenresKey = null;
			}

			if (hashtags != null) {
				hashtags = null;
			}

			if (wmInfo != null) {
				wmInfo = null;
			}
		}

	}

	/**
	 * Distance from the centre in metres, edge included; with radius 100, a point 100 m away
	 * counts as inside and one 100.5 m away as outside.
	 */
	public boolean checkIfLocationIsInside(Location location) {
		return (getLocation().distanceTo(location) <= this.radius);
    }

    /**
     * Every field is required: any missing key or wrong type is caught and logged with the entry's
     * JSON, and null is returned, which parseResponse skips. The action arrives as a JSON string
     * and is parsed here.
     */
    public static GeofencingObject fromJson(JSONObject json) {
        GeofencingObject geoObject = null;
        try {
            String identifier = json.getString("id");
            String title = json.getString("title");
            String info = json.getString("description");
            double latitude = json.getDouble("latitude");
            double longitude = json.getDouble("longitude");
            int radius = json.getInt("radius");
            String version = json.getString("version");
            String popupVersion = json.getString("popup_version");
            String notifyVersion = json.getString("notify_version");
            long startTime = json.getLong("start_time");
            long endTime = json.getLong("end_time");
            JSONObject action = new JSONObject(json.getString("action"));
            geoObject = new GeofencingObject(latitude, longitude, radius, identifier, version, title, info, popupVersion, notifyVersion, startTime, endTime, action);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing json:" + json.toString());
        }

        return geoObject;
    }

    /**
     * Reads the value under key as a string and parses it; getString turns a nested object into
     * its JSON text, so this works whether the value is an object or JSON text.
     */
    private JSONObject getJSONObjectFromObjectString(JSONObject object, String key) throws JSONException {
        return new JSONObject(object.getString(key));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getVersion() {
        return version;
    }

    public String getTitle() {
        return title;
    }

    public String getInfo() {
        return info;
    }

    public String getPopupVersion() {
        return popupVersion;
    }

    public String getNotifyVersion() {
        return notifyVersion;
    }

    public Location getTmpLocation() {
        return tmpLocation;
    }

    public boolean isInside() {
        return inside;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public JSONObject getAction() {
        return action;
    }

    public String getLiquidCustomGenresKey() {
        return liquidCustomGenresKey;
    }

    public boolean isCustomGenresOnly() {
        return customGenresOnly;
    }

    public List<String> getHashtags() {
        return hashtags;
    }

    public JSONObject getWmInfo() {
        return wmInfo;
    }

    public JSONObject getPopupInfo() {
        return popupInfo;
    }

    /**
     * The parameter is a long, so only whole-degree values can be set through it.
     */
    public void setLatitude(long latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(long longitude) {
        this.longitude = longitude;
    }

    /**
     * GeofencingManager calls this to raise radii below 100 to 100.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setPopupVersion(String popupVersion) {
        this.popupVersion = popupVersion;
    }

    public void setNotifyVersion(String notifyVersion) {
        this.notifyVersion = notifyVersion;
    }

    public void setTmpLocation(Location tmpLocation) {
        this.tmpLocation = tmpLocation;
    }

    /**
     * inside is also set by didEnterRegion and didExitRegion; changing it here changes what
     * isAbleToEnter and isAbleToExit return.
     */
    public void setInside(boolean inside) {
        this.inside = inside;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setAction(JSONObject action) {
        this.action = action;
    }

    public void setLiquidCustomGenresKey(String liquidCustomGenresKey) {
        this.liquidCustomGenresKey = liquidCustomGenresKey;
    }

    public void setCustomGenresOnly(boolean customGenresOnly) {
        this.customGenresOnly = customGenresOnly;
    }

    /**
     * Takes an ArrayList, while didEnterRegionAux stores the fixed-size list from Arrays.asList.
     */
    public void setHashtags(ArrayList<String> hashtags) {
        this.hashtags = hashtags;
    }

    public void setWmInfo(JSONObject wmInfo) {
        this.wmInfo = wmInfo;
    }

    public void setPopupInfo(JSONObject popupInfo) {
        this.popupInfo = popupInfo;
    }

}
