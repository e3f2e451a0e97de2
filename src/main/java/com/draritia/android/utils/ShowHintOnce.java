/*
 * Shows the favourites hint the first time showFavoritesHint runs, then never again, tracked by a
 * flag in the default shared preferences.
 */
package com.draritia.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draritia.android.R;

/**
 * Hints shown on the first visit of a screen only.
 */
public class ShowHintOnce {

	private static final String PREF_FAVORITES_HINT = "pref_hint_favorites_shown";

	public static void showFavoritesHint(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean(PREF_FAVORITES_HINT, false)) {
			return;
		}
		// The flag is stored before the dialog appears, so even a dismissed or interrupted hint
		// counts as shown.
		prefs.edit().putBoolean(PREF_FAVORITES_HINT, true).commit();
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(R.string.fav_hint)
				.setPositiveButton(R.string.btn_ok, null)
				.show();
	}
}
