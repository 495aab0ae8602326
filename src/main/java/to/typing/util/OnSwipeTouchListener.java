package to.typing.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns flings into four swipe callbacks. The main axis of the fling decides
 * the direction; a fling must travel SWIPE_THRESHOLD pixels at SWIPE_VELOCITY_THRESHOLD px/s along
 * it. Subclasses override the directions they handle.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	private static final int SWIPE_THRESHOLD = 100;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	private final GestureDetector mGestureDetector;

	public OnSwipeTouchListener(Context context) {
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	/**
	 * Returns whether the gesture detector consumed the event; it takes every ACTION_DOWN so the
	 * rest of the gesture arrives.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	public void onSwipeRight() {
	}

	public void onSwipeLeft() {
	}

	public void onSwipeTop() {
	}

	public void onSwipeBottom() {
	}

	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null) {
				return false;
			}
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			if (Math.abs(diffX) > Math.abs(diffY)) {
				if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (diffX > 0) {
						onSwipeRight();
					} else {
						onSwipeLeft();
					}
					return true;
				}
			} else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
				if (diffY > 0) {
					onSwipeBottom();
				} else {
					onSwipeTop();
				}
				return true;
			}
			return false;
		}
	}
}
