package to.typing;

import com.crashlytics.android.Crashlytics;

public class Log {
	
    /**
     * These priority numbers match android.util.Log's. They are not final, and e, i, w and wtf
     * read ERROR, INFO and WARN at each call when they tag Crashlytics entries.
     */
    public static int ASSERT = 7;
    public static int DEBUG = 3;
    public static int ERROR = 6;
    public static int INFO = 4;
    public static int VERBOSE = 2;
    public static int WARN = 5;
	
	public static int d(String tag, String msg) {
		android.util.Log.d(String.valueOf(tag), String.valueOf(msg));
		return 1;
	}
	public static int d(String tag, String msg, Throwable tr) {
		android.util.Log.d(String.valueOf(tag), String.valueOf(msg), tr);
		return 1;
	}
	public static int e(String tag, String msg) {
		Crashlytics.log(ERROR, String.valueOf(tag), String.valueOf(msg));
		android.util.Log.e(String.valueOf(tag), String.valueOf(msg));
		return 1;
	}
	public static int e(String tag, String msg, Throwable tr) {
		// Crashlytics gets the message and the stack trace joined with no separator. For example,
		// "save failed" plus a trace starting "java.io.IOException" gives "save
		// failedjava.io.IOException...". The i, w and wtf overloads that take a Throwable join
		// them the same way.
		Crashlytics.log(ERROR, String.valueOf(tag), String.valueOf(msg) + String.valueOf(getStackTraceString(tr)));
		android.util.Log.e(String.valueOf(tag), String.valueOf(msg), tr);
		return 1;
	}
	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}
	public static int i(String tag, String msg) {
		Crashlytics.log(INFO, String.valueOf(tag), String.valueOf(msg));
		android.util.Log.i(String.valueOf(tag), String.valueOf(msg));
		return 1;
	}
	public static int i(String tag, String msg, Throwable tr) {
		Crashlytics.log(INFO, String.valueOf(tag), String.valueOf(msg) + String.valueOf(getStackTraceString(tr)));
		android.util.Log.i(String.valueOf(tag), String.valueOf(msg), tr);
		return 1;
	}
	/**
	 * This only asks the platform; no method here checks it, so Crashlytics entries are written
	 * whatever it returns.
	 */
	public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(String.valueOf(tag), level);
	}
	public static int println(int priority, String tag, String msg) {
		android.util.Log.println(priority, String.valueOf(tag), String.valueOf(msg));
		return 1;
	}
	public static int v(String tag, String msg) {
		android.util.Log.v(String.valueOf(tag), String.valueOf(msg));
		return 1;
	}
	public static int v(String tag, String msg, Throwable tr) {
		android.util.Log.v(String.valueOf(tag), String.valueOf(msg), tr);
		return 1;
	}
	public static int w(String tag, Throwable tr) {
		Crashlytics.log(WARN, String.valueOf(tag), getStackTraceString(tr));
		android.util.Log.w(String.valueOf(tag), tr);
		return 1;
	}
	public static int w(String tag, String msg, Throwable tr) {
		Crashlytics.log(WARN, String.valueOf(tag), String.valueOf(msg) + String.valueOf(getStackTraceString(tr)));
		android.util.Log.w(String.valueOf(tag), String.valueOf(msg), tr);
		return 1;
	}
	public static int w(String tag, String msg) {
		Crashlytics.log(WARN, String.valueOf(tag), String.valueOf(msg));
		android.util.Log.w(String.valueOf(tag), String.valueOf(msg));
		return 1;
	}
	/**
	 * None of the three wtf overloads has a Crashlytics level of its own, so all three record at
	 * ERROR.
	 */
	public static int wtf(String tag, Throwable tr) {
		Crashlytics.log(ERROR, String.valueOf(tag), getStackTraceString(tr));
		android.util.Log.wtf(String.valueOf(tag), tr);
		return 1;
	}
	public static int wtf(String tag, String msg) {
		Crashlytics.log(ERROR, String.valueOf(tag), String.valueOf(msg));
		android.util.Log.wtf(String.valueOf(tag), String.valueOf(msg));
		return 1;
	}
	public static int wtf(String tag, String msg, Throwable tr) {
		Crashlytics.log(ERROR, String.valueOf(tag), String.valueOf(msg) + String.valueOf(getStackTraceString(tr)));
		android.util.Log.wtf(String.valueOf(tag), String.valueOf(msg), tr);
		return 1;
	}
}
