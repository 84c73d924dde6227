/*
 * Session state changes and the login button's user callback both feed updateUI, which copies the
 * Graph user into UserInfo, takes a GCM registration id if none is stored, and starts
 * verification. A failed verification falls through to registration, and either success parses the
 * server reply, dismisses the spinner and replaces this screen with TabMain. A connectivity
 * receiver, registered in onCreate and removed in onDestroy, shows an offline dialog when no
 * network is active and restarts the activity once the network returns after that dialog was
 * confirmed.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.Global;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

/**
 * Facebook login screen. Once the Graph user is fetched, the account is checked with the ElreRio
 * server and registered if that check fails, then TabMain is started.
 */
public class LoginActivity extends Activity {

	private LoginButton loginButton;
	private UiLifecycleHelper uiHelper;
	private ProgressDialog progressDialog;
	GraphUser user;
	CustomizeDialog customizeDialog;
	/**
	 * Set true only by the offline dialog's OK button; the next connectivity event with a network
	 * then restarts the activity and clears it, so at most one restart follows each confirmation.
	 */
	boolean netOk = false;

	private Session.StatusCallback callback = new Session.StatusCallback() {
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// facebook session lifecycle
		uiHelper = new UiLifecycleHelper(this, callback);
		// The helper must get every lifecycle call below (resume, pause, save state, activity
		// result, destroy) for the Facebook session to track login across them.
		uiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.login_new);
		customizeDialog = new CustomizeDialog(this);
		
		registerReceiver(mConnReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		// ipaddress
		RideGlobal.getInstance().getLocalIpAddress();	
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The spinner cannot be dismissed by the user; only the response handlers below close
			// it.
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);

			loginButton = (LoginButton) findViewById(R.id.login_button);
			loginButton.setVisibility(View.VISIBLE);
			// The button ends hidden and is shown again only when the fetched user is null or the
			// session is not open.
			loginButton.setVisibility(View.INVISIBLE);
			loginButton
			.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
				public void onUserInfoFetched(GraphUser user) {
					// A null user means no one is logged in, so the button is offered instead of
					// starting verification.
					if (user != null) {
						LoginActivity.this.user = user;
						updateUI();
						
					} else {
						loginButton.setVisibility(View.VISIBLE);
					}
				}
			});
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data,
				dialogCallback);
	}

	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall,
				Exception error, Bundle data) {
			Log.d("HelloFacebook", String.format("Error: %s", error.toString()));
		}

		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall,
				Bundle data) {
			Log.d("HelloFacebook", "Success!");
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		try {
			unregisterReceiver(mConnReceiver);
		} catch (Exception e) {
			Log.e("UnRegister Receiver Error", "> " + e.getMessage());
		}
	}

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state == SessionState.OPENED) {
			loginButton.setVisibility(View.INVISIBLE);
		} else {
			loginButton.setVisibility(View.VISIBLE);
		}
		// Once a user has been stored, every session state change runs updateUI again and so
		// starts another verification.
		updateUI();
	}

	private void updateUI() {
		if (user != null) {
			try {
				// If the Graph JSON cannot be read, the login flag, registration id and
				// verification are all skipped and only a stack trace is printed.
				UserInfo.getInstance().readFacebookUser(user.getInnerJSONObject());	
				RideGlobal.getInstance().setLogin(true);
				// A GCM id is requested only while none is stored, so an id already held in Global
				// is kept.
				if (Global.regId.equalsIgnoreCase("")) {
					Global.regId = GCMRegistrar.getRegistrationId(this);

				}
				verifyUser(UserInfo.getInstance());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void verifyUser(final UserInfo userInfo) {
		progressDialog.setMessage("Verifying account...");
		try {
			// A failure to show the spinner is only logged; the request below is still sent.
			progressDialog.show();
		}catch (Exception e) {
			Log.d("progressDialog.show()", "progress dialog showing error");
		}
		ElreRioClient.verifyUser(UserInfo.getInstance().getFbId(),
				new FacebookResponseHandler(userInfo,this));
	}

	/**
	 * Handles the verify reply; because the spinner stays open through onFailure, the registration
	 * handlers are the ones that close it on that path.
	 */
	private final class FacebookResponseHandler extends JsonHttpResponseHandler {
		private final UserInfo userInfo; 
		private final LoginActivity mLoginActivity;

		private FacebookResponseHandler(final UserInfo userInfo,final LoginActivity mLoginActivity) {
			this.userInfo = userInfo;
			this.mLoginActivity=mLoginActivity;
			
		}

		@Override
		public void onFailure(Throwable throwable, JSONObject errorResponse) {
			// Any verification failure, whatever its cause, is treated as an unknown account and
			// leads to registration.
			registerUser(userInfo);
		}

		@Override
		public void onSuccess(JSONObject response) {
			try {
				// A reply readAccountInfo cannot parse leaves the user on this screen with an
				// error dialog instead of opening TabMain.
				UserInfo.getInstance().readAccountInfo(response);
			} catch (JSONException e) {
				progressDialog.dismiss();
				customizeDialog.setTitle("Facebook Login Error");
				customizeDialog.setMessage("Account verification failed!.");
				customizeDialog.show();
				return;
			}
			progressDialog.dismiss();
			startActivity(new Intent(LoginActivity.this, TabMain.class));
			
			// Finishing removes the login screen from the back stack, so pressing back in TabMain
			// does not return here.
			mLoginActivity.finish();
		}
		
   	}


	private void registerUser(final UserInfo userInfo) {
		ElreRioClient.registerUser(userInfo, new JsonHttpResponseHandler() {
			@Override
			public void onFailure(Throwable throwable,
					JSONObject errorResponse) {
				progressDialog.dismiss();
				customizeDialog.setTitle("Facebook Login Error");
				customizeDialog.setMessage("Account registration failed!.");
				customizeDialog.show();
			}

			@Override
			public void onSuccess(JSONObject response) {
				try {
					UserInfo.getInstance().readAccountInfo(response);
				} catch (JSONException e) {
					progressDialog.dismiss();
					customizeDialog.setTitle("Facebook Login Error");
					customizeDialog.setMessage("Account registration failed!.");
					customizeDialog.show();
					return;
				}
				progressDialog.dismiss();
				startActivity(new Intent(LoginActivity.this,TabMain.class));
				finish();
			}
		});
	}

	/**
	 * Without the super call the back key does nothing, so this screen cannot be left by back.
	 */
	@Override
	public void onBackPressed() {

	}

	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean netAvailable = false;
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Any active network counts as available; whether it is actually connected is not
			// checked.
			if (cm.getActiveNetworkInfo() != null) {
				netAvailable = true;
			} else {
				netAvailable = false;
			}

			if (netAvailable) {
				// connection is back after the offline dialog was confirmed: restart the activity
				if (netOk) {
					// Finishing and restarting with the same intent runs onCreate again,
					// rebuilding the Facebook helper and receiver.
					Intent intent2 = getIntent();
					finish();
					startActivity(intent2);
					netOk = false;
				}	
			} else {
				// Hiding the button and clearing netOk keep login blocked until the user confirms
				// the dialog and a network returns.
				loginButton.setVisibility(View.INVISIBLE);
				netOk = false;
				// A new dialog is built for each offline event, so repeated events can stack
				// several dialogs.
				final ConfirmDialog cd = new ConfirmDialog(context, null);
				cd.setTitle("Failed To Process Your Request");
				cd.setMessage("The internet connection appears to be offline.");
				cd.cdpositiveButton.setText("OK");
				cd.cdpositiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {			
						// Still registered from onCreate: registered once more, it would hear each event twice.
						unregisterReceiver(mConnReceiver);
						registerReceiver(mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
						cd.dismiss();
						netOk = true;	
					}
				});
				cd.show();
			}
		}
	};

}
