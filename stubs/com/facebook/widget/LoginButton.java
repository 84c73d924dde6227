// Stand-in for the Facebook Android SDK 3 (com.facebook.widget): the "Log In" button. A click opens
// the active session; while attached it follows the active session, fetches /me whenever the session
// is open and reports the user (null when no session is open) to its UserInfoChangedCallback.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

public class LoginButton extends Button {
	private UserInfoChangedCallback userInfoChangedCallback;

	public interface UserInfoChangedCallback {
		void onUserInfoFetched(GraphUser user);
	}

	private final Session.StatusCallback sessionListener = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			fetchUserInfo();
		}
	};

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getText().length() == 0) {
			setText("Log In");
		}
		setOnClickListener(new View.OnClickListener() {
			// Unlike the SDK's button, which offers to log out when the session is open, a click
			// here does nothing on an open session, and the label never changes from the text set
			// above.
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session == null || session.isClosed()) {
					Session.openActiveSession((Activity) getContext(), null, true, null);
				} else if (!session.isOpened()) {
					session.openForRead(new Session.OpenRequest((Activity) getContext()));
				}
			}
		});
	}

	public void setUserInfoChangedCallback(UserInfoChangedCallback callback) {
		userInfoChangedCallback = callback;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Session.addActiveSessionListener(sessionListener);
		fetchUserInfo();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Session.removeActiveSessionListener(sessionListener);
	}

	private void fetchUserInfo() {
		if (userInfoChangedCallback == null) {
			return;
		}
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			userInfoChangedCallback.onUserInfoFetched(null);
			return;
		}
		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
			public void onCompleted(GraphUser user, Response response) {
				if (userInfoChangedCallback != null) {
					userInfoChangedCallback.onUserInfoFetched(user);
				}
			}
		});
	}
}
