/*
 * Mirrors the app's default SharedPreferences into the static fields of AppConstants and saves
 * user choices back to them. The constructor reads each stored value and falls back to the field's
 * current value. Those fields must therefore hold their built-in defaults before the first
 * instance is created. Writers batch their keys in one editor and commit synchronously.
 * setTimeoutToRemoveMarker also updates its static field, while saveNearbyRadius goes the other
 * way and persists the static radius. Login, last map position and purchase data are read and
 * written on demand and not mirrored into AppConstants.
 */
package com.draritia.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.draritia.android.R;

import java.util.Arrays;
import java.util.HashSet;

public class AppSettings{

    /**
     * Purchase keys are written together by setPurchaseData and are only read back for logging in
     * printPurchaseData.
     */
    public static final String PREF_PURCHASE_TOKEN = "PREF_PURCHASE_TOKEN";
    public static final String PREF_PURCHASE_SKU = "PREF_PURCHASE_SKU";

    public static final String PREF_LOGIN_EMAIL = "pref_login_email";
    public static final String PREF_LOGIN_PASSWORD = "pref_login_password";
    public static final String PREF_SAVE_PASSWORD = "pref_save_login_password";

    public static final String PREF_LOGIN_DIALOG = "pref_login_dialog";

    public static final String PREF_ALLOW_ANIMATION 	= "pref_allow_animation";
    public static final String PREF_MAP_LOCATION 		= "pref_allow_location";

    /**
     * Only the key string on the right identifies stored data, so changing it leaves previously
     * saved values unreachable even if the constant name stays.
     */
    public static final String PREF_FLIGHT_TITLE 		= "pref_allow_aircraft_lable";
    public static final String PREF_FLIGHT_LABEL_DETAILS= "pref_flight_label_details";
    /**
     * Map type, time zone, update periods and units are read through getIntPref, so they must be
     * stored as decimal strings; an int stored under these keys would make getString throw
     * ClassCastException.
     */
    public static final String PREF_MAP_TYPE 			= "pref_google_map_type";
    public static final String PREF_TIME_ZONE 			= "pref_time_zone";

    public static final String PREF_DATA_UPDATE_PERIOD 	= "pref_data_update_period";
    public static final String PREF_NEWS_UPDATE_PERIOD 	= "pref_news_update_period";

    public static final String PREF_UNITS_ALTITUDE 		= "pref_units_altitude";
    public static final String PREF_UNITS_DISTANCE 		= "pref_units_distance";
    public static final String PREF_UNITS_SPEED 		= "pref_units_speed";

    public static final String PREF_FLIGHT_DESIGNATOR	= "pref_google_flight_designator";
    public static final String PREF_SHOW_FAA_DATA       = "pref_show_faa_data";
    public static final String PREF_PREVENT_SLEEP       = "pref_prevent_sleep";
    public static final String PREF_DETAILED_ICONS      = "pref_detailed_aircraft_icons";
    public static final String PREF_HIDE_GROUND         = "pref_hide_ground_planes";

    public static final String PREF_INFO_APP_VERSION 	= "pref_info_app_version";
    public static final String PREF_INFO_MAPSDK_VERSION	= "pref_info_mapsdk_version";

    /**
     * Last map camera position, kept private and reached only through setMapPositionZoom and the
     * three getters.
     */
    private static final String PREF_LAST_LAT 			= "DRARITIA_PREFS_LAST_LAT1";
    private static final String PREF_LAST_LON     		= "DRARITIA_PREFS_LAST_LON1";
    private static final String PREF_LAST_ZOOM			= "DRARITIA_PREFS_LAST_ZOOM1";

    private static final String PREF_TIMEOUT_TO_REMOVE_MARKER 	= "DRARITIA_TIMEOUT_TO_REMOVE_MARKER";
    /**
     * Stored as an int, unlike the string-backed numeric settings above; written by
     * saveNearbyRadius and read directly in the constructor.
     */
    private static final String PREF_NEARBY_RADIUS 				= "DRARITIA_PREFS_NEARBY_RADIUS";

    private SharedPreferences prefs;

    //Profile
    public void setLoginDetails(String email, String password, Boolean savePass){
        // All three keys go in one commit so email, password and the save flag change together;
        // commit blocks until the write finishes.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_LOGIN_EMAIL, email);
        editor.putString(PREF_LOGIN_PASSWORD, password);
        editor.putBoolean(PREF_SAVE_PASSWORD,savePass);
        editor.commit();
    }

    /**
     * Replaces only the password; email and the save flag keep their stored values.
     */
    public void setLoginPassword(String password){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_LOGIN_PASSWORD, password);
        editor.commit();
    }

    /**
     * Two-argument form always records the save flag as false.
     */
    public void setLoginDetails(String email, String password){
        setLoginDetails(email,password,false);
    }

    public String getLoginEmail(){
        // Returns null when no login has been stored.
        return prefs.getString(PREF_LOGIN_EMAIL, null);
    }

    public String getLoginPassword(){
        return prefs.getString(PREF_LOGIN_PASSWORD, null);
    }

    public Boolean isSavePassword(){
        return prefs.getBoolean(PREF_SAVE_PASSWORD,false);
    }

    /**
     * The Float arguments are unboxed by putFloat, so a null argument throws NullPointerException
     * before commit and nothing is saved.
     */
    public void setMapPositionZoom(Float lat, Float lon, Float zoom) {
        Logger.debug("RB24","Saving prefs " + lat + ":" + lon + ":" + zoom);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(PREF_LAST_LAT, lat);
        editor.putFloat(PREF_LAST_LON, lon);
        editor.putFloat(PREF_LAST_ZOOM, zoom);
        editor.commit();
    }

    public Float getMapLat() {
        // A position that was never saved reads as 0, 0 with zoom 7.
        return prefs.getFloat(PREF_LAST_LAT, 0);
    }

    public Float getMapLon() {
        return prefs.getFloat(PREF_LAST_LON, 0);
    }

    public Float getMapZoom() {
        return prefs.getFloat(PREF_LAST_ZOOM, 7);
    }

    public AppSettings(Context context) {
        // prefs must be assigned first, because getTimeoutToRemoveMarker and the get*Pref helpers
        // below read it.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        AppConstants.NEARBY_RADIUS = prefs.getInt(PREF_NEARBY_RADIUS,AppConstants.NEARBY_RADIUS);

        AppConstants.TIMEOUT_TO_REMOVE_MARKER 	= getTimeoutToRemoveMarker();

        AppConstants.ALLOW_ANIMATION 	        = getBoolPref(PREF_ALLOW_ANIMATION, AppConstants.ALLOW_ANIMATION);
        AppConstants.ALLOW_LOCATION 	        = getBoolPref(PREF_MAP_LOCATION, AppConstants.ALLOW_LOCATION);

        AppConstants.ALLOW_FLIGHT_TITLE			= getBoolPref(PREF_FLIGHT_TITLE, AppConstants.ALLOW_FLIGHT_TITLE);
        AppConstants.MAP_TYPE_INDEX				= getIntPref(PREF_MAP_TYPE, AppConstants.MAP_TYPE_INDEX);
        AppConstants.TIME_ZONE_INDEX			= getIntPref(PREF_TIME_ZONE, AppConstants.TIME_ZONE_INDEX);

        // Example: with no value stored under this key, getIntPref returns the current
        // DATA_REQUEST_TIMEOUT, so the field is left as it was.
        AppConstants.DATA_REQUEST_TIMEOUT       = getIntPref(PREF_DATA_UPDATE_PERIOD, AppConstants.DATA_REQUEST_TIMEOUT);
        AppConstants.NEWS_REQUEST_TIMEOUT       = getIntPref(PREF_NEWS_UPDATE_PERIOD, AppConstants.NEWS_REQUEST_TIMEOUT);

        AppConstants.TRAN_ALTITUDE				= getIntPref(PREF_UNITS_ALTITUDE, AppConstants.TRAN_ALTITUDE);
        AppConstants.TRAN_DISTANCE				= getIntPref(PREF_UNITS_DISTANCE, AppConstants.TRAN_DISTANCE);
        AppConstants.TRAN_SPEED					= getIntPref(PREF_UNITS_SPEED, AppConstants.TRAN_SPEED);

        AppConstants.FLIGHT_DESIGNATOR			= getStringPref(PREF_FLIGHT_DESIGNATOR, AppConstants.FLIGHT_DESIGNATOR);
        AppConstants.ALLOW_SHOW_FAA_DATA        = getBoolPref(PREF_SHOW_FAA_DATA, AppConstants.ALLOW_SHOW_FAA_DATA);
        AppConstants.ALLOW_PREVENT_SLEEP        = getBoolPref(PREF_PREVENT_SLEEP, AppConstants.ALLOW_PREVENT_SLEEP);
        AppConstants.ALLOW_DETAILED_ICONS       = getBoolPref(PREF_DETAILED_ICONS, AppConstants.ALLOW_DETAILED_ICONS);
        AppConstants.ALLOW_HIDE_GROUND          = getBoolPref(PREF_HIDE_GROUND, AppConstants.ALLOW_HIDE_GROUND);

        // The default label set comes from a string-array resource and is used only when the key
        // is absent.
        String defFlightLabelDetails[] = context.getResources().getStringArray(R.array.flight_label_array_values_default);
        AppConstants.FLIGHT_LABEL_DETAILS = prefs.getStringSet(PREF_FLIGHT_LABEL_DETAILS, new HashSet<String>(Arrays.asList(defFlightLabelDetails)));
    }

    /**
     * Persists the value and then updates the static field, so the running session uses it without
     * creating a new AppSettings.
     */
    public void setTimeoutToRemoveMarker(Integer timeoutToRemoveMarker) {
        Logger.debug("RB24","Saving prefs " + PREF_TIMEOUT_TO_REMOVE_MARKER + ":"	+ timeoutToRemoveMarker);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_TIMEOUT_TO_REMOVE_MARKER, timeoutToRemoveMarker);
        editor.commit();

        AppConstants.TIMEOUT_TO_REMOVE_MARKER = timeoutToRemoveMarker;
    }

    /**
     * Static, so it needs only a context; it saves whatever AppConstants.NEARBY_RADIUS holds, so
     * callers must set that field first.
     */
    public static void saveNearbyRadius(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_NEARBY_RADIUS,AppConstants.NEARBY_RADIUS);
        editor.commit();
    }

    public Integer getTimeoutToRemoveMarker() {
        // Falls back to the current static timeout when nothing has been saved.
        return prefs.getInt(PREF_TIMEOUT_TO_REMOVE_MARKER, AppConstants.TIMEOUT_TO_REMOVE_MARKER);
    }

    private boolean getBoolPref(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    private String getStringPref(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    /**
     * Example: a stored "30" yields 30, and a missing or empty value yields defValue; non-numeric
     * text throws NumberFormatException, which would escape from the constructor.
     */
    private Integer getIntPref(String key, Integer defValue) {
        String value = prefs.getString(key, null);
        return (!StringUtils.isEmpty(value)) ? Integer.parseInt(value) : defValue;
    }

    /**
     * Same string-then-parse scheme as getIntPref, producing a Double.
     */
    private Double getDoublePref(String key, Double defValue) {
        String value = prefs.getString(key, null);
        return (!StringUtils.isEmpty(value)) ? Double.parseDouble(value) : defValue;
    }


    public void setPurchaseData(String token, String sku){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_PURCHASE_TOKEN,token);
        editor.putString(PREF_PURCHASE_SKU,sku);
        editor.commit();
    }

    public void printPurchaseData(){
        // Logs the stored token and SKU, printing "<no>" for each one that is absent.
        Logger.debug("PUR",getStringPref(PREF_PURCHASE_TOKEN,"<no>"));
        Logger.debug("PUR",getStringPref(PREF_PURCHASE_SKU,"<no>"));
    }
}
