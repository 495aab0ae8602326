/*
 * Shows each cursor row as a thumbnail in a grid cell, taking the image URI from the row's first
 * column and loading it asynchronously with the image loader. getView reuses a recycled cell when
 * it can. If a load for the same URI is still registered on that cell, the cell is returned as it
 * is; otherwise the pending load is cancelled, the cell is cleared and a new load starts. A failed
 * load shows a centred failure icon. The class is abstract, and the field reuseView keeps the last
 * cell returned so getCellHeight can report its measured height.
 */
package to.typing.ui.cloud.images;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import to.typing.R;
import to.typing.content_providers.BingManager;
import to.typing.ui.cloud.CloudAdapter;
import to.typing.ui.widgets.RatioImageView;
import to.typing.util.ImageUtils;

public abstract class CloudImagesAdapter extends CloudAdapter{

	// Main bing manager object

	protected BingManager mBingManager = null;

	protected DisplayImageOptions mDisplayImageOptionsWithoutFade;

	protected Context mContext;

	public CloudImagesAdapter(Context context, int initialAmount, int loadMoreAmount) {

		super(context, initialAmount, loadMoreAmount);
		// The same failure drawable is also set by the listener's failure callback below.
		mDisplayImageOptionsWithoutFade = ImageUtils.getBasicImageDisplayOptions(R.drawable.cloud_images_download_failed_icon);
		mContext = context;
		mBingManager = BingManager.getInstance();
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {

		String thumbUri = (String)getItem(pos);
		ImageLoader imageLoader = mImageLoader;

		// The cast assumes every recycled view came from this adapter's own cell layout.
		reuseView = (RatioImageView)view;
		
		if (reuseView == null) {

			// create cell

			reuseView = (RatioImageView)mLayoutInflater.inflate(R.layout.cloud_image_grid_cell, parent, false);
			// The ratio is set only on newly inflated cells; recycled cells keep it.
			reuseView.setRatio(1.432F);
		}
		else {

			// While a load is registered on the cell, this is the URI it is fetching; otherwise it
			// is null.
			String loadingUri = imageLoader.getLoadingUriForView(reuseView);

			if (loadingUri != null && loadingUri.equals(thumbUri)) {

				// no need to re-create bitmap
				return reuseView;
			}

			// Cancelling stops a late result for the cell's previous position from landing in it
			// after it has been reused.
			imageLoader.cancelDisplayTask(reuseView);
		}

		// Clearing stops the previous image from showing while the new one loads.
		reuseView.setImageBitmap(null);
		
		// The failure callback switches to CENTER, so this resets a recycled cell that showed the
		// failure icon before.
		reuseView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		// create new bitmap
		imageLoader.displayImage(thumbUri, reuseView, mDisplayImageOptionsWithoutFade, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				if (view != null) {

					ImageView imgView = (ImageView)view;

					imgView.setImageResource(R.drawable.cloud_images_download_failed_icon);
					imgView.setScaleType(ImageView.ScaleType.CENTER);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {


			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});

		return reuseView;
	}



	@Override
	public String parseCursorEntry(Cursor cursor) {

		return cursor.getString(0);
	}

	public int getCellHeight() {
		// Returns 0 until a cell exists, and also before layout has measured it.
		return reuseView != null ? reuseView.getMeasuredHeight() : 0;
	}
	
	RatioImageView reuseView;
}
