/*
 * Base fragment that reads two warning flags from its arguments, finds the message it shows, and
 * draws up to four corner overlay images over it. getWatermarkObject packs a message's overlay
 * URLs and width ratios into a JSONObject keyed by corner prefix ("bl", "br", "tl", "tr"), and
 * showWatermarks reads that object back, widening a lone image across its row and loading each
 * present image asynchronously through the shared ImageLoader. The corner views are looked up
 * lazily and cached, so the fragment's view must exist before showWatermarks first runs.
 */
package to.typing.ui.ping;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

import to.typing.Log;
import to.typing.R;
import to.typing.core.status24.Status24;
import to.typing.core.widgets.Cloud9Message;
import to.typing.ui.widgets.C9IMSherlockFragment;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;

public class PingCameraFragmentViewer extends C9IMSherlockFragment {
	private static final String TAG = PingCameraFragmentViewer.class.getSimpleName();
	/**
	 * Holds whichever overlay bitmap finished loading last, since each completed load overwrites
	 * it, whatever its corner.
	 */
	Bitmap watermarkGeoImage;
	private boolean mIsFailedUpload = false;
	private boolean mIsScreenShot = false;

	/**
	 * Argument keys; of these, only the screenshot and failed-upload keys are read in this class.
	 */
	public static final String EXTRA_TEXTTEMP = "text_template";
	public static final String EXTRA_TEXTSIZE = "text_size";
	public static final String EXTRA_USEDARKFONT = "use_dark_font";
	public static final String EXTRA_BGCOLOR = "bg_color";
	public static final String EXTRA_TEXTPOSX = "text_positionx";
	public static final String EXTRA_TEXTPOSY = "text_positiony";
	public static final String EXTRA_TEXTROTATION = "text_rotation";
	public static final String EXTRA_TEXTSCALE = "text_scale";
	public static final String EXTRA_FILTER = "image_filter";
	public static final String EXTRA_TEXTALIGNMENT = "text_alignment";
	public static final String EXTRA_USEDARKTEXT = "use_dark_text";
	public static final String EXTRA_TEXTFONT = "text_font";
	public static final String EXTRA_WATERMARK_INFO = "extra_watermark_info";
	public static final String EXTRA_IS_SCREENSHOT = "is_screenshot";
	public static final String EXTRA_IS_FAILEDUPLOAD = "is_failedupload";

	/**
	 * Expected in "user@host" form, because getCloud9Message splits it on "@" to find a Status24
	 * entry.
	 */
	public String mTalkingWithJid = null;
	public Cursor mMessagesCursor = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both flags fall back to false when their key is absent from the arguments.
		Bundle arguments = getArguments();
		mIsScreenShot = arguments.getBoolean(PingCameraFragmentViewer.EXTRA_IS_SCREENSHOT, false);
		mIsFailedUpload = arguments.getBoolean(PingCameraFragmentViewer.EXTRA_IS_FAILEDUPLOAD, false);
	}

	/**
	 * True when either flag was set, e.g. screenshot false and failed upload true still gives
	 * true.
	 */
	protected boolean isWarningView() {
		return (isScreenshot() || isFailedUpload());
	}

	protected boolean isScreenshot() {
		return mIsScreenShot;
	}

	protected boolean isFailedUpload() {
		return mIsFailedUpload;
	}

	/**
	 * Status24 media is looked up by its UID plus the two halves of the jid; "user@host" gives
	 * "user" and "host", while a null jid or one with no "@" or two "@" signs yields null. Other
	 * media come from the hosting activity.
	 */
	public Cloud9Message getCloud9Message(String mediaUID, boolean isStatus24) {
		Cloud9Message msg = null;
		if (isStatus24) {
			if (mTalkingWithJid != null) {
				String [] parts = mTalkingWithJid.split("@");
				if ((parts != null) && (parts.length == 2)) {
					Status24 status = Status24.loadFromCursor(mediaUID, parts[0], parts[1]);
					if (status != null) msg =  status.getMessage();
				}
			}
		} else {
			msg = getMessage();
		}

		return msg;
	}

	public Cloud9Message getMessage() {
		// The cast requires the hosting activity to be a ReaderActivity; any other host throws
		// ClassCastException.
		Cloud9Message message = ((ReaderActivity)getActivity()).mMessage;
		return message;
	}

	/**
	 * Returns null for a null message. Only corners with a non-null URL get keys, each URL paired
	 * with its ratio, so a message with just a top-left overlay gives {"tl_url", "tl_ratio"}. Any
	 * exception while filling discards the partial object and returns null.
	 */
	public JSONObject getWatermarkObject(Cloud9Message message) {
		JSONObject jObject = null;
		if (message == null) {
			return null;
		}
		String bottomLeft = message.getPingMediaOverlayImageBottomLeft();
		String bottomRight = message.getPingMediaOverlayImageBottomRight();
		String topLeft = message.getPingMediaOverlayImageTopLeft();
		String topRight = message.getPingMediaOverlayImageTopRight();
		try {
			jObject = new JSONObject();
			if (bottomLeft != null) {
				jObject.put("bl_url", bottomLeft);
				jObject.put("bl_ratio", message.getPingMediaOverlayImagePercentageBottomLeft());
			}
			if (bottomRight != null) {
				jObject.put("br_url", bottomRight);
				jObject.put("br_ratio", message.getPingMediaOverlayImagePercentageBottomRight());
			}
			if (topLeft != null) {
				jObject.put("tl_url",topLeft);
				jObject.put("tl_ratio", message.getPingMediaOverlayImagePercentageTopLeft());
			}
			if (topRight != null) {
				jObject.put("tr_url", topRight);
				jObject.put("tr_ratio", message.getPingMediaOverlayImagePercentageTopRight());
			}
		} catch (Exception e) {
			jObject = null;
			e.printStackTrace();
		}
		return jObject;
	}

	/**
	 * For each row, when only one side has an image, the row's weight sum becomes 1 and the
	 * missing side gets weight 0 so it takes no width. A missing side's ImageView is cleared so an
	 * earlier bitmap does not linger.
	 */
	public void showWatermarks(JSONObject wmInfo) throws JSONException {
		if (wmInfo == null) return;

		final JSONObject tempWM = wmInfo;
		boolean hasBuattomLeft = tempWM.has("bl_url");
		boolean hasBuattomRight = tempWM.has("br_url");
		boolean hasTopLeft = tempWM.has("tl_url");
		boolean hasTopRight = tempWM.has("tr_url");

		if (hasBuattomLeft) {
			if (!hasBuattomRight) {
				getBottomWatermarks().setWeightSum(1);
				changeWeight(getBottomRightWatermark(), 0);
			}
			loadImageViewFittingWidth("bl", getBottomLeftWatermark(), tempWM);
		} else {
			getBottomLeftWatermark().setImageBitmap(null);
		}

		if (hasBuattomRight) {
			if (!hasBuattomLeft) {
				getBottomWatermarks().setWeightSum(1);
				changeWeight(getBottomLeftWatermark(), 0);
			}
			loadImageViewFittingWidth("br", getBottomRightWatermark(), tempWM);
		} else {
			getBottomRightWatermark().setImageBitmap(null);
		}

		if (hasTopLeft) {
			if (!hasTopRight) {
				getTopWatermarks().setWeightSum(1);
				changeWeight(getTopRightWatermark(), 0);
			}
			loadImageViewFittingWidth("tl", getTopLeftWatermark(), tempWM);
		} else {
			getTopLeftWatermark().setImageBitmap(null);
		}

		if (hasTopRight) {
			if (!hasTopLeft) {
				getTopWatermarks().setWeightSum(1);
				changeWeight(getTopLeftWatermark(), 0);
			}
			loadImageViewFittingWidth("tr", getTopRightWatermark(), tempWM);
		} else {
			getTopRightWatermark().setImageBitmap(null);
		}
	}

	/**
	 * The image is decoded at screen size with CROP scaling through NonViewAware, so the loader is
	 * not tied to the ImageView; the result is set by hand in the callback.
	 */
	private void loadImageViewFittingWidth(final String prefix, final ImageView imageView, final JSONObject wmInfo) {
		try {
			ImageLoader.getInstance().displayImage(wmInfo.getString(prefix+"_url"), new NonViewAware(
					new ImageSize(Utils.getScreenSize().x, Utils.getScreenSize().y), ViewScaleType.CROP), new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							try {
								// Width is the ratio times screen width and height keeps the
								// bitmap's aspect: ratio 0.25 on a 1080 px screen gives 270 px,
								// and a 400x200 bitmap then gets 0.5 x 270 = 135 px. A missing
								// ratio key is caught here and logged, and the view stays
								// unchanged.
								float percentage = (float)wmInfo.getDouble(prefix + "_ratio");
								float newWidth = percentage * Utils.getScreenSize().x;
								float newHeight = loadedImage.getHeight() / (float) loadedImage.getWidth() * newWidth;
								watermarkGeoImage = loadedImage;
								imageView.setImageBitmap(ImageUtils.aspectFitBitmap(
										loadedImage, (int) newWidth, (int) newHeight));
							} catch (Exception e) {
								Log.e(TAG, "Error loading (imageloader) fitting" +e.getMessage());
							}
						}
					});
		} catch (JSONException e) {
			Log.e(TAG, "Error loading fitting" +e.getMessage());
		}
	}

	/**
	 * Width 0 with a weight lets the weight alone decide the share of the row; the new params
	 * replace the old ones, so any earlier margins are dropped.
	 */
	private void changeWeight(View view, int weight) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
		view.setLayoutParams(lp);
	}

    /**
     * Filled on first use by the getters below, then reused without another findViewById.
     */
    private LinearLayout mBottomWatermarks;
    private ImageView mBottomLeftWatermark;
    private ImageView mBottomRightWatermark;
    private LinearLayout mTopWatermarks;
    private ImageView mTopRightWatermark;
    private ImageView mTopLeftWatermark;

	/**
	 * The first call needs getView() to be non-null, so it must run after the view has been
	 * created.
	 */
	private LinearLayout getBottomWatermarks() {
		if (null == mBottomWatermarks)
			mBottomWatermarks = (LinearLayout) getView().findViewById(R.id.bottom_watermarks);
		return mBottomWatermarks;
	}

	private ImageView getBottomLeftWatermark() {
		if (null == mBottomLeftWatermark)
			mBottomLeftWatermark = (ImageView) getView().findViewById(R.id.bottom_watermarks_left);
		return mBottomLeftWatermark;
	}

	private ImageView getBottomRightWatermark() {
		if (null == mBottomRightWatermark)
			mBottomRightWatermark = (ImageView) getView().findViewById(R.id.bottom_watermarks_right);
		return mBottomRightWatermark;
	}

	private LinearLayout getTopWatermarks() {
		if (null == mTopWatermarks)
			mTopWatermarks = (LinearLayout) getView().findViewById(R.id.top_watermarks);
		return mTopWatermarks;
	}

	private ImageView getTopLeftWatermark() {
		if (null == mTopLeftWatermark)
			mTopLeftWatermark = (ImageView) getView().findViewById(R.id.top_watermarks_left);
		return mTopLeftWatermark;
	}

	private ImageView getTopRightWatermark() {
        if (null == mTopRightWatermark)
            mTopRightWatermark = (ImageView) getView().findViewById(R.id.top_watermarks_right);
        return mTopRightWatermark;
    }

}
