/*
 * Posts user feedback (name, email, app version, comment) to a fixed feedback URL through
 * doPostSimple, and returns the server's reply unchanged after logging it.
 */
package com.draritia.android.web;

import com.draritia.android.utils.Logger;

import java.net.URLEncoder;

public class RequestSendFeedback extends RequestTaskBase {

	private String name;
	private String email;
	private String version;
	private String comment;

	private static final String REQ_URL = "http://www.flight-service.example/app_ios_process_feedback.php";


	public RequestSendFeedback(IRequestCallbackSimple callback, String name, String email, String comment, String version) {
		super(KEY_SEND_FEEDBACK, callback);

		this.name = name;
		this.email = email;
		this.comment = comment;
		this.version = version;
	}

	public String doBackgroundWork(String... params) throws Exception {
		// Name, email and comment are UTF-8 URL-encoded and must be non-null; version is inserted
		// exactly as given, and no token is sent.
		String responseString = doPostSimple(REQ_URL, "name=" + URLEncoder.encode(name, "UTF-8") +
				"&email=" + URLEncoder.encode(email, "UTF-8") +
				"&app=android" +
				"&version=" + version +
				"&feedback=" + URLEncoder.encode(comment, "UTF-8"));

		return validateResponse(responseString);
	}


	private String validateResponse(String data) throws Exception {
		Logger.debug("RB24", "RequestSendFeedback resp: " + data);

		return data;
	}

}
