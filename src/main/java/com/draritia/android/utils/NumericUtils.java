/*
 * Stateless conversions and formats that read the unit and time-zone choices from AppConstants at
 * each call, so a changed setting applies to the next format. Null inputs give "" or null rather
 * than an error.
 */
package com.draritia.android.utils;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Unit conversions and formats. Altitudes arrive in feet, speeds in knots and distances in miles;
 * they are shown in the units chosen by AppConstants.TRAN_*.
 */
public class NumericUtils {

	private static final double FT_TO_M = 0.3048;
	private static final double KTS_TO_KMH = 1.852;
	private static final double MILES_TO_KM = 1.609344;
	private static final double MILES_TO_NM = 0.868976;
	/** Icons are drawn per heading step, so headings in the same step give the same icon. */
	private static final double HEADING_STEP = 5.0;

	public static Integer MILES_TO_KM(Double miles) {
		// Rounded to the nearest whole kilometre: 10 mi gives 16.09, so 16.
		return miles == null ? null : (int) Math.round(miles * MILES_TO_KM);
	}

	public static int dpToPx(int dp) {
		return (int) (dp * AppConstants.DENSITY + 0.5);
	}

	/**
	 * "35000ft" or "10668m", with no space: the details slide inserts one before the unit.
	 */
	public static String formatAlt(Double feet) {
		if (feet == null) {
			return "";
		}
		if (AppConstants.TRAN_ALTITUDE == 1) {
			return Math.round(feet * FT_TO_M) + "m";
		}
		return Math.round(feet) + "ft";
	}

	public static String formatSpd(Double knots, boolean withUnits) {
		if (knots == null) {
			return "";
		}
		if (AppConstants.TRAN_SPEED == 1) {
			// TRAN_SPEED 1 keeps knots; any other value converts, e.g. 450 kts gives 833 km/h.
			return Math.round(knots) + (withUnits ? "kts" : "");
		}
		return Math.round(knots * KTS_TO_KMH) + (withUnits ? "km/h" : "");
	}

	/**
	 * @param precise one decimal instead of a whole number
	 */
	public static String formatDist(Double miles, boolean withUnits, boolean precise) {
		if (miles == null) {
			return "";
		}
		double value = miles;
		String units = "mi";
		// 0 means kilometres, 2 nautical miles, and any other value keeps miles; 100 mi with
		// precise gives "160.9 km".
		if (AppConstants.TRAN_DISTANCE == 0) {
			value = miles * MILES_TO_KM;
			units = "km";
		} else if (AppConstants.TRAN_DISTANCE == 2) {
			value = miles * MILES_TO_NM;
			units = "nm";
		}
		String text = precise ? String.format(Locale.US, "%.1f", value) : String.valueOf(Math.round(value));
		return withUnits ? text + " " + units : text;
	}

	public static String getFormattedNumber(Integer value) {
		// Locale.US groups with commas: 1234567 gives "1,234,567".
		return String.format(Locale.US, "%,d", value);
	}

	/**
	 * Turns a UTC "HH:mm" time into the zone chosen by AppConstants.TIME_ZONE_INDEX: 0 UTC, 1 the
	 * device's zone, 2 the airport's, whose UTC offset in hours is airportOffset. An empty or
	 * unreadable time gives "".
	 */
	public static String getFormattedTime(String utcTime, String airportOffset) {
		if (StringUtils.isEmpty(utcTime) || !utcTime.matches("\\d{1,2}:\\d{2}")) {
			return "";
		}
		String[] parts = utcTime.split(":");
		int minutes = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
		if (AppConstants.TIME_ZONE_INDEX == 1) {
			// The device's offset at the current moment, daylight saving included, in minutes.
			minutes += TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
		} else if (AppConstants.TIME_ZONE_INDEX == 2) {
			Double offset = StringUtils.stringToDouble(airportOffset);
			if (offset != null) {
				// Fractional offsets round to whole minutes: "5.5" adds 330.
				minutes += (int) Math.round(offset * 60);
			}
		}
		// Wraps into one day even below zero: 1410 + 120 = 1530 gives 90, "01:30"; "00:30" with
		// offset -5 gives -270, then 1170, "19:30".
		minutes = ((minutes % 1440) + 1440) % 1440;
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * Two nulls are equal; a null and a number are not.
	 */
	public static boolean isEqual(Double a, Double b) {
		if (a == null || b == null) {
			return a == b;
		}
		return Math.abs(a - b) < 1e-6;
	}

	public static boolean isEqualHeading(Double a, Double b) {
		if (a == null || b == null) {
			return a == b;
		}
		// True when both round to the same 5 degree step, so small turns don't count as a new
		// heading.
		return headingStep(a) == headingStep(b);
	}

	static int headingStep(double heading) {
		// Brings the heading into [0, 360), rounds it to a step and wraps 72 to 0: 358 gives
		// round(71.6) = 72, then 0, the same step as 1; -2 becomes 358 first.
		return (int) Math.round((((heading % 360) + 360) % 360) / HEADING_STEP) % (int) (360 / HEADING_STEP);
	}
}
