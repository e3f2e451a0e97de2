/*
 * Holds app-wide settings as public static fields. Final fields are fixed, while non-final flags,
 * limits and unit choices can be reassigned at runtime, and every reader sees the change.
 * AccountTypeEnum maps short codes to display labels, and isICAO reports the current flight
 * designator choice.
 */
package com.draritia.android.utils;

import java.util.HashSet;
import java.util.Set;

public class AppConstants {
	//check flag and comply 
	public static boolean isICAO() {
		// Compares string contents, so any string equal to DESIGNATOR_ICAO counts; a null
		// FLIGHT_DESIGNATOR throws NullPointerException.
		return FLIGHT_DESIGNATOR.equals(DESIGNATOR_ICAO);
	}
	
	//service related
	public static final long GPS_LOCATION_UPDATE_TIME = 10 * 1000; //10 seconds in ms
	public static final long MAP_UPDATE_DELAY = 2000;
	public static final long FLIGHTS_UPDATE_DELAY = 500;
	public static final long SEARCH_REQUEST_DELAY = 2000;
	public static final int DATA_RESULTS_ID = 1;
	public static final int ANIMATION_TIMEOUT = 1000; //ms
	public static final int MAP_LOAD_TIMEOUT = 10; //count
	public static int TIMEOUT_TO_REMOVE_MARKER = 90000; //ms
	public static Integer DATA_REQUEST_TIMEOUT = 10; //sec
	public static Integer NEWS_REQUEST_TIMEOUT = 10; //sec
	public static Integer NEARBY_REQUEST_TIMEOUT = 5000; //ms
	public static final int MAX_AIRCRAFTS_FOR_TINY = 50; //< maxyx==> draw tiny airplane dots
	//values constant
	public static final String VALUE_NA = "N/A";	
	public static int MAX_AIRCRAFTS_WITH_LABEL = 20; //< maxyx==> draw labels
	
	//ARDroid radar related
	public static final int MAX_ANIMATED_FLIGHTS = 100;	
	public static final int MAX_DATA_RECORDS = 800;
	public static final int SKIP_DATA_COMMENTS = 2; 
	public static final int MAX_SEARCH_ITEMS = 100; 
	public static final int MAX_NEWS_ITEMS_SHOW = 20; 
	public static final int MAX_NEWS_ITEMS_STORE = 500; 
	
	//augmented radar constants
	public static Integer NEARBY_RADIUS_MIN = 0; //km
	public static Integer NEARBY_RADIUS = 50; //km
	public static Integer RADAR_NEARBY_RADIUS_MIN = 0; //km
	public static Integer RADAR_NEARBY_RADIUS_MAX = 100; //km
	/**
	 * CameraOverlay divides the radar bitmap side by twice this value to get radar pixels per km.
	 */
	public static Integer RADAR_NEARBY_RADIUS = 50; //km
	public static Integer ALTITUDE_HEIGHT_STEP = 200;
	/**
	 * Stays 0.0 until other code assigns it.
	 */
	public static double DENSITY;
	
	public static AccountTypeEnum USER_ACCOUNT_TYPE = AccountTypeEnum.AT_NOT_LINKED;
	public static boolean ALLOW_ANIMATION = true;
	public static boolean ALLOW_LOCATION = true;
	public static boolean ALLOW_FLIGHT_TITLE = true;
	/**
	 * Starts empty; it is one shared, mutable set.
	 */
	public static Set<String> FLIGHT_LABEL_DETAILS = new HashSet<String>();
	public static Integer MAP_TYPE_INDEX = 3; //0-normal,1-landscape,2-none,3-terrain
	public static Integer TIME_ZONE_INDEX = 2;
	public static Integer TRAN_ALTITUDE = 0; //0-ft, 1-m
	public static Integer TRAN_SPEED = 0; //0-km/h, 1-knots
	public static Integer TRAN_DISTANCE = 0; //0-km, 1-miles, 2-nm
	public static String DESIGNATOR_ICAO = "ICAO", DESIGNATOR_IATA = "IATA";
	/**
	 * isICAO tests this against DESIGNATOR_ICAO.
	 */
	public static String FLIGHT_DESIGNATOR = DESIGNATOR_ICAO;
	public static boolean ALLOW_SHOW_FAA_DATA = true;
	public static final int FT_NONE = 0, FT_CALLSIGN = 1, FT_MODES = 2, FT_REGISTRATION = 3;
	public static boolean ALLOW_PREVENT_SLEEP = true;	
	public static boolean ALLOW_DETAILED_ICONS = true;
	public static boolean ALLOW_HIDE_GROUND = true;	
	
	//app mode
	public static boolean isPRO = false;
	public static boolean isELITE = false;
	public static boolean isFREE = false;
	
	
	public static enum AccountTypeEnum {
		/**
		 * All six codes are distinct, so findByCode matches at most one constant.
		 */
		AT_NOT_LINKED("guest","Not linked"),AT_FREE("free","Free Account"), AT_PRO("elite","Pro Account"), AT_ELITE("elite_feeder","Elite Account"), AT_GOOGLE("google","Google Account"),AT_FACEBOOK("facebook","Facebook Account");

		private String code;
		private String value;

		private AccountTypeEnum(String code, String value) {
			this.code = code;
			this.value = value;
		}

		public String getCode() {
			return code;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Searches the constants in declaration order; an unknown or null code returns null, since
		 * equals(null) is false.
		 */
		public static AccountTypeEnum findByCode(String code) {
			for (AccountTypeEnum type : values()) {
				if (type.code.equals(code)) {
					return type;
				}
			}
			return null;
		}
	};
	
	public static String deviceId = "device_id";
	
	//fragment identifiers
	public static final int FRAGMENT_FEEDBACK = 5;	
	public static final int FRAGMENT_SHARE = 4;
	public static final int FRAGMENT_AUGMENTED = 3;
	public static final int FRAGMENT_NEARBY = 2;
	public static final int FRAGMENT_EVENTS = 1;
	public static final int FRAGMENT_LOGIN = 0;
	
	public static final int FRAGMENT_INAPP = 6;
	
	public static final int FRAGMENT_SETTINGS = 7;

	public static final int FRAGMENT_COVERAGE = 8;

	public static final int FRAGMENT_ABOUT = 9;	
	
	public static final int FRAGMENT_FAVOURITES = 10;	
	/**
	 * Same value as FRAGMENT_ABOUT; identifiers 10 to 13 lie above it.
	 */
	public static final int FRAGMENT_LAST_VISIBLE_ITEM = 9;
	
	public static final int FRAGMENT_SEARCH = 11;
	
	public static final int FRAGMENT_MAP = 12;
	
	public static final int FRAGMENT_SHOPIFY = 13;	
}
