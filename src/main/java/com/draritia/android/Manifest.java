/*
 * Declares the app's custom maps-receive permission name as a constant.
 */
package com.draritia.android;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.draritia.android.permission.MAPS_RECEIVE";
    }
}
