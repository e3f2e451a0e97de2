// Stand-in for the Google Maps Android API: settings for a new marker, written for this project.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	BitmapDescriptor icon;
	float anchorU = 0.5f;
	float anchorV = 1.0f;
	float rotation;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/** Markers are always drawn flat on the screen. */
	public MarkerOptions flat(boolean flat) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}
}
