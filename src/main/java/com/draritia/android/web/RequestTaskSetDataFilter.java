/*
 * Posts a data filter to either the flights feed or the airports feed, chosen by the airport flag,
 * and returns the raw response with a one-letter prefix marking which kind of data it holds.
 */
package com.draritia.android.web;

/**
 * Request to set data filter and reset current data to planes or airports
 *
 */
public class RequestTaskSetDataFilter extends RequestTaskBase {

    private static final String REQ_API_KEY = "data_filter";

    private String filter;
    private Boolean isAirport;

    public RequestTaskSetDataFilter(IRequestCallbackSimple callback, String filter, Boolean
            isAirport) {
        super(KEY_GET_DATA, callback);
        this.filter = filter;
        this.isAirport = isAirport;
    }

    @Override
    public String doBackgroundWork(String... args) throws Exception {
        String url;
        String postData;

        // isAirport must be non-null because it is unboxed here; only the airport request adds a
        // fixed zoom of 7.
        if (!isAirport) {
            url = "http://feed.example/flights";
            postData = "params=" + filter;
        } else {
            url = "http://feed.example/airports/get";
            postData = "params=" + filter + "&zoom=7";
        }
        String responseString = doPostSimple(url, postData);
        // Tag a marks airport data and b flight data, so airports with body X yield aX.
        return (isAirport ? "a" : "b") + validateResponse(responseString);
    }

    private String validateResponse(final String responseString) throws Exception {
        return responseString;
    }
}
