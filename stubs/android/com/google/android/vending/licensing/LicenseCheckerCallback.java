// Stand-in for the Google Play Licensing library: receives licence answers, written for this project.
package com.google.android.vending.licensing;

/**
 * Only dontAllow is declared; the library's callback also has allow and applicationError.
 */
public interface LicenseCheckerCallback {

	void dontAllow(int reason);
}
