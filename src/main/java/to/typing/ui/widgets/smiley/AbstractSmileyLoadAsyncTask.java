/*
 * Downloads, unpacks and shows one group of smiley images for each subclass. On the background
 * pass, doInBackground looks for the group's marker file under the app directory. When it is
 * absent, doInBackground downloads a zip chosen by screen density, extracts it into
 * <appDir>/<group>, deletes the zip and creates the marker; loadRageFromDisk then decodes numbered
 * images into mDrawables and tags each ImageView. onPostExecute puts those drawables into the same
 * ImageViews and hides unused cells. Subclasses supply the group name, marker file, URL, zip path
 * and name patterns through the abstract getters, and decoded drawables sit in a static cache
 * shared by all subclasses.
 */
package to.typing.ui.widgets.smiley;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import to.typing.App;
import to.typing.Log;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.Utils;

public abstract class AbstractSmileyLoadAsyncTask extends C9IMAsyncTask<Void, Void, Void> {

	/**
	 * Placeholder in mFileNameTemplate that getFileNameTemplate replaces with the lowercase
	 * country code.
	 */
	protected static final String COUNTRY_REPLACEMENT = "[COUNTRY]";

	protected Context mContext = null;
	protected Resources mResources = null;
	/**
	 * mImages and mDrawables are matched by index: loadRageFromDisk fills mDrawables[k] for
	 * mImages[k] and onPostExecute applies it. After posting, mImages is cleared and nulled, so a
	 * task instance fills its views once.
	 */
	protected ArrayList<ImageView> mImages = null;
	protected ArrayList<Drawable> mDrawables = null;
	protected View.OnClickListener mOnClickListener = null;
	protected String mCountry = null;
	/**
	 * A regular expression, not a format string, that selects which files in the group directory
	 * are counted; subclass constructors set it.
	 */
	protected String mFileNameTemplate;

	/**
	 * Builds <appDir>/<group>/<name>.png, so group meme and name emoticons_rage_3 give a path
	 * ending in meme/emoticons_rage_3.png.
	 */
	protected String getFilePath(String appDir, String name) {
		StringBuilder sb = new StringBuilder(String.valueOf(appDir));
		sb.append("/");
		sb.append(getGroup());
		sb.append("/");
		sb.append(name);
		sb.append(".png");
		return sb.toString();
	}

	/**
	 * Maps a group name to the matching singleton by asking each singleton for its group, which
	 * creates any singleton not yet made. An unknown group returns null and gets no priority set.
	 */
	public static AbstractSmileyLoadAsyncTask getInstance(String group) {
		AbstractSmileyLoadAsyncTask task = null;
		if (RageSmileyLoadAsyncTask.getInstance().getGroup().equals(group)) {
			task = RageSmileyLoadAsyncTask.getInstance();
		}
		else if (LionSmileyLoadAsyncTask.getInstance().getGroup().equals(group)) {
			task = LionSmileyLoadAsyncTask.getInstance();
		}
		else if (WorldCup2014SmileyLoadAsyncTask.getInstance().getGroup().equals(group)) {
			task = WorldCup2014SmileyLoadAsyncTask.getInstance();
		}
		if (task != null)
			task.setTaskPriority(1);
		return task;
	}

	// Drawables Cache Methods
	private static HashMap<String, Drawable> mDrawablesCache = null;

	/**
	 * Lazily creates the static cache, which every subclass shares and which is keyed by the bare
	 * image name without the group.
	 */
	private HashMap<String, Drawable> getDrawablesCache() {
		if (mDrawablesCache == null)
			mDrawablesCache = new HashMap<String, Drawable>();
		return mDrawablesCache;
	}

	public Drawable getDrawableByName(Context context, String name) {
		String file = getFilePath(App.getAppDir(), name);
		return getDrawable(context, name, file);
	}

	private Drawable getDrawableByFile(Context context, File file) {
		String name = file.getName();
		name = name.substring(0, name.lastIndexOf('.'));
		return getDrawable(context, name, file.getAbsolutePath());
	}

	/**
	 * Checks the cache first and decodes from the file path only on a miss; a failed decode stores
	 * null, so the next call reads the disk again. The caller gets a new Drawable built from the
	 * cached one's constant state, so setting bounds on it leaves the cached copy untouched.
	 */
	private Drawable getDrawable(Context context, String name, String file) {

		Log.d(getTag(), "entering getDrawable");
		Drawable drawable = getDrawablesCache().get(name);

		if (drawable == null) {
			Log.d(getTag(), "loading from disk getDrawable");
			drawable = Drawable.createFromPath(file);
			getDrawablesCache().put(name, drawable);
		}
		Log.d(getTag(), "leaving getDrawable");
		return drawable == null ? null : drawable.getConstantState().newDrawable();
	}

	// AsyncTask Methods
	@Override
	protected Void doInBackground() {
		// Any exception from the download, unzip or marker steps lands in the catch below and also
		// skips loadRageFromDisk. A failed download returns null, which makes the unzip step
		// throw, so no marker is written and the next run downloads again.
		try {
			String appDir = App.getAppDir();
			if (!isRageSmileyOnDir(appDir)) {
				float density = getDensity();
				String zipFile = downloadRageSmileyFiles(appDir, density);
				// The group directory must exist before extraction, since every entry is written
				// beneath it.
				String groupDir = new StringBuilder(String.valueOf(appDir)).append("/").append(getGroup()).toString();
				File f = new File(groupDir);
				if (!f.isDirectory())
					f.mkdirs();
				unzipRageSmileyFiles(groupDir, zipFile);
				cleanAndMarkDownloaded(groupDir, zipFile);
			}
			loadRageFromDisk(appDir);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("SMILEYS", "Finished onBackgroud");
		return null;
	}

	@Override
	protected void onPostExecute(Exception exception, Void result) {

		// Does nothing unless the task was built with views, drawables and a listener.
		if (mImages != null && mOnClickListener != null && mDrawables != null) {
			int imgCount = mImages.size();

			int fromImage = 0;
			int toImage = fromImage + imgCount;

			int drawablesSize = mDrawables.size();
			// apply the bitmap to the imageviews

			int i = fromImage;
			int imgIndex = 0;
			float density = mResources.getDisplayMetrics().density;
			// Multiplying 0 by the density gives zero padding on every side for any screen.
			int padding = (int) (0f * density);

			int drawableNumber = 0;
			// Fills min(drawable count, view count) views in index order; a null drawable clears
			// its view's image.
			while (i < drawablesSize && i < toImage) {

				ImageView img = mImages.get(imgIndex);
				Drawable drawable = mDrawables.get(imgIndex);
				if (drawable != null) {
					int w = drawable.getIntrinsicWidth();
					int h = drawable.getIntrinsicHeight();
					drawable.setBounds(0, 0, w, h);
				}

				img.setImageDrawable(drawable);
				img.setPadding(padding, padding, padding, padding);
				drawableNumber++;
				i++;
				imgIndex++;
			}
			// Rounds the filled count up to a multiple of 4 and hides every view past it, so the
			// last row stays whole. For example, 10 drawables in 16 views round up to 12, which
			// hides views 12 to 15 and leaves views 10 and 11 visible but empty.
			int cellFilled = drawableNumber;
			int imageViews = mImages.size();

			// hide all the remaining cells to avoid leaving holes in the screen
			while ((cellFilled % 4) != 0) {
				Log.d(getTag(), "Ignoring cell number " + cellFilled + "with % 4 of" + cellFilled % 4);
				cellFilled++;
			}
			while (cellFilled < imageViews) {
				mImages.get(cellFilled).setVisibility(View.GONE);
				cellFilled++;
			}

			// clean uninitialized imageViews
			while (imgIndex < imgCount) {
				mImages.get(imgIndex).setImageDrawable(null);
				imgIndex++;
			}
			// With the list dropped, a second onPostExecute on this task skips all view work.
			mImages.clear();
			mImages = null;
		}

		Log.d("SMILEYS", "Finished onPostExecute");
	}

	/**
	 * Deletes the downloaded zip and creates the empty marker that isRageSmileyOnDir checks. A
	 * failure to create the marker is only printed, so the next run downloads again.
	 */
	private void cleanAndMarkDownloaded(String dir, String zipFile) {
		File toDelete = new File(zipFile);
		toDelete.delete();
		File toCreate = new File(new StringBuilder(String.valueOf(dir)).append("/").append(getCheckFile()).toString());
		try {
			toCreate.createNewFile();
		}
		catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Extracts each zip entry below outputPath and creates directories for directory entries.
	 * Entries whose canonical path leaves the base directory, such as ../x.png, are skipped. An
	 * IOException is rethrown as a RuntimeException after the finally block closes both streams.
	 */
	private void unzipRageSmileyFiles(String outputPath, String zipnameFilePath) {
		ZipInputStream zis = null;
		FileOutputStream fout = null;
		try {
			InputStream is = new FileInputStream(zipnameFilePath);
			zis = new ZipInputStream(new BufferedInputStream(is));
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;
			File baseDir = new File(outputPath).getCanonicalFile();

			while ((ze = zis.getNextEntry()) != null) {

				// zapis do souboru
				String filename = ze.getName();
				String filePath = new StringBuilder(String.valueOf(outputPath)).append("/").append(filename).toString();

				if (!isInsideDir(baseDir, new File(filePath))) {
					Log.d(getTag(), "skipping entry " + filename);
					zis.closeEntry();
					continue;
				}

				// ptame se zda se jedna o adresar
				if (ze.isDirectory()) {
					File fmd = new File(filePath);
					fmd.mkdirs();
					continue;
				}
				Log.d(getTag(), "unziping " + filePath);
				fout = new FileOutputStream(filePath);

				// cteni zipu a zapis
				while ((count = zis.read(buffer)) != -1) {
					fout.write(buffer, 0, count);
				}

				fout.close();
				// Nulled so the finally block does not close this entry's stream a second time.
				fout = null;
				zis.closeEntry();
			}

			zis.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {
			closeQuietly(fout);
			closeQuietly(zis);
		}
	}

	/**
	 * Closes c, returning at once on null and printing any IOException instead of throwing it.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * baseDir must already be canonical, because its path is compared as given. The separator is
	 * appended so that a sibling such as meme2 does not count as inside meme.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String basePath = baseDir.getPath();
		String path = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}

	/**
	 * Streams the group's zip from getUrlString(density) to getOutputFile(appDir, density) in 1 KB
	 * chunks and returns that path; any exception is printed and null is returned. The reported
	 * content length is only logged, so -1 from the server changes nothing.
	 */
	private String downloadRageSmileyFiles(String appDir, float density) {
		@SuppressWarnings("resource")
		InputStream input = null;
		OutputStream output = null;
		try {
			String urlString = getUrlString(density);
			URL url = new URL(urlString);
			Log.d(getTag(), "Downloading zip from url " + url.toString());

			URLConnection conexion = url.openConnection();
			conexion.connect();
			/**
			 * might be -1: server did not report the length
			 **/
			int lenghtOfFile = conexion.getContentLength();
			Log.d(getTag(), "Lenght of file: " + lenghtOfFile);

			String outputFile = getOutputFile(appDir, density);
			/** Defining InputStreams to read from internet **/
			input = new BufferedInputStream(url.openStream());
			/** OutputStream to save the data on a file **/
			output = new FileOutputStream(outputFile);
			byte data[] = new byte[1024];
			/** writting on the file **/
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			/** flushing output **/
			output.flush();
			/** closing streams **/
			output.close();
			input.close();
			return outputFile;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			closeQuietly(output);
			closeQuietly(input);
		}
		return null;
	}

	/**
	 * Only the existence of the marker file is checked, not the images themselves.
	 */
	private boolean isRageSmileyOnDir(String appDir) {
		File file = new File(new StringBuilder(String.valueOf(appDir)).append("/").append(getGroup()).append("/").append(getCheckFile()).toString());
		return file.exists();
	}

	/**
	 * Loads images numbered from 1 up, one per ImageView, up to the count of files in the group
	 * directory whose names match getFileNameTemplate. For example, with 30 matching files and 24
	 * views it loads numbers 1 to 24; the listed files are only counted, never opened by name.
	 */
	private void loadRageFromDisk(String appDir) {
		int imgCount = 0;
		if (mImages != null)
			imgCount = mImages.size();

		int fromImage = 0;
		int toImage = fromImage + imgCount;
		if (mImages != null && mOnClickListener != null && mDrawables != null) {
			if (mDrawables == null) {
				mDrawables = new ArrayList<Drawable>();
			}
			else {
				mDrawables.clear();
			}

			int imgIndex = 0;

			String groupDir = new StringBuilder(String.valueOf(appDir)).append("/").append(getGroup()).toString();
			File dir = new File(groupDir);

			File[] stickersFiles = dir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					return name.matches(getFileNameTemplate());
				}
			});
			int stickersFilesCount = stickersFiles.length;

			int i = fromImage;
			while (i < stickersFilesCount && i < toImage) {

				ImageView img = mImages.get(imgIndex);
				String fileName = String.format(getNameTemplate(), i + 1);
				Drawable drawable = getDrawableByName(mContext, fileName);
				if (drawable != null) {
					mDrawables.add(drawable);
				}
				else {
					mDrawables.add(null);
				}

				// Tags the view as a special (sticker) entry of this group under the numbered
				// name, with the shared click listener.
				img.setTag(new SmileyHolder(fileName, getGroup(), true));
				img.setOnClickListener(mOnClickListener);
				i++;
				imgIndex++;
			}

			// Clean remaining imageViews tags
			while (imgIndex < imgCount) {
				// Views beyond the loaded count lose their tag and listener, so tapping them does
				// nothing.
				ImageView img = mImages.get(imgIndex);
				img.setOnClickListener(null);
				img.setTag(null);
				imgIndex++;
			}
		}
	}

	/**
	 * Templates without [COUNTRY] come back unchanged.
	 */
	protected String getFileNameTemplate() {
		return mFileNameTemplate.replace(COUNTRY_REPLACEMENT, getCountryLowercase());
	}

	// Fields abstract methods
	protected abstract String getTag();

	protected abstract String getGroup();

	protected abstract String getCheckFile();

	protected abstract String getNameTemplate();

	protected abstract String getOutputFile(String appDir, float density);

	protected abstract String getUrlString(float density);

	protected abstract String getThreadName();

	// Helper Methods

	public Boolean isImageInCache(String name) {

		// Also returns true for a name whose decode failed, because getDrawable stores null under
		// that name.
		return getDrawablesCache().containsKey(name);
	}

	public float getDensity() {
		return mResources.getDisplayMetrics().density;
	}

	/**
	 * Buckets the display density: below 1.0 is ldpi, then mdpi below 1.5, hdpi below 2.0, xhdpi
	 * below 3.0 and xxhdpi from 3.0 up. For example, 2.625 gives xhdpi.
	 */
	protected String getDensityString(float density) {
		String densityName = "ldpi";
		if (density >= 1.0f && density < 1.5) {
			densityName = "mdpi";
		}
		else if (density >= 1.5 && density < 2.0f) {
			densityName = "hdpi";
		}
		else if (density >= 2.0f && density < 3.0f) {
			densityName = "xhdpi";
		}
		else if (density >= 3.0f) {
			densityName = "xxhdpi";
		}
		return densityName;
	}

	/**
	 * Fetched once per task and kept in mCountry.
	 */
	protected String getCountryLowercase() {
		if (mCountry == null) {
			mCountry = Utils.getCountryLowercase();
		}
		return mCountry;
	}
}
