/*
 * Checks the Google Play and Amazon MainActivity builds through Robolectric lifecycles by reading
 * what each build logged under the comScore and SwrvePush tags, and follows
 * CommonActivity.instance across create and destroy. Each test starts from an empty ShadowLog, and
 * logged returns one tag's messages in the order they were logged.
 */
package com.evtetec.moana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StoreBuildsTest {

	@Before
	public void clearLog() {
		ShadowLog.clear();
	}

	private static List<String> logged(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void googlePlayBuildProcessesTheIntentOnCreateAndEveryResume() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				com.evtetec.moanaislandlife_goo.MainActivity.class).putExtra("message", "hello");
		ActivityController<com.evtetec.moanaislandlife_goo.MainActivity> controller =
				Robolectric.buildActivity(com.evtetec.moanaislandlife_goo.MainActivity.class, intent).create();

		// create alone must already set the static instance and make the four analytics setup
		// calls in this order. Only the part before the colon is compared, and then the first
		// entry is checked in full.
		assertSame(controller.get(), CommonActivity.instance);
		assertEquals(List.of("setAppContext", "setAppName", "setCustomerC2", "setPublisherSecret"),
				logged("comScore").stream().map(msg -> msg.split(":")[0]).collect(Collectors.toList()));
		assertEquals("setAppContext: " + RuntimeEnvironment.getApplication().getPackageName(),
				logged("comScore").get(0));
		// The Google Play build processes the push intent in onCreate, and the following resume
		// processes it again, giving two lines in total.
		assertEquals(List.of("processIntent(Application): push payload message=hello"), logged("SwrvePush"));

		controller.start().resume();
		assertEquals(2, logged("SwrvePush").size());

		controller.pause().stop().destroy();
		// Destroying the only activity must set instance back to null.
		assertNull(CommonActivity.instance);
	}

	@Test
	public void amazonBuildTellsAnalyticsOfTheForegroundAndProcessesNoIntent() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				com.evtetec.moanaislandlife_ama.MainActivity.class).putExtra("message", "hello");
		ActivityController<com.evtetec.moanaislandlife_ama.MainActivity> controller =
				Robolectric.buildActivity(com.evtetec.moanaislandlife_ama.MainActivity.class, intent).setup();

		assertSame(controller.get(), CommonActivity.instance);
		// setup runs create, start and resume, so entry 4 is onEnterForeground, after the four
		// setup calls at entries 0 to 3. pause then adds onExitForeground at entry 5.
		assertTrue(logged("comScore").get(1).startsWith("setAppName: "));
		assertEquals("onEnterForeground", logged("comScore").get(4));

		controller.pause();
		assertEquals("onExitForeground", logged("comScore").get(5));
		assertTrue(logged("SwrvePush").isEmpty());

		// A second activity created before the first is destroyed takes over instance, and
		// destroying the older one must leave the newer one in place.
		CommonActivity newer = Robolectric.buildActivity(com.evtetec.moanaislandlife_ama.MainActivity.class).create().get();
		controller.stop().destroy();
		assertSame(newer, CommonActivity.instance);
	}
}
