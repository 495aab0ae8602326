/*
 * Owns one CameraView, built in onCreateView with the host from getHost, and forwards the fragment
 * lifecycle to it so the camera is open only between onResume and onPause. Every other public
 * method delegates straight to the view, so none may be called before onCreateView has run.
 */
package to.typing.ui.ping.cwaccopy;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.camera.SimpleCameraHost;

/**
 * The app's copy of CWAC-Camera's CameraFragment: a fragment showing a CameraView, which it opens
 * on resume and releases on pause. Its host decides which camera is used.
 */
public class CameraFragment extends Fragment {

	protected CameraView cameraView = null;
	private SimpleCameraHost host = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cameraView = new CameraView(getActivity());
		// getHost creates a default SimpleCameraHost when none was set, so a subclass must call
		// setHost before this point for its own host to take effect.
		cameraView.setHost(getHost());
		return cameraView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The camera opens after the fragment has resumed, and onPause releases it before the
		// fragment pauses.
		cameraView.onResume();
	}

	@Override
	public void onPause() {
		cameraView.onPause();
		super.onPause();
	}

	public SimpleCameraHost getHost() {
		if (host == null) {
			host = new SimpleCameraHost(getActivity());
		}
		return host;
	}

	public void setHost(SimpleCameraHost host) {
		this.host = host;
	}

	public CameraView getCameraView() {
		return cameraView;
	}

	public void startPreview() {
		cameraView.startPreview();
	}

	public void pausePreview() {
		cameraView.stopPreviewManual();
	}

	public void restartPreview() {
		cameraView.restartPreview();
	}

	public void forceResetPreview() {
		cameraView.forceResetPreview();
	}

	public void submitFocusAreaRect(Rect touchRect) {
		cameraView.submitFocusAreaRect(touchRect);
	}

	public void takePicture(Camera.PictureCallback callback, boolean flash) {
		cameraView.takePicture(callback, flash);
	}

	public void record(boolean flash, boolean front) throws Exception {
		cameraView.record(flash, front);
	}

	public void stopRecording() {
		cameraView.stopRecording();
	}

	public boolean isRecording() {
		return cameraView.isRecording();
	}
}
