// Stand-in for the Google Play Licensing library: the strict licence policy, written for this project.
package com.google.android.vending.licensing;

/**
 * This class keeps no state; the library's StrictPolicy allows access only after a LICENSED
 * response.
 */
public class StrictPolicy implements Policy {

	public StrictPolicy() {
	}
}
