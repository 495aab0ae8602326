/*
 * Builds image cells for a chat grid from thumbnail URIs in the cursor's first column, loading
 * each one asynchronously and showing a centred failure icon if the load fails. Unlike the plain
 * grid adapter, each getView call inflates a fresh cell instead of reusing the recycled one, and
 * gives it the item position as its view id. Each cell gets a touch listener that stores the X of
 * a press in a field shared by all cells and compares it with the X on release. The class's own
 * OnTouchListener method is left to subclasses, since the class is abstract.
 */
package to.typing.ui.cloud.images;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.BingManager;
import to.typing.ui.cloud.CloudAdapter;
import to.typing.util.ImageUtils;

public abstract class CloudImagesChatAdapter extends CloudAdapter implements View.OnTouchListener{

	// Main bing manager object

	protected BingManager mBingManager = null;
	int i=0;
	/**
	 * Set on ACTION_DOWN by whichever cell was pressed and read on ACTION_UP, so only one gesture
	 * at a time is tracked.
	 */
	private float initialX;

	protected DisplayImageOptions mDisplayImageOptionsWithoutFade;

	protected Context mContext;

	public CloudImagesChatAdapter(Context context, int initialAmount, int loadMoreAmount) {

		super(context, initialAmount, loadMoreAmount);
		mDisplayImageOptionsWithoutFade = ImageUtils.getBasicImageDisplayOptions(R.drawable.cloud_images_download_failed_icon);
		mContext = context;
		mBingManager = BingManager.getInstance();
		i=0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {

		String thumbUri = (String)getItem(pos);
		ImageLoader imageLoader = mImageLoader;

		reuseView = (ImageView)view;
		// This replaces the recycled view assigned just above, so every call builds a new cell and
		// no earlier load on it is cancelled.
		reuseView = (ImageView)mLayoutInflater.inflate(R.layout.cloud_image_chat_grid_cell, parent, false);
		// The id equals the adapter position; for example, the item at position 3 gets id 3.
		reuseView.setId(pos);

		reuseView.setClickable(false);
		reuseView.setImageBitmap(null);

		// CENTER_CROP fills the cell; the failure callback switches it to CENTER for the icon.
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

		reuseView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
				{
					Log.d("TAG","OnTouchDown");
					initialX = event.getX();
					break;
				}
				case MotionEvent.ACTION_UP:{
					Log.d("TAG","OnTouch");
					float finalX = event.getX();
					// For example, a press at x=100 and a release at x=130 give 100-130 = -30,
					// which is below -20, so a rightward move of more than 20 pixels takes the
					// first branch.
					if (initialX - finalX < -20) {

						// Left to Right

					} else {

						// Right to Left
					}
					break;
				}
				}
				// Returning true consumes every event, so the view's own touch handling does not
				// run for this cell.
				return true;
			}
		});

		return reuseView;
	}



	@Override
	public String parseCursorEntry(Cursor cursor) {

		return cursor.getString(0);
	}

	public int getCellHeight() {
		// Returns 0 before any cell exists or before layout has measured it.
		return reuseView != null ? reuseView.getMeasuredHeight() : 0;
	}

	ImageView reuseView;
}
