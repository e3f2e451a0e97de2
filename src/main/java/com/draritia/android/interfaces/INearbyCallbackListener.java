/*
 * Receives the result of a nearby request: an error message or a JSON object.
 */
package com.draritia.android.interfaces;

import org.json.JSONObject;

public interface INearbyCallbackListener {
    public void onNearbyGetError(String message);
    public void onNearbyReceived(JSONObject nearby);
}
