/*
 * Requests nearby data for a location. run passes its latitude and longitude to a
 * RequestTaskGetNearby. A reply is parsed as a JSON object and passed on, and an error message is
 * forwarded to the listener.
 */
package com.draritia.android.server;

import android.location.Location;
import android.util.Log;

import com.draritia.android.interfaces.INearbyCallbackListener;
import com.draritia.android.web.RequestTaskBase;
import com.draritia.android.web.RequestTaskGetNearby;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyRequestController extends FlightDataRequestController<Location> {

    private INearbyCallbackListener listener;

    public NearbyRequestController(INearbyCallbackListener listener){
        this.listener = listener;
    }

    public void onComplete(int requestType, String value) {
        // Calling super first clears currentTask, so a run started from the listener callback does
        // not cancel the finished task.
        super.onComplete(requestType, value);
        try {
            // A reply that is not a JSON object is only logged, and the listener then gets neither
            // callback.
            listener.onNearbyReceived(new JSONObject(value));
        } catch (JSONException ex) {
            Log.e("RB24", "NearbyRequestController Array error " + ex.getMessage());
        }
    }

    public void onError(int requestType, String message){
        super.onError(requestType,message);
        listener.onNearbyGetError(message);
    }

    @Override
    protected RequestTaskBase prepareNewTask(Location parameter) {
        // A null location throws here.
        return new RequestTaskGetNearby(this, parameter.getLatitude(), parameter.getLongitude());
    }


}
