/*
 * Wraps android.hardware.Camera in a FrameLayout holding one SurfaceView. The owner calls onResume
 * and onPause, which open and release the camera the host picks; while the camera is open, a
 * preview runs and each frame is kept for the picture fallback. Recording unlocks the camera to a
 * MediaRecorder, and releaseRecorder locks it back. Two static flags shared by every instance
 * record whether an open hung.
 */
package to.typing.ui.ping.cwaccopy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.commonsware.cwac.camera.SimpleCameraHost;

import to.typing.Config;
import to.typing.Log;

/**
 * The app's copy of CWAC-Camera's CameraView: a preview surface over android.hardware.Camera. It
 * opens the host's camera on resume and releases it on pause, previews, takes pictures, records
 * video to Config.getPingVideoTempFile() and focuses on a touched area.
 */
@SuppressWarnings("deprecation")
public class CameraView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = "CameraView";
	/** An open that takes longer than this marks the app as blocked by the camera. */
	private static final long BLOCK_DETECTION_MS = 5000;
	private static final long DELAYED_RESUME_MS = 1000;

	/**
	 * Volatile because the watchdog thread writes it and the UI thread reads it; no method here
	 * clears it.
	 */
	private static volatile boolean sBlockedApp = false;
	private static volatile boolean sStopBlockAppDetection = false;

	/** Clips the preview to a circle. */
	public boolean mCircularPreview = false;
	/** When set, a resume opens the camera a moment later instead of at once. */
	public boolean mAllowDelayedResume = false;
	/**
	 * True from startPreview until stopPreviewManual or a taken picture; stopPreviewManual relies
	 * on it to skip stopPreview.
	 */
	public boolean inPreview = false;

	private SimpleCameraHost host;
	private final SurfaceView surface;
	private Camera camera;
	private int cameraId = -1;
	private MediaRecorder recorder;
	private byte[] lastFrame;
	private final Path circle = new Path();

	private final Runnable openRunnable = new Runnable() {
		@Override
		public void run() {
			open();
		}
	};

	public CameraView(Context context) {
		super(context);
		surface = new SurfaceView(context);
		surface.getHolder().addCallback(this);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** True when opening the camera once hung for longer than the detection time. */
	public static boolean blockedApp() {
		return sBlockedApp;
	}

	public static void setShouldStopBlockAppDetection() {
		sStopBlockAppDetection = true;
	}

	public void setHost(SimpleCameraHost host) {
		this.host = host;
	}

	public SimpleCameraHost getHost() {
		return host;
	}

	public Camera getCamera() {
		return camera;
	}

	public boolean isPreviewActive() {
		return camera != null && inPreview;
	}

	public void onResume() {
		if (mAllowDelayedResume) {
			// The open runs on the UI thread 1000 ms later, unless onPause removes it first.
			postDelayed(openRunnable, DELAYED_RESUME_MS);
		} else {
			open();
		}
	}

	public void onPause() {
		// A pending open is cancelled so it cannot reopen the camera after the pause. Recording
		// stops before release because releaseRecorder relocks the camera.
		removeCallbacks(openRunnable);
		if (isRecording()) {
			stopRecording();
		}
		if (camera != null) {
			stopPreviewManual();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
	}

	private void open() {
		if (camera != null || host == null) {
			return;
		}
		cameraId = findCamera(host.useFrontFacingCamera());
		Thread watchdog = null;
		// The watchdog sleeps 5000 ms and is interrupted in the finally block once Camera.open
		// returns or throws. If an open takes 6000 ms, the flag is set at 5000 ms.
		if (!sStopBlockAppDetection) {
			watchdog = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(BLOCK_DETECTION_MS);
						sBlockedApp = true;
						Log.e(TAG, "Opening the camera blocked the app");
					} catch (InterruptedException e) {
						// opened in time
					}
				}
			}, "CameraBlockDetection");
			watchdog.start();
		}
		try {
			// With no matching index this calls Camera.open(), which opens the first back-facing
			// camera or returns null.
			camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
		} catch (RuntimeException e) {
			Log.e(TAG, "Could not open the camera", e);
		} finally {
			if (watchdog != null) {
				watchdog.interrupt();
			}
		}
		if (camera == null) {
			return;
		}
		List<String> focusModes = camera.getParameters().getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			host.autoFocusAvailable();
		} else {
			host.autoFocusUnavailable();
		}
		startPreview();
	}

	private static int findCamera(boolean front) {
		int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		return -1;
	}

	public void startPreview() {
		if (camera == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surface.getHolder());
		} catch (IOException e) {
			Log.e(TAG, "Could not set the preview display", e);
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
		inPreview = true;
	}

	public void stopPreviewManual() {
		if (camera != null && inPreview) {
			camera.stopPreview();
		}
		inPreview = false;
	}

	public void restartPreview() {
		stopPreviewManual();
		startPreview();
	}

	/** Releases the camera and opens it again, for a preview that stopped showing. */
	public void forceResetPreview() {
		// onPause also stops recording and cancels a delayed open; the reopen then happens at
		// once, even when mAllowDelayedResume is set.
		onPause();
		open();
	}

	/** Focuses on touchRect, given in this view's pixels. */
	public void submitFocusAreaRect(Rect touchRect) {
		// A zero-sized view would make toCameraX and toCameraY divide by zero.
		if (camera == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Camera.Parameters params = camera.getParameters();
		// Focus areas are set only when supported; auto-focus runs either way and passes its
		// result to the host.
		if (params.getMaxNumFocusAreas() > 0) {
			Rect area = new Rect(toCameraX(touchRect.left), toCameraY(touchRect.top),
					toCameraX(touchRect.right), toCameraY(touchRect.bottom));
			List<Camera.Area> areas = new ArrayList<Camera.Area>();
			areas.add(new Camera.Area(area, 1000));
			params.setFocusAreas(areas);
			camera.setParameters(params);
		}
		camera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera c) {
				host.onAutoFocus(success, c);
			}
		});
	}

	// Camera areas run from -1000 to 1000 across the preview.
	private int toCameraX(int x) {
		// Maps pixels linearly onto -1000..1000 using integer division. With width 1080, x = 270
		// gives 270 * 2000 / 1080 - 1000 = -500; points outside the view clamp.
		return Math.max(-1000, Math.min(1000, x * 2000 / getWidth() - 1000));
	}

	private int toCameraY(int y) {
		return Math.max(-1000, Math.min(1000, y * 2000 / getHeight() - 1000));
	}

	/**
	 * Takes a picture and hands its JPEG bytes to callback. A camera that delivers no JPEG bytes
	 * (an emulated one) gets the last preview frame encoded as JPEG instead.
	 */
	public void takePicture(final Camera.PictureCallback callback, boolean flash) {
		// The camera must be open, since it is used without a null check.
		Camera.Parameters params = camera.getParameters();
		List<String> flashModes = params.getSupportedFlashModes();
		String mode = flash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
		if (flashModes != null && flashModes.contains(mode)) {
			params.setFlashMode(mode);
			camera.setParameters(params);
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera c) {
				// Taking a picture stops the preview, so the flag is cleared and the preview
				// restarted before the callback runs, unless the host uses single-shot mode.
				inPreview = false;
				if (data == null || data.length == 0) {
					data = previewFrameAsJpeg(c);
				}
				if (!host.useSingleShotMode()) {
					startPreview();
				}
				callback.onPictureTaken(data, c);
			}
		});
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		lastFrame = data;
	}

	/** The last NV21 preview frame (black before the first one) as JPEG. */
	private byte[] previewFrameAsJpeg(Camera c) {
		// NV21 holds w * h luma bytes, then w * h / 2 bytes of interleaved V and U; 640 by 480
		// needs 460800 bytes. A missing or short frame becomes luma 0 with chroma 128, which
		// converts to black.
		Camera.Size size = c.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		byte[] yuv = lastFrame;
		if (yuv == null || yuv.length < w * h * 3 / 2) {
			yuv = new byte[w * h * 3 / 2];
			java.util.Arrays.fill(yuv, w * h, yuv.length, (byte) 128);
		}
		int[] argb = new int[w * h];
		for (int j = 0; j < h; j++) {
			// Two rows share one chroma row of w bytes, and neighbouring pixels share the V,U pair
			// at even column i & ~1.
			int uv = w * h + (j >> 1) * w;
			for (int i = 0; i < w; i++) {
				int y = Math.max(0, (yuv[j * w + i] & 0xff) - 16);
				int v = (yuv[uv + (i & ~1)] & 0xff) - 128;
				int u = (yuv[uv + (i & ~1) + 1] & 0xff) - 128;
				// Fixed-point BT.601 with coefficients scaled by 1024: luma byte 235 with chroma
				// 128 gives y = 219, and 1192 * 219 >> 10 = 254 per channel.
				int r = clamp((1192 * y + 1634 * v) >> 10);
				int g = clamp((1192 * y - 833 * v - 400 * u) >> 10);
				int b = clamp((1192 * y + 2066 * u) >> 10);
				argb[j * w + i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		bitmap.recycle();
		return out.toByteArray();
	}

	private static int clamp(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	/** Records video and sound from this camera into Config.getPingVideoTempFile(). */
	public void record(boolean flash, boolean front) throws Exception {
		if (camera == null) {
			throw new IllegalStateException("The camera is not open");
		}
		Camera.Parameters params = camera.getParameters();
		List<String> flashModes = params.getSupportedFlashModes();
		// The torch is used only for a rear camera, when flash is asked for and supported;
		// releaseRecorder turns it off.
		if (flash && !front && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
		}
		Camera.Size size = params.getPreviewSize();
		// The camera must be unlocked before setCamera. The calls follow MediaRecorder's required
		// order: sources, format, encoders and size, then prepare and start.
		camera.unlock();
		recorder = new MediaRecorder();
		try {
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoSize(size.width, size.height);
			// Only tags the file with a rotation: 90 degrees for the rear camera, 270 for the
			// front.
			recorder.setOrientationHint(front ? 270 : 90);
			recorder.setOutputFile(Config.getPingVideoTempFile());
			recorder.setPreviewDisplay(surface.getHolder().getSurface());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// On a set-up failure the recorder is released and the camera relocked before
			// rethrowing, so isRecording turns false.
			releaseRecorder();
			throw e;
		}
	}

	public boolean isRecording() {
		return recorder != null;
	}

	public void stopRecording() {
		if (recorder == null) {
			return;
		}
		try {
			// If stop throws, the finally block still releases and relocks, and the exception
			// propagates.
			recorder.stop();
		} finally {
			releaseRecorder();
		}
	}

	private void releaseRecorder() {
		recorder.reset();
		recorder.release();
		recorder = null;
		if (camera != null) {
			camera.lock();
			Camera.Parameters params = camera.getParameters();
			if (Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mCircularPreview) {
			circle.reset();
			// Clips children to the largest centred circle; a 1080 by 1920 view gets radius 540
			// around (540, 960).
			circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
			canvas.clipPath(circle);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Covers a camera opened before its surface existed: the preview starts once the surface
		// appears.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreviewManual();
	}
}
