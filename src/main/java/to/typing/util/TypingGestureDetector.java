package to.typing.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that reports horizontal swipes, a downward swipe and a pinch to a
 * TypingGestureDetectorInterface. "left" and "right" are the directions the finger moves.
 */
public class TypingGestureDetector extends GestureDetector.SimpleOnGestureListener {

	public interface TypingGestureDetectorInterface {
		void leftMovement();

		void rightMovement();

		void downMovement();

		void pinched();
	}

	private final TypingGestureDetectorInterface mListener;
	private int mMinDistanceX = 100;
	private int mMinVelocityX = 100;
	private int mMinDistanceY = 100;
	private int mMinVelocityY = 100;
	private float mPinchStartSpan = -1;
	private boolean mPinchReported = false;

	public TypingGestureDetector(TypingGestureDetectorInterface listener) {
		mListener = listener;
	}

	/**
	 * A horizontal swipe must travel minDistanceX pixels at minVelocityX px/s, a vertical one
	 * minDistanceY pixels at minVelocityY px/s. A pinch is two fingers closing by minDistanceY.
	 */
	public void setSwypeParams(int minDistanceX, int minVelocityX, int minDistanceY, int minVelocityY) {
		mMinDistanceX = minDistanceX;
		mMinVelocityX = minVelocityX;
		mMinDistanceY = minDistanceY;
		mMinVelocityY = minVelocityY;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mPinchStartSpan = -1;
		mPinchReported = false;
		return true;
	}

	/**
	 * The main axis of the fling decides; a fling upwards is not reported.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || mPinchStartSpan >= 0) {
			return false;
		}
		float diffX = e2.getX() - e1.getX();
		float diffY = e2.getY() - e1.getY();
		if (Math.abs(diffX) > Math.abs(diffY)) {
			if (Math.abs(diffX) > mMinDistanceX && Math.abs(velocityX) > mMinVelocityX) {
				if (diffX < 0) {
					mListener.leftMovement();
				} else {
					mListener.rightMovement();
				}
				return true;
			}
		} else if (diffY > mMinDistanceY && Math.abs(velocityY) > mMinVelocityY) {
			mListener.downMovement();
			return true;
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (e2.getPointerCount() < 2) {
			return false;
		}
		float dx = e2.getX(0) - e2.getX(1);
		float dy = e2.getY(0) - e2.getY(1);
		float span = (float) Math.sqrt(dx * dx + dy * dy);
		if (mPinchStartSpan < 0) {
			mPinchStartSpan = span;
		} else if (!mPinchReported && mPinchStartSpan - span > mMinDistanceY) {
			mPinchReported = true;
			mListener.pinched();
		}
		return true;
	}
}
