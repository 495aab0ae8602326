/*
 * Shows a circular camera preview and passes the camera host's callbacks on to listeners.
 * newInstance stores the front-camera flag in the fragment arguments and the dismiss-focus
 * listener in a static field. onCreate then builds a CircularCameraHost from that static listener,
 * so newInstance must run first. The host reads the flag back, keeps each preview bitmap in
 * lastAvailableImageOnPreview and forwards it to the static preview listener, and tells the
 * dismiss listener when autofocus finishes. Both listener fields are static, so every instance
 * shares whichever listeners were set last.
 */
package to.typing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.camera.SimpleCameraHost;

import to.typing.Log;
import to.typing.ui.ping.cwaccopy.CameraFragment;
import to.typing.ui.ping.cwaccopy.CameraView;

public class CircularCameraFragment extends
		CameraFragment {

	private static final String KEY_USE_FFC = "com.commonsware.cwac.camera.demo.USE_FFC";
	private static final String TAG = "CircularCameraFragment";
	
	/**
	 * Static, so it is shared by every instance; newInstance writes it and onCreate reads it, so a
	 * new host gets the listener from the latest newInstance call.
	 */
	static private DismissFocusViewListener mListener;
	
	/**
	 * Holds the latest bitmap given to the host's currentImage; stays null until the first one
	 * arrives.
	 */
	public Bitmap lastAvailableImageOnPreview = null;
	
	/**
	 * Also static; set by setUpdateImageOfPreviewListener and called from currentImage only when
	 * not null.
	 */
	static private UpdateImageOfPreview mEmulatedPreviewListener;

	public static CircularCameraFragment newInstance(boolean useFFC, DismissFocusViewListener listener) {
		CircularCameraFragment f = new CircularCameraFragment();
		Bundle args = new Bundle();

		args.putBoolean(KEY_USE_FFC, useFFC);
		f.setArguments(args);
		mListener = listener;
		return (f);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		setHasOptionsMenu(true);
		// The host is created here, once getActivity is available, with the listener newInstance
		// last stored; onCreateView later reads it through getHost.
		setHost(new CircularCameraHost(getActivity(), mListener));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is built in code rather than inflated; it gets the circular flag and the same
		// host onCreate created.
		cameraView = new CameraView(getActivity());
		cameraView.mCircularPreview = true;
		cameraView.setHost(getHost());

		return cameraView;
	}

	boolean isSingleShotProcessing() {
		return (false);
	}

	Contract getContract() {
		return (Contract) getActivity();
	}


	interface Contract {
		boolean isSingleShotMode();

		void setSingleShotMode(boolean mode);
	}
	
	@Override
	public void forceResetPreview() {
		super.forceResetPreview();
	}
	
	@Override
	public void submitFocusAreaRect(Rect touchRect) {
		super.submitFocusAreaRect(touchRect);
	}

	public class CircularCameraHost extends SimpleCameraHost {
		
		DismissFocusViewListener mListenerHost;
		
		public CircularCameraHost(Context _ctxt, DismissFocusViewListener listener) {
			super(_ctxt);
			mListenerHost = listener;
		}
		
		@Override
		public boolean useFrontFacingCamera() {

			// Reads the flag newInstance put in the arguments, so the fragment has to be created
			// through newInstance for getArguments to hold it.
			return (getArguments().getBoolean(KEY_USE_FFC));
		}

		@Override
		public boolean useSingleShotMode() {
			return (false);
		}
		
		/**
		 * Stores each preview bitmap on the outer fragment first, then forwards it if a preview
		 * listener is registered.
		 */
		public void currentImage(Bitmap bitmap) {
			CircularCameraFragment.this.lastAvailableImageOnPreview = bitmap;
			if (mEmulatedPreviewListener != null) {
				mEmulatedPreviewListener.updateImageOfPreview(bitmap);
			}
		}
		
		@Override
		public void saveImage(byte[] image) {
			super.saveImage(image);
		}

		@Override
		public void autoFocusAvailable() {
		}

		@Override
		public void autoFocusUnavailable() {
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Any autofocus completion dismisses the focus view; the success flag is not
			// consulted.
			if (mListenerHost != null) {
				mListenerHost.dismissFocusView();
			}
		}
		
		/**
		 * Any exception from record is logged and swallowed, so the caller gets no failure signal;
		 * stopRecord does the same for stopRecording.
		 */
		public void startRecord(boolean boolb, boolean back) {
			try {
                record(boolb, back);
			} catch (Exception e) {
				 Log.d("DemoCameraFragment", "Error on startRecording");
				e.printStackTrace();
			}
		}
		public void stopRecord() {
			try {
				stopRecording();
			} catch (Exception e) {
				Log.d("DemoCameraFragment", "Error on stopRecording");
				e.printStackTrace();
			}
		}
	}
	
	public void setUpdateImageOfPreviewListener(UpdateImageOfPreview up) {
		mEmulatedPreviewListener = up;
	}
	
	public interface DismissFocusViewListener {
		public void dismissFocusView();
	}
	
	
	public interface UpdateImageOfPreview {
		public void updateImageOfPreview(Bitmap b);
	}
}
