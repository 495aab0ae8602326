/*
 * Drives a SuperTextView inside a bare Robolectric activity through a Host that records keyboard,
 * move and text callbacks and refuses moves right of x = 250. The type helper opens the editor,
 * sets text and closes it. The tests then read the caption's centre, scale and rotation as strings
 * from getPropertiesOfEditText, with centres given in percent of the view's width and height.
 * Touches are built as multi-pointer events with explicit ids, so one- and two-finger gestures can
 * be replayed.
 */
package to.typing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import to.typing.ui.widgets.SuperTextViewParentInterface;

@RunWith(RobolectricTestRunner.class)
public class SuperTextViewTest {

	/** A composer: keyboard requests and moves are recorded; the box must stay left of 250. */
	private static class Host implements SuperTextViewParentInterface {
		/**
		 * Ordered log of callbacks. moveSuperTextY records only the sign of y, so the expected log
		 * does not depend on the keyboard or screen height.
		 */
		final List<String> calls = new ArrayList<String>();

		public PingTemplate getCurrentTemplate() {
			return null;
		}

		public boolean getTextBoxFontColorIsBlack() {
			return false;
		}

		public boolean getTextBoxBackgroundActive() {
			return false;
		}

		/**
		 * Any point with x above 250 is refused. The fallback below keeps y but pins x to 250,
		 * which the last drag of the second test checks.
		 */
		public boolean superTextViewCanMoveToPoint(SuperTextView view, PointF point) {
			return point.x <= 250;
		}

		public PointF superTextViewFallbackMoveForPoint(SuperTextView view, PointF point) {
			return new PointF(250, point.y);
		}

		public void textChanged(String newText) {
			calls.add("text " + newText);
		}

		public void hideSoftKeyboard(View view) {
			calls.add("hide");
		}

		public void showSoftKeyboard(View view) {
			calls.add("show");
		}

		public void moveSuperTextY(int y) {
			calls.add("move " + Integer.signum(y));
		}

		public void sendComposing() {
		}

		public void showMenuContainer(boolean isShown) {
		}

		public void leftMovement() {
		}

		public void rightMovement() {
		}
	}

	private final Host host = new Host();
	private SuperTextView view;
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		view = new SuperTextView(activity);
		view.setFragmentListener(host);
		activity.setContentView(view);
		// Runs work posted to the main looper, such as layout, so the view has a size before tests
		// read getWidth and getHeight.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(String text) {
		view.setContextActivityAndKeyboard(activity, activity.getWindow().getDecorView().getHeight() - 50);
		view.onClick();
		view.getEditText().setText(text);
		shadowOf(Looper.getMainLooper()).idle();
		// Passing false closes the editor but leaves the caption layout visible. The first test
		// shows that true hides it (GONE).
		view.dismissSuperTextView(false);
	}

	private float value(String key) {
		return Float.parseFloat(view.getPropertiesOfEditText().get(key));
	}

	/**
	 * Pairs in xy become pointers: pointer i gets id i at (xy[2i], xy[2i+1]), so event(t, MOVE, 1,
	 * 2, 3, 4) has two pointers at (1,2) and (3,4). Down time and event time are both t; the
	 * remaining arguments are meta state 0, buttons 0, precision 1 by 1, device 0, edge flags 0,
	 * source 0 and flags 0.
	 */
	private static MotionEvent event(long t, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void typingOpensAboveTheKeyboardAndLeavesACaption() {
		type("hello");
		// Expected order: keyboard shown and box moved by a negative y, the typed text reported,
		// then keyboard hidden and the box moved back by a positive y.
		assertEquals("[show, move -1, text hello, hide, move 1]", host.calls.toString());
		assertEquals(View.VISIBLE, view.getEditTextLayout().getVisibility());
		assertNotNull(view.mBitmap);
		Map<String, String> properties = view.getPropertiesOfEditText();
		// A new caption sits at the middle of the view, 50 percent on both axes.
		assertEquals(50f, Float.parseFloat(properties.get(SuperTextView.TEXT_CENTER_X)), 0.01f);
		assertEquals(50f, Float.parseFloat(properties.get(SuperTextView.TEXT_CENTER_Y)), 0.01f);

		view.dismissSuperTextView(true);
		assertEquals(View.GONE, view.getEditTextLayout().getVisibility());
	}

	@Test
	public void boxMovesScalesAndRotatesWithinWhatTheHostAllows() {
		type("hello");
		Rect box = view.getSuperTextViewBounds();
		float cx = box.exactCenterX(), cy = box.exactCenterY();
		long t = SystemClock.uptimeMillis();

		// One finger drags by (40, 30).
		view.dispatchTouchEvent(event(t, MotionEvent.ACTION_DOWN, cx, cy));
		view.dispatchTouchEvent(event(t + 20, MotionEvent.ACTION_MOVE, cx + 40, cy + 30));
		view.dispatchTouchEvent(event(t + 40, MotionEvent.ACTION_UP, cx + 40, cy + 30));
		// The expected centre is the drop point in percent. For a 320 px wide view with cx = 160
		// it is (160 + 40) * 100 / 320 = 62.5.
		assertEquals(100f * (cx + 40) / view.getWidth(), value(SuperTextView.TEXT_CENTER_X), 0.5f);
		assertEquals(100f * (cy + 30) / view.getHeight(), value(SuperTextView.TEXT_CENTER_Y), 0.5f);

		// A second finger moves from 40 to 80 px away, then turns a quarter round the first.
		cx += 40;
		cy += 30;
		// Puts pointer index 1 into the action's index bits, making ACTION_POINTER_DOWN for the
		// second finger.
		int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		view.dispatchTouchEvent(event(t + 100, MotionEvent.ACTION_DOWN, cx, cy));
		view.dispatchTouchEvent(event(t + 110, second, cx, cy, cx + 40, cy));
		// The finger gap goes from 40 to 80 px, so the expected scale is 80 / 40 = 2.
		view.dispatchTouchEvent(event(t + 120, MotionEvent.ACTION_MOVE, cx, cy, cx + 80, cy));
		// The second finger moves from the right of the first to below it. Screen y grows
		// downwards, so the line between the two fingers turns by +90 degrees.
		view.dispatchTouchEvent(event(t + 130, MotionEvent.ACTION_MOVE, cx, cy, cx, cy + 80));
		view.dispatchTouchEvent(event(t + 140, MotionEvent.ACTION_UP, cx, cy));
		assertEquals(2f, value(SuperTextView.TEXT_SCALE), 0.01f);
		assertEquals(90f, value(SuperTextView.TEXT_ROTATION), 0.01f);

		// Dragged too far right, the box stops where the host says.
		view.dispatchTouchEvent(event(t + 200, MotionEvent.ACTION_DOWN, cx, cy));
		// The target x is cx + 300. The host refuses anything right of 250, so the centre should
		// end at 100 * 250 / width percent.
		view.dispatchTouchEvent(event(t + 220, MotionEvent.ACTION_MOVE, cx + 300, cy));
		view.dispatchTouchEvent(event(t + 240, MotionEvent.ACTION_UP, cx + 300, cy));
		assertEquals(100f * 250 / view.getWidth(), value(SuperTextView.TEXT_CENTER_X), 0.5f);
		assertTrue(view.mBitmap != null);
	}
}
