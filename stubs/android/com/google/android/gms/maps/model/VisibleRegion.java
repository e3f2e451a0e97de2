// Stand-in for the Google Maps Android API: the map area the camera shows, written for this project.
package com.google.android.gms.maps.model;

/**
 * Only the bounds are held; the library's VisibleRegion also gives nearLeft, nearRight, farLeft
 * and farRight.
 */
public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
