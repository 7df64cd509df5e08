package com.evtetec.di;

import android.util.Log;

/**
 * Logging for the library, on android.util.Log.
 */
public class Logger {

	/**
	 * Thin pass-throughs: tag and message reach android.util.Log unchanged.
	 */
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
