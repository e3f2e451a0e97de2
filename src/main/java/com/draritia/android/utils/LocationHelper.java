/*
 * Keeps the device's latest position in the static myLocation. setupLocationRequest seeds it from
 * the newest last-known fix of the enabled providers, then asks every enabled provider for
 * updates, each of which overwrites it, until stopLocationRequest ends them all. Without location
 * permission both steps only log and keep whatever fix is already held.
 */
package com.draritia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;

/**
 * Follows the device location through the platform LocationManager. The last fix is kept in the
 * static myLocation, which every screen reads.
 */
public class LocationHelper implements LocationListener {

	public static Location myLocation;

	private LocationManager locationManager;

	public LocationHelper(Activity activity) {
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Null while the device location is unknown.
	 */
	public static LatLng getMyLatLng() {
		// Read once into a local, so a fix arriving between the null check and its use can't
		// change the answer.
		Location location = myLocation;
		return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
	}

	public Location getMyLocation() {
		return myLocation;
	}

	/**
	 * Takes the newest last known fix, then starts the updates.
	 */
	public void setupLocationRequest() {
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				// Keeps the fix with the latest timestamp, so an older cached fix never replaces a
				// newer one.
				if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
					myLocation = last;
				}
			}
		} catch (SecurityException e) {
			Logger.debug("LOC", "No location permission");
		}
		startLocationRequest();
	}

	public void startLocationRequest() {
		try {
			for (String provider : locationManager.getProviders(true)) {
				// A minimum distance of 0 lets time alone pace the updates; the main looper
				// delivers them on the UI thread.
				locationManager.requestLocationUpdates(provider, AppConstants.GPS_LOCATION_UPDATE_TIME, 0, this, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Logger.debug("LOC", "No location permission");
		}
	}

	public void stopLocationRequest() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Replaces the held fix whatever its provider or accuracy.
		myLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
