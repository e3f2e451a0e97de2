// Stand-in for the Facebook Android SDK: app activation events, only logged, written for this project.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

	private static final String TAG = "AppEventsLoggerStandIn";

	private AppEventsLogger() {
	}

	public static void activateApp(Context context) {
		// Only written to logcat here; the SDK reports the activation to Facebook.
		Log.i(TAG, "activateApp " + context.getPackageName());
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "deactivateApp " + context.getPackageName());
	}
}
