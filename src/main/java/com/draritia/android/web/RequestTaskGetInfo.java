/*
 * Posts a flight id to the flight endpoint and returns the reply prefixed with the id and "@", so
 * id 42 gives "42@<reply>"; a null id is sent and prefixed as "null".
 */
package com.draritia.android.web;

public class RequestTaskGetInfo extends RequestTaskBase {
	private static final String REQ_API_KEY = "flightinfo";
	private Integer flightID;

	public RequestTaskGetInfo(IRequestCallbackSimple callback, Integer flightID) {
		super(KEY_GET_INFO, callback);

		this.flightID = flightID;
	}
	
	public String doBackgroundWork(String... params) throws Exception {
		String responseString = doPostSimple("http://api.flight-data.example/flight", "fid="+flightID);
		return validateResponse(responseString);
	}
	
	private String validateResponse(String data) throws Exception {
		return flightID + "@" + data;
	}
}
