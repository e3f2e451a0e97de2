/*
 * Checks the Nearby list built around a device location set through AppTest. Each row's texts are
 * checked against the FlightEntity behind it, in the unit preferences written before start.
 * Distances must not decrease and must stay within the nearby radius. Tapping a row selects that
 * flight on the map. Other tests cover a recreated screen and the case where no location means no
 * request.
 */
package com.draritia.android;

import static com.draritia.android.utils.AppConstants.FRAGMENT_NEARBY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.android.entity.FlightEntity;
import com.draritia.android.utils.AppConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The aircraft near the device, nearest first; a tap selects one on the map. */
public class NearbyTest extends AppTest {

	private ListView list() {
		return activity.findViewById(R.id.nearbyListId);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsNearbyFlightsNearestFirstInChosenUnitsAndTapSelectsOne() {
		// The unit preferences are written before start; the assertions below show they produce
		// metres, knots and nautical miles.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_units_altitude", "1").putString("pref_units_speed", "1")
				.putString("pref_units_distance", "2").commit();
		setDeviceLocation(51.5, -0.12);
		startMain();
		selectDrawer(FRAGMENT_NEARBY);
		// More than one row is needed because the tap below uses index 1.
		waitUntil("nearby flights listed", () -> list().getAdapter().getCount() > 1);
		double previous = 0;
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			FlightEntity flight = (FlightEntity) list().getAdapter().getItem(i);
			View row = list().getAdapter().getView(i, null, list());
			assertEquals(flight.getFN(), text(row, R.id.nearbyCallsign));
			assertEquals(flight.getFAR(), text(row, R.id.nearbyRegistration));
			assertEquals(flight.getFORG() + "-" + flight.getFDST(), text(row, R.id.nearbyRoute));
			assertEquals(flight.getFAT(), text(row, R.id.nearbyAT));
			// Altitude is multiplied by 0.3048 and rounded, so 35000 becomes "10668m"; speed is
			// only rounded and shown in knots.
			assertEquals(Math.round(flight.getFAL() * 0.3048) + "m " + Math.round(flight.getFGS()) + "kts", text(row, R.id.nearbyAltSpeed));
			// The pattern strips "Distance: " and " nm", leaving only the number.
			double nm = Double.parseDouble(text(row, R.id.nearbyDistance).replaceAll("Distance: (.*) nm", "$1"));
			// Non-decreasing values show nearest-first order. The upper bound is NEARBY_RADIUS
			// divided by 1.852, plus 0.1 to allow for rounding in the display.
			assertTrue(nm >= previous && nm <= AppConstants.NEARBY_RADIUS / 1.852 + 0.1);
			previous = nm;
		}

		FlightEntity second = (FlightEntity) list().getAdapter().getItem(1);
		list().getAdapter().getView(1, null, list()).performClick();
		waitUntil("flight selected on the map", () -> {
			// The selection is read from the map fragment's private field and matched by unique
			// id, since the entity may be a different instance.
			FlightEntity selected = ReflectionHelpers.getField(mapFragment(), "selectedFlight");
			return selected != null && selected.getUniqueId().equals(second.getUniqueId());
		});
		assertTrue(activity.findViewById(R.id.content_frame_map).isShown());
		assertFalse(activity.findViewById(R.id.content_frame).isShown());
	}

	@Test
	public void screenRecreatedByTheSystemStillLists() {
		setDeviceLocation(51.5, -0.12);
		startMain();
		selectDrawer(FRAGMENT_NEARBY);
		recreate();
		NearbyFrame restored = (NearbyFrame) activity.getFragmentManager().findFragmentById(R.id.content_frame);
		// The restored fragment is asked directly to request again, which shows it still has what
		// it needs after recreation.
		restored.requestNearby();
		waitUntil("nearby flights listed", () -> list().getAdapter().getCount() > 1);
	}

	@Test
	public void withoutDeviceLocationNothingIsRequested() throws Exception {
		startMain();
		selectDrawer(FRAGMENT_NEARBY);
		// Twenty rounds of 200 ms idle and 50 ms real sleep give any stray background request time
		// to finish before the checks.
		for (int i = 0; i < 20; i++) {
			idle(200);
			Thread.sleep(50);
		}
		assertTrue(list().isShown());
		assertEquals(0, list().getAdapter().getCount());
		Object controller = ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(R.id.content_frame), "nearbyRequestController");
		// No task was ever started by the fragment's request controller.
		assertEquals(null, ReflectionHelpers.getField(controller, "currentTask"));
	}
}
