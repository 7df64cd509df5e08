/*
 * Stand-in for the comScore analytics SDK (the version that has this class is not served). It
 * sends nothing: each of the static calls that the app makes logs what it got.
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class comScore {

	private static final String TAG = "comScore";

	public static void setAppContext(Context context) {
		Log.i(TAG, "setAppContext: " + context.getPackageName());
	}

	public static void setAppName(String appName) {
		Log.i(TAG, "setAppName: " + appName);
	}

	public static void setCustomerC2(String customerC2) {
		Log.i(TAG, "setCustomerC2: " + customerC2);
	}

	public static void setPublisherSecret(String publisherSecret) {
		Log.i(TAG, "setPublisherSecret: " + publisherSecret);
	}

	public static void onEnterForeground() {
		Log.i(TAG, "onEnterForeground");
	}

	public static void onExitForeground() {
		Log.i(TAG, "onExitForeground");
	}
}
