package to.typing.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.core.user.User;

/**
 * Image loader presets and bitmap helpers: decoding files turned upright by their EXIF
 * orientation, fitting into a box, drawing views, overlays and watermarks.
 */
public class ImageUtils {

	private static final String TAG = ImageUtils.class.getSimpleName();

	/** Name of the file that keeps the composer's current picture between screens. */
	private static final String FIXED_FILE_NAME = "composer_fixed_image.jpg";

	/** Share of the image width taken by the bundled watermark. */
	private static final float WATERMARK_WIDTH_RATIO = 0.25f;

	/*** Image loader presets ***/

	/** Memory and disc caching, no placeholders. */
	public static DisplayImageOptions getMinimalImageDisplayOptions() {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
	}

	/** Cached, showing failDrawableId when there is no address or the image cannot be loaded. */
	public static DisplayImageOptions getBasicImageDisplayOptions(int failDrawableId) {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.showImageForEmptyUri(failDrawableId).showImageOnFail(failDrawableId).build();
	}

	public static DisplayImageOptions getImageDisplayOptions(int loadingDrawableId, int emptyUriDrawableId, int failDrawableId) {
		return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.showImageOnLoading(loadingDrawableId).showImageForEmptyUri(emptyUriDrawableId)
				.showImageOnFail(failDrawableId).build();
	}

	/**
	 * For user photos: black until the photo is there, so the initials drawn over it by
	 * getUserInitialsImageLoadingListener stay readable.
	 */
	public static DisplayImageOptions getUserInitialsImageDisplayOptions() {
		return getImageDisplayOptions(R.drawable.black_pixel, R.drawable.black_pixel, R.drawable.black_pixel);
	}

	/** Logs failed loads under the caller's tag. */
	public static ImageLoadingListener getBasicImageLoadingListener(final String tag) {
		return new SimpleImageLoadingListener() {
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				Log.e(tag, "Could not load " + imageUri + ": " + failReason.getType(), failReason.getCause());
			}
		};
	}

	/**
	 * The ImageView's tag is its user_initials TextView, and that view's tag is the User. The
	 * initials are shown while the photo loads and when there is none (no address, or loading
	 * failed); they are cleared once the photo is shown.
	 */
	public static ImageLoadingListener getUserInitialsImageLoadingListener() {
		return USER_INITIALS_LISTENER;
	}

	private static final ImageLoadingListener USER_INITIALS_LISTENER = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			showInitials(view, true);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			showInitials(view, true);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			showInitials(view, loadedImage == null);
		}
	};

	private static void showInitials(View imageView, boolean show) {
		Object tag = imageView == null ? null : imageView.getTag();
		if (!(tag instanceof TextView)) {
			return;
		}
		TextView initials = (TextView) tag;
		if (!show) {
			initials.setText(null);
		} else if (initials.getTag() instanceof User) {
			initials.setText(((User) initials.getTag()).getInitials());
			initials.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads a drawable resource off the main thread into the view, decoded for the view's size
	 * or, when given, for size. A later load or cancelImageLoad for the same view replaces it.
	 */
	public static void loadImageAsynchronously(ImageView imageView, int resId, Context context) {
		loadImageAsynchronously(imageView, resId, context, null);
	}

	public static void loadImageAsynchronously(ImageView imageView, int resId, Context context, final Point size) {
		ImageViewAware target = size == null ? new ImageViewAware(imageView) : new ImageViewAware(imageView) {
			@Override
			public int getWidth() {
				return size.x;
			}

			@Override
			public int getHeight() {
				return size.y;
			}
		};
		ImageLoader.getInstance().displayImage("drawable://" + resId, target, getMinimalImageDisplayOptions());
	}

	public static void cancelImageLoad(ImageView imageView) {
		ImageLoader.getInstance().cancelDisplayTask(imageView);
	}

	/*** Sizes ***/

	/** The scale that fits width x height into maxWidth x maxHeight, keeping the aspect ratio. */
	public static float getAspectFitScale(int width, int height, int maxWidth, int maxHeight) {
		return Math.min((float) maxWidth / width, (float) maxHeight / height);
	}

	private static ImageSize aspectFitSize(int width, int height, int maxWidth, int maxHeight) {
		float scale = getAspectFitScale(width, height, maxWidth, maxHeight);
		return new ImageSize(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
	}

	/** Size of the image at uri as it is shown, that is after its EXIF rotation. */
	public static ImageSize getImageSize(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(uri, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			throw new IOException("Not an image: " + uri);
		}
		return getRotation(uri) % 180 == 0 ? new ImageSize(options.outWidth, options.outHeight)
				: new ImageSize(options.outHeight, options.outWidth);
	}

	/** The size decodeAspectFitBitmap(uri, maxWidth, maxHeight) gives. */
	public static ImageSize getAspectFitImageSize(Uri uri, int maxWidth, int maxHeight) throws IOException {
		ImageSize size = getImageSize(uri);
		return aspectFitSize(size.getWidth(), size.getHeight(), maxWidth, maxHeight);
	}

	/*** Decoding ***/

	private static Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = openStream(null, uri);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap == null && !options.inJustDecodeBounds) {
				throw new IOException("Cannot decode " + uri);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}

	private static InputStream openStream(Context context, Uri uri) throws IOException {
		if (context != null && !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				throw new IOException("Cannot open " + uri);
			}
			return in;
		}
		return new FileInputStream(uri.getPath());
	}

	/** Clockwise degrees from the file's EXIF orientation; 0 when it has none. */
	private static int getRotation(Uri uri) {
		if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return 0;
		}
		try {
			switch (new ExifInterface(uri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** The whole image at uri, turned upright. */
	public static Bitmap decodeBitmap(Uri uri) throws IOException {
		return rotate(decode(uri, new BitmapFactory.Options()), getRotation(uri));
	}

	/**
	 * The image at uri, upright and fitted into maxWidth x maxHeight. Large files are subsampled
	 * while decoding, so the full image is never in memory.
	 */
	public static Bitmap decodeAspectFitBitmap(Uri uri, int maxWidth, int maxHeight) throws IOException {
		ImageSize shown = getImageSize(uri);
		ImageSize target = aspectFitSize(shown.getWidth(), shown.getHeight(), maxWidth, maxHeight);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (shown.getWidth() / (options.inSampleSize * 2) >= target.getWidth()
				&& shown.getHeight() / (options.inSampleSize * 2) >= target.getHeight()) {
			options.inSampleSize *= 2;
		}
		return aspectFitBitmap(rotate(decode(uri, options), getRotation(uri)), maxWidth, maxHeight);
	}

	/** The most a picture taken in the app is sent at (the camera's bound, 1280 x 1280). */
	private static final int MAX_PICTURE_SIZE = 1280;

	/**
	 * An image already loaded from uri (a picture picked into the image composer, the camera's
	 * gallery button), turned upright by the file's EXIF, at its own size within MAX_PICTURE_SIZE
	 * as a picture taken in the app. The callers' minWidth x minHeight (40 dp, 25 dp) are the
	 * least they show it at, not bounds to fit it into: 640x480 stays 640x480.
	 */
	public static Bitmap decodeAspectFitBitmap(Uri uri, Bitmap bitmap, int minWidth, int minHeight) {
		Bitmap upright = rotate(bitmap, getRotation(uri));
		return upright != null && (upright.getWidth() > MAX_PICTURE_SIZE || upright.getHeight() > MAX_PICTURE_SIZE)
				? aspectFitBitmap(upright, MAX_PICTURE_SIZE, MAX_PICTURE_SIZE) : upright;
	}

	public static Bitmap decodeAspectFitBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		return aspectFitBitmap(bitmap, maxWidth, maxHeight);
	}

	/** For content:// and media:// addresses, such as a picture picked from the gallery. */
	public static Bitmap decodeBitmapFromContentResolver(Context context, Uri uri) throws IOException {
		InputStream in = openStream(context, uri);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Scales up or down so the bitmap fits maxWidth x maxHeight with its aspect ratio: 400x200
	 * into 270x270 gives 270x135. Null stays null.
	 */
	public static Bitmap aspectFitBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
		if (bitmap == null) {
			return null;
		}
		ImageSize size = aspectFitSize(bitmap.getWidth(), bitmap.getHeight(), maxWidth, maxHeight);
		return Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true);
	}

	/*** Files ***/

	/** Writes the bitmap as a JPEG at quality 100. Returns false when it could not be written. */
	public static boolean saveBitmaponFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Could not save bitmap to " + path, e);
			return false;
		}
	}

	public static String getFixedFilePath() {
		return Config.getFilePath(FIXED_FILE_NAME);
	}

	public static void saveBitmapOnFixedFile(Bitmap bitmap) {
		saveBitmaponFile(bitmap, getFixedFilePath());
	}

	/** Null when nothing was saved. */
	public static Bitmap loadBitmapOnFixedFile() {
		return BitmapFactory.decodeFile(getFixedFilePath());
	}

	/*** Drawing ***/

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
				Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/** The view as it is drawn now, at its current size. */
	public static Bitmap loadBitmapFromView(Context context, View view) {
		return loadBitmapFromView(context, view, view.getWidth(), view.getHeight());
	}

	/** The view laid out and drawn at width x height; its own layout is put back afterwards. */
	public static Bitmap loadBitmapFromView(Context context, View view, int width, int height) {
		int left = view.getLeft();
		int top = view.getTop();
		int right = view.getRight();
		int bottom = view.getBottom();
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		view.layout(left, top, right, bottom);
		return bitmap;
	}

	/** A new bitmap of the bottom one's size with the top one drawn centred over it. */
	public static Bitmap overlay(Bitmap bottom, Bitmap top) {
		Bitmap result = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(bottom, 0, 0, null);
		canvas.drawBitmap(top, (bottom.getWidth() - top.getWidth()) / 2f, (bottom.getHeight() - top.getHeight()) / 2f, null);
		return result;
	}

	/** A copy of bottom with top drawn through matrix (moved, scaled and turned). */
	public static Bitmap overlaySpecial(Bitmap bottom, Bitmap top, Matrix matrix) {
		Bitmap result = bottom.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(result).drawBitmap(top, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
		return result;
	}

	/** The bundled watermark drawable, a quarter of the image wide, in the bottom right corner. */
	public static Bitmap watermarkImage(Bitmap image, int watermarkResId) {
		Bitmap watermark = BitmapFactory.decodeResource(App.getInstance().getResources(), watermarkResId);
		return drawWatermark(image, watermark, WATERMARK_WIDTH_RATIO);
	}

	/**
	 * A downloaded watermark designed widthMadeForWidth wide on a canvas madeForWidth wide keeps
	 * that share of the image width (the smaller over the larger, as in the preview). Without
	 * those sizes it is drawn at its own width.
	 */
	public static Bitmap watermarkImage(Bitmap image, Bitmap watermark, int madeForWidth, int widthMadeForWidth) {
		float ratio = madeForWidth > 0 && widthMadeForWidth > 0
				? (float) Math.min(madeForWidth, widthMadeForWidth) / Math.max(madeForWidth, widthMadeForWidth)
				: Math.min(1f, (float) watermark.getWidth() / image.getWidth());
		return drawWatermark(image, watermark, ratio);
	}

	private static Bitmap drawWatermark(Bitmap image, Bitmap watermark, float widthRatio) {
		Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
		if (watermark == null) {
			return result;
		}
		int width = Math.max(1, Math.round(image.getWidth() * widthRatio));
		int height = Math.max(1, Math.round((float) watermark.getHeight() * width / watermark.getWidth()));
		int margin = image.getWidth() / 50;
		Rect dest = new Rect(image.getWidth() - margin - width, image.getHeight() - margin - height,
				image.getWidth() - margin, image.getHeight() - margin);
		new Canvas(result).drawBitmap(watermark, null, dest, new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}
}
