/*
 * Callbacks through which the server helpers report to their host and query it back: user
 * initialisation results, progress bar state, news and map data arrive here, while the map
 * boundary and current location are read from it. UserInitController calls onUserInitialized, and
 * DataRequestHelper calls getMapBoundary before each poll.
 */
package com.draritia.android.interfaces;

import android.location.Location;

import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.TreeMap;

import org.json.JSONArray;

public interface IServerCallbackListener {

	/**
	 * UserInitController passes true for any completed reply and false for any error.
	 */
	void onUserInitialized(boolean success);
	void closeSplash();
	void navigateMap(LatLng location, Float zoom, boolean useOffset);
	void navigateMapBoundries(LatLngBounds.Builder builder);
	void onNewsReceived(JSONArray news);
	void setAirportList(TreeMap<String, AirportEntity> airports);
	void setFlightsList(TreeMap<Integer, FlightEntity> flightsList);
	void setProgressBar(boolean isActive);
	/**
	 * DataRequestHelper passes data with its one-character type prefix already stripped, and
	 * isAirports is true when that prefix was 'a'.
	 */
	void onDataReceived(String data, IProcessComplete activityHandler, boolean isAirports);
	/**
	 * DataRequestHelper logs anything thrown here. On a throw or a null return it starts no
	 * request, so polling pauses until requestDataDelay is called again.
	 */
	String getMapBoundary() throws Exception;
	void selectFlightById(Integer id);

	void onMapLoaded();
	Location getCurrentLocation();
	void onAppendFavourite(String name, LatLng location, Float zoom);
	void showNoMoreFreeDialog(String firstTime);
}
