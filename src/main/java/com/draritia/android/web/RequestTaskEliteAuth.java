/*
 * Sends email, password and device details to elite_auth over RB24_HOST_SSL and interprets the
 * JSON reply. A success with a recognised account type returns "ELITE". Otherwise the server's
 * error text is returned, or, when options were given, thrown as UserInitException, which
 * RequestTaskBase reports through onError without the generic toast. Without options, a rejected
 * login therefore reaches onComplete carrying the error string, so callers must compare the result
 * with "ELITE".
 */
package com.draritia.android.web;

import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.Logger;
import com.draritia.android.utils.StringUtils;
import com.draritia.android.utils.UserInitException;

import org.json.JSONObject;

import java.net.URLEncoder;

public class RequestTaskEliteAuth extends RequestTaskBase {

	private static final String REQ_API_KEY_AUTH = "elite_auth";

	private static final String VALUE_ERROR = "error";
	private static final String VALUE_SUCCESS = "success";
	private static final String VALUE_ACCOUNT_TYPE = "type";
	private String email;
	private String password;
	private String options;

	public RequestTaskEliteAuth(IRequestCallbackSimple callback, String email, String password) {
		// Passes null options, which selects the return-the-error behaviour in validateAccount.
		this(callback, email, password, null);
	}
	
	public RequestTaskEliteAuth(IRequestCallbackSimple callback, String email, String password, String options) {
		super(KEY_ELITE_AUTH, callback);
		this.email = email;
		this.password = password;
		this.options = options;
	}

	public String doBackgroundWork(String... params) throws Exception {
		// Email and password are UTF-8 encoded; device fields are not. Options are appended raw
		// after "&", e.g. "a=1&b=2", so they must already be form-encoded.
		String responseString = doPostSimple(RB24_HOST_SSL + REQ_API_KEY_AUTH, "email=" + URLEncoder.encode(email, "UTF-8") +
				"&password=" + URLEncoder.encode(password, "UTF-8") +
				"&device_id=" + AppConstants.deviceId +
				"&device_name=" + StringUtils.getDeviceName() +
				"&device_os=Android" +
				"&device_version=" + StringUtils.getDeviceVersion() +
				(options == null ? "" : "&" + options));

		return validateAccount(responseString);
	}

	private String validateAccount(String data) throws Exception {
		Logger.debug("LOG", "Elite account check: " + data);
		
		String resp;
		// A reply that is not JSON, such as "" from doPostSimple when there is no client, throws
		// JSONException here, which becomes a "900 - ...::internal" error.
		JSONObject json = new JSONObject(data);
		// A missing or null "success" counts as failure; the failure branch then needs an "error"
		// string, or getString throws.
		if (!json.isNull(VALUE_SUCCESS) && json.getBoolean(VALUE_SUCCESS)) {
			String accountTypeString = json.getString(VALUE_ACCOUNT_TYPE);
			// The account type is only checked for being known; it is not returned to the caller.
			AppConstants.AccountTypeEnum accountType = AppConstants.AccountTypeEnum.findByCode(accountTypeString);
			if (accountType == null)
				throw new UserInitException("Unknown account type " + accountTypeString);

			resp = "ELITE";
		} else {
			resp = json.getString(VALUE_ERROR);
			// with extra options a failed login is reported as an error
			if (options != null)
				throw new UserInitException(resp);
		}
		return resp;
	}
}
