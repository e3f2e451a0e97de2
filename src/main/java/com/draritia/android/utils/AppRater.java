/*
 * Counts launches in its own private preferences file and, from the fifth launch on, shows the
 * rating dialog on every launch until a button sets the never-again flag. "Later" zeroes the
 * count, so five more launches pass before the next prompt. A dialog dismissed without a button
 * leaves the count growing, so it comes back next launch. Call app_launched once per launch with a
 * context that can show a dialog.
 */
package com.draritia.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.draritia.android.R;

/**
 * Asks for a rating in the market once the app has been launched often enough. "Later" starts the
 * count again; "Rate" and "No, thanks" end the asking.
 */
public class AppRater {

	private static final int LAUNCHES_UNTIL_PROMPT = 5;
	private static final String PREFS = "apprater";
	private static final String PREF_NEVER = "dontshowagain";
	private static final String PREF_LAUNCHES = "launch_count";

	public static void app_launched(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(PREF_NEVER, false)) {
			return;
		}
		// The count starts at 0, so the first launch stores 1 and the fifth stores 5, which
		// reaches LAUNCHES_UNTIL_PROMPT.
		long launches = prefs.getLong(PREF_LAUNCHES, 0) + 1;
		// commit writes synchronously, so the count is stored before any dialog appears.
		prefs.edit().putLong(PREF_LAUNCHES, launches).commit();
		if (launches >= LAUNCHES_UNTIL_PROMPT) {
			showRateDialog(context, prefs);
		}
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
				.setTitle("Rate " + appName)
				.setMessage("If you enjoy using " + appName + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Set before leaving for the market page, so the prompt ends even if the
						// app is closed there.
						prefs.edit().putBoolean(PREF_NEVER, true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putLong(PREF_LAUNCHES, 0).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(PREF_NEVER, true).commit();
					}
				})
				.show();
	}
}
