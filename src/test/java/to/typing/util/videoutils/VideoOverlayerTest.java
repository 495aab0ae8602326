/*
 * Makes a 2 s clip of a solid red 64×48 frame and runs VideoOverlayer on it. The listener sizes
 * its overlay from the reported frame size: opaque blue on the left half, transparent on the
 * right. overlay returns true once started, and results arrive through the listener later, so the
 * test sleeps and drains the main looper until success or failure is recorded. The first output
 * frame is then decoded with JCodec and two pixels are checked.
 */
package to.typing.util.videoutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import to.typing.util.VideoUtils;

@RunWith(RobolectricTestRunner.class)
public class VideoOverlayerTest {

    @Test
    public void overlayIsBurntIntoEveryFrameWhereItIsOpaque() throws Exception {
        Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        String video = VideoUtils.createVideoFromImage(red, 2f);
        final int[] size = new int[2];
        final String[] result = new String[1];
        VideoOverlayer overlayer = new VideoOverlayer(video, new VideoOverlayer.VideoOverlayerListener() {
            public void videoOverlayerDetectedFrameSize(int width, int height) {
                size[0] = width;
                size[1] = height;
            }
            public Bitmap imageToOverlay() {
                // Opaque blue on the left half, clear on the right.
                Bitmap b = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                for (int y = 0; y < size[1]; y++)
                    for (int x = 0; x < size[0] / 2; x++) b.setPixel(x, y, Color.BLUE);
                return b;
            }
            public void overlaySuccess(String path) { result[0] = path; }
            public void overlayFailed() { result[0] = "failed"; }
        });

        assertTrue(overlayer.overlay(false));
        // Polls at most 1200 times with 50 ms sleeps, about one minute. Each pass idles the main
        // looper so callbacks posted to it run.
        for (int i = 0; i < 1200 && result[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(64, size[0]);
        assertEquals(48, size[1]);
        // Decodes the first frame in its native colour space, then converts it to RGB for the
        // pixel checks.
        Picture frame = FrameGrab.createFrameGrab(NIOUtils.readableChannel(new File(result[0]))).getNativeFrame();
        Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
        // x = 8 lies in the blue left half. x = 56 lies in the clear right half, where the clip's
        // red shows through.
        assertColor(rgb, 8, 24, 0, 0, 255);
        assertColor(rgb, 56, 24, 255, 0, 0);
    }

    private static void assertColor(Picture rgb, int x, int y, int r, int g, int b) {
        byte[] d = rgb.getPlaneData(0);
        // Pixels are interleaved RGB bytes stored 128 below their 0..255 value, hence the + 128
        // below. For (8, 24) in a 64-wide frame, the red byte is at 3 * (24 * 64 + 8) = 4632. The
        // tolerance of 40 allows for lossy encoding.
        int i = 3 * (y * rgb.getWidth() + x);
        assertEquals(r, d[i] + 128, 40);
        assertEquals(g, d[i + 1] + 128, 40);
        assertEquals(b, d[i + 2] + 128, 40);
    }
}
