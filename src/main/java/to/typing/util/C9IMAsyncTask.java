/*
 * Wraps AsyncTask so subclasses write a no-argument doInBackground that may throw, and an
 * onPostExecute that receives the caught exception along with the result. start() runs the task on
 * the thread pool executor where the API level allows. The background step applies any priority
 * and name set beforehand, then restores the priority and clears the name.
 */
package to.typing.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import to.typing.Log;

public abstract class C9IMAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = C9IMAsyncTask.class.getSimpleName();

    private Exception exception;
    private Params[] params;
    private String backgroundThread;

    private String taskName;
    private boolean overridePriority;
    private int overridePriorityValue;
    private int oldPriorityValue;

    public C9IMAsyncTask() {
        exception = null;
        params = null;
        backgroundThread = null;

        taskName = null;
        overridePriority = false;
        overridePriorityValue = 0;
        oldPriorityValue = 0;
    }

    @SuppressLint("NewApi")
    public final C9IMAsyncTask<Params, Progress, Result> start(Params... params) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // THREAD_POOL_EXECUTOR lets tasks run in parallel; on older API levels execute() is
            // used instead.
            return (C9IMAsyncTask<Params, Progress, Result>) executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            return (C9IMAsyncTask<Params, Progress, Result>) execute(params);
        }
    }

    protected abstract Result doInBackground() throws Exception;

    @Override
    protected Result doInBackground(Params... params) {
        Result result = null;
        Thread thisThread = Thread.currentThread();

        try {
            if (overridePriority) {
                oldPriorityValue = thisThread.getPriority();
                // setPriority throws for a value outside MIN_PRIORITY to MAX_PRIORITY; that
                // exception is caught below and reported like a task failure.
                thisThread.setPriority(overridePriorityValue);
            }

            // Params are stored before the subclass runs, so getParams() works from inside
            // doInBackground().
            this.params = params;

            thisThread.setName(taskName != null ? taskName : "Unnamed Async Task");
            result = doInBackground();
            backgroundThread = thisThread.getName();
        } catch (Exception e) {
            // On failure the result stays null and the exception is handed to
            // onPostExecute(Exception, Result) instead of being rethrown.
            this.exception = e;
            this.backgroundThread = thisThread.getName();
            Log.e(TAG, "[" + this.backgroundThread + "] Got exception in doInBackground", exception);
        } finally {
            if (overridePriority) {
                if (oldPriorityValue < Thread.MIN_PRIORITY || oldPriorityValue > Thread.MAX_PRIORITY) {
                    Log.w(TAG, "Previous thread priority invalid (" + oldPriorityValue + "), resetting to normal");
                    thisThread.setPriority(Thread.NORM_PRIORITY);
                } else {
                    thisThread.setPriority(oldPriorityValue);
                }
            }
            // The thread comes from the executor's pool, so its name is cleared for the next task
            // that runs on it.
            thisThread.setName(""); // reset
        }

        return result;
    }

    protected abstract void onPostExecute(Exception e, Result result);

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        try {
            // Exceptions from the subclass callback are logged rather than propagated on the main
            // thread.
            onPostExecute(exception, result);
        } catch (Exception e) {
            Log.e(TAG, "[" + backgroundThread + "] Got exception in onPostExecute", e);
        }
    }

    public Params[] getParams() {
        return params;
    }

    public void setTaskName(String name) {
        this.taskName = name;
    }

    /**
     * Takes effect only if called before the background step begins, since the flag is read there.
     */
    public void setTaskPriority(int priority) {
        this.overridePriority = true;
        this.overridePriorityValue = priority;
    }
}
