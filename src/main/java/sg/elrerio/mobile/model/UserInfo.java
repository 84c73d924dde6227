/*
 * Keeps the signed-in user's profile in a lazily created singleton filled from two JSON shapes:
 * readFacebookUser takes a profile with keys id, first_name, last_name, email and birthday, and
 * readAccountInfo takes the server's account reply wrapped in result/info. editProfile sends
 * changed fields to the server through ElreRioClient and, only after a successful reply, copies
 * them into this object via setAccountInformation before passing the reply on. Neither reader
 * clears fields the other one set, so values from both sources coexist.
 */
package sg.elrerio.mobile.model;

import android.graphics.Bitmap;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.network.ElreRioClient;

public class UserInfo {
		
	
	private static UserInfo instance = null;
	
	private String fbId;
	private String userId;
	private String fname;
	private String lname;
	private String email;
	private String birthday;
	private int age_range;
	private int gender;
	private String profession;
	private String interest;
	private int wallet;
	private Bitmap photo;
	
	/**
	 * Creates the object on first call; there is no reset, so fields persist for the life of the
	 * process.
	 */
	public static UserInfo getInstance() {
		if(instance == null) {
			instance = new UserInfo();
	    }

	    return instance;
	}
	
	public void readFacebookUser(JSONObject jsonObject) throws JSONException {
		// id is required: getString throws JSONException when it is absent, leaving every field
		// from an earlier read unchanged; the other keys fall back to "" and birthday to "N/A".
		this.fbId = jsonObject.getString("id");
		this.fname = jsonObject.has("first_name")?jsonObject.getString("first_name"):"";
		this.lname = jsonObject.has("last_name")?jsonObject.getString("last_name"):"";
		this.email = jsonObject.has("email")?jsonObject.getString("email"):"";
		this.birthday = jsonObject.has("birthday")?jsonObject.getString("birthday"):"N/A";
	}
	
	public void readAccountInfo(JSONObject accountInfoJsonObject) throws JSONException {
		boolean result = accountInfoJsonObject.getBoolean("result");
		// When result is false nothing is changed, so older values remain; a missing result key
		// throws JSONException.
		if (result) {
			JSONObject info = accountInfoJsonObject.getJSONObject("info");
			this.userId = info.has("id")?info.getString("id"):"";
			this.fname = info.has("fname")?info.getString("fname"):"";
			this.lname = info.has("lname")?info.getString("lname"):"";
			this.age_range = info.has("age_range")?info.getInt("age_range"):0;
			try {
				// getInt throws when gender is absent or not a number, which the catch turns into
				// 0.
				this.gender = info.getInt("gender");
			} catch (JSONException e) {
				this.gender = 0;
			}
			this.profession = info.has("profession")?info.getString("profession"):"";
			this.wallet = info.has("wallet")?info.getInt("wallet"):0;
		}
	}
	
	public void editProfile(final String fbId, final String firstname, final String lastname, final String prof,
			final int agerange, final String interst, final int gender, final JsonHttpResponseHandler saved) throws ClientProtocolException, IOException {
		ElreRioClient.editProfile(fbId, firstname, lastname, prof, agerange, interst, gender, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject arg0) {
				// Local fields change only after the server confirms, so a failed edit keeps the
				// previous profile.
				setAccountInformation(fbId, firstname, lastname, prof, agerange, interst, gender);
				saved.onSuccess(arg0);
			}
			
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
				Log.d("edit profile", e.getMessage());
				saved.onFailure(e, errorResponse);
			}
		});
		

	}
	
	/**
	 * Updates in-memory fields only, with no request; userId, email, birthday, wallet and photo
	 * keep their values.
	 */
	public void setAccountInformation(final String fbId, final String firstname, final String lastname, 
			final String prof, final int agerange, final String interst, final int gender) {
		this.fname = firstname;
		this.lname = lastname;
		this.age_range = agerange;
		this.gender = gender;
		this.profession = prof;
		this.interest = interst;
	}
	
	public String getFbId() {
		return fbId;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getFname() {
		return fname;
	}

	public String getLname() {
		return lname;
	}

	public String getProfession() {
		return profession;
	}

	public String getInterest() {
		return interest;
	}
	
	public String getEmail() {
		return email;
	}

	public String getBirthday() {
		return birthday;
	}

	public int getAge_range() {
		return age_range;
	}

	public int getGender() {
		return gender;
	}

	public int getWallet() {
		return wallet;
	}
	
	public Bitmap getPhoto() {
		return photo;
	}
	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}
}
