/*
 * alignRotation adds 2π to negative radians and then clamps to 0..2π, so -π/2 becomes 3π/2.
 */
package com.draritia.android.utils;

public class ARUtils {

	public static double pi2 = Math.PI * 2;
	public static float halfpi = (float) (Math.PI / 2);	

	
	static public float alignRotation(float a) {
	    return clamp(a < 0 ? ((float) (a + pi2)) : a, 0, (float) pi2);
	}

	static public float clamp(float a, float min, float max) {
	    if (a < min) a = min;
	    return a > max ? max : a;
	}


}
