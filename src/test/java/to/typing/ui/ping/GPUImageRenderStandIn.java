package to.typing.ui.ping;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Stand-in for GPUImage's off-screen rendering step, which needs EGL (absent under Robolectric):
 * the filtered bitmap is a plain copy of the input, unfiltered. Everything around it (filter
 * choice, templates, the composer's and viewer's own code) runs as written.
 */
@Implements(GPUImage.class)
public class GPUImageRenderStandIn {

	@Implementation
	protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
		return bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}
}
