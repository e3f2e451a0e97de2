/*
 * Runs the app once for a person to look at rather than to assert anything. It waits for flights
 * on the map plus 1.5 s more, and prints the title, the drawer rows, the camera and every flight
 * and airport that has a marker. It then draws the window's decor view into an ARGB bitmap and
 * writes it as a PNG.
 */
package com.draritia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.draritia.android.entity.AirportEntity;
import com.draritia.android.entity.FlightEntity;

import java.io.FileOutputStream;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (README), not part of the test run: launches MainActivity with a device
 * location, runs it until flights are on the map, prints what the screen shows and saves a
 * screenshot to target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		setDeviceLocation(51.47, -0.45);
		startMain();
		waitUntil("flights on the map", () -> !flightsOnMap().isEmpty());
		idle(1500);
		System.out.println("Title: " + activity.getActionBar().getTitle());
		System.out.println("Drawer: " + visibleDrawerRows());
		System.out.println("Camera: " + map().getCameraPosition().target + " zoom " + map().getCameraPosition().zoom);
		for (FlightEntity flight : flights().values()) {
			if (flight.getMarker() != null) {
				System.out.println("Flight " + flight.getFN() + " " + flight.getFAT() + " " + flight.formatORGDST() + " at " + flight.getMarker().getPosition());
			}
		}
		TreeMap<String, AirportEntity> airports = ReflectionHelpers.getField(mapFragment(), "airports");
		for (AirportEntity airport : airports.values()) {
			if (airport.getMarker() != null) {
				System.out.println("Airport " + airport.getUniqueId() + " at " + airport.getLocation());
			}
		}
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
