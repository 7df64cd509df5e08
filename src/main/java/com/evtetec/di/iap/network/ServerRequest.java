package com.evtetec.di.iap.network;

import com.evtetec.di.iap.receiptverify.InAppResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receipt request for one platform: createServerRequest builds the JSON that is sent, with the
 * platform, the app id, the platform's receipt fields and the return array.
 */
public abstract class ServerRequest {

	private final String platform;
	private final Integer failedCode;
	private final String failedName;
	private final String appId;
	private final JSONArray returnParams;
	/**
	 * Stays null until createServerRequest runs. After that it holds the object from the last
	 * build.
	 */
	private JSONObject json;

	protected ServerRequest(String platform, Integer failedCode, String failedName,
			String appId, JSONArray returnParams) {
		this.platform = platform;
		this.failedCode = failedCode;
		this.failedName = failedName;
		this.appId = appId;
		this.returnParams = returnParams;
	}

	/**
	 * Must be called before the request is submitted. Calling it again rebuilds the object from
	 * the same fields.
	 */
	public void createServerRequest() throws JSONException {
		JSONObject request = new JSONObject();
		request.put("platform", platform);
		request.put("appId", appId);
		// putReceipt runs after platform and appId are set, so a subclass key with either name
		// would replace that value.
		putReceipt(request);
		// With no return params the key is left out entirely, not sent as null.
		if (returnParams != null) {
			request.put("return", returnParams);
		}
		this.json = request;
	}

	protected abstract void putReceipt(JSONObject request) throws JSONException;

	public JSONObject toJSON() {
		return json;
	}

	/**
	 * The client status for a request that could not be completed: the platform's
	 * RECEIPT_VERIFY_FAILED code.
	 */
	public InAppResponse failedResponse(String message) {
		return new InAppResponse(failedCode, failedName, message);
	}
}
