// Stand-in for the Facebook Android SDK: the answer to a Graph request, written for this project.
package com.facebook;

/**
 * Carries nothing beyond the request's outcome given alongside it.
 */
public class Response {

	Response() {
	}
}
