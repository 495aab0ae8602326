package to.typing.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pager the user cannot swipe (the composer pages); the code moves it with setCurrentItem.
 */
public class NonSwipeableViewPager extends MusicyouViewPager {

	public NonSwipeableViewPager(Context context) {
		super(context);
		setSwipeEnable(false);
	}

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSwipeEnable(false);
	}
}
