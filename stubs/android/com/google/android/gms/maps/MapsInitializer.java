// Stand-in for the Google Maps Android API: map library start-up, written for this project.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/**
	 * The stand-in renderer needs no services, so start-up always succeeds.
	 */
	public static int initialize(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
