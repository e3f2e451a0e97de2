/*
 * No-argument callbacks, one per kind of settings change, such as map type, request periods, time
 * zone, units and sleep option, so implementers can react.
 */
package com.draritia.android.interfaces;

public interface IPreferenceListener {

	void onMapTypeChange();
	void onOptionChangedFree();
	void onDataRequestPeriodChange();
	void onNewsRequestPeriodChange();
	void onLocationRequestChange();
    void onTitleImageChange();
    void onTimeZoneChange();
	void onUnitsMeasureChange();
	void onDeviceSleepOptionChange();
}
