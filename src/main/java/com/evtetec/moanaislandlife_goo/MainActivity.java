/*
 * Build variant that passes the current intent and application context to the Swrve Unity GCM
 * helper whenever the base class calls processIntent.
 */
package com.evtetec.moanaislandlife_goo;

import android.util.Log;

import com.evtetec.moana.CommonActivity;

public class MainActivity extends CommonActivity {

	private static final String TAG = MainActivity.class.getName();

	@Override
	protected void processIntent() {
		try {
			com.swrve.unity.gcm.MainActivity.processIntent(this.getApplicationContext(), this.getIntent());
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}
}
