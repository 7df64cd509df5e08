/*
 * Unity player base activity that ties comScore foreground tracking to the lifecycle and leaves
 * intent handling to subclasses. onCreate records the instance, sets up comScore, then calls
 * processIntent. onResume reports the foreground and calls processIntent again.
 */
package com.evtetec.moana;

import android.os.Bundle;
import android.util.Log;

import com.comscore.analytics.comScore;
import com.unity3d.player.UnityPlayerActivity;

public abstract class CommonActivity extends UnityPlayerActivity {

	private static final String TAG = CommonActivity.class.getName();

	/**
	 * static reference to most recently created instance, cleared when that instance is destroyed
	 */
	public static CommonActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		// record the instance so the last created activity is always reachable
		instance = this;

		configureComScore();
		processIntent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clear only if this is still the recorded instance, so a newer activity created before
		// this one is destroyed stays reachable.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// comScore errors are logged, not thrown, so the pause and resume callbacks still
		// complete.
		try {
			comScore.onExitForeground();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			comScore.onEnterForeground();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		processIntent();
	}

	private void configureComScore() {
		Log.v(TAG, "configureComScore");
		try {
			comScore.setAppContext(this.getApplicationContext());
			comScore.setAppName("Moana Island");
			comScore.setCustomerC2("YOUR_COMSCORE_CUSTOMER_C2");
			comScore.setPublisherSecret("YOUR_COMSCORE_PUBLISHER_SECRET");
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Runs once from onCreate and again on each onResume, so the same intent can be seen more than
	 * once.
	 */
	protected abstract void processIntent();
}
