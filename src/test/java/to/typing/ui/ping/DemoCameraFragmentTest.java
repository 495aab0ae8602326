/*
 * Checks DemoCameraFragment on Robolectric's shadow camera. It feeds one NV21 preview frame and
 * takes a picture, expecting a JPEG as wide as the preview with a red center pixel and the preview
 * still active. Then it submits a focus rect, fires a successful autofocus, and expects the
 * dismiss listener to have been called.
 */
package to.typing.ui.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class DemoCameraFragmentTest {

	@Test
	public void takesAPictureOfThePreviewAsJpegAndFocusDismissesTheFocusView() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// Single-element arrays let the anonymous callbacks hand values back to the test.
		final boolean[] dismissed = {false};
		DemoCameraFragment fragment = DemoCameraFragment.newInstance(false, new DemoCameraFragment.DismissFocusViewListener() {
			@Override
			public void dismissFocusView() {
				dismissed[0] = true;
			}
		});
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Idling the main looper lets the fragment transaction commit and the camera view start
		// its preview.
		shadowOf(Looper.getMainLooper()).idle();
		Camera camera = fragment.getCameraView().getCamera();
		assertTrue(fragment.getCameraView().isPreviewActive());

		// A red NV21 preview frame: what the camera sees.
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width*height luma bytes followed by width*height/2 interleaved chroma bytes.
		// For example, a 640x480 preview gives 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, 0, size.width * size.height, (byte) 81);
		// Steps by two through the chroma part, writing V then U in each pair, the order NV21
		// uses.
		for (int i = size.width * size.height; i < frame.length; i += 2) {
			frame[i] = (byte) 240; // V
			frame[i + 1] = (byte) 90; // U
		}
		shadowOf(camera).invokePreviewCallback(frame);

		final byte[][] picture = {null};
		fragment.takePicture(new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				picture[0] = data;
			}
		}, false);
		// The callback has already run when takePicture returns here. The data starts with FF D8,
		// the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, picture[0][0]);
		assertEquals((byte) 0xD8, picture[0][1]);
		Bitmap bmp = BitmapFactory.decodeByteArray(picture[0], 0, picture[0].length);
		assertEquals(size.width, bmp.getWidth());
		int pixel = bmp.getPixel(size.width / 2, size.height / 2);
		// The thresholds are loose because JPEG compression and the YUV-to-RGB conversion shift
		// the colour a little.
		assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
		assertTrue(fragment.getCameraView().isPreviewActive());

		fragment.submitFocusAreaRect(new android.graphics.Rect(0, 0, 20, 20));
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertTrue(dismissed[0]);
	}
}
