/*
 * Checks search on the map screen. Typed text is debounced, then five autocomplete kinds are
 * listed under header rows. listed() regroups the adapter items by header so they can be compared
 * with what the service returns for the same query. Tapping a row must move or filter the map:
 * airports and countries by camera and bounds, aircraft and flights by selection, airlines by
 * showing only their flights. A tap on the map then brings live flights back. The remaining tests
 * cover recreation, short queries and a failed request.
 */
package com.draritia.android;

import static com.draritia.android.utils.AppConstants.FRAGMENT_SEARCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;
import com.draritia.android.entity.SearchResultEntity;
import com.draritia.android.utils.GeoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Search with autocomplete lists, and the map showing what is tapped. */
public class SearchTest extends AppTest {

	private ListView list() {
		return activity.findViewById(R.id.searchListId);
	}

	/** Types into the search field and waits out the 2 s pause after typing. */
	private void type(String text) {
		((SearchView) activity.findViewById(R.id.searchSearchId)).setQuery(text, false);
		// Two seconds of idle time on the looper covers the pause after typing before a search is
		// sent.
		idle(2000);
	}

	/** The listed rows grouped under their headers. */
	private Map<String, List<String>> listed() {
		Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		List<String> group = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			SearchResultEntity row = (SearchResultEntity) list().getAdapter().getItem(i);
			// entityType -1 marks a header. Later rows join its group until the next header, so
			// rows before the first header land in a list that is never returned.
			if (row.getEntityType() == -1) {
				groups.put(row.getName(), group = new ArrayList<String>());
			} else {
				group.add(row.getName());
			}
		}
		return groups;
	}

	private int position(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			if (name.equals(((SearchResultEntity) list().getAdapter().getItem(i)).getName())) {
				return i;
			}
		}
		// The failure message includes the current grouping to show what was listed instead.
		throw new AssertionError(name + " not listed in " + listed());
	}

	private void tap(String name) {
		int i = position(name);
		// Uses the position as both the position and the id of the clicked item.
		list().performItemClick(list().getAdapter().getView(i, null, list()), i, i);
	}

	private void searchAndTap(String text, String name) {
		selectDrawer(FRAGMENT_SEARCH);
		type(text);
		// Matching the grouped map's text finds the name in any group.
		waitUntil(name + " listed", () -> listed().toString().contains(name));
		tap(name);
		waitUntil("map shown", () -> activity.findViewById(R.id.content_frame_map).isShown());
	}

	/** What the flight service lists for one autocomplete kind, as the app names its rows. */
	private static List<String> serverNames(String url, String... fields) throws Exception {
		JSONObject reply = new JSONObject(post(url, ""));
		List<String> names = new ArrayList<String>();
		for (Iterator<String> it = reply.keys(); it.hasNext();) {
			Object value = reply.get(it.next());
			if (value instanceof JSONObject) {
				String name = ((JSONObject) value).getString(fields[0]);
				// Only JSONObject values count as results. With two field names the row name joins
				// them with "/", so fn "ANA21" and fni "NH21" become "ANA21/NH21".
				names.add(fields.length > 1 ? name + "/" + ((JSONObject) value).getString(fields[1]) : name);
			}
		}
		return names;
	}

	private static HashSet<Integer> serverFlights(String params) throws Exception {
		HashSet<Integer> ids = new HashSet<Integer>();
		for (Iterator<String> it = new JSONObject(post("http://feed.example/flights", params)).keys(); it.hasNext();) {
			ids.add(Integer.valueOf(it.next()));
		}
		return ids;
	}

	private static HashSet<Integer> airlineFlights(String icao) throws Exception {
		HashSet<Integer> ids = new HashSet<Integer>();
		for (Iterator<String> it = new JSONObject(post("http://api.flight-data.example/flights", "airline=" + icao)).keys(); it.hasNext();) {
			ids.add(Integer.valueOf(it.next()));
		}
		return ids;
	}

	private Integer selectedId() {
		FlightEntity selected = ReflectionHelpers.getField(mapFragment(), "selectedFlight");
		return selected == null ? null : selected.getUniqueId();
	}

	private boolean showsNear(double lat, double lng, float zoom) {
		LatLng target = map().getCameraPosition().target;
		// Near means within half a degree on both axes, with the zoom matching exactly.
		return Math.abs(target.latitude - lat) < 0.5 && Math.abs(target.longitude - lng) < 0.5 && map().getCameraPosition().zoom == zoom;
	}

	@Test
	public void typedTextListsEveryKindUnderItsHeaderWithAirlineLogos() throws Exception {
		startMain();
		shadowOf(activity).clickMenuItem(R.id.action_search);
		idle(100);
		type("an");
		// Five groups means every kind's reply has arrived.
		waitUntil("five kinds listed", () -> listed().size() == 5);
		Map<String, List<String>> groups = listed();
		// Each group must equal the service's names for the same query, in the order of its reply.
		assertEquals(serverNames("http://api.flight-data.example/airports/search/?q_airports=an", "airport"), groups.get("Airports"));
		assertEquals(serverNames("http://api.flight-service.example/api/airlines/get_airlines?q_airline=an", "airline"), groups.get("Airlines"));
		assertEquals(serverNames("http://api.flight-data.example/aircraft/search/?q_aircrafts=an", "far"), groups.get("Aircrafts"));
		assertEquals(serverNames("http://api.flight-data.example/countries/search/?q_country=an", "country"), groups.get("Countries"));
		// More than one country makes sure a group with several rows is covered.
		assertTrue(groups.get("Countries").size() > 1);
		assertEquals(serverNames("http://api.flight-data.example/flights/search/?q_flights=an", "fn", "fni"), groups.get("Flights"));
		int lufthansa = position("Lufthansa");
		ImageView logo = list().getAdapter().getView(lufthansa, null, list()).findViewById(R.id.imageLogo);
		// The logo loads asynchronously, so the test waits for a drawable to appear on the airline
		// row.
		waitUntil("airline logo", () -> logo.getDrawable() != null);

		// a new query in the same screen lists its kinds under their headers again
		type("lufthansa");
		waitUntil("new query listed", () -> list().getAdapter().getCount() > 0);
		// After the new query only the Airlines header and its single row remain, so nothing from
		// the old query is left.
		assertEquals("{Airlines=[Lufthansa]}", listed().toString());
	}

	@Test
	public void tappingEachKindShowsItOnTheMapAndDeselectBringsLiveFlightsBack() throws Exception {
		startMain();
		searchAndTap("auckland", "Auckland");
		assertTrue(showsNear(-37.0082, 174.7850, 8f));
		TreeMap<String, AirportEntity> airports = ReflectionHelpers.getField(mapFragment(), "airports");
		// The tapped airport is kept under the key "airport", and its marker appears after the
		// camera move.
		waitUntil("airport marker", () -> airports.get("airport").getMarker() != null);
		assertEquals(-37.0082, airports.get("airport").getMarker().getPosition().latitude, 0.001);

		searchAndTap("a7-ana", "A7-ANA");
		waitUntil("aircraft selected", () -> Integer.valueOf(1014).equals(selectedId()));
		// Selecting an aircraft or a flight leaves that flight as the only marker.
		assertEquals(new HashSet<Integer>(Arrays.asList(1014)), flightsOnMap());

		searchAndTap("ana21", "ANA21/NH21");
		waitUntil("flight selected", () -> Integer.valueOf(1052).equals(selectedId()));
		assertEquals(new HashSet<Integer>(Arrays.asList(1052)), flightsOnMap());

		searchAndTap("ireland", "Ireland");
		LatLngBounds shown = map().getProjection().getVisibleRegion().latLngBounds;
		// A country is shown by fitting the camera to it: both corner points are visible and the
		// zoom is above 5.
		assertTrue(shown.contains(new LatLng(55.39, -5.99)) && shown.contains(new LatLng(51.42, -10.48)));
		assertTrue(map().getCameraPosition().zoom > 5f);

		// names with a space or an apostrophe
		searchAndTap("united k", "United Kingdom");
		shown = map().getProjection().getVisibleRegion().latLngBounds;
		assertTrue(shown.contains(new LatLng(60.86, 1.77)) && shown.contains(new LatLng(49.86, -8.65)));
		searchAndTap("o'hare", "Chicago O'Hare");
		assertTrue(showsNear(41.9742, -87.9073, 8f));

		searchAndTap("lufthansa", "Lufthansa");
		HashSet<Integer> dlh = airlineFlights("DLH");
		// The map must show exactly the airline's flights, and each one's location must lie within
		// the visible bounds.
		waitUntil("airline's flights", () -> flightsOnMap().equals(dlh));
		shown = map().getProjection().getVisibleRegion().latLngBounds;
		for (Integer id : dlh) {
			assertTrue(shown.contains(flights().get(id).getLocation()));
		}

		View surface = ReflectionHelpers.getField(map(), "surface");
		long t = android.os.SystemClock.uptimeMillis();
		// A 50 ms tap at pixel (2, 2) is too short for a long press and deselects the airline.
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2, 2, 0));
		waitUntil("live flights back", () -> {
			try {
				HashSet<Integer> live = serverFlights("params=" + GeoUtils.getMapBoundary(map()));
				// Live flights are back when the server's flights for the region are not all the
				// airline's and every one of them is on the map.
				return !dlh.containsAll(live) && flightsOnMap().containsAll(live);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void screenRecreatedByTheSystemStillSearches() {
		startMain();
		selectDrawer(FRAGMENT_SEARCH);
		recreate();
		type("lufthansa");
		waitUntil("rows listed", () -> !listed().isEmpty());
		assertEquals("{Airlines=[Lufthansa]}", listed().toString());
	}

	@Test
	public void shortOrEmptyQueryClearsTheListAndSendsNothing() {
		startMain();
		selectDrawer(FRAGMENT_SEARCH);
		// Runs the same check for a one-letter query and for an empty one.
		for (String text : new String[] { "a", "" }) {
			type("an");
			waitUntil("all five lists", () -> listed().size() == 5);
			type(text);
			// The list is cleared at once, before any idle time passes.
			assertEquals(0, list().getAdapter().getCount());
			// Ten rounds of idle and real sleep give a request time to land; the list still being
			// empty shows nothing was sent or applied.
			for (int i = 0; i < 10; i++) {
				idle(200);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			assertEquals(0, list().getAdapter().getCount());
		}
	}

	@Test
	public void failedSearchRequestShowsUnableToLocate() {
		startMain();
		selectDrawer(FRAGMENT_SEARCH);
		type("lufthansa");
		waitUntil("rows listed", () -> !listed().isEmpty());
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network the tap's request fails. The app then shows "Unable to locate"
		// and stays on the search list.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		tap("Lufthansa");
		waitUntil("unable to locate", () -> "Unable to locate".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(list().isShown());
	}
}
