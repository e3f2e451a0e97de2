/*
 * Geometry helpers on a spherical earth of radius 6371 km: the visible map region as a query
 * string, the point reached along a bearing, the great-circle distance in miles, and location
 * equality within a small tolerance.
 */
package com.draritia.android.utils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

public class GeoUtils {

	private static final double EARTH_RADIUS_KM = 6371.0;
	private static final double KM_PER_MILE = 1.609344;

	/**
	 * The visible region as "north,south,west,east" in degrees, the filter the flight feed reads;
	 * null while there is no map.
	 */
	public static String getMapBoundary(GoogleMap map) {
		if (map == null) {
			return null;
		}
		LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
		// Locale.US keeps the decimal separator a dot whatever the device language, so the four
		// numbers stay apart at the commas.
		return String.format(Locale.US, "%.4f,%.4f,%.4f,%.4f", bounds.northeast.latitude, bounds.southwest.latitude,
				bounds.southwest.longitude, bounds.northeast.longitude);
	}

	/**
	 * The point reached from start along the initial bearing (degrees) after distanceKm on a great
	 * circle; null without a start or bearing.
	 */
	public static LatLng destinationPoint(LatLng start, Double bearing, double distanceKm) {
		if (start == null || bearing == null) {
			return null;
		}
		// Angular distance in radians; 111.19 km gives about 0.01745, one degree.
		double d = distanceKm / EARTH_RADIUS_KM;
		double b = Math.toRadians(bearing);
		double lat1 = Math.toRadians(start.latitude);
		double lon1 = Math.toRadians(start.longitude);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
		// Example: start (0,0), bearing 90 and 111.19 km give lat2 = asin(0) = 0 and lon2 =
		// atan2(sin d, cos d) = d, so the result is (0, 1).
		double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lon2));
	}

	/**
	 * Great-circle distance in miles; null when either point is unknown.
	 */
	public static Double distanceTo(LatLng from, LatLng to) {
		if (from == null || to == null) {
			return null;
		}
		double dLat = Math.toRadians(to.latitude - from.latitude);
		double dLon = Math.toRadians(to.longitude - from.longitude);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from.latitude))
				* Math.cos(Math.toRadians(to.latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine; min(1.0, ...) stops rounding from pushing asin past 1. Example: (0,0) to
		// (0,1) gives a of about 7.6e-5, about 111.19 km, so about 69.09 miles.
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1.0, Math.sqrt(a))) / KM_PER_MILE;
	}

	public static boolean sameLocation(LatLng a, LatLng b) {
		if (a == null || b == null) {
			// Two nulls count as the same place, one null as a different one.
			return a == b;
		}
		// Each coordinate must agree within 1e-6 degrees.
		return NumericUtils.isEqual(a.latitude, b.latitude) && NumericUtils.isEqual(a.longitude, b.longitude);
	}
}
