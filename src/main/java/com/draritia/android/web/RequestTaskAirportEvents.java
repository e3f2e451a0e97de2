/*
 * Requests events for the given airport codes from airport_events on RB24_HOST, sending the shared
 * token, and returns the reply unchanged.
 */
package com.draritia.android.web;

public class RequestTaskAirportEvents extends RequestTaskBase {
    private static final String REQ_API_KEY = "airport_events";
    private String airports;

    public RequestTaskAirportEvents(IRequestCallbackSimple callback, String airports) {
        super(KEY_GET_AIRPORT_EVENTS, callback);
        this.airports = airports;
    }

    public String doBackgroundWork(String... params) throws Exception{
        // The codes value is not encoded, so any separators in airports reach the server exactly
        // as passed.
        String responseString = doPostSimple(RB24_HOST + REQ_API_KEY, "token="+tokenValue+"&codes="+airports);
        return validateResponse(responseString);
    }

    private String validateResponse(String data) throws Exception {
        return data;
    }
}
