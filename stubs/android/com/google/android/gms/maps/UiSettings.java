// Stand-in for the Google Maps Android API: the map's user-interface switches, written for this project.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	/** The renderer draws no location button. */
	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	/** The renderer has no rotate gesture. */
	public void setRotateGesturesEnabled(boolean enabled) {
	}
}
