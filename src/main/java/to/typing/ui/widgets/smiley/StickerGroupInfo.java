/*
 * Describes one downloadable sticker group and derives on-disk paths and sticker names from its
 * settings. Files live under the app's data directory in a subfolder named after the group. When
 * the group uses country variants, each "[COUNTRY]" placeholder in a path or name is replaced by a
 * lowercase country value. The data directory and the country value are each looked up on first
 * use and then cached in fields.
 */
package to.typing.ui.widgets.smiley;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

import to.typing.App;
import to.typing.Log;
import to.typing.util.Utils;

public class StickerGroupInfo {
    private static final String TAG = StickerGroupInfo.class.getSimpleName();
    protected static final String COUNTRY_REPLACEMENT = "[COUNTRY]";

    private String mGroup;
    private String mNameTemplate;
    private String mFilenameTemplate;
    private String mDownloadFile;
    private String mDownloadUrl;
    private String mBaseUrl;
    private String mCheckFile;

    private int mMinIndex;
    private int mMaxIndex;
    protected String mAppDir = null;
    private boolean mUsesCountry;
    private String mCountry;

    public StickerGroupInfo(int minIndex, int maxIndex, String group, String nameTemplate, String filenameTemplate, String downloadFile, String downloadUrl, String baseUrl, String checkFile, boolean usesCountry) {
        mMinIndex = minIndex;
        mMaxIndex = maxIndex;
        mGroup = group;
        mNameTemplate = nameTemplate;
        mFilenameTemplate = filenameTemplate;
        mDownloadFile = downloadFile;
        mDownloadUrl = downloadUrl;
        mBaseUrl = baseUrl;
        mCheckFile = checkFile;
        mUsesCountry = usesCountry;
    }

    /**
     * Resolved from the package's data directory on the first call. If the lookup throws, the
     * error is logged and null is returned, and the lookup is tried again on the next call because
     * the field stays null.
     */
    protected String getAppDir() {
        if (mAppDir == null) {
            try {
                Context context = App.getInstance();
                mAppDir = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
            } catch (Exception e) {
                Log.e(TAG, "Exception getting app dir", e);
            }
        }
        return mAppDir;
    }

    public String getGroup() {
        return mGroup;
    }

    public Drawable getDrawable(String filename) {
        String file = getFilePathForName(filename);
        Drawable drawable = Drawable.createFromPath(file);
        return drawable;
    }

    public String getFilePathForName(String filename) {
        // Example: group "world_cup_2014" and filename "a" give <dataDir>/world_cup_2014/a.png,
        // before any placeholder is replaced.
        String tmp = getAppDir() + "/" + getGroup() + "/" + filename + ".png";
        if(mUsesCountry) tmp = tmp.replace(COUNTRY_REPLACEMENT, getCountryLowercase());
        return tmp;
    }

    public int getStickerCount() {
        // Both bounds are inclusive, so indices 1 to 20 give 20 stickers.
        return mMaxIndex - mMinIndex + 1;
    }

    public String getStickerName(int index) {
        String tmp = mNameTemplate;
        if (mUsesCountry) tmp = tmp.replace(COUNTRY_REPLACEMENT, getCountryLowercase());
        // The index is an offset from the minimum, so index 0 with a minimum of 1 fills the
        // template's %d with 1.
        return String.format(tmp, mMinIndex + index);
    }

    public boolean isDownloaded() {
        // A group counts as downloaded when its marker file exists in the group folder. The
        // sticker images themselves are not checked.
        String tmp = getAppDir() + "/" + getGroup() + "/" + mCheckFile;
        if(mUsesCountry) tmp = tmp.replace(COUNTRY_REPLACEMENT, getCountryLowercase());

        File file = new File(tmp);

        return file.exists();
    }

    public boolean isSticker(String file) {
        return true;
    }

    public String getGroup(String file) {
        return getGroup();
    }

    protected String getCountryLowercase() {
        // The value is cached after the first lookup, so a later change in the country value is
        // not seen by this instance.
        if(mCountry == null) mCountry = Utils.getCountryLowercase();
        return mCountry;
    }
}
