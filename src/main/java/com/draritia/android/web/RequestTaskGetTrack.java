/*
 * Posts a flight ID to the trails feed in the background and returns the raw response tagged with
 * that ID.
 */
package com.draritia.android.web;

/**
 * Request to download flight trail
 *
 */
public class RequestTaskGetTrack extends RequestTaskBase {

    private static final String REQ_API_KEY = "tracks";

    private Integer flightID;

    public RequestTaskGetTrack(IRequestCallbackSimple callback, Integer flightID) {
        super(KEY_GET_TRACK, callback);
        this.flightID = flightID;
    }

    @Override
    public String doBackgroundWork(String... args) throws Exception {
        String url = "http://feed.example/trails";
        String postData = "fid=" + flightID;

        String responseString = doPostSimple(url, postData);
        return validateResponse(responseString);
    }

    private String validateResponse(String responseString) throws Exception {
        // Prefixes the ID and an @ separator without parsing the body, so flight 42 with body X
        // yields 42@X.
        return flightID + "@" + responseString;
    }
}
