/*
 * Requests news from get_news on RB24_HOST with the shared token and a fixed last_id of -1, and
 * returns the reply unchanged.
 */
package com.draritia.android.web;

public class RequestTaskGetNews extends RequestTaskBase {

	private static final String REQ_API_KEY = "get_news";

	public RequestTaskGetNews(IRequestCallbackSimple callback) {
		super(KEY_GET_NEWS, callback);
	}
	
	public String doBackgroundWork(String... params) throws Exception {
		String responseString = doPostSimple(RB24_HOST + REQ_API_KEY, "token="+tokenValue+"&last_id=-1");
		return validateResponse(responseString);
	}
	
	private String validateResponse(String data) throws Exception {
		return data;
	}
}
