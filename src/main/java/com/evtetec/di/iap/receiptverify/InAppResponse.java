/*
 * Wraps a status JSON object and the InAppStatus built from it, which callers pass on to the
 * completion listener. Both constructors go through createDMOInAppStatus. When the JSON is empty
 * or cannot be built, a fallback status with code 2001 is used instead, and outside production it
 * also carries a name and message.
 */
package com.evtetec.di.iap.receiptverify;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppResponse {

	private boolean isProd;
	private JSONObject json;
	private InAppStatus status;

	public InAppResponse( Integer code, String name, String message) {
		this.isProd = false;
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("code", code);
			// isProd was just set to false, so a locally built error response always includes the
			// name and message.
			if (this.isProd == false) {
				jsonObj.put("name", name);
				jsonObj.put("message", message);
			}
			createDMOInAppStatus(jsonObj);
		} catch (JSONException e) {
			createDefaultClientErrorResponse();
		}
	}

	public InAppResponse(JSONObject jsonObj) {
		this.isProd = ReceiptVerificationApi.isProd();
		createDMOInAppStatus(jsonObj);
	}

	private void createDMOInAppStatus(JSONObject jsonObj) {

		int size = jsonObj.length();
		// An empty object leaves json null, so toJSON() returns null while getStatus() still
		// returns the fallback status.
		if (size < 1) {
			createDefaultClientErrorResponse();
		} else {
			this.status = new InAppStatus();
			this.json = jsonObj;
			if (this.json instanceof JSONObject) {
				this.status.create(this.json);
			} else {
				createDefaultClientErrorResponse();
			}
		}
	}

	private void createDefaultClientErrorResponse() {
		if (this.status == null) {
			this.status = new InAppStatus();
		}
		this.status.setCode(InAppClientCodes.INVALID_STATUS_CODE);
		if (!this.isProd) {
			this.status.setName(InAppClientCodes.INVALID_STATUS_NAME);
			this.status.setMessage(InAppClientCodes.MISSING_STATUS_DATA_MSG);
		}
	}

	public JSONObject toJSON() {
		return this.json;
	}

	public void setStatus(InAppStatus status) {
		this.status = status;
	}

	public InAppStatus getStatus() {
		return this.status;
	}
}
