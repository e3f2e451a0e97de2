/*
 * Lookup from a Google Maps marker to the flight entity that matches it.
 */
package com.draritia.android.interfaces;

import com.draritia.android.entity.FlightEntity;
import com.google.android.gms.maps.model.Marker;

public interface IMapController {

	public FlightEntity findFlightByMarker(Marker marker);
}
