// Stand-in for the Facebook Android SDK 3 (com.facebook): keeps an activity's callback informed of
// the active session. onCreate makes sure there is an active session; while the activity is resumed
// the callback hears every state change, and onResume reports the current state.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onResume() {
		Session.addActiveSessionListener(callback);
		Session session = Session.getActiveSession();
		callback.call(session, session.getState(), null);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
		Session.removeActiveSessionListener(callback);
	}

	public void onDestroy() {
	}
}
