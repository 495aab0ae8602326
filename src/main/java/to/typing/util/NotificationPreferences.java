/*
 * Keeps the user's notification settings in a lazily created singleton backed by the private
 * SharedPreferences file "notification_preferences". getInstance reads every key once, falling
 * back to defaults, and passes the values to the private constructor, which caches them in fields;
 * the getters return only those cached fields. Each setter updates its field first and then
 * commits the same value under the matching key, so memory and storage agree after the call. The
 * sound is stored as an int resource id but exposed as an android.resource Uri built from the
 * package name.
 */
package to.typing.util;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import to.typing.App;
import to.typing.R;

/**
 * It stores the configuration selected by the user, regarding the notification.
 *
 */
public class NotificationPreferences {
    /**
     * Name of the SharedPreferences file; the constants below are the keys inside it, one per
     * cached field.
     */
    private static final String NOTIFICATION_PREFERENCES = "notification_preferences";
    private static final String OUT_OF_APP_ACTIVE = "out_of_app_active";
    private static final String VISUALIZATION_ACTIVE = "visualization_active";
    private static final String SOUND_ACTIVE = "sound_active";
    private static final String VIBRATE_ACTIVE = "vibrate_active";
    private static final String NOTICATION_SOUND = "notification_sound";
    private static final String NOTIFICATION_COLOR = "notification_light_color";
    private static final String DEFAULTS = "defaults";

    /**
     * Created on the first getInstance call and reused afterwards; mPrefs is assigned in the same
     * step, so the setters depend on getInstance having run first.
     */
    private static NotificationPreferences mInstance;

    private boolean mIsNotifyOutOfAppActive;
    private boolean mIsMessageVisualizationActive;
    private boolean mIsPlaySoundActive;
    private boolean mIsVibrateActive;
    private Uri mNotificationSound;
    private int mNotificationLightColor;
    private int mDefaults;

    private Context mContext;

    private static SharedPreferences mPrefs;


    /**
     * Builds the instance from the application context on first call, so no Activity context is
     * held. Missing keys default to enabled for all four switches, the raw resource R.raw.sub for
     * the sound, 0xFFFFFF for the light color and Notification.DEFAULT_VIBRATE for the defaults
     * flags.
     */
    public static NotificationPreferences getInstance() {
        if (mInstance == null) {
            Context context = App.getInstance().getApplicationContext();
            mPrefs = context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
            mInstance = new NotificationPreferences(
                    context,
                    mPrefs.getBoolean(OUT_OF_APP_ACTIVE, true),
                    mPrefs.getBoolean(VISUALIZATION_ACTIVE, true),
                    mPrefs.getBoolean(SOUND_ACTIVE, true),
                    mPrefs.getBoolean(VIBRATE_ACTIVE, true),
                    mPrefs.getInt(NOTICATION_SOUND, R.raw.sub),
                    mPrefs.getInt(NOTIFICATION_COLOR, 0xFFFFFF),
                    mPrefs.getInt(DEFAULTS, Notification.DEFAULT_VIBRATE));
        }

        return mInstance;
    }

    private NotificationPreferences(Context context,
                                    boolean isNotifyOutOfAppActive,
                                    boolean isMessageVisualizationActive,
                                    boolean playSoundActive,
                                    boolean vibrateActive,
                                    int notificationSound,
                                    int notificationLightColor,
                                    int defaults) {
        mContext = context;
        mIsNotifyOutOfAppActive = isNotifyOutOfAppActive;
        mIsMessageVisualizationActive = isMessageVisualizationActive;
        mIsPlaySoundActive = playSoundActive;
        mIsVibrateActive = vibrateActive;
        // The int id is converted here, so the field only ever holds the Uri form.
        mNotificationSound = getSoundUriFromInt(notificationSound);
        mNotificationLightColor = notificationLightColor;
        mDefaults = defaults;
    }

    public boolean isIsNotifyOutOfAppActive() {
        return mIsNotifyOutOfAppActive;
    }

    public void setIsNotifyOutOfAppActive(boolean isNotifyOutOfAppActive) {
        mIsNotifyOutOfAppActive = isNotifyOutOfAppActive;
        storePreference(OUT_OF_APP_ACTIVE, isNotifyOutOfAppActive);
        mPrefs.edit().putBoolean(OUT_OF_APP_ACTIVE, isNotifyOutOfAppActive).commit();
    }

    public boolean isIsMessageVisualizationActive() {
        return mIsMessageVisualizationActive;
    }

    public void setIsMessageVisualizationActive(boolean isMessageVisualizationActive) {
        mIsMessageVisualizationActive = isMessageVisualizationActive;
        storePreference(VISUALIZATION_ACTIVE, isMessageVisualizationActive);
    }

    public boolean isIsPlaySoundActive() {
        return mIsPlaySoundActive;
    }

    public void setIsPlaySoundActive(boolean isPlaySoundActive) {
        mIsPlaySoundActive = isPlaySoundActive;
        storePreference(SOUND_ACTIVE, isPlaySoundActive);
    }

    public boolean isIsVibrateActive() {
        return mIsVibrateActive;
    }

    public void setIsVibrateActive(boolean isVibrateActive) {
        mIsVibrateActive = isVibrateActive;
        storePreference(VIBRATE_ACTIVE, isVibrateActive);
    }

    public Uri getNotificationSound() {
        return mNotificationSound;
    }

    /**
     * Takes a resource id, not a Uri; the stored int is what getInstance converts back on the next
     * start.
     */
    public void setNotificationSound(int notificationSound) {
        mNotificationSound = getSoundUriFromInt(notificationSound);
        storePreference(NOTICATION_SOUND, notificationSound);
    }

    private Uri getSoundUriFromInt(int sound) {
        return Uri.parse
                ("android.resource://" + mContext.getPackageName() + "/" + sound);
    }

    public int getNotificationLightColor() {
        return mNotificationLightColor;
    }

    public void setNotificationLightColor(int notificationLightColor) {
        mNotificationLightColor = notificationLightColor;
        storePreference(NOTIFICATION_COLOR, notificationLightColor);
    }

    /**
     * Holds Notification.defaults style bit flags, stored and returned unchanged.
     */
    public int getDefaults() {
        return mDefaults;
    }

    public void setDefaults(int defaults) {
        mDefaults = defaults;
        storePreference(DEFAULTS, defaults);
    }

    /**
     * commit() writes synchronously on the calling thread; its boolean result is not checked.
     */
    private void storePreference(String preferenceName, boolean booleanValue){
        SharedPreferences.Editor sPrefsE = mPrefs.edit();
        sPrefsE.putBoolean(preferenceName, booleanValue).commit();
    }

    /**
     * Int counterpart of the boolean overload, used for the sound id, the light color and the
     * defaults flags.
     */
    private void storePreference(String preferenceName, int intValue){
        SharedPreferences.Editor sPrefsE = mPrefs.edit();
        sPrefsE.putInt(preferenceName, intValue).commit();
    }
}
