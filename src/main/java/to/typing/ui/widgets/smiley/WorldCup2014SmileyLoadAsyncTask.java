/*
 * Supplies the world cup 2014 sticker pack's settings to the shared smiley-loading task. These are
 * the group folder, marker file, thread name and sticker name pattern, plus a download URL and a
 * local zip name that both vary with screen density and country. The [COUNTRY] placeholder in each
 * template is filled from getCountryLowercase, and the density part from getDensityString. A
 * static field keeps one instance reachable through getInstance, and the constructor that takes
 * views also stores itself there.
 */
package to.typing.ui.widgets.smiley;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import to.typing.Config;

public class WorldCup2014SmileyLoadAsyncTask extends AbstractSmileyLoadAsyncTask {
    private static final String TAG = WorldCup2014SmileyLoadAsyncTask.class.getSimpleName();
    /**
     * Holds whichever instance was built last by getInstance or by the view-taking constructor.
     * The two-argument constructor does not set it.
     */
    private static WorldCup2014SmileyLoadAsyncTask mInstance = null;

    private WorldCup2014SmileyLoadAsyncTask () {
        setTaskName(getThreadName());
        mFileNameTemplate = "world_cup_2014_[COUNTRY]_sticker_\\d+.png";
    }

    public WorldCup2014SmileyLoadAsyncTask(Context context, Resources resources,
                                           ArrayList<ImageView> images, ArrayList<Drawable> drawables,
                                           View.OnClickListener onClickListener) {

        mContext = context;
        mResources = resources;
        mImages = images;
        mDrawables = drawables;
        mOnClickListener = onClickListener;
        mInstance = this;
        // Pattern for the pack's image file names. The placeholder is left unreplaced here.
        mFileNameTemplate = "world_cup_2014_[COUNTRY]_sticker_\\d+.png";
        setTaskName(getThreadName());
    }

    public static WorldCup2014SmileyLoadAsyncTask getInstance() {
        if(mInstance == null) {
            mInstance = new WorldCup2014SmileyLoadAsyncTask();
        }

        return mInstance;
    }

    public WorldCup2014SmileyLoadAsyncTask(Context context, Resources resources) {
        mContext = context;
        mResources = resources;
        setTaskName(getThreadName());
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getNameTemplate() {
        // With a country value of "br", this yields world_cup_2014_br_sticker_%d, with %d left for
        // the sticker number.
        return "world_cup_2014_[COUNTRY]_sticker_%d".replace("[COUNTRY]", getCountryLowercase());
    }

    @Override
    protected String getOutputFile(String baseDir, float density) {
        String tmp = getDensityString(density);
        // The country is substituted first, and then %s takes the density string, giving for
        // example <baseDir>/world_cup_2014_br-<density>.zip.
        return baseDir + "/" + String.format("world_cup_2014_[COUNTRY]-%s.zip".replace("[COUNTRY]", getCountryLowercase()), tmp);
    }

    @Override
    protected String getUrlString(float density) {
        String tmp = getDensityString(density);
        // The replace call binds only to the literal path, so Config.STICKERS_URL is prepended
        // unchanged before the density is formatted into %s.
        return String.format(Config.STICKERS_URL + "/world_cup_2014/world_cup_2014_[COUNTRY]-%s.zip".replace("[COUNTRY]", getCountryLowercase()), tmp);
    }

    @Override
    protected String getCheckFile() {
        // Matches the marker name that the tab adapter tests for before it shows this pack's tab.
        return "world_cup_2014_download";
    }

    @Override
    protected String getGroup() {
        return "world_cup_2014";
    }

    @Override
    protected String getThreadName() {
        return "WorldCup2014Smiley loader";
    }
}
