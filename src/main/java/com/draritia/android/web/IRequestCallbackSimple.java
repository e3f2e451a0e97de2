/*
 * Request lifecycle events, each carrying the task's request key; onStart is called on the
 * background thread and the others on the UI thread.
 */
package com.draritia.android.web;

public interface IRequestCallbackSimple {
	public void onStart(int requestKey);
	public void onComplete(int requestKey, String data);
	public void onError(int requestKey, String errorMessage);
}
