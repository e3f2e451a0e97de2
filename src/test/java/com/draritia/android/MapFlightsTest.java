package com.draritia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.GeoUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: the guest session, and the flights of the visible region as markers. */
public class MapFlightsTest extends AppTest {

	private HashSet<Integer> serverFlights(String boundary) throws Exception {
		JSONObject reply = new JSONObject(post("http://feed.example/flights", "params=" + boundary));
		HashSet<Integer> ids = new HashSet<Integer>();
		for (Iterator<String> it = reply.keys(); it.hasNext();) {
			ids.add(Integer.valueOf(it.next()));
		}
		return ids;
	}

	/** The markers match the server's flights for the visible region (waiting out a 5 s step). */
	private void assertMarkersFollowServer() throws Exception {
		HashSet<Integer> expected = null;
		for (int attempt = 0; attempt < 3; attempt++) {
			waitUntil("flights on the map", () -> !flightsOnMap().isEmpty());
			expected = serverFlights(GeoUtils.getMapBoundary(map()));
			if (expected.equals(flightsOnMap())) {
				return;
			}
			idle(AppConstants.DATA_REQUEST_TIMEOUT * 1000L);
		}
		assertEquals(expected, flightsOnMap());
	}

	@Test
	public void guestSeesFlightsOfVisibleRegionAndTheyFollowTheCamera() throws Exception {
		startMain();
		assertNotNull(ReflectionHelpers.getStaticField(com.draritia.android.web.RequestTaskBase.class, "tokenValue"));
		LatLng london = map().getCameraPosition().target;
		assertEquals(51.507, london.latitude, 0.01);
		assertMarkersFollowServer();
		HashSet<Integer> londonFlights = flightsOnMap();

		map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7, -73.9), 7.5f));
		waitUntil("new region's flights", () -> !flightsOnMap().isEmpty() && !flightsOnMap().equals(londonFlights));
		assertMarkersFollowServer();
		for (Integer id : londonFlights) {
			assertFalse(flightsOnMap().contains(id));
		}
	}
}
