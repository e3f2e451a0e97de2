// Stand-in for the Facebook Android SDK: a login session, written for this project.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * There is no Facebook here: the logged-in user is whatever setStandInUser last set (none by
 * default). Opening with a user ends OPENED, without one CLOSED_LOGIN_FAILED. Every state change
 * is posted to the main looper and reported to the open request's callback and the added ones.
 */
public class Session {

	private static volatile Session activeSession;
	private static volatile String standInUser;

	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
	private volatile SessionState state = SessionState.CREATED;
	private volatile StatusCallback requestCallback;
	private volatile String userEmail;

	/**
	 * The context is ignored here; the SDK's constructor loads a cached token through it.
	 */
	public Session(Context context) {
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * Stand-in hook for tests and trials: the email of the Facebook user that logs in, or null
	 * for no user.
	 */
	public static void setStandInUser(String email) {
		standInUser = email;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		Session old = activeSession;
		activeSession = session;
		if (old != session) {
			UiLifecycleHelper.activeSessionChanged(old, session);
		}
	}

	/**
	 * allowLoginUI and permissions are ignored, and a session is always opened and returned; the
	 * SDK returns null when login UI is not allowed and no token is cached.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setPermissions(permissions).setCallback(callback));
		return session;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final SessionState getState() {
		return state;
	}

	public final void openForRead(OpenRequest request) {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Session: an attempt was made to open a session that is " + state);
		}
		requestCallback = request == null ? null : request.callback;
		setState(SessionState.OPENING, null);
		post(() -> {
			if (state != SessionState.OPENING) {
				return; // closed meanwhile
			}
			String email = standInUser;
			userEmail = email;
			if (email != null) {
				setState(SessionState.OPENED, null);
			} else {
				setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in failed: no Facebook user"));
			}
		});
	}

	/**
	 * Only the email and the state change here; the SDK also clears its token cache.
	 */
	public final void closeAndClearTokenInformation() {
		userEmail = null;
		if (state != SessionState.CLOSED) {
			setState(SessionState.CLOSED, null);
		}
	}

	public final void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public final void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** The logged-in user's email while opened, for Request. */
	String userEmail() {
		return state.isOpened() ? userEmail : null;
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		post(() -> {
			Set<StatusCallback> targets = new LinkedHashSet<StatusCallback>();
			if (requestCallback != null) {
				targets.add(requestCallback);
			}
			targets.addAll(callbacks);
			for (StatusCallback callback : targets) {
				callback.call(this, newState, exception);
			}
		});
	}

	private static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static class OpenRequest {

		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/** The stand-in user grants every permission. */
		public final OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public final OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}
}
