/*
 * Runnables that post themselves to the main looper when constructed, at once or after a delay in
 * milliseconds.
 */
package to.typing.util;

import android.os.Handler;
import android.os.Looper;

public abstract class AutoRunnable implements Runnable {
    public AutoRunnable() {
        super();
        new Handler(Looper.getMainLooper()).post(this);
    }

    public AutoRunnable(long delay) {
        super();
        new Handler(Looper.getMainLooper()).postDelayed(this, delay);
    }
}
