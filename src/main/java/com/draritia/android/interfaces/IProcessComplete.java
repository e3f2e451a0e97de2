/*
 * Single no-argument callback signalling that a piece of processing has finished.
 */
package com.draritia.android.interfaces;

public interface IProcessComplete {

	public void onProcessComplete();
}
