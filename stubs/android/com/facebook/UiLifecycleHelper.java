// Stand-in for the Facebook Android SDK: ties the active session to an activity's lifecycle, written for this project.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UiLifecycleHelper {

	/** Resumed helpers, whose callback follows the active session as the SDK's broadcast makes it. */
	private static final List<UiLifecycleHelper> resumed = new CopyOnWriteArrayList<UiLifecycleHelper>();

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/** Makes an active session if there is none. */
	public void onCreate(Bundle savedInstanceState) {
		// savedInstanceState is ignored here; the SDK restores a saved session from it.
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	/** The callback hears the active session's state changes while the activity is resumed. */
	public void onResume() {
		// No session is opened here; the SDK opens an active session that has loaded a cached
		// token.
		resumed.add(this);
		Session session = Session.getActiveSession();
		if (session != null && callback != null) {
			session.addCallback(callback);
		}
	}

	public void onPause() {
		resumed.remove(this);
		Session session = Session.getActiveSession();
		if (session != null && callback != null) {
			session.removeCallback(callback);
		}
	}

	public void onDestroy() {
		onPause();
	}

	/** A new active session: the resumed helpers' callbacks move to it. */
	static void activeSessionChanged(Session old, Session session) {
		for (UiLifecycleHelper helper : resumed) {
			if (old != null) {
				old.removeCallback(helper.callback);
			}
			if (session != null && helper.callback != null) {
				session.addCallback(helper.callback);
			}
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		// The active session lives for the whole process, so there is nothing to keep here.
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The stand-in never starts a login activity, so no result belongs to it.
	}
}
