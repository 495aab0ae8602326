package to.typing.util.videoutils;

import java.io.File;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.scale.ColorUtil;

import android.graphics.Bitmap;

import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;

import to.typing.Log;
import to.typing.util.AutoRunnable;
import to.typing.util.GCD;
import to.typing.util.VideoUtils;

/**
 * Burns an image (caption, watermark) into every frame of a video, for sharing outside the app.
 * The frames are decoded and encoded again as H.264; the video's sound is kept.
 */
public class VideoOverlayer {

	private static final String TAG = VideoOverlayer.class.getSimpleName();

	public interface VideoOverlayerListener {
		/** The size of the frames the overlay is drawn on, as the video is shown. */
		void videoOverlayerDetectedFrameSize(int width, int height);

		/** The image to draw over each frame, at the size given above. */
		Bitmap imageToOverlay();

		void overlaySuccess(String newFileFullPath);

		void overlayFailed();
	}

	private final String mVideoPath;
	private final VideoOverlayerListener mListener;

	public VideoOverlayer(String videoPath, VideoOverlayerListener listener) {
		mVideoPath = videoPath;
		mListener = listener;
	}

	/**
	 * Reads the frame size as the video is shown (turned by its rotation; with squared, a square
	 * of the shorter side, centred across and a third of the way down), asks the listener for the
	 * overlay at that size on the calling thread, then works on a background thread and reports
	 * overlaySuccess or overlayFailed on the main thread. Returns false, without calling back,
	 * when the video has no readable video track or no overlay is given.
	 */
	public boolean overlay(boolean squared) {
		final Track track;
		try {
			track = videoTrack();
		} catch (Exception e) {
			Log.e(TAG, "Could not read " + mVideoPath, e);
			return false;
		}
		if (track == null) {
			return false;
		}

		final int rotation = rotation(track.getTrackMetaData().getMatrix());
		int storedW = (int) track.getTrackMetaData().getWidth();
		int storedH = (int) track.getTrackMetaData().getHeight();
		final int shownW = rotation % 180 == 0 ? storedW : storedH;
		final int shownH = rotation % 180 == 0 ? storedH : storedW;
		final int w = (squared ? Math.min(shownW, shownH) : shownW) & ~1;
		final int h = (squared ? Math.min(shownW, shownH) : shownH) & ~1;
		if (w == 0 || h == 0) {
			return false;
		}

		mListener.videoOverlayerDetectedFrameSize(w, h);
		Bitmap image = mListener.imageToOverlay();
		if (image == null) {
			return false;
		}
		final int[] overlay = new int[w * h];
		Bitmap.createScaledBitmap(image, w, h, true).getPixels(overlay, 0, w, 0, 0, w, h);

		final int left = (shownW - w) / 2;
		final int top = squared ? (shownH - h) / 3 : (shownH - h) / 2;
		final int samples = track.getSamples().size();
		final long length = track.getDuration();
		final long timescale = track.getTrackMetaData().getTimescale();
		GCD.dispatchAsync(new Runnable() {
			@Override
			public void run() {
				final String result = burn(rotation, left, top, w, h, overlay, frameRate(samples, length, timescale));
				new AutoRunnable() {
					@Override
					public void run() {
						if (result != null) {
							mListener.overlaySuccess(result);
						} else {
							mListener.overlayFailed();
						}
					}
				};
			}
		});
		return true;
	}

	private Track videoTrack() throws Exception {
		DataSource source = new FileDataSourceImpl(mVideoPath);
		try {
			for (Track t : MovieCreator.build(source).getTracks()) {
				if (t.getHandler().equals("vide")) {
					return t;
				}
			}
			return null;
		} finally {
			source.close();
		}
	}

	/** Clockwise turn, in degrees, that the track's matrix asks for when it is shown. */
	private static int rotation(Matrix m) {
		if (Matrix.ROTATE_90.equals(m)) {
			return 90;
		} else if (Matrix.ROTATE_180.equals(m)) {
			return 180;
		} else if (Matrix.ROTATE_270.equals(m)) {
			return 270;
		}
		return 0;
	}

	/** The source's average frame rate, so the new video lasts as long as the old one. */
	private static Rational frameRate(int samples, long length, long timescale) {
		long num = samples * timescale;
		long den = Math.max(1, length);
		while (num > Integer.MAX_VALUE || den > Integer.MAX_VALUE) {
			num /= 2;
			den /= 2;
		}
		return Rational.reduce((int) num, (int) Math.max(1, den));
	}

	/**
	 * Decodes each frame, turns it upright, cuts out the w x h window at (left, top), blends the
	 * overlay over it and encodes it. The sound of the source is then laid under the new video.
	 * Returns the new file's path, or null on failure.
	 */
	private String burn(int rotation, int left, int top, int w, int h, int[] overlay, Rational fps) {
		File encoded = null;
		FileChannelWrapper source = null;
		try {
			source = NIOUtils.readableChannel(new File(mVideoPath));
			FrameGrab grab = FrameGrab.createFrameGrab(source);
			encoded = File.createTempFile("overlay", ".mov");
			FileChannelWrapper channel = NIOUtils.writableChannel(encoded);
			try {
				SequenceEncoder encoder = SequenceEncoder.createWithFps(channel, fps);
				Picture out = Picture.create(w, h, ColorSpace.RGB);
				Picture rgb = null;
				Picture frame;
				while ((frame = grab.getNativeFrame()) != null) {
					if (rgb == null || rgb.getWidth() != frame.getWidth() || rgb.getHeight() != frame.getHeight()) {
						rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
					}
					ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
					compose(rgb, frame.getCroppedWidth(), frame.getCroppedHeight(), rotation, left, top, out, overlay);
					encoder.encodeNativeFrame(out);
				}
				encoder.finish();
			} finally {
				channel.close();
			}
			// The encoder writes QuickTime; this writes an MP4 with the source's sound under it.
			String merged = VideoUtils.mergeVideoWithSound(null, encoded.getAbsolutePath(), mVideoPath).filename;
			if (!encoded.getAbsolutePath().equals(merged)) {
				encoded.delete();
			}
			return merged;
		} catch (Exception e) {
			Log.e(TAG, "Could not overlay " + mVideoPath, e);
			if (encoded != null) {
				encoded.delete();
			}
			return null;
		} finally {
			if (source != null) {
				NIOUtils.closeQuietly(source);
			}
		}
	}

	/**
	 * Fills out from the upright source frame and blends the overlay's pixels over it by their
	 * alpha. Samples are jcodec's signed bytes (value - 128), three per pixel.
	 */
	private static void compose(Picture src, int srcW, int srcH, int rotation, int left, int top, Picture out, int[] overlay) {
		byte[] s = src.getPlaneData(0);
		byte[] d = out.getPlaneData(0);
		int stride = src.getWidth();
		int w = out.getWidth();
		int h = out.getHeight();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int sx = x + left;
				int sy = y + top;
				// From the upright position back to the stored frame.
				if (rotation == 90) {
					int t = sx;
					sx = sy;
					sy = srcH - 1 - t;
				} else if (rotation == 180) {
					sx = srcW - 1 - sx;
					sy = srcH - 1 - sy;
				} else if (rotation == 270) {
					int t = sx;
					sx = srcW - 1 - sy;
					sy = t;
				}
				sx = Math.max(0, Math.min(srcW - 1, sx));
				sy = Math.max(0, Math.min(srcH - 1, sy));
				int si = 3 * (sy * stride + sx);
				int di = 3 * (y * w + x);
				int c = overlay[y * w + x];
				int a = c >>> 24;
				d[di] = blend(s[si], (c >> 16) & 0xff, a);
				d[di + 1] = blend(s[si + 1], (c >> 8) & 0xff, a);
				d[di + 2] = blend(s[si + 2], c & 0xff, a);
			}
		}
	}

	private static byte blend(byte sample, int overlay, int alpha) {
		int under = sample + 128;
		return (byte) ((under * (255 - alpha) + overlay * alpha) / 255 - 128);
	}
}
