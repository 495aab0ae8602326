/*
 * Sets up the copied CameraFragment for the composer. newInstance stores the facing choice in the
 * fragment arguments and the focus listener in a field; onCreate installs a DemoCameraHost that
 * reads the former and calls the latter.
 */
package to.typing.ui.ping;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;

import com.commonsware.cwac.camera.SimpleCameraHost;

import to.typing.ui.ping.cwaccopy.CameraFragment;

/**
 * The composer's camera: the rear or front camera (chosen at newInstance) in a plain preview. An
 * auto-focus result, success or failure, dismisses the focus view through the listener.
 */
public class DemoCameraFragment extends CameraFragment {

	private static final String KEY_USE_FFC = "com.commonsware.cwac.camera.demo.USE_FFC";

	private DismissFocusViewListener mListener;

	public static DemoCameraFragment newInstance(boolean useFFC, DismissFocusViewListener listener) {
		DemoCameraFragment f = new DemoCameraFragment();
		Bundle args = new Bundle();
		args.putBoolean(KEY_USE_FFC, useFFC);
		f.setArguments(args);
		// The listener lives only in this field, not in the arguments, so a fragment recreated
		// from its arguments has none and focus results are dropped.
		f.mListener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Set in onCreate, before CameraFragment.onCreateView calls getHost, so the view gets this
		// host instead of a default SimpleCameraHost.
		setHost(new DemoCameraHost(getActivity()));
	}

	public interface Contract {
		boolean isSingleShotMode();

		void setSingleShotMode(boolean mode);
	}

	public interface DismissFocusViewListener {
		void dismissFocusView();
	}

	class DemoCameraHost extends SimpleCameraHost {

		DemoCameraHost(Context context) {
			super(context);
		}

		@Override
		public boolean useFrontFacingCamera() {
			return getArguments().getBoolean(KEY_USE_FFC);
		}

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (mListener != null) {
				mListener.dismissFocusView();
			}
		}
	}
}
