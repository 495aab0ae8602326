package to.typing.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

import to.typing.Log;

/**
 * ViewPager whose animated page changes take a set time (setScrollDuration) instead of one
 * computed from the distance.
 */
public class ViewPagerCustomDuration extends ViewPager {

	private static final String TAG = ViewPagerCustomDuration.class.getSimpleName();

	/** ViewPager's own easing: a quintic ease-out. */
	private static final Interpolator EASE_OUT = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	private DurationScroller mScroller = null;

	public ViewPagerCustomDuration(Context context) {
		super(context);
		installScroller();
	}

	public ViewPagerCustomDuration(Context context, AttributeSet attrs) {
		super(context, attrs);
		installScroller();
	}

	/**
	 * ViewPager starts every animated page change on its private scroller, so it is replaced by
	 * one that uses the set duration.
	 */
	private void installScroller() {
		try {
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			mScroller = new DurationScroller(getContext());
			field.set(this, mScroller);
		} catch (Exception e) {
			Log.e(TAG, "Could not replace the pager's scroller", e);
		}
	}

	/**
	 * Duration in milliseconds of every later animated page change.
	 */
	public void setScrollDuration(int millis) {
		if (mScroller != null)
			mScroller.mDuration = millis;
	}

	private static class DurationScroller extends Scroller {
		/** Below zero: the duration ViewPager asks for. */
		int mDuration = -1;

		DurationScroller(Context context) {
			super(context, EASE_OUT);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, mDuration >= 0 ? mDuration : duration);
		}
	}
}
