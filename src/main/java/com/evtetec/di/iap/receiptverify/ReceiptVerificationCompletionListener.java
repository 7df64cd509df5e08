package com.evtetec.di.iap.receiptverify;

/**
 * Implemented by the caller (the game) to receive each verification status.
 */
public interface ReceiptVerificationCompletionListener {

	/**
	 * A single verifyReceipt call may report more than one status. Tests expect two for some
	 * request errors.
	 */
	void dmoInAppReceiptVerificationStatus(InAppStatus status);
}
