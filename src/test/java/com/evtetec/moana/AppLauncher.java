package com.evtetec.moana;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Android host for each store build: launches its MainActivity with a small push
 * payload and takes it through its lifecycle, logging to stdout. Run one build with
 * mvn -q test -Dtest=AppLauncher#googlePlay (or #amazon).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Before
	public void logToStdout() {
		// Routes the Log output that Robolectric captures to stdout, so the run can be followed.
		ShadowLog.stream = System.out;
	}

	@Test
	public void googlePlay() {
		launch(com.evtetec.moanaislandlife_goo.MainActivity.class);
	}

	@Test
	public void amazon() {
		launch(com.evtetec.moanaislandlife_ama.MainActivity.class);
	}

	private static void launch(Class<? extends Activity> build) {
		// The message extra is what the Google Play build's push processing logs as its payload.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), build)
				.putExtra("message", "A new island is open");
		// setup() goes through create, start, postCreate, resume and visible. The extra pause and
		// resume exercise a second resume.
		Robolectric.buildActivity(build, intent).setup().pause().resume().pause().stop().destroy();
	}
}
