/*
 * Validates a purchase description given as a JSONObject and sends it for server-side receipt
 * verification, reporting results as InAppStatus objects to a single completion listener.
 * verifyReceipt picks the Google or Amazon path from the "platform" field. Each path checks its
 * required fields, parses an optional environment and "return" array, and resolves an app id. It
 * then builds a server request and submits it to the shared NetworkRequestQueue, with this object
 * as the finish listener. Validation errors are reported synchronously through InAppResponse,
 * while server results arrive later through onNetworkResponse. The instance is a process-wide
 * singleton, and its environment, context and queue are static.
 */
package com.evtetec.di.iap.receiptverify;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.evtetec.di.Logger;
import com.evtetec.di.iap.network.AmazonServerRequest;
import com.evtetec.di.iap.network.Environment;
import com.evtetec.di.iap.network.GoogleServerRequest;
import com.evtetec.di.iap.network.NetworkRequestFinishedListener;
import com.evtetec.di.iap.network.NetworkRequestQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptVerificationApi implements NetworkRequestFinishedListener,
		UnitTestListener {

	/**
	 * This resolves to "DMO_IAP" followed by the runtime simple class name, for example
	 * "DMO_IAPReceiptVerificationApi".
	 */
	public String TAG = "DMO_IAP" + getClass().getSimpleName();

	private static ReceiptVerificationApi dmoReceiptVerification = null;

	/**
	 * This is always this instance, which submitted requests call back into, so server results
	 * pass through onNetworkResponse before reaching the completion listener.
	 */
	private NetworkRequestFinishedListener networkListener = null;

	private ReceiptVerificationCompletionListener verificationCompletionListener = null;
	private UnitTestListener unitTestListener;

	private static NetworkRequestQueue networkQueueInstance;

	private static Context mContext = null;
	private String mAppId = null;
	private static Environment mEnvironment = null;
	private static boolean isProd = false;
	/**
	 * Set only when a request carries "return" and otherwise kept from an earlier request, so a
	 * request without "return" is sent with the previous array, or with null if none was ever
	 * given.
	 */
	private JSONArray returnParams = null;
	private static boolean testModeOn = false;

	/**
	 * The constructor is private so instances come only from getInstance; fetching the queue here
	 * ensures it exists before setTestModeOn or any verify call uses it.
	 */
	private ReceiptVerificationApi(Context ctx,
			ReceiptVerificationCompletionListener verificationCompletionListener) {

		this.verificationCompletionListener = verificationCompletionListener;
		this.networkListener = this;
		networkQueueInstance = NetworkRequestQueue.getInstance(ctx);
	}

	/**
	 * testModeOn is static, so the flag is shared by all callers. Enabling it makes the queue
	 * report URLs and request JSON to this object, which forwards them to unitTestListener.
	 * Passing false does not change the queue.
	 */
	public void setTestModeOn(boolean testModeOn) {
		this.testModeOn = testModeOn;

		if (this.testModeOn) {
			networkQueueInstance.setUnitTestListner(this);
		}

	}

	public boolean getTestModeOn() {
		return this.testModeOn;
	}

	/**
	 * Each call replaces the static context, which the Amazon path later uses. The listener
	 * argument takes effect only when the instance is first created, so later callers must use
	 * setDMOReceiptVerificationCompletionListener to change it.
	 */
	public static ReceiptVerificationApi getInstance(Context ctx,
			ReceiptVerificationCompletionListener verificationCompletionListener) {

		mContext = ctx;
		if (dmoReceiptVerification == null) {
			dmoReceiptVerification = new ReceiptVerificationApi(ctx,
					verificationCompletionListener);
		}
		return dmoReceiptVerification;
	}

	public void setDMOReceiptVerificationCompletionListener(
			ReceiptVerificationCompletionListener verificationCompletionListener) {
		this.verificationCompletionListener = verificationCompletionListener;
	}

	public static Environment getEnvironment() {
		return mEnvironment;
	}

	public static void setEnvironment(Environment environment) {
		mEnvironment = environment;
	}

	/**
	 * Returns true only when an environment has been set and equals PROD; with none set (null) it
	 * returns false. InAppResponse reads this to decide whether its fallback status carries a name
	 * and message.
	 */
	public static boolean isProd() {

		return (ReceiptVerificationApi.getEnvironment() instanceof Environment
				&& ReceiptVerificationApi.getEnvironment().equals(
						Environment.PROD));
	}

	public void setUnitTestListener(UnitTestListener ut) {
		unitTestListener = ut;
	}

	/**
	 * Dispatches on the exact, case-sensitive "platform" value, either "googlePlayV3" or
	 * "amazonV2". Any other value gives code 2002, and a missing field gives code 2003. A
	 * JSONException thrown anywhere in the chosen validation path is turned into code 2008 here.
	 * When no completion listener is set, these errors are dropped without notice.
	 */
	public void verifyReceipt(JSONObject purchaseDetails) {

		try {

			if (purchaseDetails.has("platform")) {

				String platform = purchaseDetails.getString("platform");
				if (platform.equals("googlePlayV3")) {
					validateAndVerifyGooglePurchaseReceipt(purchaseDetails);
				} else if (platform.equals("amazonV2")) {
					validateAndVerifyAmazonPurchaseReceipt(purchaseDetails);
				} else {
					if (verificationCompletionListener != null) {
						InAppResponse response = new InAppResponse(
								InAppClientCodes.INAPP_PLATFORM_UNSUPPORTED_CODE,
								InAppClientCodes.INAPP_PLATFORM_UNSUPPORTED_NAME,
								"invalid platform: " + platform);
						verificationCompletionListener
								.dmoInAppReceiptVerificationStatus(response
										.getStatus());
					}
				}

			} else {
				if (verificationCompletionListener != null) {
					InAppResponse response = new InAppResponse(
							InAppClientCodes.INVALID_PLATFORM_CODE,
							InAppClientCodes.INVALID_PLATFORM_NAME,
							"missing platform attribute");
					verificationCompletionListener
							.dmoInAppReceiptVerificationStatus(response
									.getStatus());
				}
			}

		} catch (JSONException je) {
			if (verificationCompletionListener != null) {
				InAppResponse response = new InAppResponse(
						InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
						InAppClientCodes.INVALID_REQUEST_FORMAT_NAME,
						"Badly formatted request json structure");
				verificationCompletionListener
						.dmoInAppReceiptVerificationStatus(response.getStatus());
			}
		}
	}

	/**
	 * Reads the Google fields and reports a missing "signed-data" or "signature" at once; the
	 * final check then also reports code 2008, so one missing field yields two status callbacks.
	 * An explicit "appId" takes precedence over "appContext". With neither present, code 2008 is
	 * reported and nothing is sent.
	 */
	private void validateAndVerifyGooglePurchaseReceipt(JSONObject purchaseDetails)
			throws JSONException {

		Context appContext = null;
		String appId = null;
		String receipt = null;
		String signature = null;
		Environment env = null;

		boolean hasReceipt = purchaseDetails.has("signed-data");
		boolean hasSignature = purchaseDetails.has("signature");
		boolean hasAppContext = purchaseDetails.has("appContext");
		boolean hasAppId = purchaseDetails.has("appId");
		boolean hasEnvironment = purchaseDetails.has("environment");
		boolean hasReturn = purchaseDetails.has("return");

		if (hasReceipt) {
			receipt = purchaseDetails.getString("signed-data");
		} else {
			if (verificationCompletionListener != null) {
				InAppResponse response = new InAppResponse(
						InAppClientCodes.INVALID_SIGNED_DATA_CODE,
						InAppClientCodes.INVALID_SIGNED_DATA_NAME,
						"Missing receipt attribute");
				verificationCompletionListener
						.dmoInAppReceiptVerificationStatus(response.getStatus());
			}
		}
		if (hasSignature) {
			signature = purchaseDetails.getString("signature");
		} else {
			if (verificationCompletionListener != null) {
				InAppResponse response = new InAppResponse(
						InAppClientCodes.INVALID_SIGNATURE_CODE,
						InAppClientCodes.INVALID_SIGNATURE_NAME,
						"Missing signature attribute");
				verificationCompletionListener
						.dmoInAppReceiptVerificationStatus(response.getStatus());
			}
		}

		if (hasAppContext) {
			// The value must be an Android Context object placed into the JSONObject by the
			// caller, not JSON text.
			appContext = (Context) purchaseDetails.get("appContext");
		}

		if (hasAppId) {
			appId = purchaseDetails.getString("appId");
		}

		// Accepts either an Environment value or a string that exactly matches an enum constant
		// name, such as "PROD". An unknown string or other type leaves env null.
		// setEnvironment(null) then clears the shared environment, so isProd() becomes false even
		// though the request is later submitted to PROD.
		if (hasEnvironment) {

			Object env_o = purchaseDetails.get("environment");
			if (env_o instanceof Environment) {
				env = (Environment) env_o;
			} else if (env_o instanceof String) {

				String environment = env_o.toString();
				try {
					env = Enum.valueOf(Environment.class, environment);
				} catch (IllegalArgumentException e) {
					Logger.e(TAG, "No Environment avilable: " + environment);
				}

			} else {
				Logger.d(TAG, "Didn't match environment: " + env_o);
			}
			this.setEnvironment(env);
		}

		if (hasReturn) {
			this.returnParams = purchaseDetails.getJSONArray("return");
		}

		// instanceof is false only for null here, so these are null checks on the two required
		// strings.
		if (receipt instanceof String && signature instanceof String) {
			if (hasAppId) {
				verifyGooglePurchase(appId, receipt, signature, env,
						this.returnParams);
			} else if (hasAppContext) {
				verifyGooglePurchase(appContext, receipt, signature, env,
						this.returnParams);
			} else {
				if (verificationCompletionListener != null) {
					InAppResponse response = new InAppResponse(
							InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
							InAppClientCodes.INVALID_REQUEST_FORMAT_NAME,
							"appId or appContext is required.");
					verificationCompletionListener
							.dmoInAppReceiptVerificationStatus(response
									.getStatus());
				}
			}
		} else {
			Logger.d(TAG, "signedData or Signature is missing");
			if (verificationCompletionListener != null) {
				InAppResponse response = new InAppResponse(
						InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
						InAppClientCodes.INVALID_REQUEST_FORMAT_NAME,
						"signedData or Signature is missing");
				verificationCompletionListener
						.dmoInAppReceiptVerificationStatus(response.getStatus());
			}
		}

	}

	/**
	 * Follows the same pattern as the Google path, with three required fields, each reported as
	 * soon as it is missing. The app id comes from the context stored by getInstance rather than
	 * from the request. A missing token or userId is reported a second time by the final branch.
	 */
	private void validateAndVerifyAmazonPurchaseReceipt(JSONObject purchaseDetails)
			throws JSONException {

		String userID = null;
		String purchaseToken = null;
		Environment env = null;
		String productId = null;
		boolean hasPurchaseToken = purchaseDetails.has("purchase-token");
		boolean hasUserId = purchaseDetails.has("userId");
		boolean hasEnv = purchaseDetails.has("environment");
		boolean hasProductId = purchaseDetails.has("productId");
		boolean hasReturn = purchaseDetails.has("return");

		if (hasPurchaseToken) {
			purchaseToken = purchaseDetails.getString("purchase-token");
		} else {
			if (verificationCompletionListener != null) {
				InAppResponse response = new InAppResponse(
						InAppClientCodes.INVALID_PURCHASE_TOKEN_CODE,
						InAppClientCodes.INVALID_PURCHASE_TOKEN_NAME,
						"Missing receipt(purchase token) attribute");
				verificationCompletionListener
						.dmoInAppReceiptVerificationStatus(response.getStatus());
			}
		}
		if (hasUserId) {
			userID = purchaseDetails.getString("userId");
		} else {
			if (verificationCompletionListener != null) {
				InAppResponse response = new InAppResponse(
						InAppClientCodes.INVALID_USERID_CODE,
						InAppClientCodes.INVALID_USERID_NAME,
						"Missing userid attribute");
				verificationCompletionListener
						.dmoInAppReceiptVerificationStatus(response.getStatus());
			}
		}

		if (hasProductId) {
			productId = purchaseDetails.getString("productId");
		} else {
			if (verificationCompletionListener != null) {
				InAppResponse response = new InAppResponse(
						InAppClientCodes.INVALID_PRODUCT_ID_CODE,
						InAppClientCodes.INVALID_PRODUCT_ID_NAME,
						"Missing productId attribute");
				verificationCompletionListener
						.dmoInAppReceiptVerificationStatus(response.getStatus());
			}
		}

		if (hasEnv) {

			Object env_o = purchaseDetails.get("environment");
			if (env_o instanceof Environment) {
				env = (Environment) env_o;
			} else if (env_o instanceof String) {

				String environment = env_o.toString();
				try {
					env = Enum.valueOf(Environment.class, environment);
				} catch (IllegalArgumentException e) {
					Logger.e(TAG, "No Environment avilable: " + environment);
				}
			} else {
				Logger.d(TAG, "Didn't match environment: " + env_o);
			}
			this.setEnvironment(env);
		}

		if (hasReturn) {
			this.returnParams = purchaseDetails.getJSONArray("return");
		}

		if (purchaseToken instanceof String && userID instanceof String
				&& productId instanceof String) {
			// mContext is static. This call goes through the Context overload, which reuses any
			// app id already cached in mAppId by an earlier request.
			verifyAmazonPurchase(this.mContext, purchaseToken, userID,
					productId, env, this.returnParams);

		} else if (!(purchaseToken instanceof String) || !(userID instanceof String)) {
			// A missing productId with a token and userId present was already reported above.
			if (purchaseToken instanceof String) {
				Logger.d(TAG, "Invalid receipt userID");
				if (verificationCompletionListener != null) {
					InAppResponse response = new InAppResponse(
							InAppClientCodes.INVALID_USERID_CODE,
							InAppClientCodes.INVALID_USERID_NAME,
							"Invalid receipt userID");
					verificationCompletionListener
							.dmoInAppReceiptVerificationStatus(response
									.getStatus());
				}
			} else {
				Logger.d(TAG, "Invalid receipt purchaseToken");
				if (verificationCompletionListener != null) {
					InAppResponse response = new InAppResponse(
							InAppClientCodes.INVALID_PURCHASE_TOKEN_CODE,
							InAppClientCodes.INVALID_PURCHASE_TOKEN_NAME,
							"Invalid receipt purchaseToken");
					verificationCompletionListener
							.dmoInAppReceiptVerificationStatus(response
									.getStatus());
				}
			}
		}
	}

	/**
	 * Wraps signedData and signature into a JSON string such as
	 * {"signedData":"…","signature":"…"}. It sends this string, together with the raw signedData
	 * and the app id cached in mAppId, as a GoogleServerRequest. createServerRequest must run
	 * before submission, and a null env defaults to PROD. A JSONException here is only logged, so
	 * the listener receives nothing for that request.
	 */
	private void verifyGooglePurchase(String signedData, String signature,
			Environment env, JSONArray returnParams) {

		try {
			String manimalStyleReceipt = getManimalStyleGooglePurchaseReceipt(
					signedData, signature);
			GoogleServerRequest googleRequest = new GoogleServerRequest(
					mAppId, signedData, manimalStyleReceipt, returnParams);
			googleRequest.createServerRequest();

			if (env instanceof Environment) {
				networkQueueInstance.submitServerRequest(googleRequest,
						this.networkListener, env);
			} else {
				networkQueueInstance.submitServerRequest(googleRequest,
						this.networkListener, Environment.PROD);
			}
		} catch (JSONException je) {
			Logger.e(TAG, "JSON exception caught: " + je.toString());
		}
	}

	/**
	 * Resolves the app id through getAppId and caches it in mAppId; a null result is reported as
	 * code 2008 instead of sending the request.
	 */
	private void verifyAmazonPurchase(Context appContext,
			String purchaseToken, String userID, String productID,
			Environment env, JSONArray returns) {

		mAppId = getAppId(appContext);
		if (mAppId == null) {

			if (verificationCompletionListener != null) {
				InAppResponse response = new InAppResponse(
						InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
						InAppClientCodes.INVALID_REQUEST_FORMAT_NAME,
						"appId or appContext is required.");
				verificationCompletionListener
						.dmoInAppReceiptVerificationStatus(response.getStatus());
			}
		} else {
			verifyAmazonPurchase(mAppId, purchaseToken, userID, productID,
					env, returns);
		}
	}

	/**
	 * Builds and submits the Amazon request the same way as the Google one: createServerRequest
	 * runs first, a null env becomes PROD, and a JSONException is only logged, with no listener
	 * callback.
	 */
	private void verifyAmazonPurchase(String appId, String purchaseToken,
			String userID, String productID, Environment env, JSONArray returns) {

		try {
			AmazonServerRequest amzRequest = new AmazonServerRequest(appId,
					purchaseToken, userID, productID, returns);
			amzRequest.createServerRequest();
			if (env instanceof Environment) {
				networkQueueInstance.submitServerRequest(amzRequest,
						this.networkListener, env);
			} else {
				networkQueueInstance.submitServerRequest(amzRequest,
						this.networkListener, Environment.PROD);
			}
		} catch (JSONException je) {
			Logger.e(TAG, "JSON exception caught: " + je.toString());
		}
	}

	/**
	 * This context-based entry resolves and caches the app id via getAppId, and reports code 2008
	 * if none can be found.
	 */
	private void verifyGooglePurchase(Context appContext, String signedData,
			String signature, Environment env, JSONArray returnParams) {

		mAppId = getAppId(appContext);
		if (mAppId == null) {
			if (verificationCompletionListener != null) {
				InAppResponse response = new InAppResponse(
						InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
						InAppClientCodes.INVALID_REQUEST_FORMAT_NAME,
						"appId or appContext is required.");
				verificationCompletionListener
						.dmoInAppReceiptVerificationStatus(response.getStatus());
			}
		} else {
			verifyGooglePurchase(signedData, signature, env, returnParams);
		}
	}

	/**
	 * Stores the given appId in mAppId before checking it, so it becomes the cached id that
	 * getAppId returns for later context-based requests. A null or empty value is reported as code
	 * 2008.
	 */
	private void verifyGooglePurchase(String appId, String signedData,
			String signature, Environment env, JSONArray returnParams) {

		mAppId = appId;
		if (mAppId == null || mAppId.length() < 1) {
			if (verificationCompletionListener != null) {
				InAppResponse response = new InAppResponse(
						InAppClientCodes.INVALID_REQUEST_FORMAT_CODE,
						InAppClientCodes.INVALID_REQUEST_FORMAT_NAME,
						"appId or appContext is required.");
				verificationCompletionListener
						.dmoInAppReceiptVerificationStatus(response.getStatus());
			}
		} else {
			verifyGooglePurchase(signedData, signature, env, returnParams);
		}
	}

	/**
	 * Returns the cached mAppId whenever one is set, so the context is consulted only while none
	 * is cached. Otherwise it reads the package name from the package manager; any failure there
	 * is logged and yields null.
	 */
	private String getAppId(Context appContext) {

		String appId = null;
		if (mAppId != null) {
			appId = mAppId;
		} else if (appContext instanceof Context) {
			try {
				PackageInfo pinfo = appContext.getPackageManager()
						.getPackageInfo(appContext.getPackageName(), 0);
				appId = pinfo.packageName;
			} catch (Exception e) {
				Logger.e(TAG,
						"Error while retreiving Package Name from manifest data.");
			}
		}
		return appId;
	}

	/**
	 * org.json escapes the strings, so signedData that itself holds JSON text ends up as a quoted
	 * string value.
	 */
	private String getManimalStyleGooglePurchaseReceipt(String signedData,
			String signature) throws JSONException {
		JSONObject receipt = new JSONObject();
		receipt.put("signedData", signedData);
		receipt.put("signature", signature);
		return receipt.toString();
	}

	/**
	 * Callback for requests submitted with this object as their listener. It passes the
	 * InAppStatus on unchanged, or drops it when no completion listener is set.
	 */
	@Override
	public void onNetworkResponse(InAppResponse inAppResponse) {
		InAppStatus status = inAppResponse.getStatus();
		Logger.d("ReceiptVerificationApi.onNetworkResponse()",
				"InAppResponse received from NetworkRequestQueue");

		if (this.verificationCompletionListener != null) {
			this.verificationCompletionListener
					.dmoInAppReceiptVerificationStatus(status);
		}
	}

	/**
	 * These test hooks are reached only after setTestModeOn(true) has registered this object with
	 * the queue. Each call is forwarded only when setUnitTestListener has supplied a listener.
	 */
	@Override
	public void utPostNetworkUrl(String url) {
		if (unitTestListener != null) {
			unitTestListener.utPostNetworkUrl(url);
		}

	}

	@Override
	public void utPostJSONRequest(JSONObject JSONRequest) {
		if (unitTestListener != null) {
			unitTestListener.utPostJSONRequest(JSONRequest);
		}
	}

}
