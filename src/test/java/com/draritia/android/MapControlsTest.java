/*
 * Exercises the map's own controls on the started activity: the location button with and without a
 * device location, the brightness toggle and seek bar, and saving a favourite with a long press.
 * The favourite is checked by reading it back from Database and comparing it with the projected
 * map point and the camera zoom.
 */
package com.draritia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.draritia.android.entity.FavouriteEntity;
import com.draritia.android.utils.Database;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The my-location button, the brightness button and bar, and long press for a favourite. */
public class MapControlsTest extends AppTest {

	@Test
	public void locationButtonBrightnessBarAndLongPressFavourite() {
		startMain();
		LatLng before = map().getCameraPosition().target;
		activity.findViewById(R.id.customLocationId).performClick();
		// With no device location set, the button shows a toast and leaves the camera where it
		// was.
		assertEquals("Unable to locate", ShadowToast.getTextOfLatestToast());
		assertEquals(before, map().getCameraPosition().target);

		setDeviceLocation(48.14, 11.58);
		activity.findViewById(R.id.customLocationId).performClick();
		assertEquals(new LatLng(48.14, 11.58), map().getCameraPosition().target);

		activity.findViewById(R.id.customBrightnessId).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutBar).getVisibility());
		((SeekBar) activity.findViewById(R.id.seekBarBrightness)).setProgress(0);
		// The seek bar drives the alpha of the mapLayer overlay: progress 0 gives 0.5 and progress
		// 100 gives 0.0.
		assertEquals(0.5f, activity.findViewById(R.id.mapLayer).getAlpha(), 0.001f);
		((SeekBar) activity.findViewById(R.id.seekBarBrightness)).setProgress(100);
		assertEquals(0.0f, activity.findViewById(R.id.mapLayer).getAlpha(), 0.001f);

		Point press = new Point(100, 120);
		// The expected coordinates come from the map's projection of the pressed pixel before the
		// press, so the stored point must match within 1e-6.
		LatLng pressed = map().getProjection().fromScreenLocation(press);
		SelectFlightTest.touchMap(this, press, 1000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Bavaria");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		Database db = new Database(activity);
		// The place is read back from storage by its name, and the connection is closed before the
		// assertions.
		FavouriteEntity favourite = db.getProfileByName("Bavaria");
		db.close();
		assertNotEquals(null, favourite);
		assertEquals(pressed.latitude, favourite.getPoint().latitude, 1e-6);
		assertEquals(pressed.longitude, favourite.getPoint().longitude, 1e-6);
		// The saved zoom is the camera's zoom at the moment of saving.
		assertEquals(map().getCameraPosition().zoom, favourite.getZoom(), 1e-6);
	}
}
