package com.ixderia.welsen;

import android.util.Log;

/**
 * App log calls, passed on to android.util.Log.
 */
public class LOGS {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
