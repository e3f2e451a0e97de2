/*
 * Posts the given coordinates and AppConstants.NEARBY_RADIUS to the nearby-flights endpoint and
 * returns the reply unchanged.
 */
package com.draritia.android.web;

import com.draritia.android.utils.AppConstants;

public class RequestTaskGetNearby extends RequestTaskBase {

    private static final String REQ_API_KEY = "nearby_aircraft";
    private double latitude;
    private double longitude;

    public RequestTaskGetNearby(IRequestCallbackSimple callback, double latitude, double longitude) {
        super(KEY_GET_NEARBY, callback);

        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String doBackgroundWork(String... params) throws Exception {
        // The doubles use Java's default string form: 51.5 and -0.12 give "lat=51.5&lng=-0.12",
        // while magnitudes below 0.001 appear in exponent form such as 1.0E-4.
        String responseString = doPostSimple("http://dev1.flight-service.example/api/aircrafts/get_nearby_flights", "lat=" + latitude + "&lng=" + longitude + "&radius=" + AppConstants.NEARBY_RADIUS);
        return validateResponse(responseString);
    }


    private String validateResponse(String data) throws Exception {
        return data;
    }

}
