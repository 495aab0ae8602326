package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * ImageButton that, while double tap is enabled and a listener is set, reports taps to its
 * OnDoubleTapListener (single tap confirmed, double tap) instead of acting as a plain click.
 */
public class DoubleTapButton extends ImageButton {

	private final GestureDetector mGestureDetector;
	private GestureDetector.OnDoubleTapListener mOnDoubleTapListener = null;
	private boolean mDoubleTapEnabled = false;

	public DoubleTapButton(Context context) {
		this(context, null);
	}

	public DoubleTapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claims the gesture so the detector sees the rest of it.
				return true;
			}
		});
	}

	public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
		mOnDoubleTapListener = listener;
		mGestureDetector.setOnDoubleTapListener(listener);
	}

	public void setDoubleTapEnabled(boolean enabled) {
		mDoubleTapEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDoubleTapEnabled && mOnDoubleTapListener != null) {
			return mGestureDetector.onTouchEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
