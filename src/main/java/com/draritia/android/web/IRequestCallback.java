/*
 * Extends the basic callback with progress values, which RequestTaskBase.onProgressUpdate
 * forwards, and a per-request dialog-cancel notice.
 */
package com.draritia.android.web;

public interface IRequestCallback extends IRequestCallbackSimple {
	public void onProgress(String... data);
	public void onCancelProgressDialog(int requestKey);
}
