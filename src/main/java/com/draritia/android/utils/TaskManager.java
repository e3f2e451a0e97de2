/*
 * Starts each request task on AsyncTask's shared thread pool instead of the default serial
 * executor.
 */
package com.draritia.android.utils;

import android.os.AsyncTask;

import com.draritia.android.web.RequestTaskBase;

/**
 * Runs server requests side by side, so a slow one does not hold up the others.
 */
public class TaskManager {

	public static void execute(RequestTaskBase task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
