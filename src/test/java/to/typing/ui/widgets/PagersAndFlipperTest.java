/*
 * Checks three paging widgets. ViewPagerCustomDuration's scroll takes the duration it is given.
 * MusicyouViewPager takes swipes only while enabled. NonSwipeableViewPager ignores swipes but
 * still moves when code sets the page. C9IMViewFlipper chooses its slide direction by whether the
 * new child comes after or before the old one. The helpers build a three-page pager, advance the
 * fake clock to read its scroll, simulate a slow drag, and read the first frame of an animation.
 */
package to.typing.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import to.typing.ui.MusicyouViewPager;
import to.typing.ui.NonSwipeableViewPager;

@RunWith(RobolectricTestRunner.class)
public class PagersAndFlipperTest {

	/**
	 * Each page is a plain View that is its own key object, so isViewFromObject only needs to
	 * compare identity.
	 */
	private static <T extends ViewPager> T showPager(Activity activity, T pager) {
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		activity.setContentView(pager);
		// Running the looper lets layout happen, so getWidth is not zero when the tests read it.
		shadowOf(Looper.getMainLooper()).idle();
		return pager;
	}

	private static int scrollAfter(ViewPager pager, long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// computeScroll applies the scroller's position at the current fake time. Without it
		// getScrollX could still show the old value.
		pager.computeScroll();
		return pager.getScrollX();
	}

	@Test
	public void pageChangeTakesTheSetScrollDuration() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ViewPagerCustomDuration pager = showPager(activity, new ViewPagerCustomDuration(activity));
		int width = pager.getWidth();
		// Page 1 starts one page width in, with no margin set. At 500 ms of 1000 ms the scroll is
		// strictly between 0 and width. At 1100 ms it has reached width exactly.
		pager.setScrollDuration(1000);
		pager.setCurrentItem(1, true);

		// ViewPager alone would take 200 ms for one page.
		int halfway = scrollAfter(pager, 500);
		assertTrue(halfway > 0 && halfway < width);
		assertEquals(width, scrollAfter(pager, 600));
	}

	private static void drag(ViewPager pager, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// Ten moves, 20 ms apart, spread evenly from fromX to toX.
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 10, y, 0));
		// Held still before letting go, so there is no fling.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, toX, y, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void swipingFollowsTheSwitchAndNonSwipeablePagersOnlyMoveInCode() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		MusicyouViewPager intro = showPager(activity, new MusicyouViewPager(activity));
		float w = intro.getWidth();
		// A drag from 90% to 10% of the width would normally turn the page. With swipes disabled
		// the pager must stay on page 0.
		intro.setSwipeEnable(false);
		drag(intro, w * 0.9f, w * 0.1f);
		assertEquals(0, intro.getCurrentItem());
		intro.setSwipeEnable(true);
		drag(intro, w * 0.9f, w * 0.1f);
		assertEquals(1, intro.getCurrentItem());

		Activity other = Robolectric.setupActivity(Activity.class);
		// Reuses the width w measured on the first pager.
		NonSwipeableViewPager composer = showPager(other, new NonSwipeableViewPager(other));
		drag(composer, w * 0.9f, w * 0.1f);
		assertEquals(0, composer.getCurrentItem());
		// Moving from code still works on the pager that ignores swipes.
		composer.setCurrentItem(2, false);
		assertEquals(2, composer.getCurrentItem());
	}

	/**
	 * Sizes are set to 100 for both the view and its parent, so relative translations resolve
	 * against 100. The X translation at time 0 is the first frame: positive means the child comes
	 * in from the right, negative from the left.
	 */
	private static float startX(Animation animation) {
		animation.initialize(100, 100, 100, 100);
		Transformation t = new Transformation();
		animation.setStartTime(0);
		animation.getTransformation(0, t);
		float[] values = new float[9];
		t.getMatrix().getValues(values);
		return values[Matrix.MTRANS_X];
	}

	@Test
	public void flipperShowsStepsSlidingForwardAndBack() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		C9IMViewFlipper flipper = new C9IMViewFlipper(activity);
		for (int i = 0; i < 4; i++)
			flipper.addView(new View(activity));

		// Two steps forward from child 0 leave child 2 shown and the child before it GONE.
		flipper.showNext();
		flipper.showNext();
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, flipper.getChildAt(2).getVisibility());
		assertEquals(View.GONE, flipper.getChildAt(1).getVisibility());
		assertTrue(startX(flipper.getInAnimation()) > 0);

		flipper.showPrevious();
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(startX(flipper.getInAnimation()) < 0);

		// A jump from 1 to 3 counts as forward, so it slides in from the right like showNext.
		flipper.setDisplayedChild(3);
		assertEquals(3, flipper.getDisplayedChild());
		assertTrue(startX(flipper.getInAnimation()) > 0);
	}
}
