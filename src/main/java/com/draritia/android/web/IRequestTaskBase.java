/*
 * The work each request task does; RequestTaskBase.doInBackground calls it and turns any exception
 * thrown into an error message.
 */
package com.draritia.android.web;

public interface IRequestTaskBase {
	public String doBackgroundWork(String... params) throws Exception;
}
