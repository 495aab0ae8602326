/*
 * Extends ViewPager with one flag that gates both touch handlers. When the flag is off, both
 * return false without consulting ViewPager, so drags never change the page, while setCurrentItem
 * still does.
 */
package to.typing.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off; pages still change through setCurrentItem.
 */
public class MusicyouViewPager extends ViewPager {

	private boolean mSwipeEnabled = true;

	public MusicyouViewPager(Context context) {
		super(context);
	}

	public MusicyouViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeEnable(boolean enabled) {
		mSwipeEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Short-circuits before ViewPager sees the event, so with swiping off the pager never
		// takes touches away from its pages.
		return mSwipeEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mSwipeEnabled && super.onTouchEvent(ev);
	}
}
