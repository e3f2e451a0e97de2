// Stand-in for Google Play services: the outcome of a connection attempt, written for this project.
package com.google.android.gms.common;

import android.app.PendingIntent;

public final class ConnectionResult {

	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	/** The stand-in has no sign-in screen to offer. */
	public boolean hasResolution() {
		return false;
	}

	public PendingIntent getResolution() {
		return null;
	}

	@Override
	public String toString() {
		return "ConnectionResult " + errorCode;
	}
}
