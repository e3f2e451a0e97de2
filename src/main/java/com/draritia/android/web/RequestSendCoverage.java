package com.draritia.android.web;

import com.draritia.android.utils.Logger;

public class RequestSendCoverage extends RequestTaskBase {

	private static final String REQ_API_KEY = "add_coverage";
	private String name;
	private String email;
	private String city;
	private String state;
	private String country;
	private String comment;

	public RequestSendCoverage(IRequestCallbackSimple callback, String name, String email, String city, String state, String country, String comment) {
		super(KEY_SEND_FEEDBACK, callback);

		this.name = name;
		this.email = email;
		this.city = city;
		this.state = state;
		this.country = country;
		this.comment = comment;
	}

	public String doBackgroundWork(String... params) throws Exception {
		String responseString = doPostSimple(RB24_HOST+REQ_API_KEY, "firstname=" + name +
				"&email=" + email +
				"&app=android" +
				"&lastname="+
				"&learned=" + comment +
				"&city=" + city +
				"&state=" + state +
				"&country=" + country +
				"&token=" + tokenValue);

		return validateResponse(responseString);
	}

	private String validateResponse(String data) throws Exception {
		Logger.debug("RB24", "RequestSendCoverage resp: " + data);

		return data;
	}

}
