/*
 * Checks the map's flight markers against the flight service, and tests DataRequestHelper's poll
 * cycle on its own. The first test compares the marker ids from AppTest's flightsOnMap with the
 * ids the service returns for the current map boundary, before and after a camera move. The second
 * test supplies a proxied listener and captures the AsyncTask runnables, so it controls when each
 * request finishes, in what order, and whether that happens before or after stop().
 */
package com.draritia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.draritia.android.interfaces.IServerCallbackListener;
import com.draritia.android.server.DataRequestHelper;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.GeoUtils;
import com.draritia.android.utils.HttpManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The guest session, and the flights of the visible region as markers. */
public class MapFlightsTest extends AppTest {

	private HashSet<Integer> serverFlights(String boundary) throws Exception {
		// The service replies with a JSON object whose keys are the flight ids for the posted
		// boundary.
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
		// Up to three tries, because the markers can lag the server while a poll is in flight.
		// Between tries the clock moves on one DATA_REQUEST_TIMEOUT, in seconds times 1000, so the
		// next poll can land. The final assertEquals reports any difference that remains.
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
		// A guest session exists once a token has been stored in the request base class.
		assertNotNull(ReflectionHelpers.getStaticField(com.draritia.android.web.RequestTaskBase.class, "tokenValue"));
		LatLng london = map().getCameraPosition().target;
		assertEquals(51.507, london.latitude, 0.01);
		assertMarkersFollowServer();
		HashSet<Integer> londonFlights = flightsOnMap();

		map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7, -73.9), 7.5f));
		// Waits for a set that differs from the previous one; otherwise the comparison could run
		// against the old region's markers.
		waitUntil("new region's flights", () -> !flightsOnMap().isEmpty() && !flightsOnMap().equals(londonFlights));
		assertMarkersFollowServer();
		// None of the previous region's flights may remain as markers.
		for (Integer id : londonFlights) {
			assertFalse(flightsOnMap().contains(id));
		}
	}

	/** Each poll run sends an airport and a flight request; the test runs them in the order it likes. */
	@Test
	public void pollRunWaitsForBothRequestsAndStopCancelsBoth() throws Exception {
		HttpManager.initialize();
		AtomicInteger runs = new AtomicInteger();
		List<Boolean> received = new ArrayList<Boolean>();
		// The proxy answers only two methods. getMapBoundary counts poll runs and returns a fixed
		// boundary, and onDataReceived records its third argument. Every other method returns
		// null.
		IServerCallbackListener listener = (IServerCallbackListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IServerCallbackListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("getMapBoundary")) {
						runs.incrementAndGet();
						return "52.0,51.0,-1.0,1.0";
					}
					if (method.getName().equals("onDataReceived")) {
						received.add((Boolean) args[2]);
					}
					return null;
				});
		List<Runnable> requests = new ArrayList<Runnable>();
		// Requests are queued rather than run, so the test decides their order. The finally block
		// restores the executor for the other tests.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		try {
			DataRequestHelper helper = new DataRequestHelper(listener, 10);
			helper.requestDataDelay(0);
			idle(10);
			// A single poll run queues two requests: the airport one and the flight one.
			assertEquals(2, requests.size());
			// the flight reply lands before the airport reply, and both are taken
			requests.get(1).run();
			idle(10);
			requests.get(0).run();
			idle(10);
			// Running the second queued request first still delivers both replies: the recorded
			// third argument is false for the first and true for the second.
			assertEquals(Arrays.asList(false, true), received);

			// stopped while both of the next run's requests are on their way: nothing lands, no run follows
			idle(10000);
			assertEquals(2, runs.get());
			helper.stop();
			// Requests that finish after stop() must deliver nothing, and 20 more seconds must
			// start no third run.
			requests.get(2).run();
			requests.get(3).run();
			idle(20000);
			assertEquals(2, runs.get());
			assertEquals(2, received.size());
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
	}
}
