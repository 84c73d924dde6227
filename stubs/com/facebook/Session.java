// Stand-in for the Facebook Android SDK 3 (com.facebook): the sign-in session. Opening it signs in
// with the token of the system property facebook.token; without one the login fails. The session
// lives in process memory only. Each state change is reported to the session's callbacks and to
// the listeners following the active session (UiLifecycleHelper, LoginButton).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static Session activeSession;
	private static final List<StatusCallback> activeSessionListeners = new ArrayList<StatusCallback>();

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest(Fragment fragment) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Follows whichever session is active, also one set later. */
	public static void addActiveSessionListener(StatusCallback listener) {
		activeSessionListeners.add(listener);
	}

	public static void removeActiveSessionListener(StatusCallback listener) {
		activeSessionListeners.remove(listener);
	}

	public static Session openActiveSession(Activity activity, Fragment fragment, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(fragment).setCallback(callback));
		return session;
	}

	/** Kept in process memory, so there is nothing to put in the bundle. */
	public static void saveSession(Session session, Bundle bundle) {
	}

	public void openForRead(OpenRequest request) {
		if (request != null && request.callback != null) {
			callbacks.add(request.callback);
		}
		String token = System.getProperty("facebook.token");
		if (token == null || token.length() == 0) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt failed."));
		} else {
			accessToken = token;
			setState(SessionState.OPENED, null);
		}
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED, null);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
		if (this == activeSession) {
			for (StatusCallback listener : new ArrayList<StatusCallback>(activeSessionListeners)) {
				listener.call(this, newState, exception);
			}
		}
	}
}
