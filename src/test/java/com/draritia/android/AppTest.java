/*
 * Base class for the app's Robolectric tests: it starts the FlightServer once per class, resets
 * the app's static settings before each test and tears the activity down after it. Tests call
 * startMain, drive the UI, then poll with waitUntil, which advances the main looper's clock while
 * real threads handle network requests. The map helpers read private fields of MainActivity and
 * its map fragment by reflection, so renaming those fields breaks them.
 */
package com.draritia.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.draritia.android.entity.FlightEntity;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.HttpManager;
import com.draritia.android.utils.LocationHelper;
import com.facebook.Session;
import com.draritia.android.inapp.IabHelper;
import com.google.android.gms.maps.GoogleMap;

import java.time.Duration;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as its host would, against the flight-service stand-in, and waits on it.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

	/**
	 * Set by startMain, recreate or a subclass; stopActivity uses both to tear down.
	 */
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		FlightServer.start();
	}

	/** Static state of the app and the stand-ins outlives one test in Robolectric's sandbox. */
	@Before
	public void resetStatics() {
		AppConstants.USER_ACCOUNT_TYPE = AppConstants.AccountTypeEnum.AT_NOT_LINKED;
		AppConstants.ALLOW_ANIMATION = AppConstants.ALLOW_LOCATION = AppConstants.ALLOW_FLIGHT_TITLE = true;
		AppConstants.ALLOW_SHOW_FAA_DATA = AppConstants.ALLOW_PREVENT_SLEEP = true;
		AppConstants.ALLOW_DETAILED_ICONS = AppConstants.ALLOW_HIDE_GROUND = true;
		AppConstants.FLIGHT_LABEL_DETAILS = new HashSet<String>();
		AppConstants.MAP_TYPE_INDEX = 3;
		AppConstants.TIME_ZONE_INDEX = 2;
		AppConstants.TRAN_ALTITUDE = AppConstants.TRAN_SPEED = AppConstants.TRAN_DISTANCE = 0;
		AppConstants.FLIGHT_DESIGNATOR = AppConstants.DESIGNATOR_ICAO;
		AppConstants.DATA_REQUEST_TIMEOUT = AppConstants.NEWS_REQUEST_TIMEOUT = 10;
		LocationHelper.myLocation = null;
		// Shutting HttpManager down both here and after each test means every test starts from a
		// shut-down client.
		HttpManager.shutdown();
		Session.setStandInUser(null);
		Session.setActiveSession(null);
		IabHelper.setStandInPurchaseAllowed(false);
		// Reports a camera on the shadow package manager for every test.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
	}

	@After
	public void stopActivity() {
		// Skips teardown when no activity was built or the activity is already destroyed.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		HttpManager.shutdown();
	}

	/** Gives the device a location, as the host's location service would. */
	protected void setDeviceLocation(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		// The permissions and an enabled GPS provider must be in place before the simulated fix is
		// delivered.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	/** Starts MainActivity and runs it until the splash is gone. */
	protected MainActivity startMain() {
		// setup takes the activity through create, start and resume to visible.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitUntil("splash closed", () -> activity.findViewById(R.id.customSplashId).getVisibility() == View.GONE);
		return activity;
	}

	/** Has the system recreate the activity with its screens, as after a process restore. */
	protected MainActivity recreate() {
		// recreate destroys and rebuilds the activity, so the field must be read again.
		controller.recreate();
		activity = controller.get();
		waitUntil("splash closed", () -> activity.findViewById(R.id.customSplashId).getVisibility() == View.GONE);
		return activity;
	}

	/** Runs the main looper, advancing its clock, while requests run on their own threads. */
	protected void waitUntil(String what, BooleanSupplier condition) {
		// 600 rounds of 100 ms looper time plus a 10 ms real sleep: 60 s of looper time and at
		// least 6 s of real time before failing.
		for (int i = 0; i < 600; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			idle(100);
			try {
				// The real sleep gives network threads time to post their replies to the main
				// looper.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected void idle(long millis) {
		// idleFor runs the main-looper tasks that fall due within the window and moves its clock
		// forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected BasicMapActivity mapFragment() {
		// Reflection on private fields; a renamed field fails at run time, not at compile time.
		return ReflectionHelpers.getField(activity, "mapFragment");
	}

	protected GoogleMap map() {
		return ReflectionHelpers.getField(mapFragment(), "map");
	}

	protected TreeMap<Integer, FlightEntity> flights() {
		return ReflectionHelpers.getField(mapFragment(), "flights");
	}

	/** Ids of the flights that have a marker on the map. */
	protected HashSet<Integer> flightsOnMap() {
		HashSet<Integer> ids = new HashSet<Integer>();
		// Holds the map's monitor while iterating; this only excludes code that also synchronizes
		// on the same map.
		synchronized (flights()) {
			for (FlightEntity flight : flights().values()) {
				if (flight.getMarker() != null) {
					ids.add(flight.getUniqueId());
				}
			}
		}
		return ids;
	}

	/** What the flight-service stand-in answers to a POST, fetched the way the app reaches it. */
	protected static String post(String url, String body) throws Exception {
		java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		conn.setDoOutput(true);
		conn.getOutputStream().write(body.getBytes("UTF-8"));
		// Error responses are read too, so a 4xx or 5xx reply still returns its body instead of
		// throwing.
		try (java.io.InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Titles of the drawer rows the user can see. */
	protected java.util.List<String> visibleDrawerRows() {
		ListView drawer = activity.findViewById(R.id.left_drawer);
		java.util.List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Passing null builds a fresh row from the adapter instead of reading the ListView's
			// children, so rows that aren't laid out still count.
			View row = drawer.getAdapter().getView(i, null, drawer);
			if (row.getVisibility() == View.VISIBLE) {
				rows.add(((android.widget.TextView) row.findViewById(R.id.itemTitle)).getText().toString());
			}
		}
		return rows;
	}

	/** Taps drawer row position as the user would. */
	protected void selectDrawer(int position) {
		ListView drawer = activity.findViewById(R.id.left_drawer);
		// The built row is passed as the clicked view, the same way a tap on it would be.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		idle(100);
	}
}
