/*
 * Gives app-wide access checks for named features and stores a bought marker for each feature in
 * private shared preferences. init must run before setBought, because setBought reads the static
 * context. canUse and doUse both ignore their argument and answer only from AppConstants.isFREE,
 * so the stored markers are not consulted here.
 */
package com.draritia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class FreeHelper {
	private static FreeHelper instance = null;
	private static Context context;

	private static final int BOUGHT = -999;
	private static final String PREF_FREE_HELPER = "pref_free_helper";
	private static final String PREF_FREE_HELPER_FUNCTION = "pref_free_helper_function_";
	private static final int DEFAULT_USAGE_ALLOWANCE = 3;

	public enum FunctionEnum {
		SKY_VIEW, DETAILED_ICONS, FLIGHT_DETAILS, NEARBY_AIRCRAFT, EVENTS, SEARCH
	}

	/**
	 * Creates the instance only on the first call but replaces the stored context on every call.
	 */
	public static void init(Context mContext) {
		if (instance == null)
			instance = new FreeHelper();

		context = mContext;
	}

	public static boolean canUse(FunctionEnum function) {

		return !AppConstants.isFREE;
	}

	public static boolean doUse(FunctionEnum function) {

		return !AppConstants.isFREE;
	}

	public static void setBought(FunctionEnum function) {

		// mark the given function as bought
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_FREE_HELPER, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// The key is the prefix plus the enum name, e.g. "pref_free_helper_function_SKY_VIEW",
		// stored with the value -999.
		editor.putInt(PREF_FREE_HELPER_FUNCTION + function.name(), BOUGHT);
		// commit writes synchronously and returns a success flag, which is not checked here.
		editor.commit();

	}
}
