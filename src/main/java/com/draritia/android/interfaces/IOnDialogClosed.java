/*
 * Single no-argument callback invoked once a dialog has closed.
 */
package com.draritia.android.interfaces;

public interface IOnDialogClosed {

	void onDialogClosed();
}
