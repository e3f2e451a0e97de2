// Stand-in for the Google Play Licensing library: licence answer codes, written for this project.
package com.google.android.vending.licensing;

/**
 * Only the code is declared; the library's Policy also has allowAccess and processServerResponse.
 */
public interface Policy {

	int NOT_LICENSED = 0x0231;
}
