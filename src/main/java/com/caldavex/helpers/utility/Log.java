package com.caldavex.helpers.utility;

/**
 * Wraps android.util.Log. Debug messages are written only while LOGGING is on;
 * the application sets it from its resources.
 */
public final class Log {

	/**
	 * Off by default, so debug messages stay silent until the application turns it on. Warnings
	 * and errors are always written.
	 */
	public static boolean LOGGING = false;

	private Log() {
	}

	public static void d(final String tag, final String msg) {
		if (LOGGING) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void w(final String tag, final String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void w(final String tag, final String msg, final Throwable tr) {
		android.util.Log.w(tag, msg, tr);
	}

	public static void e(final String tag, final String msg) {
		android.util.Log.e(tag, msg);
	}
}
