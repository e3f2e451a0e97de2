/*
 * Posts a coverage form to add_coverage on RB24_HOST: name, email, comment, city, state and
 * country, plus the shared token. RequestTaskBase runs it as an AsyncTask and appends the device
 * parameters. The reply is logged and passed to the callback unchanged.
 */
package com.draritia.android.web;

import com.draritia.android.utils.Logger;

import java.net.URLEncoder;

public class RequestSendCoverage extends RequestTaskBase {

	private static final String REQ_API_KEY = "add_coverage";
	private String name;
	private String email;
	private String city;
	private String state;
	private String country;
	private String comment;

	public RequestSendCoverage(IRequestCallbackSimple callback, String name, String email, String city, String state, String country, String comment) {
		// Callbacks receive KEY_SEND_FEEDBACK as this task's request key.
		super(KEY_SEND_FEEDBACK, callback);

		this.name = name;
		this.email = email;
		this.city = city;
		this.state = state;
		this.country = country;
		this.comment = comment;
	}

	public String doBackgroundWork(String... params) throws Exception {
		// Every user field goes through URLEncoder.encode, so none may be null (encode throws on
		// null). The comment is sent as "learned", lastname is always empty, and tokenValue is
		// appended as is.
		String responseString = doPostSimple(RB24_HOST+REQ_API_KEY, "firstname=" + URLEncoder.encode(name, "UTF-8") +
				"&email=" + URLEncoder.encode(email, "UTF-8") +
				"&app=android" +
				"&lastname="+
				"&learned=" + URLEncoder.encode(comment, "UTF-8") +
				"&city=" + URLEncoder.encode(city, "UTF-8") +
				"&state=" + URLEncoder.encode(state, "UTF-8") +
				"&country=" + URLEncoder.encode(country, "UTF-8") +
				"&token=" + tokenValue);

		return validateResponse(responseString);
	}

	/**
	 * Only logs; whatever the server returned reaches onComplete.
	 */
	private String validateResponse(String data) throws Exception {
		Logger.debug("RB24", "RequestSendCoverage resp: " + data);

		return data;
	}

}
