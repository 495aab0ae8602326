/*
 * Checks ImageUtils' aspect-fit arithmetic on bitmaps, both in memory and from a saved file, and
 * the image-loading listener that shows a user's initials. Fitting scales by the smaller of the
 * width and height ratios, whether that makes the image larger or smaller. The initials listener
 * reaches the user through tags: the photo's tag is the TextView, and the TextView's tag is the
 * User.
 */
package to.typing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import to.typing.core.user.User;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void aspectFitKeepsTheRatioScalingUpOrDown() throws Exception {
        // 400x200 into 270x270: min(270/400, 270/200) = min(0.675, 1.35) = 0.675.
        assertEquals(0.675f, ImageUtils.getAspectFitScale(400, 200, 270, 270), 1e-6);
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // 400 × 0.675 = 270 and 200 × 0.675 = 135.
        Bitmap down = ImageUtils.aspectFitBitmap(wide, 270, 270);
        assertEquals(270, down.getWidth());
        assertEquals(135, down.getHeight());
        // 50x100 into 300x300: min(6, 3) = 3, which scales up to 150x300.
        Bitmap up = ImageUtils.aspectFitBitmap(Bitmap.createBitmap(50, 100, Bitmap.Config.ARGB_8888), 300, 300);
        assertEquals(150, up.getWidth());
        assertEquals(300, up.getHeight());
        assertNull(ImageUtils.aspectFitBitmap(null, 10, 10));

        // From a file: the size reported up front is the size decoded.
        File f = File.createTempFile("wide", ".jpg");
        ImageUtils.saveBitmaponFile(wide, f.getPath());
        // 400x200 into 182x224: min(0.455, 1.12) = 0.455, giving 182x91. The decoded bitmap below
        // must match this size.
        ImageSize size = ImageUtils.getAspectFitImageSize(Uri.fromFile(f), 182, 224);
        assertEquals(182, size.getWidth());
        assertEquals(91, size.getHeight());
        Bitmap decoded = ImageUtils.decodeAspectFitBitmap(Uri.fromFile(f), 182, 224);
        assertEquals(182, decoded.getWidth());
        assertEquals(91, decoded.getHeight());
    }

    @Test
    public void initialsShowWhenThereIsNoPhotoAndClearWhenItLoads() {
        User user = new User();
        user.setRealName("ana maria lopez");
        TextView initials = new TextView(RuntimeEnvironment.getApplication());
        initials.setVisibility(View.INVISIBLE);
        initials.setTag(user);
        ImageView photo = new ImageView(RuntimeEnvironment.getApplication());
        photo.setTag(initials);
        ImageLoadingListener listener = ImageUtils.getUserInitialsImageLoadingListener();

        // With no bitmap loaded, the initials come from "ana maria lopez" as "AM" and the label is
        // made visible.
        listener.onLoadingComplete(null, photo, null);
        assertEquals("AM", initials.getText().toString());
        assertEquals(View.VISIBLE, initials.getVisibility());

        // A loaded bitmap clears the initials text.
        listener.onLoadingComplete("http://127.0.0.1/a.jpg", photo, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        assertEquals("", initials.getText().toString());
    }
}
