package to.typing.util;

import java.io.File;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;

/**
 * One cache directory per kind of downloaded media, each inside the app's cache directory
 * (external when it can be written, internal otherwise). The directories exist on return.
 */
public class C9IMStorageUtils {

	public static File getImageCacheDir(Context context) {
		return getCacheDir(context, "images");
	}

	public static File getAudioCacheDir(Context context) {
		return getCacheDir(context, "audio");
	}

	public static File getVideoCacheDir(Context context) {
		return getCacheDir(context, "video");
	}

	public static File getStickerCacheDir(Context context) {
		return getCacheDir(context, "stickers");
	}

	private static File getCacheDir(Context context, String name) {
		File dir = new File(StorageUtils.getCacheDirectory(context), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
