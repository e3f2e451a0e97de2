/*
 * Holds an airport's id and coordinates read from a server JSON array, plus the map marker and
 * visibility flag that a caller attaches later.
 */
package com.draritia.android.entity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;

public class AirportEntity {
	private String uniqueId;
	private boolean visible;
	private Marker marker;
	private double ALA;
	private double ALO;
	private LatLng location;

	public AirportEntity() {

	}

	/**
	 * Reads index 0 as the id and indexes 4 and 5 as latitude and longitude; a short or
	 * non-numeric array throws JSONException.
	 */
	public AirportEntity(JSONArray airportArray) throws Exception {
		super();
		uniqueId = airportArray.getString(0);
		ALA = airportArray.getDouble(4);
		ALO = airportArray.getDouble(5);
		// location is built only here; setALA and setALO later change the raw fields alone.
		location = new LatLng(ALA, ALO);
	}

	public double getALA() {
		return ALA;
	}

	public void setALA(double aLA) {
		ALA = aLA;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public double getALO() {
		return ALO;
	}

	public void setALO(double aLO) {
		ALO = aLO;
	}

	public LatLng getLocation() {
		return location;
	}

	public void setLocation(LatLng location) {
		this.location = location;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public Marker getMarker() {
		return marker;
	}

}
