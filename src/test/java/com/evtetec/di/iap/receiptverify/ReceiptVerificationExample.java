/*
 * Drives ReceiptVerificationApi the way a game would. It starts a ReceiptServer and points
 * iap.server.DEV at it. It then sends an Amazon request, a Google Play request and one with no
 * platform, and prints each status the listener receives.
 */
package com.evtetec.di.iap.receiptverify;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import receiptserver.ReceiptServer;

/**
 * Verifies receipts the way the game does, against the receipt server stand-in, and prints each
 * status that reaches the listener. Run with mvn -q test -Dtest=ReceiptVerificationExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptVerificationExample {

	@Test
	public void run() throws Exception {
		ReceiptServer server = ReceiptServer.start();
		System.setProperty("iap.server.DEV", server.url());
		Context context = RuntimeEnvironment.getApplication();
		AtomicInteger received = new AtomicInteger();
		ReceiptVerificationApi api = ReceiptVerificationApi.getInstance(context, status -> {
			System.out.println("status: " + status.getCode() + " " + status.getName() + " - " + status.getMessage());
			received.incrementAndGet();
		});

		api.verifyReceipt(new JSONObject().put("platform", "amazonV2").put("purchase-token", "token-1")
				.put("userId", "player-1").put("productId", "gems.100").put("environment", "DEV"));
		api.verifyReceipt(new JSONObject().put("platform", "googlePlayV3")
				.put("signed-data", "{\"orderId\":\"GPA.1\",\"productId\":\"gems.100\"}").put("signature", "c2lnbmF0dXJl")
				.put("appId", "com.example.islandgame").put("environment", "DEV"));
		// This request has no platform key, and ReceiptVerificationTest expects such a request to
		// be answered at once with INVALID_PLATFORM_CODE, without any network request.
		api.verifyReceipt(new JSONObject().put("productId", "gems.100"));

		// Statuses come through a Handler on the main looper, which Robolectric runs only when
		// idled. The loop therefore idles it until three statuses have arrived or ten seconds have
		// passed, and it asserts nothing.
		long deadline = System.currentTimeMillis() + 10000;
		while (received.get() < 3 && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stop();
	}
}
