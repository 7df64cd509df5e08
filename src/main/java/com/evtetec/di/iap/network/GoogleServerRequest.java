/*
 * Carries a Google Play purchase as a receipt request with the platform name googlePlayV3.
 * putReceipt, run from ServerRequest.createServerRequest, writes the raw data under signed-data
 * and the receipt wrapped with its signature under receipt.
 */
package com.evtetec.di.iap.network;

import com.evtetec.di.iap.receiptverify.InAppClientCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google Play receipt: the raw signed data, and the receipt wrapped with its signature.
 */
public class GoogleServerRequest extends ServerRequest {

	private final String receipt;
	private final String wrappedReceipt;

	public GoogleServerRequest(String appId, String receipt, String wrappedReceipt,
			JSONArray returnParams) {
		super("googlePlayV3", InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_CODE,
				InAppClientCodes.GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_NAME, appId, returnParams);
		this.receipt = receipt;
		this.wrappedReceipt = wrappedReceipt;
	}

	@Override
	protected void putReceipt(JSONObject request) throws JSONException {
		request.put("signed-data", receipt);
		// The test suite parses this value as a JSON string and expects the request's signature
		// field inside it.
		request.put("receipt", wrappedReceipt);
	}
}
