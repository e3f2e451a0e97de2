// Stand-in for the Facebook Android SDK: Graph API requests, written for this project.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	private Request() {
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * Posts the session's user: a GraphUser whose "email" is the logged-in stand-in user's, or
	 * null when the session is not open at the time of the request.
	 */
	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		final String email = session == null ? null : session.userEmail();
		new Handler(Looper.getMainLooper()).post(() -> {
			GraphUser user = null;
			if (email != null) {
				// Only "email" is answered here; the SDK's user carries the fields fetched from
				// the Graph API.
				user = name -> "email".equals(name) ? email : null;
			}
			callback.onCompleted(user, new Response());
		});
	}
}
