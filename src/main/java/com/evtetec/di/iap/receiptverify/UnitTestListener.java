package com.evtetec.di.iap.receiptverify;

import org.json.JSONObject;

/**
 * In test mode, receives the URL and the JSON of each request before it is sent.
 */
public interface UnitTestListener {

	/**
	 * Called on the submitting thread. The URL is null when no server property is set.
	 */
	void utPostNetworkUrl(String url);

	void utPostJSONRequest(JSONObject JSONRequest);
}
