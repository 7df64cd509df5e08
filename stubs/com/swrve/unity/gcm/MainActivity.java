/*
 * Stand-in for the Swrve push SDK's Unity plug-in (not served). processIntent logs the push
 * payload that the intent carries (its extras), or that it carries none.
 */
package com.swrve.unity.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MainActivity {

	private static final String TAG = "SwrvePush";

	public static void processIntent(Context context, Intent intent) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null || extras.isEmpty()) {
			Log.i(TAG, "processIntent(" + context.getClass().getSimpleName() + "): no push payload");
			return;
		}
		StringBuilder payload = new StringBuilder();
		for (String key : extras.keySet()) {
			payload.append(' ').append(key).append('=').append(extras.get(key));
		}
		Log.i(TAG, "processIntent(" + context.getClass().getSimpleName() + "): push payload" + payload);
	}
}
