/*
 * Posts each built receipt request as JSON to the receipt server of the chosen environment and
 * turns every outcome into an InAppResponse. submitServerRequest looks up the URL in the system
 * property iap.server.<environment name> and passes the URL and JSON to a unit-test listener if
 * one is set. It then starts one thread per request, which runs post and hands the result to a
 * Handler on the main looper, so the finished-listener runs on the main thread. post maps a
 * missing URL, a non-200 status or an I/O failure to the request's failed response, and a body
 * that is not a JSON object to the invalid-server-response status.
 */
package com.evtetec.di.iap.network;

import android.content.Context;
import android.os.Handler;

import com.evtetec.di.Logger;
import com.evtetec.di.iap.receiptverify.InAppClientCodes;
import com.evtetec.di.iap.receiptverify.InAppResponse;
import com.evtetec.di.iap.receiptverify.UnitTestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends receipt requests to the environment's receipt server, whose URL is the system property
 * iap.server.&lt;environment name&gt;. Each request is posted on a background thread and its
 * response is handed to the listener on the main thread.
 */
public class NetworkRequestQueue {

	private static final String TAG = "DMO_IAPNetworkRequestQueue";
	private static final int TIMEOUT_MS = 15000;

	private static NetworkRequestQueue instance = null;

	private final Handler mainHandler;
	private UnitTestListener unitTestListener = null;

	private NetworkRequestQueue(Context ctx) {
		this.mainHandler = new Handler(ctx.getMainLooper());
	}

	/**
	 * There is one queue per process. The Context from the first call supplies the main looper,
	 * and contexts passed on later calls are ignored.
	 */
	public static synchronized NetworkRequestQueue getInstance(Context ctx) {
		if (instance == null) {
			instance = new NetworkRequestQueue(ctx);
		}
		return instance;
	}

	public void setUnitTestListner(UnitTestListener unitTestListener) {
		this.unitTestListener = unitTestListener;
	}

	public void submitServerRequest(final ServerRequest request,
			final NetworkRequestFinishedListener listener, Environment environment) {
		// The property is read on every submit, so a change between requests takes effect on the
		// next one. An unset property gives null, which post turns into a failed response without
		// connecting.
		final String url = System.getProperty("iap.server." + environment.name());
		if (unitTestListener != null) {
			unitTestListener.utPostNetworkUrl(url);
			// toJSON returns null unless createServerRequest has run on this request.
			unitTestListener.utPostJSONRequest(request.toJSON());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				final InAppResponse response = post(request, url);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onNetworkResponse(response);
					}
				});
			}
		}, TAG).start();
	}

	private InAppResponse post(ServerRequest request, String url) {
		if (url == null) {
			return request.failedResponse("no receipt server URL set");
		}
		String body;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toJSON().toString().getBytes(StandardCharsets.UTF_8));
			}
			// Any status other than 200, other 2xx codes included, counts as a failure, and the
			// body is then not read.
			int httpStatus = connection.getResponseCode();
			if (httpStatus != HttpURLConnection.HTTP_OK) {
				return request.failedResponse("receipt server answered HTTP " + httpStatus);
			}
			try (InputStream in = connection.getInputStream()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			Logger.e(TAG, "Request to " + url + " failed: " + e);
			return request.failedResponse("receipt server not reached: " + e.getMessage());
		}
		try {
			return new InAppResponse(new JSONObject(body));
		} catch (JSONException e) {
			return new InAppResponse(InAppClientCodes.INVALID_SERVER_RESPONSE_CODE,
					InAppClientCodes.INVALID_SERVER_RESPONSE_NAME,
					"receipt server answer is not a JSON object");
		}
	}
}
