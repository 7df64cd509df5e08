/*
 * Defines the numeric status codes and matching names that the receipt-verification client reports
 * to its completion listener when a request fails locally, such as a missing field or an
 * unsupported platform. Each entry pairs an Integer CODE with a String NAME, and InAppResponse
 * puts both into a status JSON object. The codes run consecutively from 2000 to 2014.
 */
package com.evtetec.di.iap.receiptverify;

public class InAppClientCodes {

	// Valid values for the code are unique integers

	public static final Integer INVALID_SERVER_RESPONSE_CODE = 2000;
	public static final String INVALID_SERVER_RESPONSE_NAME = "INVALID_SERVER_RESPONSE";

	/**
	 * InAppResponse applies this code and name as its fallback when it cannot build a status from
	 * JSON, including when the JSON object is empty.
	 */
	public static final Integer INVALID_STATUS_CODE = 2001;
	public static final String INVALID_STATUS_NAME = "SERVICE.ERROR";

	public static final Integer INAPP_PLATFORM_UNSUPPORTED_CODE = 2002;
	public static final String INAPP_PLATFORM_UNSUPPORTED_NAME = "INAPP_PLATFORM_UNSUPPORTED";

	public static final Integer INVALID_PLATFORM_CODE = 2003;
	public static final String INVALID_PLATFORM_NAME = "INVALID_PLATFORM_NAME";

	public static final Integer INVALID_SIGNED_DATA_CODE = 2004;
	public static final String INVALID_SIGNED_DATA_NAME = "INVALID_SIGNED_DATA";

	public static final Integer INVALID_SIGNATURE_CODE = 2005;
	public static final String INVALID_SIGNATURE_NAME = "INVALID_SIGNATURE";

	public static final Integer INVALID_PURCHASE_TOKEN_CODE = 2006;
	public static final String INVALID_PURCHASE_TOKEN_NAME = "INVALID_PURCHASE_TOKEN";

	public static final Integer INVALID_USERID_CODE = 2007;
	public static final String INVALID_USERID_NAME = "INVALID_USERID";

	public static final Integer INVALID_REQUEST_FORMAT_CODE = 2008;
	public static final String INVALID_REQUEST_FORMAT_NAME = "INVALID_REQUEST_FORMAT";

	public static final Integer GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_CODE = 2009;
	public static final String GOOGLE_PLAY_RECEIPT_VERIFY_FAILED_NAME = "GOOGLE_PLAY_RECEIPT_VERIFY_FAILED";

	public static final Integer GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_CODE = 2010;
	public static final String GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK_NAME = "GOOGLE_PLAY_RECEIPT_VERIFY_REQ_OK";

	public static final Integer AMAZON_RECEIPT_VERIFY_FAILED_CODE = 2011;
	public static final String AMAZON_RECEIPT_VERIFY_FAILED_NAME = "AMAZON_RECEIPT_VERIFY_FAILED";

	public static final Integer AMAZON_RECEIPT_VERIFY_REQ_OK_CODE = 2012;
	public static final String AMAZON_RECEIPT_VERIFY_REQ_OK_NAME = "AMAZON_RECEIPT_VERIFY_REQ_OK";

	public static final Integer INVALID_PRODUCT_ID_CODE = 2013;
	public static final String INVALID_PRODUCT_ID_NAME = "INVALID_PRODUCT_ID";

	public static final Integer INVALID_TRANSACTION_ID_CODE = 2014;
	public static final String INVALID_TRANSACTION_ID_NAME = "INVALID_TRANSACTION_ID";

	/**
	 * This constant has a message but no code; InAppResponse sets it as the message of the
	 * fallback status, and only outside production.
	 */
	public static final String MISSING_STATUS_DATA_MSG = "MISSING_STATUS_DATA";

}
