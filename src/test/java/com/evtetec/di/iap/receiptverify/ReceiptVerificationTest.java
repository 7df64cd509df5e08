/*
 * Checks receipt verification end to end against a local ReceiptServer. Each test sends request
 * JSON through ReceiptVerificationApi and reads the statuses that the completion listener
 * collects. setUp points both environments at the same server, with ?PROD or ?DEV appended, so the
 * URL recorded by the unit-test listener shows which environment was chosen. verify waits by
 * idling the main looper, because server answers come back through a Handler on it. Request errors
 * are expected to arrive without any network call, which is why that test checks the list right
 * after verifyReceipt.
 */
package com.evtetec.di.iap.receiptverify;

import static com.evtetec.di.iap.receiptverify.InAppClientCodes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evtetec.di.iap.network.Environment;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import receiptserver.ReceiptServer;

/**
 * The singleton keeps its environment, app id and return params between requests, so every
 * request here names its environment, and every Google Play request uses the app's own package
 * as appId, the app id that Amazon requests take from the context.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptVerificationTest {

	private final List<InAppStatus> statuses = new CopyOnWriteArrayList<>();
	private final List<String> urls = new ArrayList<>();
	private final List<JSONObject> requests = new ArrayList<>();
	private Context context;
	private String appId;
	private ReceiptServer server;
	private ReceiptVerificationApi api;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		appId = context.getPackageName();
		server = ReceiptServer.start();
		System.setProperty("iap.server.PROD", server.url() + "?PROD");
		System.setProperty("iap.server.DEV", server.url() + "?DEV");
		// The listener is also set through the setter, so this test's list is registered whichever
		// instance getInstance returns.
		api = ReceiptVerificationApi.getInstance(context, statuses::add);
		api.setDMOReceiptVerificationCompletionListener(statuses::add);
		api.setUnitTestListener(new UnitTestListener() {
			@Override
			public void utPostNetworkUrl(String url) {
				urls.add(url);
			}

			@Override
			public void utPostJSONRequest(JSONObject request) {
				requests.add(request);
			}
		});
		api.setTestModeOn(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private JSONObject google() throws Exception {
		return new JSONObject().put("platform", "googlePlayV3").put("signed-data", "{\"orderId\":\"1\"}")
				.put("signature", "c2ln").put("appId", appId).put("environment", "DEV");
	}

	private JSONObject amazon() throws Exception {
		return new JSONObject().put("platform", "amazonV2").put("purchase-token", "token")
				.put("userId", "user").put("productId", "gems").put("environment", "DEV");
	}

	private List<Integer> codes() {
		return statuses.stream().map(InAppStatus::getCode).collect(Collectors.toList());
	}

	/** Verifies one request and waits, idling the main looper, for the status that comes back. */
	private InAppStatus verify(JSONObject request) throws Exception {
		statuses.clear();
		api.verifyReceipt(request);
		// The wait is capped at ten seconds. If no status comes in time, the assertEquals below
		// fails instead of the test hanging.
		long deadline = System.currentTimeMillis() + 10000;
		while (statuses.isEmpty() && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Each request must produce exactly one status, so a second status also fails the test
		// here.
		assertEquals(1, statuses.size());
		return statuses.get(0);
	}

	@Test
	public void googlePlayReceiptIsAnsweredUnpaidUnlessTheServerVerifiesIt() throws Exception {
		InAppStatus status = verify(google());
		// The server answers NOT_VERIFIED_CODE (1) until setVerified(true) is called, then
		// VERIFIED_CODE (0). Its message begins with the platform and appId it received.
		assertEquals(Integer.valueOf(ReceiptServer.NOT_VERIFIED_CODE), status.getCode());
		assertTrue(status.getMessage(), status.getMessage().startsWith("googlePlayV3 receipt for " + appId));

		server.setVerified(true);
		assertEquals(Integer.valueOf(ReceiptServer.VERIFIED_CODE), verify(google()).getCode());
	}

	@Test
	public void amazonReceiptTakesTheAppIdFromTheContextAndIsAnsweredUnpaidUnlessVerified() throws Exception {
		// amazon() carries no appId, so the expected message shows that the context's package name
		// is sent as the appId.
		InAppStatus status = verify(amazon());
		assertEquals(Integer.valueOf(ReceiptServer.NOT_VERIFIED_CODE), status.getCode());
		assertTrue(status.getMessage(), status.getMessage().startsWith("amazonV2 receipt for " + appId));

		server.setVerified(true);
		assertEquals("RECEIPT_VERIFIED", verify(amazon()).getName());
	}

	@Test
	public void requestErrorsReachTheListenerAsClientStatuses() throws Exception {
		// Each case pairs a request with the full list of codes the listener must already hold
		// right after verifyReceipt, with no looper idling. Some requests produce two statuses;
		// for example, a missing signature gives INVALID_SIGNATURE_CODE and then
		// INVALID_REQUEST_FORMAT_CODE.
		Object[][] cases = {
				{ new JSONObject(), List.of(INVALID_PLATFORM_CODE) },
				{ new JSONObject().put("platform", "appleV1"), List.of(INAPP_PLATFORM_UNSUPPORTED_CODE) },
				{ google().put("return", "not an array"), List.of(INVALID_REQUEST_FORMAT_CODE) },
				{ removed(google(), "signature"), List.of(INVALID_SIGNATURE_CODE, INVALID_REQUEST_FORMAT_CODE) },
				{ removed(google(), "appId"), List.of(INVALID_REQUEST_FORMAT_CODE) },
				{ removed(amazon(), "purchase-token"), List.of(INVALID_PURCHASE_TOKEN_CODE, INVALID_PURCHASE_TOKEN_CODE) },
				{ removed(amazon(), "userId"), List.of(INVALID_USERID_CODE, INVALID_USERID_CODE) },
				{ removed(amazon(), "productId"), List.of(INVALID_PRODUCT_ID_CODE) },
				{ removed(google(), "signed-data"), List.of(INVALID_SIGNED_DATA_CODE, INVALID_REQUEST_FORMAT_CODE) },
		};
		for (Object[] c : cases) {
			statuses.clear();
			api.verifyReceipt((JSONObject) c[0]);
			assertEquals(c[0].toString(), c[1], codes());
		}
		// statuses still holds the last case, the missing signed-data, whose first status must
		// carry INVALID_SIGNED_DATA_NAME.
		assertEquals(INVALID_SIGNED_DATA_NAME, statuses.get(0).getName());
		// None of the cases may reach the network, so the unit-test listener must have recorded no
		// URL.
		assertTrue(urls.isEmpty());
	}

	/**
	 * Mutates and returns the object it is given, so it is only called on fresh objects from
	 * google() or amazon().
	 */
	private static JSONObject removed(JSONObject request, String key) {
		request.remove(key);
		return request;
	}

	@Test
	public void environmentIsChosenByNameOrValueAndTestModeHandsOverEachRequest() throws Exception {
		// Here environment is the enum constant itself rather than its name, and a return array is
		// added.
		verify(google().put("environment", Environment.DEV).put("return", new JSONArray().put("orderId")));
		verify(amazon().put("environment", "PROD"));
		verify(amazon().put("environment", "STAGING"));

		// For STAGING, which is not an Environment constant, the expected URL is the PROD one, the
		// same as for the request before it.
		assertEquals(List.of(server.url() + "?DEV", server.url() + "?PROD", server.url() + "?PROD"), urls);
		JSONObject googleRequest = requests.get(0);
		assertEquals("googlePlayV3", googleRequest.getString("platform"));
		assertEquals(appId, googleRequest.getString("appId"));
		assertEquals("c2ln", new JSONObject(googleRequest.getString("receipt")).getString("signature"));
		assertEquals("orderId", googleRequest.getJSONArray("return").getString(0));
		assertEquals("user", requests.get(1).getString("userId"));
	}

	@Test
	public void failedRequestsAndBadAnswersBecomeClientStatuses() throws Exception {
		// With the server stopped the connection fails, which gives the platform's
		// RECEIPT_VERIFY_FAILED code. With the property cleared the URL is null, and post fails
		// before it connects.
		server.stop();
		assertEquals(GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_CODE, verify(google()).getCode());
		System.clearProperty("iap.server.DEV");
		assertEquals(AMAZON_RECEIPT_VERIFY_FAILED_CODE, verify(amazon()).getCode());

		// A one-element array lets the handler lambda read an answer that the test changes between
		// requests.
		String[] answer = new String[1];
		HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/", exchange -> {
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			// An empty answer is sent as HTTP 500 with no body (-1); any other answer is sent as
			// 200 with the text.
			exchange.sendResponseHeaders(answer[0].isEmpty() ? 500 : 200, answer[0].isEmpty() ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		own.start();
		System.setProperty("iap.server.DEV", "http://127.0.0.1:" + own.getAddress().getPort() + "/");
		try {
			// The empty answer gives 500 and AMAZON_RECEIPT_VERIFY_FAILED. The HTML answer gives
			// 200 with a non-JSON body and INVALID_SERVER_RESPONSE. The {} answer parses but has
			// no code, so INVALID_STATUS with its name is expected.
			answer[0] = "";
			assertEquals(AMAZON_RECEIPT_VERIFY_FAILED_CODE, verify(amazon()).getCode());
			answer[0] = "<html>verified</html>";
			assertEquals(INVALID_SERVER_RESPONSE_CODE, verify(amazon()).getCode());
			answer[0] = "{}";
			InAppStatus status = verify(amazon());
			assertEquals(INVALID_STATUS_CODE, status.getCode());
			assertEquals(INVALID_STATUS_NAME, status.getName());

			// The same {} answer on PROD is expected to give INVALID_STATUS_CODE with a null name
			// and a null message, unlike the DEV case above.
			System.setProperty("iap.server.PROD", System.getProperty("iap.server.DEV"));
			status = verify(amazon().put("environment", "PROD"));
			assertEquals(INVALID_STATUS_CODE, status.getCode());
			assertNull(status.getName());
			assertNull(status.getMessage());
		} finally {
			own.stop(0);
		}
	}
}
