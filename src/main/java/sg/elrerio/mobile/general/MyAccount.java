/*
 * Shows the signed-in user's profile and runs the Facebook login and logout flow. Login works like
 * this: onClickLogin opens a Facebook session, and SessionStatusCallback then calls updateView,
 * which fetches the Graph user, saves the access token and calls verifyUser. The server's answer
 * goes to FacebookResponseHandler, which fills UserInfo and switches to the logged-in layout. The
 * UserInfo and RideGlobal singletons hold the shared state, and one progress dialog spans all
 * these steps. Logout goes through showPopUp, which only offers it when there is no paired ride
 * and no pending or confirmed taxi booking.
 */
package sg.elrerio.mobile.general;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.TaxiAPI;
import sg.elrerio.mobile.model.TaxiGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

public class MyAccount extends Fragment {
	private SharedPreferences mPrefs;
	/**
	 * Indexed by UserInfo's age range in onResume, so every stored age-range value must be a valid
	 * index into the age_ranges resource array.
	 */
	private static String[] AGE_RANGE;
	Button edit_profile,login,connected,find_a_ride;
	TextView name,age_range,profession,credits;
	ImageView photo;
	/**
	 * content holds the logged-in profile and content1 the logged-out view; onLoginView and
	 * onLogoutView keep exactly one of them visible.
	 */
	RelativeLayout content,content1;
	CustomizeDialog customizeDialog ;
	/**
	 * Shared across the login steps: onClickLogin shows it, the session callback dismisses it,
	 * verifyUser shows it again and the server response handler dismisses it.
	 */
	ProgressDialog progressDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_account, container,false);
		customizeDialog = new CustomizeDialog(getActivity());
		progressDialog  = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		AGE_RANGE = MyAccount.this.getResources().getStringArray(R.array.age_ranges);
		// updateView stores the Facebook access token under "access_token" in these
		// activity-private preferences.
		mPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		name = (TextView)view.findViewById(R.id.tv_name);
		age_range = (TextView)view.findViewById(R.id.tv_age_range);
		profession = (TextView)view.findViewById(R.id.tv_profession);
		connected = (Button)view.findViewById(R.id.btn_connected);
		photo = (ImageView)view.findViewById(R.id.iv_my_profile_pic);
		credits = (TextView)view.findViewById(R.id.tv_credits);
		content = (RelativeLayout)view.findViewById(R.id.layout_content);
		// The fragment starts in the logged-in layout; only onLogoutView switches to content1.
		content.setVisibility(View.VISIBLE);
		content1 = (RelativeLayout)view.findViewById(R.id.layout_content1);
		content1.setVisibility(View.INVISIBLE);
		find_a_ride = (Button)view.findViewById(R.id.btn_find_a_ride);
		find_a_ride.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				TabMain.mTabHost.setCurrentTab(0);
			}
		});
		connected.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				showPopUp();
			}
		});
		edit_profile = (Button)view.findViewById(R.id.btn_edit_profile);
		edit_profile.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Puts the edit screen in the tab_4 container and adds it to the back stack, so
				// Back returns here and onResume reloads the edited fields.
				Fragment newFragment = new EditProfileActivity();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.tab_4, newFragment);
				transaction.addToBackStack("aa");
				transaction.commit();
			}});

		login = (Button)view.findViewById(R.id.btn_login);
		login.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				onClickLogin();
			}});

		return view;
	}


	/**
	 * The myUserInfo argument is not read; the Facebook id comes from the UserInfo singleton. The
	 * result arrives in FacebookResponseHandler, which dismisses the dialog.
	 */
	private void verifyUser(UserInfo myUserInfo){
		progressDialog.setMessage("Verifying account...");
		try{
			// If showing the dialog fails, the error is only logged and the verification request
			// is still sent.
			progressDialog.show();
		}catch (Exception e)
		{
			Log.d("progressDialog.show()","Progress dialog showing error.");
		}
		ElreRioClient.verifyUser(UserInfo.getInstance().getFbId(),new FacebookResponseHandler());
	}


	//// shows the logged-out layout
	public void onLogoutView(){
		content.setVisibility(View.INVISIBLE);
		content1.setVisibility(View.VISIBLE);
		RideGlobal.getInstance().setLogin(false);
	}
	//// shows the logged-in layout once the account is verified
	public void onLoginView(){
		RideGlobal.getInstance().setLogin(true);
		content.setVisibility(View.VISIBLE);
		content1.setVisibility(View.INVISIBLE);
	}
	//// method for showing pop of logout
	private  void showPopUp() {
		final ConfirmDialog cd = new ConfirmDialog(getActivity());
		cd.setButtonsContents("Logout", "No");
		cd.setContents("Log Out", "Do you wish to logout "+UserInfo.getInstance().getFname());
		cd.cdpositiveButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The layout switches at once, before the Facebook session is closed.
				onLogoutView();
				onClickLogout();
				cd.dismiss();
			}
		});
		cd.cdnegativeButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				cd.dismiss();
			}
		});
		// Three outcomes. With pair status 0 and taxi status neither PENDING nor CONFIRM, the
		// logout confirmation appears. With any non-zero pair status, the user is asked to end the
		// ride first; this is checked before the taxi status, so it wins when both apply.
		// Otherwise a PENDING or CONFIRM booking shows the cancel notice.
		if(RideGlobal.getInstance().getPairStatus() == 0 && (TaxiGlobal.getInstance().getTaxiApiStatus()!=TaxiAPI.PENDING && TaxiGlobal.getInstance().getTaxiApiStatus()!=TaxiAPI.CONFIRM) )
			cd.show();
		else if(RideGlobal.getInstance().getPairStatus() != 0){
			final ConfirmDialog cds = new ConfirmDialog(getActivity(),null);
			cds.setContents("Log Out", "Please end your ride before log out.");
			cds.cdpositiveButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					cds.dismiss();
				}
			});
			cds.show();
		}
		else if(TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.PENDING || TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.CONFIRM)
		{
			final ConfirmDialog cds = new ConfirmDialog(getActivity(),null);
			cds.setContents("Log Out", "Please cancel your taxi booking process before log out.");
			cds.cdpositiveButton.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					cds.dismiss();
					// After the notice is dismissed, the host switches to tab index 2.
					TabMain.mTabHost.setCurrentTab(2);
				}
			});
			cds.show();
		}
	}

	@Override
	public void onResume(){
		// Runs on every return to this fragment, for example back from the edit screen, so all
		// fields are rebuilt from UserInfo each time.
		String firstname = UserInfo.getInstance().getFname();
		name.setText(formatSpaces(firstname) + " " + formatSpaces(UserInfo.getInstance().getLname()));
		String a_range = AGE_RANGE[UserInfo.getInstance().getAge_range()];
		// Only the exact entry "Not Specified" is reworded; every other age-range label is shown
		// as it is.
		a_range = (a_range.equals("Not Specified"))?"Age Not Specified":a_range;
		age_range.setText(a_range);
		String prof = formatSpaces(UserInfo.getInstance().getProfession());
		// An empty profession, after '+' is replaced, shows a placeholder.
		prof = ("".equals(prof))?"Profession Not Specified":prof;
		profession.setText(prof);
		credits.setText(String.valueOf(UserInfo.getInstance().getWallet()));
		connected.setText("Connected As "+ formatSpaces(firstname));
		try {
			// Each resume starts a new photo download.
			showPhoto();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onResume();
		Log.d("MyAccount","resume");
	}

	/**
	 * Replaces every '+' with a space, so "Mary+Ann" becomes "Mary Ann". The input must not be
	 * null, because contains is called on it.
	 */
	private String formatSpaces(String string_to_format){
		if(string_to_format.contains("+"))
			string_to_format = string_to_format.replace("+", " ");
		return string_to_format;
	}

	public void showPhoto() throws IOException
	{	
		getFbPhoto ts =  new getFbPhoto();
		// The "" argument is passed but doInBackground never reads its params.
		ts.execute("");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.d("MyAccount","pause");
	}
	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the Facebook login activity's result to the active session so it can finish
		// opening and fire statusCallback; an active session must exist here.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Writes the active session into the saved state bundle.
		Session.saveSession(session, outState);
	}

	/**
	 * Asks the Graph API for the "me" user asynchronously. If no user comes back, nothing happens.
	 * On a user, it fills UserInfo, saves the token, marks login and starts server verification; a
	 * JSON error only prints a stack trace.
	 */
	private void updateView() {
		final Session session = Session.getActiveSession();
		Request.executeMeRequestAsync(session,
				new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (user != null) {
					// If the response is successful
					try {
						UserInfo.getInstance().readFacebookUser(user.getInnerJSONObject());
						SharedPreferences.Editor editor = mPrefs.edit();
						editor.putString("access_token", session.getAccessToken());
						// commit writes synchronously, so the token is stored before verification
						// starts.
						editor.commit();
						RideGlobal.getInstance().setLogin(true);
						verifyUser(UserInfo.getInstance());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	/**
	 * A session that is neither opened nor closed is opened with this fragment, so the login
	 * activity's result returns to onActivityResult. Otherwise openActiveSession creates and opens
	 * a new session and may show login UI (true). Both paths report to statusCallback.
	 */
	private void onClickLogin() {
		progressDialog.setMessage("Please wait...");
		progressDialog.show();
		Session session = Session.getActiveSession();
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this)
			.setCallback(statusCallback));
		} else {
			Session.openActiveSession(getActivity(), this, true, statusCallback);
		}
	}

	private void onClickLogout() {
		Session session = Session.getActiveSession();
		// Only an open or opening session is closed; its cached token is cleared as well.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Fires on every session state change, including the close during logout, and each time it
	 * calls updateView. updateView only continues if a Graph user comes back.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateView();
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}
	}

	/**
	 * A single callback instance, created with the fragment, is shared by both open paths in
	 * onClickLogin.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private final class FacebookResponseHandler extends JsonHttpResponseHandler{

		@Override
		public void onFailure(Throwable arg0, JSONObject arg1) {
			// A failure with a JSON body is routed to the String overload so both kinds show the
			// same server error dialog.
			onFailure(arg0, (String) null);
		}

		@Override
		public void onFailure(Throwable arg0, String arg1) {
			if(progressDialog.isShowing())
				progressDialog.dismiss();
			customizeDialog.setTitle("Server Error");
			customizeDialog.setMessage("Server is not responding, please try again later.");
			customizeDialog.show();
		}

		@Override
		public void onSuccess(JSONObject resp) {
			try {
				// If account parsing throws, the error dialog is shown, login is set back to
				// false, the progress dialog is dismissed and the method returns before the
				// logged-in layout appears.
				UserInfo.getInstance().readAccountInfo(resp);
				onLoginView();
			} catch (JSONException e) {
				customizeDialog.setTitle("Facebook Login Error");
				customizeDialog.setMessage("Account verification failed!.");
				customizeDialog.show();
				RideGlobal.getInstance().setLogin(false);
				progressDialog.dismiss();
				return;
			}
			if(progressDialog.isShowing())
				progressDialog.dismiss();
		}

	}

	/**
	 * Downloads the user's large Facebook profile picture on a background thread and returns null
	 * on an I/O error or undecodable data. onPostExecute runs on the UI thread and stores the
	 * bitmap in UserInfo as well as showing it, so a null result clears the image.
	 */
	private class getFbPhoto extends AsyncTask<String, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap img = null;
			String temp = "http://graph.facebook.com/" + UserInfo.getInstance().getFbId() + "/picture?type=large";
			try {	    
				URL imgValue = new URL(temp);	   
				InputStream in = imgValue.openConnection().getInputStream();
				img = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return img;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			UserInfo.getInstance().setPhoto(result);
			photo.setImageBitmap(result);
		}

	} 

}
