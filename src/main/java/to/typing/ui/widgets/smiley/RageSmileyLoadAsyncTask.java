/*
 * Supplies the rage sticker group to the base loader: directory meme, marker file download, zip
 * rage-<density>.zip fetched under Config.SMILEYS_URL/meme and saved in the app directory, and
 * images named emoticons_rage_<n>.png. One static instance is kept, and the full constructor
 * overwrites it with itself, so later lookups of group meme reach that task.
 */
package to.typing.ui.widgets.smiley;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import to.typing.Config;

public class RageSmileyLoadAsyncTask extends AbstractSmileyLoadAsyncTask {

	private final static String TAG = RageSmileyLoadAsyncTask.class.getSimpleName();
	private static RageSmileyLoadAsyncTask mInstance = null;

	private RageSmileyLoadAsyncTask() {
		// Regex that counts extracted images; getNameTemplate builds the matching names
		// emoticons_rage_1, emoticons_rage_2 and so on.
		mFileNameTemplate = "emoticons_rage_\\d+.png";
		setTaskName(getThreadName());
	}

	public RageSmileyLoadAsyncTask(Context context, Resources resources, ArrayList<ImageView> images, ArrayList<Drawable> drawables,
			View.OnClickListener onClickListener) {
		mContext = context;
		mResources = resources;
		mImages = images;
		mDrawables = drawables;
		mOnClickListener = onClickListener;
		mInstance = this;
		mFileNameTemplate = "emoticons_rage_\\d+.png";
		setTaskName(getThreadName());
	}

	public static RageSmileyLoadAsyncTask getInstance() {
		if (mInstance == null)
			mInstance = new RageSmileyLoadAsyncTask();
		return mInstance;
	}

	/**
	 * Without views or a listener, a run only ensures the zip is downloaded and extracted; no
	 * drawables are loaded.
	 */
	public RageSmileyLoadAsyncTask(Context context, Resources resources) {
		this.mContext = context;
		this.mResources = resources;
		setTaskName(getThreadName());
	}

	/**
	 * @return the tag
	 */
	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected String getNameTemplate() {
		return "emoticons_rage_%d";
	}

	@Override
	protected String getOutputFile(String appDir, float density) {
		String densityName = getDensityString(density);
		return new StringBuilder(String.valueOf(appDir)).append("/").append(String.format("rage-%s.zip", densityName)).toString();

	}

	@Override
	protected String getUrlString(float density) {
		String densityName = getDensityString(density);
		// A density of 1.5 gives a URL ending in meme/rage-hdpi.zip.
		return String.format(Config.SMILEYS_URL + "/meme/rage-%s.zip", densityName);
	}

	@Override
	protected String getCheckFile() {
		return "download";
	}

	@Override
	protected String getGroup() {
		return "meme";
	}

	/**
	 * @return the threadName
	 */
	@Override
	protected String getThreadName() {
		return "RageSmiley loader";
	}

}
