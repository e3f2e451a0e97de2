/*
 * Sends messages to the platform debug log; a null message is logged as "null".
 */
package com.draritia.android.utils;

import android.util.Log;

/**
 * Debug logging for the whole application.
 */
public class Logger {

	public static void debug(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}
}
