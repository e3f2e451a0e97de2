/*
 * Callbacks reporting service availability with a message, a purchase query's result, and an
 * account registration.
 */
package com.draritia.android.interfaces;

public interface IInAppQueryCompleted {
	void returnStatus(boolean isQIAPServiceAvailable, String Message);
	void queryStatus(boolean isPurchased);
	void registerEliteAccount(String accountType, String userName);

}
