/*
 * Fetches a flight's track. run builds a RequestTaskGetTrack for the flight id. The reply, in the
 * form "<id>@<json>", is split at its first '@' and passed to the listener as an id and a JSON
 * object.
 */
package com.draritia.android.server;

import android.util.Log;

import com.draritia.android.interfaces.ITrackInfoCallbackListener;
import com.draritia.android.web.RequestTaskBase;
import com.draritia.android.web.RequestTaskGetTrack;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackRequestController extends FlightDataRequestController<Integer> {

    private ITrackInfoCallbackListener listener;

    public TrackRequestController(ITrackInfoCallbackListener listener){
        this.listener = listener;
    }

    public void onComplete(int requestType, String value) {
        super.onComplete(requestType, value);
        try {
            // For "42@{...}", pos is 2, the id is 42 and the JSON starts at index 3. Without an
            // '@', pos is -1 and substring throws, since only JSON errors are caught.
            int pos = value.indexOf("@");
            Integer flightId = Integer.parseInt(value.substring(0,pos));
            String stringTrack = value.substring(pos+1,value.length());
            listener.onTrackReceived(flightId, new JSONObject(stringTrack));
        } catch (JSONException ex) {
            Log.e("RB24", "TrackRequestController Array error " + ex.getMessage());
        }
    }

    @Override
    protected RequestTaskBase prepareNewTask(Integer parameter) {
        return new RequestTaskGetTrack(this, parameter/*flight id*/);
    }


}
