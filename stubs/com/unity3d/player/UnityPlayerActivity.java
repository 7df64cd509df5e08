/*
 * Stand-in for the Unity engine's player activity (the engine is not rebuilt here). A plain
 * Activity whose content is one solid view standing for the game's view, with the lifecycle
 * methods that the app's activities override.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class UnityPlayerActivity extends Activity {

	private static final String TAG = "UnityPlayerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View gameView = new View(this);
		gameView.setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
		setContentView(gameView);
		Log.i(TAG, "player view created");
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "player destroyed");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "player paused");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "player resumed");
	}
}
