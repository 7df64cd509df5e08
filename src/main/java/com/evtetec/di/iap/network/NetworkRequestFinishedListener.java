package com.evtetec.di.iap.network;

import com.evtetec.di.iap.receiptverify.InAppResponse;

/**
 * Receives the response to a request submitted to NetworkRequestQueue.
 */
public interface NetworkRequestFinishedListener {

	/**
	 * Runs on the main thread with the server's answer or a client failure status.
	 */
	void onNetworkResponse(InAppResponse inAppResponse);
}
