/*
 * Drives flight selection through real touch events on the map's touch view, then reads the result
 * back from views and, by reflection, from private fields of the map and its fragment. touchMap
 * sends a down and an up event at one screen point, optionally idling between them. tapFlight
 * projects a marker's position to pixels and taps there, while tapEmptyMap searches a grid for a
 * point no visible marker claims. The small readers turn icon pixels, polylines, balloon texts and
 * image widths into plain values. The first test follows a flight from tap through details and
 * track to deselection, then selects another by id; the second checks that a reply arriving after
 * deselection is dropped and that an unknown flight only raises a toast.
 */
package com.draritia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritia.android.customap.CustomMapFragment;
import com.draritia.android.utils.BallonHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Selecting a flight on the map (marker tap, selectFlightById), its track and details. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectFlightTest extends AppTest {

	/** Presses the map view at p, holding it for holdMillis, as a finger would. */
	static void touchMap(AppTest test, Point p, long holdMillis) {
		// The events go to the inner CustomMapFragment's mTouchView, taken from the "fragment"
		// field, so they pass through the app's own touch handling rather than straight to the
		// map.
		CustomMapFragment fragment = ReflectionHelpers.getField(test.mapFragment(), "fragment");
		View view = fragment.mTouchView;
		// Both events carry this down time, but the up event's own time is read only after the
		// hold, so the gesture spans however far the clock moved while idling.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		// A hold of 0 sends the two events back to back, which is a plain tap.
		if (holdMillis > 0) {
			test.idle(holdMillis);
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0));
	}

	private void tapFlight(int id) {
		// The flight must already have a marker, or getMarker() gives null here; each caller first
		// waits for the id to appear on the map.
		touchMap(this, map().getProjection().toScreenLocation(flights().get(id).getMarker().getPosition()), 0);
	}

	/** Taps a point of the map that no marker covers. */
	private void tapEmptyMap() {
		Marker[] markers = ReflectionHelpers.callInstanceMethod(map(), "visibleMarkers");
		// Scans a 20 px grid row by row, with x from 10 to 290 and y from 10 to 390. A point that
		// any marker's hitTest covers sends the labelled continue on to the next x. If every point
		// is covered, nothing is tapped, and the test then fails while waiting for the slide to
		// hide.
		for (int y = 10; y < 400; y += 20) {
			search: for (int x = 10; x < 310; x += 20) {
				for (Marker marker : markers) {
					if (marker.hitTest(map().getProjection(), x, y)) {
						continue search;
					}
				}
				touchMap(this, new Point(x, y), 0);
				return;
			}
		}
	}

	/** Colour of the marker's icon at its anchor, the middle of the aircraft. */
	private int iconColour(int id) {
		Marker marker = flights().get(id).getMarker();
		Bitmap icon = ReflectionHelpers.getField(ReflectionHelpers.getField(marker, "icon"), "bitmap");
		float u = ReflectionHelpers.getField(marker, "anchorU");
		float v = ReflectionHelpers.getField(marker, "anchorV");
		// Anchor fractions become pixel indices by truncation: an anchor of (0.5, 0.5) on a 40 ×
		// 60 icon reads pixel (20, 30).
		return icon.getPixel((int) (u * icon.getWidth()), (int) (v * icon.getHeight()));
	}

	private int trackLines() {
		Object[] lines = ReflectionHelpers.callInstanceMethod(map(), "visiblePolylines");
		return lines.length;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int imageWidth(int id) {
		Object drawable = ((ImageView) activity.findViewById(id)).getDrawable();
		// Gives -1 while there is no bitmap drawable, so a wait on a given width keeps polling
		// until the image has loaded.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
	}

	private View slide() {
		return activity.findViewById(R.id.flightInfoSlideId);
	}

	@Test
	public void tappedFlightShowsTrackAndDetailsAndMapTapDeselects() {
		startMain();
		waitUntil("BAW123 on the map", () -> flightsOnMap().contains(1001));
		// Kept so the test can prove that deselection restores the icon's unselected colour.
		int plain = iconColour(1001);
		tapFlight(1001);
		// Checked straight after the tap with no wait, so the highlight must be set while the
		// touch is being handled.
		assertEquals(Color.rgb(220, 30, 30), iconColour(1001));
		waitUntil("details slide", () -> slide().getVisibility() == View.VISIBLE);
		assertEquals("BAW123", text(R.id.idBallonFN));
		assertEquals("LHR", text(R.id.idBallonFrom));
		assertEquals("CDG", text(R.id.idBallonTo));
		assertEquals("Paris (Paris Charles de Gaulle)", text(R.id.idBallonToFull));
		// actual and scheduled times, each in its airport's zone (CDG is UTC+1)
		assertEquals("08:17", text(R.id.idBallonTimeOrg));
		assertEquals("10:32", text(R.id.idBallonTimeDst));
		assertEquals("08:05", text(R.id.idBallonTimeOrg2));
		assertEquals("10:20", text(R.id.idBallonTimeDst2));
		// Only the form of the altitude is pinned (digits, then " ft"), not its value.
		assertTrue(text(R.id.idBallonAlt), text(R.id.idBallonAlt).matches("\\d+ ft"));
		assertEquals("574 km/h", text(R.id.idBallonSpeed));
		assertEquals("4521", text(R.id.idBallonSquawk));
		assertEquals("London North", text(R.id.idBallonStation));
		assertEquals("\u00a9 Peter Hall", text(R.id.idBallonPhotographer));
		waitUntil("track drawn", () -> trackLines() > 0);
		// the stand-in's photos are 160 px wide, its logos 64 px
		waitUntil("photo and logo", () -> imageWidth(R.id.idBallonAircraftImage) == 160 && imageWidth(R.id.idBallonLogo) == 64);

		tapEmptyMap();
		waitUntil("slide hidden", () -> slide().getVisibility() != View.VISIBLE);
		assertEquals(0, trackLines());
		assertEquals(plain, iconColour(1001));
		// the closed balloon's photo crossfade has ended: its timer takes no more work
		Timer crossfade = ReflectionHelpers.getField(ReflectionHelpers.getField(mapFragment(), "ballonHelper"), "timer");
		assertThrows(IllegalStateException.class, () -> crossfade.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));

		// EZY8421 is due 12:55 UTC and lands 13:05, ten minutes late: on time
		waitUntil("EZY8421 on the map", () -> flightsOnMap().contains(1003));
		// Selecting by id skips the touch path, yet it must give the same highlight and the same
		// slide.
		activity.selectFlightById(1003);
		waitUntil("details of the flight selected by id", () -> slide().getVisibility() == View.VISIBLE);
		assertEquals("EZY8421", text(R.id.idBallonFN));
		assertEquals(Color.rgb(220, 30, 30), iconColour(1003));
		assertEquals(Color.parseColor("#3d9400"), ((TextView) activity.findViewById(R.id.idBallonTimeDst)).getCurrentTextColor());
	}

	@Test
	public void lateInfoOfADeselectedFlightIsDroppedAndAnErrorReplyShowsAToast() throws Exception {
		startMain();
		waitUntil("flights on the map", () -> !flightsOnMap().isEmpty());
		// Its "currentTask" field reads null once the info request has finished.
		Object infoController = ReflectionHelpers.getField(mapFragment(), "infoRequestController");
		// Deselecting right after the tap makes the info reply arrive for a flight that is no
		// longer selected.
		tapFlight(flightsOnMap().iterator().next());
		tapEmptyMap();
		waitUntil("info reply handled", () -> ReflectionHelpers.getField(infoController, "currentTask") == null);
		// Extra time after the reply is handled, so that a slide shown late would still be caught
		// by the next assertion.
		idle(500);
		assertNotEquals(View.VISIBLE, slide().getVisibility());
		BallonHelper ballon = ReflectionHelpers.getField(mapFragment(), "ballonHelper");
		assertNull(ballon.getFlightId());

		// a flight in the feed that the flight-data service does not know
		LatLng at = map().getCameraPosition().target;
		// The feed is a JSON object keyed by flight id, holding a single flight whose fid, 9999,
		// matches its key.
		activity.onDataReceived("{\"9999\":{\"fid\":9999,\"fsr\":\"ADSB\",\"fch\":1,\"far\":\"G-NONE\",\"fat\":\"A320\","
				+ "\"fn1\":\"XXX1\",\"fal\":10000,\"fgs\":300,\"fhd\":90,\"lat\":" + at.latitude + ",\"lng\":" + at.longitude
				+ ",\"org1\":\"EGLL\",\"dst1\":\"LFPG\",\"fn2\":\"XX1\",\"org2\":\"LHR\",\"dst2\":\"CDG\"}}", () -> { }, false);
		waitUntil("unknown flight on the map", () -> flightsOnMap().contains(9999));
		tapFlight(9999);
		waitUntil("no-information toast", () -> ShadowToast.showedToast("No flight information found, please try again"));
		assertNotEquals(View.VISIBLE, slide().getVisibility());
	}
}
