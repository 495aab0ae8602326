/*
 * Puts an EcoGallery with ten 100-px-wide text cells into an activity and records each
 * onItemSelected position, the gallery's velocity at that moment and each last-position callback.
 * The tests move it by setSelection, by distance, by velocity and by a synthetic drag, then run
 * the main looper on a fake clock. Each test checks that the gallery comes to rest with the
 * selected cell centred and no speed left.
 */
package to.typing.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import to.typing.util.EndScrollInterface;

@RunWith(RobolectricTestRunner.class)
public class EcoGalleryTest {

	/**
	 * Width of every cell in pixels. The test distances are multiples of it.
	 */
	private static final int CELL = 100;

	private EcoGallery gallery;
	/** Positions reported to onItemSelected, and the speed at each report. */
	private final List<Integer> selected = new ArrayList<Integer>();
	private final List<Float> speeds = new ArrayList<Float>();
	/**
	 * Counted in handleLastPositionScroll. The tests expect one per movement that settles.
	 */
	private int stops = 0;

	@Before
	public void setUp() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		gallery = new EcoGallery(activity);
		gallery.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return 10;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView cell = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
				cell.setLayoutParams(new ViewGroup.LayoutParams(CELL, 50));
				cell.setText(String.valueOf(position));
				return cell;
			}
		});
		// The fling test expects every position passed on the way to be reported, with a speed
		// above zero at the second report.
		gallery.setCallbackDuringFling(true);
		gallery.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(EcoGalleryAdapterView<?> parent, View view, int position, long id) {
				selected.add(position);
				speeds.add(gallery.getCurrentVelocity());
				// The view handed to the listener must be the adapter's cell for that same
				// position.
				assertEquals(String.valueOf(position), ((TextView) view).getText());
			}

			@Override
			public void onNothingSelected(EcoGalleryAdapterView<?> parent) {
			}
		});
		gallery.setLastPositionListener(new EndScrollInterface() {
			@Override
			public void handleLastPositionScroll() {
				stops++;
			}
		});
		activity.setContentView(gallery);
		// Runs pending layout work now, so the first selection, position 0, is already recorded
		// when a test starts.
		idle(0);
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Rests means the position matches, the selected cell's centre is within 1 px of the gallery's
	 * centre, and the velocity is exactly zero.
	 */
	private void assertRestsOn(int position) {
		assertEquals(position, gallery.getSelectedItemPosition());
		View cell = gallery.getSelectedView();
		assertEquals(gallery.getWidth() / 2f, (cell.getLeft() + cell.getRight()) / 2f, 1f);
		assertEquals(0f, gallery.getCurrentVelocity(), 0f);
	}

	@Test
	public void selectsTheMiddleItemAndMovesByDistanceOrSelection() {
		assertEquals(0, (int) selected.get(0));
		gallery.setSelection(3);
		assertRestsOn(3);

		// The composer's template swipes: one cell towards the end, then back.
		gallery.getFlingRunnable().startUsingDistance(-CELL);
		idle(1000);
		assertRestsOn(4);
		gallery.getFlingRunnable().startUsingDistance(CELL);
		idle(1000);
		assertRestsOn(3);
		// One stop for each startUsingDistance. The setSelection before them is expected to add
		// none.
		assertEquals(2, stops);
		assertEquals(4, (int) selected.get(selected.size() - 2));
		assertEquals(3, (int) selected.get(selected.size() - 1));
	}

	@Test
	public void flingReportsPassingItemsThenSettlesOnASlot() {
		gallery.getFlingRunnable().startUsingVelocity(3000);
		idle(5000);

		int end = gallery.getSelectedItemPosition();
		assertTrue(end > 1);
		assertRestsOn(end);
		assertEquals(1, stops);
		// Each item passed was reported on the way, the first ones at full speed.
		for (int p = 0; p <= end; p++)
			assertEquals(p, (int) selected.get(p));
		assertTrue(speeds.get(1) > 0);
	}

	@Test
	public void dragSettlesOnTheNearestSlot() {
		long t = SystemClock.uptimeMillis();
		float y = gallery.getHeight() / 2f;
		// The finger goes down at x=250 and moves 16 px every 20 ms to x=90. It then holds still
		// for about 800 ms before lifting, so it lets go with no fling and the gallery only snaps
		// to a slot.
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
		for (int i = 1; i <= 10; i++)
			gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 250 - 16 * i, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 90, y, 0));
		gallery.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, 90, y, 0));
		idle(1000);

		// 160 px is 1.6 cells.
		assertRestsOn(2);
		assertEquals(1, stops);
	}
}
