/*
 * Loads the app's preference screen from a resource and keeps each entry's summary in step with
 * the matching static field in AppConstants. While the fragment is resumed, it listens for
 * SharedPreferences changes. Each change is copied into AppConstants first, then the summary is
 * refreshed and the matching IPreferenceListener callback is called. The listener comes from the
 * constructor or, failing that, from the host activity in onAttach. In free builds, onResume locks
 * a fixed list of options so that edits are rejected and reported through onOptionChangedFree
 * instead.
 */
package com.draritia.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.draritia.android.interfaces.IPreferenceListener;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.Logger;

import java.util.Arrays;
import java.util.HashSet;

/*
 * Application preference class. Main frame showing current application preferences.
 */

public class SettingsFrame extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set by the one-argument constructor. When the system recreates the fragment through the empty
	 * constructor, onAttach takes the activity instead.
	 */
	private IPreferenceListener listener;

	/**
	 * Empty constructor. Required by the system for recreating fragment instance.
	 */
	public SettingsFrame() {
		super();
	}
	
	/**
	 * Default constructor.
	 * @param l Object implementing interface for notification about preferences changes.
	 */
	public SettingsFrame(IPreferenceListener l) {
		listener = l;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A listener passed to the constructor takes priority; otherwise the host activity must
		// implement IPreferenceListener, or this cast throws ClassCastException.
		if (listener == null)
			listener = (IPreferenceListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("SET", "Settings onCreate");
		// Every key later passed to findPreference must exist in this resource, since the returned
		// Preference is used without a null check.
		addPreferencesFromResource(R.layout.fragment_preferences);
		Logger.debug("SET", "Settings onCreate - done");
	}

	/**
	 * Make preferences non-persistent and reject their changes, notifying the listener instead.
	 * @param prefList List of preference keys.
	 */
	private void doDisable(String[] prefList) {
		// setPersistent(false) stops the value being written to SharedPreferences. Returning false
		// from the change listener makes the framework drop the new value, so the widget keeps its
		// old state while onOptionChangedFree reports the attempt.
		for (String prefKey : prefList) {
			findPreference(prefKey).setPersistent(false);
			findPreference(prefKey).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {	
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					listener.onOptionChangedFree();
					return false;
				}
			});
		}	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("SET", "SettingsFrame onResume");
		
		// Summaries are built from AppConstants, not from SharedPreferences, so they show whatever
		// AppConstants holds when the screen resumes.
		setSummaryPreference("pref_allow_aircraft_lable");
		setSummaryPreference("pref_google_map_type");
		setSummaryPreference("pref_time_zone");
		setSummaryPreference("pref_data_update_period");

		setSummaryPreference("pref_units_altitude");
		setSummaryPreference("pref_units_speed");
		setSummaryPreference("pref_units_distance");
		setSummaryPreference("pref_google_flight_designator");
		
		setSummaryPreference("pref_info_app_version");
		setSummaryPreference("pref_info_mapsdk_version");
		
		setSummaryPreference("pref_login_dialog");
		
		// In ELITE builds the login entry still gets its summary but cannot be opened.
		if (AppConstants.isELITE) {
			findPreference("pref_login_dialog").setEnabled(false);
		}
		
		// pref_login_dialog and both version entries are not in this list, so they stay usable in
		// free builds.
		if (AppConstants.isFREE) {
			String[] freeList = {
				"pref_allow_animation",
				"pref_allow_location",
				"pref_allow_aircraft_lable",
				"pref_google_map_type",
				"pref_time_zone",
				"pref_data_update_period",
				"pref_units_altitude",
				"pref_units_distance",
				"pref_units_speed",
				"pref_google_flight_designator",
				"pref_prevent_sleep",
				"pref_detailed_aircraft_icons",
				"pref_hide_ground_planes",
				"pref_show_faa_data",
				"pref_flight_label_details"
				};
			doDisable(freeList);
		}
		Logger.debug("SET", "SettingsFrame register listener");
		// Registered only after summaries and locks are set up; onPause removes it, so changes
		// reach AppConstants and the listener only while the screen is resumed.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Update setting summary for particular SharedPreferences value.
	 * @param key Name of SharedPreferences entry.
	 */
	private void setSummaryPreference(String key) {
		
		// Each branch reads its value from AppConstants, so callers must update AppConstants
		// before calling this; a key with no branch leaves the summary unchanged.
		Preference pref = findPreference(key);
		
		if (key.equals("pref_google_map_type")) {
			String[] mt = getResources().getStringArray(R.array.map_type_array); 
			// MAP_TYPE_INDEX is one-based: a stored value of 1 selects element 0 of
			// map_type_array.
			pref.setSummary(mt[AppConstants.MAP_TYPE_INDEX - 1]);
		}
		
		if (key.equals("pref_time_zone")) {
			String[] tz = getResources().getStringArray(R.array.time_zone_array); 
			// TIME_ZONE_INDEX is used as a zero-based index, so the default of 2 applied in
			// onSharedPreferenceChanged shows the third entry.
			pref.setSummary(tz[AppConstants.TIME_ZONE_INDEX]);
		}
		
		if (key.equals("pref_data_update_period")) {
			// A timeout of 30 is shown as "30 secs".
			pref.setSummary(AppConstants.DATA_REQUEST_TIMEOUT + " secs");
		}
		
		if (key.equals("pref_news_update_period")) {
			pref.setSummary(AppConstants.NEWS_REQUEST_TIMEOUT + " secs");
		}
		
		if (key.equals("pref_units_altitude")) {
			String[] ao = getResources().getStringArray(R.array.altitude_units_array); 
			pref.setSummary(ao[AppConstants.TRAN_ALTITUDE]);
		}
		
		if (key.equals("pref_units_distance")) {
			String[] dd = getResources().getStringArray(R.array.distance_units_array); 
			pref.setSummary(dd[AppConstants.TRAN_DISTANCE]);
		}
		
		if (key.equals("pref_units_speed")) {
			String[] sp = getResources().getStringArray(R.array.speed_units_array); 
			pref.setSummary(sp[AppConstants.TRAN_SPEED]);
		}

		if (key.equals("pref_google_flight_designator")) {
			pref.setSummary(AppConstants.FLIGHT_DESIGNATOR);
		}
		
		if (key.equals("pref_login_dialog")) {
			pref.setSummary(AppConstants.USER_ACCOUNT_TYPE.getValue());
		}

		if (key.equals("pref_info_app_version")) {
			// Stays "N/A" when getPackageInfo throws NameNotFoundException.
			String verName = "N/A";
			try {
				verName = getActivity().getPackageManager()
						.getPackageInfo(getActivity().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			pref.setSummary(verName);
		}

		if (key.equals("pref_info_mapsdk_version")) {
			String verName = "N/A";
			try {
				// Shows the version of the installed com.google.android.gms package, or "N/A" when
				// that package is absent.
				verName = getActivity().getPackageManager()
						.getPackageInfo("com.google.android.gms", 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			pref.setSummary(verName);
		}		
	}

	@Override
	public void onPause() {
		Logger.debug("SET", "SettingsFrame unregister listener");
		// Pairs with the registration in onResume.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each branch writes AppConstants before refreshing a summary or notifying the listener,
		// because both read AppConstants. The checks are separate ifs, but any given key matches
		// at most one of them.
		if (key.equals("pref_allow_animation")) {
			AppConstants.ALLOW_ANIMATION = sharedPreferences.getBoolean(
					key, true);
		}
		if (key.equals("pref_allow_location")) {
			AppConstants.ALLOW_LOCATION = sharedPreferences.getBoolean(
					key, true);
			listener.onLocationRequestChange();
		}
		if (key.equals("pref_allow_aircraft_lable")) {
			AppConstants.ALLOW_FLIGHT_TITLE = sharedPreferences.getBoolean(
					key, true);
			listener.onTitleImageChange();
		}
		if (key.equals("pref_google_map_type")) {
			// List preferences store their values as strings, so the value is parsed; a
			// non-numeric stored string makes parseInt throw NumberFormatException.
			AppConstants.MAP_TYPE_INDEX = Integer.parseInt(sharedPreferences.getString(
					key, "1"));
			setSummaryPreference("pref_google_map_type");
			listener.onMapTypeChange();
		}
		if (key.equals("pref_time_zone")) {
			AppConstants.TIME_ZONE_INDEX = Integer.parseInt(sharedPreferences.getString(
					key, "2"));
			setSummaryPreference("pref_time_zone");
			listener.onTimeZoneChange();
		}
		if (key.equals("pref_data_update_period")) {
			// When the key is absent, the current AppConstants value, turned into text, is used as
			// the default, so the timeout stays the same.
			AppConstants.DATA_REQUEST_TIMEOUT = Integer
					.parseInt(sharedPreferences.getString(key,
							AppConstants.DATA_REQUEST_TIMEOUT.toString()));
			setSummaryPreference("pref_data_update_period");
			listener.onDataRequestPeriodChange();
		}
		if (key.equals("pref_news_update_period")) {
			// Only AppConstants is updated here; no summary refresh or listener call follows.
			AppConstants.NEWS_REQUEST_TIMEOUT = Integer
					.parseInt(sharedPreferences.getString(key,
							AppConstants.NEWS_REQUEST_TIMEOUT.toString()));
		}
		
		if (key.equals("pref_units_altitude")
				|| key.equals("pref_units_distance")
				|| key.equals("pref_units_speed")) {
			// All three unit values are re-read whenever any one of them changes. For example,
			// setting pref_units_speed to 1 also re-parses altitude and distance, and each falls
			// back to its current AppConstants value if unset.
			AppConstants.TRAN_ALTITUDE = Integer
					.parseInt(sharedPreferences.getString("pref_units_altitude",
							AppConstants.TRAN_ALTITUDE.toString()));
			AppConstants.TRAN_DISTANCE = Integer
					.parseInt(sharedPreferences.getString("pref_units_distance",
							AppConstants.TRAN_DISTANCE.toString()));
			AppConstants.TRAN_SPEED = Integer
					.parseInt(sharedPreferences.getString("pref_units_speed",
							AppConstants.TRAN_SPEED.toString()));
			setSummaryPreference("pref_units_altitude");
			setSummaryPreference("pref_units_speed");
			setSummaryPreference("pref_units_distance");
			listener.onUnitsMeasureChange();
		}

		if (key.equals("pref_google_flight_designator")) {
			AppConstants.FLIGHT_DESIGNATOR = sharedPreferences.getString(
					key, AppConstants.FLIGHT_DESIGNATOR);
			setSummaryPreference("pref_google_flight_designator");
			// Reports through onUnitsMeasureChange, the same callback the unit options use.
			listener.onUnitsMeasureChange();
		}
		
		if (key.equals("pref_prevent_sleep")) {
			AppConstants.ALLOW_PREVENT_SLEEP = sharedPreferences.getBoolean(
					key, AppConstants.ALLOW_PREVENT_SLEEP);
			listener.onDeviceSleepOptionChange();	
		}
		
		if (key.equals("pref_detailed_aircraft_icons")) {
			AppConstants.ALLOW_DETAILED_ICONS = sharedPreferences.getBoolean(
					key, AppConstants.ALLOW_DETAILED_ICONS);
			listener.onTitleImageChange();
		}
		
		if (key.equals("pref_flight_label_details")) {
			// When no set is stored, the default is the flight_label_array_values_default resource
			// array, wrapped in a HashSet because getStringSet takes a Set.
			String[] defLabelDetails = 
					getActivity().getResources().getStringArray(R.array.flight_label_array_values_default);
			AppConstants.FLIGHT_LABEL_DETAILS = sharedPreferences.getStringSet(
					"pref_flight_label_details", new HashSet<String>(Arrays.asList(defLabelDetails)));
			listener.onTitleImageChange();
		}
		
		if (key.equals("pref_hide_ground_planes")) {
			AppConstants.ALLOW_HIDE_GROUND = sharedPreferences.getBoolean(
					key, AppConstants.ALLOW_HIDE_GROUND);
		}
		
		if (key.equals("pref_show_faa_data")) {
			AppConstants.ALLOW_SHOW_FAA_DATA = sharedPreferences.getBoolean(
					key, AppConstants.ALLOW_SHOW_FAA_DATA);
		}
		
		if (key.equals("pref_login_dialog")) {
			// Only the summary is refreshed, and it reads AppConstants.USER_ACCOUNT_TYPE rather
			// than the changed preference value.
			setSummaryPreference(key);
		}
	}

}
