/*
 * Replays straight synthetic drags through two gesture handlers and records the fired direction
 * callbacks as a string; an empty string means none fired. Each drag is seven events: a DOWN, five
 * evenly spaced MOVEs and an UP at the end point. OnSwipeTouchListener receives them directly
 * through onTouch. TypingGestureDetector gets them through a platform GestureDetector after
 * setSwypeParams has been given the app's values.
 */
package to.typing.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeGestureTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Feeds a quick straight drag from (x0,y0) to (x1,y1) in 5 steps of 10 ms. */
    private static List<MotionEvent> drag(float x0, float y0, float x1, float y1) {
        List<MotionEvent> events = new ArrayList<MotionEvent>();
        events.add(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            // Step i lands at fraction i/5 of the way, so the last MOVE equals the end point. A
            // 300 px drag covers 60 px every 10 ms, a speed of 6000 px/s.
            events.add(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        events.add(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x1, y1, 0));
        return events;
    }

    private String swipe(float x0, float y0, float x1, float y1) {
        final StringBuilder seen = new StringBuilder();
        OnSwipeTouchListener l = new OnSwipeTouchListener(context) {
            @Override public void onSwipeRight() { seen.append("right"); }
            @Override public void onSwipeLeft() { seen.append("left"); }
            @Override public void onSwipeTop() { seen.append("top"); }
            @Override public void onSwipeBottom() { seen.append("bottom"); }
        };
        // A null view is passed because the listener is exercised only through the events.
        for (MotionEvent e : drag(x0, y0, x1, y1)) l.onTouch(null, e);
        return seen.toString();
    }

    private String typingGesture(float x0, float y0, float x1, float y1) {
        final StringBuilder seen = new StringBuilder();
        TypingGestureDetector d = new TypingGestureDetector(new TypingGestureDetector.TypingGestureDetectorInterface() {
            @Override public void leftMovement() { seen.append("left"); }
            @Override public void rightMovement() { seen.append("right"); }
            @Override public void downMovement() { seen.append("down"); }
            @Override public void pinched() { seen.append("pinch"); }
        });
        // the parameters ConversationFragment uses
        d.setSwypeParams(30, 100, 125, 100);
        GestureDetector detector = new GestureDetector(context, d);
        for (MotionEvent e : drag(x0, y0, x1, y1)) detector.onTouchEvent(e);
        return seen.toString();
    }

    @Test
    public void swipeListenerReportsTheMainAxisOfAFling() {
        // The larger of |dx| and |dy| picks the callback. (300, 40) gives right and (40, 400)
        // gives bottom; the short second axis is ignored.
        assertEquals("right", swipe(100, 300, 400, 340));
        assertEquals("left", swipe(400, 300, 100, 260));
        assertEquals("bottom", swipe(200, 100, 240, 500));
        assertEquals("top", swipe(200, 500, 160, 100));
        // dx = 50 and dy = 10 fire nothing, while drags of 300 px or more on the main axis do.
        assertEquals("", swipe(200, 200, 250, 210)); // too short
    }

    @Test
    public void typingDetectorReportsFingerDirectionAndOnlyDownwardVerticalSwipes() {
        // The direction follows the finger: x going from 300 to 200 is left, and the 10 px of
        // vertical drift does not change that.
        assertEquals("left", typingGesture(300, 50, 200, 60));
        assertEquals("right", typingGesture(200, 50, 300, 40));
        assertEquals("down", typingGesture(200, 50, 210, 300));
        // A 250 px swipe upwards fires nothing; only downward vertical motion is reported, and 250
        // px down is enough.
        assertEquals("", typingGesture(200, 300, 210, 50)); // upwards
        assertEquals("", typingGesture(200, 50, 210, 150)); // vertical, under 125 px
    }
}
