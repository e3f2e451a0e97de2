// Stand-in for the Google Play Licensing library: a licence check that always refuses, written for this project.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * There is no licence server here, so no install is ever licensed: every check posts
 * dontAllow(NOT_LICENSED) to the main looper.
 */
public class LicenseChecker {

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Both arguments are ignored; the library's checker uses them to reach the licensing service
	 * and judge its answer.
	 */
	public LicenseChecker(Context context, Policy policy) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		handler.post(() -> callback.dontAllow(Policy.NOT_LICENSED));
	}

	/** Pending answers are dropped. */
	public synchronized void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
