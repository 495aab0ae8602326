/*
 * Scrolls a view horizontally in small steps by posting one scrollBy per frame interval to the
 * main looper, optionally followed by the same number of negative steps that scroll it back.
 */
package to.typing.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class C9IMAnimatedScroll {
    public static void animateScrollXOffset(final View scrollView,
                                            int xOffset,
                                            int durationInMillis,
                                            boolean autoreverse,
                                            int fps) {
        float duration_seconds = (float) durationInMillis / 1000;
        // With autoreverse both directions share the duration: 1000 ms at 30 fps gives 15 forward
        // and 15 backward steps, each 33.3 ms apart.
        int count = Math.max(1, (int) (duration_seconds / (autoreverse ? 2f : 1f) * (float) fps));
        float delay_ms = 1f / (float) fps * 1000f;
        // Integer division drops the remainder. xOffset 100 over 30 steps moves 3 px per step, 90
        // in total. The count is at least 1, so a very short duration moves in a single step.
        int offset = xOffset / count;

        Handler animHandler = new Handler(Looper.getMainLooper());
        int i;

        for (i = 0; i < count; i++) {
            animHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollBy(offset, 0);
                }
            }, (int) ((float) i * delay_ms));
        }

        if (autoreverse) {
            for (int j = 0; j < count; j++) {
                animHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollBy(-offset, 0);
                    }
                }, (int) ((float) (i + j) * delay_ms));
            }
        }
    }
}
