package to.typing.ui.ping;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaRecorder;

import to.typing.util.VideoUtils;

/**
 * Stand-in for the device's recording step, which Robolectric's MediaRecorder skips (it writes no
 * file): on stop, the output file gets a plain grey MP4 of the recorder's video size, one frame per
 * whole second recorded (at least one). The camera's and the composer's own code runs as written.
 */
@Implements(MediaRecorder.class)
public class MediaRecorderStandIn extends ShadowMediaRecorder {

	private long started;

	@Implementation
	@Override
	protected void start() {
		super.start();
		started = System.currentTimeMillis();
	}

	@Implementation
	@Override
	protected void stop() {
		super.stop();
		Bitmap frame = Bitmap.createBitmap(Math.max(2, getVideoWidth()), Math.max(2, getVideoHeight()), Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.GRAY);
		String video = VideoUtils.createVideoFromImage(frame, Math.max(1, (System.currentTimeMillis() - started) / 1000));
		try {
			Files.move(Paths.get(video), Paths.get(getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			throw new IllegalStateException("stop failed", e);
		}
	}
}
