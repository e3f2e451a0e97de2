/*
 * Drives the favourites screen end to end on the activity and map that AppTest provides. A long
 * press on the map saves a place through the naming dialog, and the drawer or menu opens the list.
 * rows() reads each adapter row back as its name, with " [trash]" added when the row's delete icon
 * is visible. The tests compare those strings with the fixed presets, account entries and saved
 * places, and cover tapping, confirmed deletion, recreation and the one-time hint. Dialogs are
 * picked up as ShadowAlertDialog's latest dialog, so every helper idles after the action that
 * opens one.
 */
package com.draritia.android;

import static com.draritia.android.utils.AppConstants.FRAGMENT_FAVOURITES;
import static com.draritia.android.utils.AppConstants.FRAGMENT_MAP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draritia.android.adapters.FavouritesAdapter;
import com.draritia.android.utils.AppConstants;
import com.draritia.android.utils.AppSettings;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The favourites screen. */
public class FavouritesTest extends AppTest {

	/**
	 * The first five rows that every test expects, in this order, ahead of any account or saved
	 * entries.
	 */
	private static final List<String> PRESETS = Arrays.asList("Africa", "Asia", "Europe", "North America", "South America");

	private ListView list() {
		return activity.findViewById(android.R.id.list);
	}

	/** Row names, a saved one marked with its trash icon. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Each row is built fresh through getView with no view to reuse, so it reflects the
		// adapter's current data rather than whatever is laid out on screen.
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			View row = row(i);
			String name = ((TextView) row.findViewById(R.id.favNameId)).getText().toString();
			// Only saved places show the trash icon, so the suffix is what tells a deletable entry
			// apart from a preset or an account entry in the comparisons.
			rows.add(row.findViewById(R.id.imageTrashId).getVisibility() == View.VISIBLE ? name + " [trash]" : name);
		}
		return rows;
	}

	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	/** Long press on the map and name the place in the dialog that asks. */
	private void saveFavourite(String name) {
		// Touches go straight to the map's internal "surface" view. Holding ACTION_DOWN through
		// 1000 ms of idle time before ACTION_UP at the same point is what turns the touch into a
		// long press.
		View surface = ReflectionHelpers.getField(map(), "surface");
		long t = android.os.SystemClock.uptimeMillis();
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		idle(1000);
		surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
		// The naming dialog's custom view is the EditText that receives the name before the
		// positive button saves it.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(name);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	/** Opens the screen from the drawer and closes the hint if it shows. */
	private void openFavourites() {
		selectDrawer(FRAGMENT_FAVOURITES);
		idle(100);
		// The hint appears only on the first visit, so on later visits this can be null or a
		// dialog that is no longer showing.
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		if (hint != null && hint.isShowing()) {
			hint.dismiss();
		}
	}

	private AlertDialog tapTrash(String name) {
		// The row is located by its " [trash]" form, so a name that is not a saved place gives
		// index -1 and the lookup fails.
		row(rows().indexOf(name + " [trash]")).findViewById(R.id.imageTrashId).performClick();
		idle(100);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation text is checked before the caller chooses which button to press.
		assertEquals("Delete favourite " + name + "?", shadowOf(confirm).getMessage().toString());
		return confirm;
	}

	@Test
	public void listsPresetsAccountAndSavedPlacesAndTapMovesTheMap() {
		// Stored login details make the app sign in at start. Because the sign-in is asynchronous,
		// the next line polls until the account type becomes free.
		new AppSettings(RuntimeEnvironment.getApplication()).setLoginDetails("free@draritia.example", "free123");
		startMain();
		waitUntil("account logged in", () -> AppConstants.USER_ACCOUNT_TYPE == AppConstants.AccountTypeEnum.AT_FREE);
		saveFavourite("Home field");
		shadowOf(activity).clickMenuItem(R.id.action_favorites);
		idle(100);
		// The first visit shows the hint, which must be closed before the rows are read.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		List<String> expected = new ArrayList<String>(PRESETS);
		// Expected order: the presets, then the account's entries, then the place saved above with
		// its trash mark.
		expected.addAll(Arrays.asList("Heathrow", "Schiphol", "Home field [trash]"));
		assertEquals(expected, rows());

		// A tap on the text holder switches back to the map. The camera must then sit at the
		// entry's stored point with zoom 10, within 1e-4.
		row(rows().indexOf("Schiphol")).findViewById(R.id.favRowTextHolder).performClick();
		idle(100);
		assertTrue(activity.findViewById(R.id.content_frame_map).isShown());
		LatLng target = map().getCameraPosition().target;
		assertEquals(52.3105, target.latitude, 1e-4);
		assertEquals(4.7683, target.longitude, 1e-4);
		assertEquals(10f, map().getCameraPosition().zoom, 1e-4);
	}

	@Test
	public void screenRecreatedByTheSystemListsItsPlaces() {
		startMain();
		openFavourites();
		recreate();
		// Only the preset prefix is compared, because the later rows depend on whatever saved or
		// account data exists.
		assertEquals(PRESETS, rows().subList(0, 5));
	}

	@Test
	public void accountEntryWithoutZoomIsSkippedAndTheRestLoad() throws Exception {
		// Each account entry is an array with the name third, then latitude, longitude and zoom.
		// "Short" has no zoom and is skipped, so the list holds five presets plus "Full", which
		// makes 6 rows.
		FavouritesAdapter.setAccountFavorites(new JSONArray("[[0,0,\"Short\",51.5,-0.1],[0,0,\"Full\",52.3,4.8,9]]"));
		startMain();
		openFavourites();
		assertEquals("Full", rows().get(5));
		assertEquals(6, rows().size());
		// Clears the static account list so that later tests start without these entries.
		FavouritesAdapter.setAccountFavorites(new JSONArray());
	}

	@Test
	public void trashDeletesOnlyAfterConfirmation() {
		startMain();
		saveFavourite("Spot");
		openFavourites();
		// Cancelling leaves the place listed; the next block confirms the deletion.
		tapTrash("Spot").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertTrue(rows().contains("Spot [trash]"));

		tapTrash("Spot").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertEquals(PRESETS, rows().subList(0, 5));
		assertTrue(!rows().contains("Spot [trash]"));
		// Leaving the screen and opening it again rebuilds the list, which shows the deletion was
		// stored and not just dropped from the adapter.
		selectDrawer(FRAGMENT_MAP);
		openFavourites();
		assertTrue(!rows().contains("Spot [trash]"));
	}

	@Test
	public void hintShowsOnTheFirstVisitOnly() {
		startMain();
		selectDrawer(FRAGMENT_FAVOURITES);
		idle(100);
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(hint.isShowing());
		assertEquals(activity.getString(R.string.fav_hint), shadowOf(hint).getMessage().toString());
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		selectDrawer(FRAGMENT_MAP);
		// The reset means a dialog left over from the first visit cannot count as shown on the
		// second visit.
		ShadowDialog.reset();
		selectDrawer(FRAGMENT_FAVOURITES);
		idle(100);
		assertEquals(PRESETS, rows().subList(0, 5));
		Dialog shown = ShadowDialog.getLatestDialog();
		// Null means no dialog was created after the reset at all.
		assertTrue(shown == null || !shown.isShowing());
	}
}
