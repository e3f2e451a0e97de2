/*
 * Opens the settings fragment from the drawer and works it as a user would, then checks that each
 * change reaches the rest of the app. tap finds a preference's row in the fragment's list and
 * clicks it. choose taps a list preference and clicks one entry in the newest AlertDialog. Each
 * idles briefly afterwards so that posted work runs. Effects are read from window flags, the
 * location manager's shadow, marker icons, private fields fetched by reflection, and the map type.
 * Later tests cover the multi-choice label details, a fragment recreated by the system, and values
 * kept across a full restart.
 */
package com.draritia.android;

import static com.draritia.android.utils.AppConstants.FRAGMENT_SETTINGS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.draritia.android.entity.FlightEntity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen (drawer 7) shows every preference and applies each change. */
public class SettingsTest extends AppTest {

	private SettingsFrame openSettings() {
		selectDrawer(FRAGMENT_SETTINGS);
		// The cast fails with ClassCastException if the drawer entry opens some other fragment
		// type.
		return (SettingsFrame) activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Walks depth first, so keys come out in screen order; groups such as categories are descended
	 * into but never added themselves.
	 */
	private void keys(PreferenceGroup group, List<String> into) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof PreferenceGroup) {
				keys((PreferenceGroup) preference, into);
			} else {
				into.add(preference.getKey());
			}
		}
	}

	/** Taps the preference's row on the settings screen. */
	private void tap(SettingsFrame settings, String key) {
		ListView list = settings.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Categories are list items too, and they are Preferences, so the key comparison, not
			// the type, picks the row. A null key never matches, because equals is called on the
			// wanted key.
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// performItemClick needs a row view, which is built fresh from the adapter; the
				// position doubles as the row id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle(100);
				return;
			}
		}
		// Failing here names the missing key, rather than letting the tap silently do nothing.
		throw new AssertionError("no row " + key);
	}

	/** Opens a list preference and picks its entry at index. */
	private void choose(SettingsFrame settings, String key, int index) {
		tap(settings, key);
		// Relies on the tap having opened a dialog, and takes the newest dialog shown to be the
		// list preference's.
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		entries.performItemClick(entries.getAdapter().getView(index, null, entries), index, index);
		idle(100);
	}

	private String summary(SettingsFrame settings, String key) {
		// String.valueOf turns a null summary into "null", so a missing summary fails as a text
		// mismatch instead of a NullPointerException.
		return String.valueOf(settings.findPreference(key).getSummary());
	}

	private boolean keepsScreenOn() {
		// Tests a single bit of the window's flags; the other flags do not matter.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private Bitmap icon(FlightEntity flight) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(flight.getMarker(), "icon"), "bitmap");
	}

	/**
	 * Collects each on-map flight's icon descriptor object; these are later compared with equals
	 * to see whether the icons were replaced.
	 */
	private HashMap<Integer, Object> icons() {
		HashMap<Integer, Object> icons = new HashMap<Integer, Object>();
		for (Integer id : flightsOnMap()) {
			icons.put(id, ReflectionHelpers.getField(flights().get(id).getMarker(), "icon"));
		}
		return icons;
	}

	@Test
	public void showsEveryPreferenceAndAppliesChangesAtOnce() {
		// A device location is set before start so that location updates get registered, which the
		// location check below depends on.
		setDeviceLocation(51.5, -0.12);
		startMain();
		waitUntil("flights on the map", () -> !flightsOnMap().isEmpty());
		SettingsFrame settings = openSettings();
		List<String> keys = new ArrayList<String>();
		keys(settings.getPreferenceScreen(), keys);
		// The exact list also pins the order, so moving, adding or removing a preference fails
		// here.
		assertEquals(Arrays.asList("pref_allow_animation", "pref_allow_location", "pref_allow_aircraft_lable",
				"pref_flight_label_details", "pref_show_faa_data", "pref_detailed_aircraft_icons", "pref_hide_ground_planes",
				"pref_prevent_sleep", "pref_google_map_type", "pref_time_zone", "pref_data_update_period",
				"pref_news_update_period", "pref_google_flight_designator", "pref_units_altitude", "pref_units_speed",
				"pref_units_distance", "pref_login_dialog", "pref_info_app_version", "pref_info_mapsdk_version"), keys);
		assertEquals("Terrain", summary(settings, "pref_google_map_type"));
		assertEquals("Airport local time", summary(settings, "pref_time_zone"));
		assertEquals("10 secs", summary(settings, "pref_data_update_period"));
		assertEquals("Feet", summary(settings, "pref_units_altitude"));
		assertEquals("km/h", summary(settings, "pref_units_speed"));
		assertEquals("Kilometers", summary(settings, "pref_units_distance"));
		assertEquals("ICAO", summary(settings, "pref_google_flight_designator"));
		assertEquals("Not linked", summary(settings, "pref_login_dialog"));
		assertNotNull(settings.findPreference("pref_info_app_version").getSummary());
		assertNotNull(settings.findPreference("pref_info_mapsdk_version").getSummary());

		// Screen-on is in effect by default, and one tap on pref_prevent_sleep must clear the flag
		// at once.
		assertTrue(keepsScreenOn());
		tap(settings, "pref_prevent_sleep");
		assertFalse(keepsScreenOn());

		LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Listeners exist after start; turning location off must unregister every one of them and
		// also turn off the map's my-location layer.
		assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		tap(settings, "pref_allow_location");
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
		assertFalse(map().isMyLocationEnabled());

		// labels off: every icon is rebuilt as the bare, square aircraft
		assertTrue(flightsOnMap().stream().anyMatch(id -> icon(flights().get(id)).getHeight() > icon(flights().get(id)).getWidth()));
		tap(settings, "pref_allow_aircraft_lable");
		assertTrue(flightsOnMap().stream().allMatch(id -> icon(flights().get(id)).getHeight() == icon(flights().get(id)).getWidth()));

		HashMap<Integer, Object> before = icons();
		// Index 1 of the altitude units is Meters; after choosing it, each flight's icon must be a
		// different object from before.
		choose(settings, "pref_units_altitude", 1);
		assertEquals("Meters", summary(settings, "pref_units_altitude"));
		for (Integer id : before.keySet()) {
			assertNotEquals(before.get(id), icons().get(id));
		}

		choose(settings, "pref_data_update_period", 2);
		assertEquals("30 secs", summary(settings, "pref_data_update_period"));
		// The "30 secs" choice is stored in dataRequestHelper as 30000 ms.
		assertEquals(30000, (int) ReflectionHelpers.getField(ReflectionHelpers.getField(mapFragment(), "dataRequestHelper"), "period"));
	}

	@Test
	public void chosenLabelDetailsAddTheirLineToTheIcons() {
		startMain();
		waitUntil("flights on the map", () -> !flightsOnMap().isEmpty());
		// Any flight will do; its icon height before the change is the baseline.
		int id = flightsOnMap().iterator().next();
		int lines = icon(flights().get(id)).getHeight();
		SettingsFrame settings = openSettings();
		tap(settings, "pref_flight_label_details");
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		ListView entries = details.getListView();
		// Entry 3 is ticked and the positive button confirms it, as a multi-choice dialog needs;
		// the icon must then grow by the added line.
		entries.performItemClick(entries.getAdapter().getView(3, null, entries), 3, 3);
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		waitUntil("altitude line", () -> icon(flights().get(id)).getHeight() > lines);
	}

	@Test
	public void screenRecreatedByTheSystemStillAppliesChanges() {
		startMain();
		openSettings();
		// After recreate() the fragment is found again by its container id, and its taps must
		// still reach the new activity's window.
		recreate();
		SettingsFrame restored = (SettingsFrame) activity.getFragmentManager().findFragmentById(R.id.content_frame);
		assertTrue(keepsScreenOn());
		tap(restored, "pref_prevent_sleep");
		assertFalse(keepsScreenOn());
	}

	@Test
	public void mapTypeChosenInSettingsReachesTheMap() {
		startMain();
		// Terrain is the starting map type, which matches the summary checked in the first test.
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map().getMapType());
		SettingsFrame settings = openSettings();
		choose(settings, "pref_google_map_type", 1);
		assertEquals("Satellite", summary(settings, "pref_google_map_type"));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
	}

	@Test
	public void changedSettingsSurviveARestart() {
		startMain();
		SettingsFrame settings = openSettings();
		// Entry 3 of the map types is the one read back as MAP_TYPE_HYBRID after the restart.
		choose(settings, "pref_google_map_type", 3);
		choose(settings, "pref_units_altitude", 1);
		tap(settings, "pref_prevent_sleep");
		tap(settings, "pref_allow_aircraft_lable");
		tap(settings, "pref_detailed_aircraft_icons");

		// The activity is torn down through its full lifecycle, and resetStatics runs before the
		// second start, so the checks below see only what carried over.
		controller.pause().stop().destroy();
		resetStatics();
		startMain();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
		assertFalse(keepsScreenOn());
		// without detailed icons the A380 (1010) is drawn the size of the A320 (1001)
		map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.5, 0), 6f));
		waitUntil("A380 and A320 on the map", () -> flightsOnMap().contains(1010) && flightsOnMap().contains(1001));
		assertEquals(icon(flights().get(1001)).getWidth(), icon(flights().get(1010)).getWidth());
		assertEquals("Meters", summary(openSettings(), "pref_units_altitude"));
	}
}
