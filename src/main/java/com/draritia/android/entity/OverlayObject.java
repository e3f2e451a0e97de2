/*
 * Extends FlightEntity with public mutable fields for visibility, angle, pitch, distance and
 * kilometre offsets, which the constructors leave at Java defaults; each constructor only passes
 * its input to FlightEntity.
 */
package com.draritia.android.entity;

import org.json.JSONArray;
import org.json.JSONObject;

public class OverlayObject extends FlightEntity {
	public boolean visible;
	public float signedAngle;
	public float pitch;
	public float distance;
	public double longitudeKm;
	public double latitudeKm;
	
	public OverlayObject() {
		super();
	}
	
	public OverlayObject(JSONArray flightObject) throws Exception  {
		super(flightObject);
	}
	
	public OverlayObject(JSONObject flightObject, boolean overlay) throws Exception  {
		super(flightObject, overlay);
	}

}
