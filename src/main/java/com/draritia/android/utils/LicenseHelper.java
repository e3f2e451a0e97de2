/*
 * Runs a licence check against Google Play with a strict policy; when access is refused it shows a
 * dialog that only OK can close, and OK finishes the activity. doCheck starts the check, and
 * doClose releases the checker and does nothing when no check ran.
 */
package com.draritia.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.draritia.android.R;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

/**
 * Licence check of the PRO edition: an unlicensed install is told so and closed.
 */
public class LicenseHelper implements LicenseCheckerCallback {

	private Activity activity;
	private LicenseChecker checker;

	public LicenseHelper(Activity activity) {
		this.activity = activity;
	}

	public void doCheck() {
		checker = new LicenseChecker(activity, new StrictPolicy());
		checker.checkAccess(this);
	}

	public void doClose() {
		if (checker != null) {
			checker.onDestroy();
		}
	}

	@Override
	public void dontAllow(int reason) {
		final String message = "This copy of " + activity.getString(R.string.app_name) + " is not licensed. Please buy it from Google Play.";
		// The checker's callbacks arrive off the UI thread, and a dialog has to be shown on it.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// A finishing activity can no longer show a window, so the dialog is skipped.
				if (activity.isFinishing()) {
					return;
				}
				new AlertDialog.Builder(activity)
						.setTitle(R.string.app_name)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						})
						.show();
			}
		});
	}
}
