/*
 * Supplies the lion sticker group to the base loader: directory lion, marker file lion_download,
 * zip lion-<density>.zip fetched under Config.SMILEYS_URL/lion and saved in the app directory, and
 * images named lion_c9im_sticker_<n>.png. One static instance is kept, and the full constructor
 * overwrites it with the new task, so a later lookup of group lion returns that task.
 */
package to.typing.ui.widgets.smiley;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

import to.typing.Config;

public class LionSmileyLoadAsyncTask extends AbstractSmileyLoadAsyncTask {

	private final static String TAG = LionSmileyLoadAsyncTask.class.getSimpleName();
	private static LionSmileyLoadAsyncTask mInstance = null;

	private LionSmileyLoadAsyncTask() {
		setTaskName(getThreadName());
		mFileNameTemplate = "lion_c9im_sticker_\\d+.png";
	}

	/**
	 * Sets the views, drawables and listener that loadRageFromDisk and onPostExecute fill, and
	 * registers this task as the shared instance.
	 */
	public LionSmileyLoadAsyncTask(Context context, Resources resources, ArrayList<ImageView> images, ArrayList<Drawable> drawables,
			View.OnClickListener onClickListener) {
		mContext = context;
		mResources = resources;
		mImages = images;
		mDrawables = drawables;
		mOnClickListener = onClickListener;
		mInstance = this;
		mFileNameTemplate = "lion_c9im_sticker_\\d+.png";
		setTaskName(getThreadName());
	}

	public static LionSmileyLoadAsyncTask getInstance() {
		if (mInstance == null)
			mInstance = new LionSmileyLoadAsyncTask();
		return mInstance;
	}

	/**
	 * Leaves mImages, the listener and mFileNameTemplate unset, so a run only downloads and
	 * unpacks; loadRageFromDisk does no work while mImages is null.
	 */
	public LionSmileyLoadAsyncTask(Context context, Resources resources) {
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
		return "lion_c9im_sticker_%d";
	}

	@Override
	protected String getOutputFile(String appDir, float density) {
		String densityName = getDensityString(density);
		// A density of 2.0 yields <appDir>/lion-xhdpi.zip.
		return new StringBuilder(String.valueOf(appDir)).append("/").append(String.format("lion-%s.zip", densityName)).toString();

	}

	@Override
	protected String getUrlString(float density) {
		String densityName = getDensityString(density);
		return String.format(Config.SMILEYS_URL + "/lion/lion-%s.zip", densityName);
	}

	@Override
	protected String getCheckFile() {
		return "lion_download";
	}

	@Override
	protected String getGroup() {
		return "lion";
	}

	/**
	 * @return the threadName
	 */
	@Override
	protected String getThreadName() {
		return "LionSmiley loader";
	}

}
