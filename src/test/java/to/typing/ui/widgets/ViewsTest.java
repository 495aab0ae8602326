/*
 * Tests small custom views, each in its own method, using a fresh activity.
 * CheckableRelativeLayout passes its checked state to a child CheckBox and its drawable state.
 * ExpandableHeightGridView, when expanded, reports the full height of its rows. TestImageView
 * keeps its image matrix when its height shrinks. DoubleTapButton gives single and double taps
 * instead of clicks once enabled. C9IMContestView shows, hides and passes its two button clicks to
 * a listener.
 */
package to.typing.ui.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * JUnit makes a new test instance for each method, so every test gets its own activity from
	 * this initializer.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	@Test
	public void checkedRowChecksItsChildrenAndShowsCheckedState() {
		CheckableRelativeLayout row = new CheckableRelativeLayout(activity);
		CheckBox mark = new CheckBox(activity);
		row.addView(mark);

		// Checking the row checks the child box and adds state_checked to the row's drawable
		// state. toggle reverses both.
		row.setChecked(true);
		assertTrue(mark.isChecked());
		assertTrue(Arrays.stream(row.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked));
		row.toggle();
		assertFalse(mark.isChecked());
		assertFalse(Arrays.stream(row.getDrawableState()).anyMatch(s -> s == android.R.attr.state_checked));
	}

	@Test
	public void expandedGridIsAsTallAsAllItsRows() {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 10; i++)
			items.add("item " + i);
		ExpandableHeightGridView grid = new ExpandableHeightGridView(activity);
		grid.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
		grid.setNumColumns(2);
		grid.setAdapter(new ArrayAdapter<String>(activity, 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView cell = new TextView(parent.getContext());
				cell.setHeight(50);
				return cell;
			}
		});
		// Ten 50-px cells in 2 columns make 5 rows, or 250 px. Unexpanded, the grid stays within
		// the AT_MOST 100 limit. Expanded, it reports all 250 px even so.
		int width = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST);

		grid.measure(width, height);
		assertEquals(100, grid.getMeasuredHeight());
		grid.setExpanded(true);
		grid.measure(width, height);
		assertEquals(250, grid.getMeasuredHeight());
	}

	@Test
	public void backgroundStaysPutWhenTheKeyboardShrinksTheView() {
		TestImageView background = new TestImageView(activity);
		background.setImageDrawable(new BitmapDrawable(activity.getResources(),
				Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)));
		// A 100x200 bitmap in a 300x400 view is scaled 3x to fill the width, which gives 600 px of
		// height, and it is pinned to the top with a Y translation of 0.
		background.layout(0, 0, 300, 400);
		float[] full = new float[9];
		background.getImageMatrix().getValues(full);
		assertEquals(3f, full[Matrix.MSCALE_X], 0.001f);
		assertEquals(0f, full[Matrix.MTRANS_Y], 0.001f);

		// When the height drops to 150, as it does when the keyboard opens, the matrix must be
		// unchanged.
		background.layout(0, 0, 300, 150);
		float[] shrunk = new float[9];
		background.getImageMatrix().getValues(shrunk);
		assertArrayEquals(full, shrunk, 0.001f);
	}

	/**
	 * A down and an up at (5,5), 50 ms apart.
	 */
	private static void tap(View view, long at) {
		view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void doubleTapButtonReportsTapsOnlyWhileEnabled() {
		DoubleTapButton button = new DoubleTapButton(activity);
		activity.setContentView(button);
		final List<String> events = new ArrayList<String>();
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				events.add("click");
			}
		});
		button.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return events.add("single");
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return events.add("double");
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return true;
			}
		});

		// Before double taps are enabled, one tap gives only the ordinary click.
		tap(button, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("click"), events);

		events.clear();
		button.setDoubleTapEnabled(true);
		// A lone tap followed by a second of looper time is confirmed as single. Then two taps 100
		// ms apart make a double. No click may be recorded once double taps are enabled.
		tap(button, SystemClock.uptimeMillis());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		tap(button, t);
		tap(button, t + 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("single", "double"), events);
	}

	@Test
	public void contestOverlayShowsHidesAndReportsItsButtons() {
		// Records the listener's callbacks in the order they arrive.
		ContestEvents holder = new ContestEvents();
		C9IMContestView contest = new C9IMContestView(activity);
		contest.setListener(holder);
		assertFalse(contest.isShowing());

		contest.show(activity);
		assertTrue(contest.isShowing());
		contest.findViewById(to.typing.R.id.contest_participate).performClick();
		contest.findViewById(to.typing.R.id.contest_cancel).performClick();
		assertEquals(Arrays.asList("participate", "cancel"), holder.events);
		contest.hide(activity);
		assertFalse(contest.isShowing());
	}

	private static class ContestEvents implements C9IMContestView.C9IMContestViewOnClickListener {
		final List<String> events = new ArrayList<String>();

		@Override
		public void onClickParticipateListener() {
			events.add("participate");
		}

		@Override
		public void onClickCancelListener() {
			events.add("cancel");
		}
	}
}
