/*
 * Receives a flight's track or info JSON, keyed by the flight id parsed from the reply.
 */
package com.draritia.android.interfaces;

import org.json.JSONObject;

public interface ITrackInfoCallbackListener {
    public void onTrackReceived(Integer id, JSONObject track);
    public void onInfoReceived(Integer id, JSONObject info);
}
