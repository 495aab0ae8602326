package to.typing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import to.typing.App;

public class StickersUtils {
	private static StickersUtils mInstance = null;

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	synchronized public static StickersUtils getInstance() {
		if (mInstance == null)
			mInstance = new StickersUtils();
		return mInstance;
	}

	/**
	 * Call to get the proper size of a drawable object.
	 */
	public Drawable getDrawableSize(Drawable image,int Height,
			int Width) {
		// Fits the intrinsic size inside Width by Height, keeping the aspect ratio, with integer
		// math. Example: 200x100 into 100x80 first tries a width of 80*200/100 = 160, which is too
		// wide, so the result is 100x50.
		int finalWidth = image.getIntrinsicWidth();
		int finalHeight = image.getIntrinsicHeight();

		// Both intrinsic sizes must be positive here, because they serve as divisors.
		if ((finalHeight > Height) && (finalWidth > Width)) {
			// Both measurements are too big: fit to the height first and
			// fall back to the width if the result is still too wide
			int heightFitWidth = Height * finalWidth / finalHeight;
			if (heightFitWidth <= Width) {
				finalWidth = heightFitWidth;
				finalHeight = Height;
			} else {
				finalHeight = Width * finalHeight / finalWidth;
				finalWidth = Width;
			}
		} else if ((finalHeight > Height) || (finalWidth > Width)) {
			// Only one measurement is bigger than the defined one
			if (finalHeight > Height) {
				finalWidth = Height * finalWidth / finalHeight;
				finalHeight = Height;
			} else {
				finalHeight = Width * finalHeight / finalWidth;
				finalWidth = Width;
			}
		}
		float density=App.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
		Context mContext=App.getInstance().getApplicationContext();
		// The fitted sizes are treated as dp and converted to pixels with the display density.
		int finalWidthPx=(int)(finalWidth * density);
		int finalheightPx=(int)(finalHeight * density);
		
		// limit sticker height to 155dp
		float height=Utils.convertPixelsToDp(finalheightPx, mContext);
		int pixels=(int) Utils.convertDpToPixel(155, mContext);
		if(finalheightPx > pixels ){
			// The width is scaled with the height, so the aspect ratio is kept.
			finalWidthPx=finalWidthPx * pixels / finalheightPx;
			finalheightPx=pixels;
		}
		
		// image must be a BitmapDrawable, or this cast throws.
		Bitmap bitmapOrg = ((BitmapDrawable) image).getBitmap();

		int width = bitmapOrg.getWidth();
		int height1 = bitmapOrg.getHeight();
		int newWidth = finalWidthPx;
		int newHeight = finalheightPx;

		// calculate the scale
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height1;

		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
				width, height1, matrix, true);
		Drawable savedSize = new BitmapDrawable(mContext.getResources(),
				resizedBitmap);
		
		// Bounds match the scaled bitmap so the drawable draws at that size.
		savedSize.setBounds(0, 0, finalWidthPx, finalheightPx);
		// Return the new size using the drawable bounds
		return savedSize;
	}

}
