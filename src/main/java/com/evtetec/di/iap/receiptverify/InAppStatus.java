package com.evtetec.di.iap.receiptverify;

import org.json.JSONObject;

/**
 * The status handed to the verification listener: code, name and message.
 */
public class InAppStatus {

	private Integer code;
	private String name;
	private String message;

	/**
	 * Reads code, name and message from a status JSON object; a missing key leaves that field
	 * null.
	 */
	public void create(JSONObject jsonObj) {
		// optInt alone would turn a missing code into 0. With this check, a missing code leaves
		// the field as it was, while name and message are always overwritten.
		if (jsonObj.has("code")) {
			this.code = jsonObj.optInt("code");
		}
		this.name = jsonObj.optString("name", null);
		this.message = jsonObj.optString("message", null);
	}

	public Integer getCode() {
		return this.code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
