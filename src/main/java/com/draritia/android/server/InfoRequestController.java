package com.draritia.android.server;

import android.util.Log;

import com.draritia.android.interfaces.ITrackInfoCallbackListener;
import com.draritia.android.utils.Logger;
import com.draritia.android.web.RequestTaskBase;
import com.draritia.android.web.RequestTaskGetInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoRequestController extends FlightDataRequestController<Integer> {

    private ITrackInfoCallbackListener listener;

    public InfoRequestController(ITrackInfoCallbackListener listener){
        this.listener = listener;
    }

    public void onComplete(int requestType, String value) {
        // super must run first so currentTask is cleared even if parsing throws.
        super.onComplete(requestType, value);
        Logger.debug("LOG", "Got info response");
        try {
            // The reply is "<flightId>@<json>", so "123@{...}" gives id 123; an '@' inside the JSON
            // stays in it. Only JSON errors are caught. A missing '@' or a non-numeric id throws to
            // the caller.
            String[] aux = value.split("@", 2);
            Integer flightId = Integer.parseInt(aux[0]);
            String stringInfo = aux[1];
            listener.onInfoReceived(flightId, new JSONObject(stringInfo));
        } catch (JSONException ex) {
            Log.e("RB24", "InfoRequestController Array error " + ex.getMessage());
        }
    }

    @Override
    protected RequestTaskBase prepareNewTask(Integer parameter) {
        return new RequestTaskGetInfo(this, parameter/*flight id*/);
    }


}
