/*
 * Small text helpers: emptiness, device description, time extraction and lenient number parsing.
 */
package com.draritia.android.utils;

import android.os.Build;

public class StringUtils {

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getDeviceVersion() {
		// The API level as text, not the release name.
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" gives "HH:mm"; anything without a time part comes back unchanged.
	 */
	public static String getSimpleTime(String timestamp) {
		if (isEmpty(timestamp)) {
			return "";
		}
		int pos = timestamp.indexOf(' ');
		String time = pos < 0 ? timestamp : timestamp.substring(pos + 1);
		// Text after the first space with ':' at index 2 gives its first five characters, hours
		// and minutes; anything else comes back whole.
		return time.length() >= 5 && time.charAt(2) == ':' ? time.substring(0, 5) : timestamp;
	}

	/**
	 * Null for an empty or non-numeric text.
	 */
	public static Double stringToDouble(String value) {
		if (isEmpty(value)) {
			return null;
		}
		try {
			// Trimmed first, so " 3.5 " gives 3.5.
			return Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
