package com.draritia.android.free;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	/**
	 * Custom permission name, built from the application package name.
	 */
	public static final class permission {
		public static final String MAPS_RECEIVE="com.draritia.android.free.permission.MAPS_RECEIVE";
	}
}
