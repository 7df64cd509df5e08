/*
 * Carries an Amazon purchase as a receipt request. The constructor fixes the platform name
 * amazonV2 and Amazon's verify-failed status. putReceipt, called from
 * ServerRequest.createServerRequest, adds the token, user and product under the keys
 * purchase-token, userId and productId.
 */
package com.evtetec.di.iap.network;

import com.evtetec.di.iap.receiptverify.InAppClientCodes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Amazon receipt: purchase token, user id and product id.
 */
public class AmazonServerRequest extends ServerRequest {

	private final String purchaseToken;
	private final String userId;
	private final String productId;

	public AmazonServerRequest(String appId, String purchaseToken, String userId,
			String productId, JSONArray returns) {
		// failedResponse returns this code and name when the post has no URL, fails with an I/O
		// error or gets a status other than 200.
		super("amazonV2", InAppClientCodes.AMAZON_RECEIPT_VERIFY_FAILED_CODE,
				InAppClientCodes.AMAZON_RECEIPT_VERIFY_FAILED_NAME, appId, returns);
		this.purchaseToken = purchaseToken;
		this.userId = userId;
		this.productId = productId;
	}

	@Override
	protected void putReceipt(JSONObject request) throws JSONException {
		request.put("purchase-token", purchaseToken);
		request.put("userId", userId);
		request.put("productId", productId);
	}
}
