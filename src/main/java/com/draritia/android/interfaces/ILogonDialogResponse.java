/*
 * Callback invoked when a logon dialog closes, telling whether logon succeeded.
 */
package com.draritia.android.interfaces;

public interface ILogonDialogResponse {

	void dialogClosed(boolean logonSucceeded);
}
