/*
 * Holds one user's profile as read from a server JSON object, and sends profile edits back to the
 * server. The constructor fills every field and falls back to defaults for absent keys.
 * editProfile fills a URL template, sends it as a GET through NetworkUtil, and copies the new
 * values into the object only when the server answers 200. A public static field can hold one
 * shared instance.
 */
package sg.elrerio.mobile.model;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.network.NetworkUtil;

public class AccountInfo {
	
	private String	id;
	private String	fname;
	private String	lname;
	int							age_range;
	int							gender;
	private String	profession;
	int							wallet;
	private String	interest;
	
	/**
	 * A single shared account slot; the code shown here never assigns it, so it stays null until
	 * other code sets it.
	 */
	public static AccountInfo							currentAccount;
	
	/**
	 * An absent key falls back to "" for text or 0 for numbers. A key that is present but has the
	 * wrong type makes getString or getInt throw JSONException.
	 */
	public AccountInfo(JSONObject accountInfoJsonObject) throws JSONException {
		this.id = accountInfoJsonObject.has("id") ? accountInfoJsonObject.getString("id") : "";
		this.fname = accountInfoJsonObject.has("fname") ? accountInfoJsonObject.getString("fname") : "";
		this.lname = accountInfoJsonObject.has("lname") ? accountInfoJsonObject.getString("lname") : "";
		this.age_range = accountInfoJsonObject.has("age_range") ? accountInfoJsonObject.getInt("age_range") : 0;
		this.gender = accountInfoJsonObject.has("gender") ? accountInfoJsonObject.getInt("gender") : 0;
		this.profession = accountInfoJsonObject.has("profession") ? accountInfoJsonObject.getString("profession") : "";
		this.wallet = accountInfoJsonObject.has("wallet") ? accountInfoJsonObject.getInt("wallet") : 0;
		this.interest = accountInfoJsonObject.has("interest") ? accountInfoJsonObject.getString("interest") : "";
	}
	
	/**
	 * The upper-case tokens are placeholders that editProfile replaces one by one. The server base
	 * is read from Global once, when the class loads.
	 */
	private static final String		EDIT_URL = Global.getElreRioServer()+ "/mobile/editprofile?fb_id=FACEBOOK_ID&name=FIRST_NAME,LAST_NAME&prof=PROFESSION&int=INTEREST&age_range=AGERANGE&gender=GEN";
	
	/**
	 * Any reply other than 200 returns normally and leaves every field as it was. The id and
	 * wallet are never changed by an edit.
	 */
	public void editProfile(String fbId, String firstname, String lastname, String prof, int agerange, String interst, int gender) throws ClientProtocolException, IOException {
		NetworkUtil networkUtil = new NetworkUtil();
		// User text is URL-encoded so spaces, '&' or ',' cannot break the query. For example, "Ann
		// Lee" becomes "Ann+Lee". Each token is matched with its "key=" (or the ',' before it),
		// which encoded text never holds, so the text already put in is left as it is.
		String url = EDIT_URL.replace("fb_id=FACEBOOK_ID", "fb_id=" + encodeParam(fbId));
		url = url.replace("name=FIRST_NAME", "name=" + encodeParam(firstname));
		url = url.replace(",LAST_NAME", "," + encodeParam(lastname));
		url = url.replace("prof=PROFESSION", "prof=" + encodeParam(prof));
		url = url.replace("int=INTEREST", "int=" + encodeParam(interst));
		// The int values go in as their decimal text, which needs no encoding.
		url = url.replace("age_range=AGERANGE", "age_range=" + agerange);
		url = url.replace("gender=GEN", "gender=" + gender);
		HttpResponse response = networkUtil.doGet(url);
		if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
			this.fname = firstname;
			this.lname = lastname;
			this.age_range = agerange;
			this.gender = gender;
			this.profession = prof;
			this.interest = interst;
		}
		response.getEntity().consumeContent(); // frees the shared client's one connection for the next request
	}
	
	/**
	 * URLEncoder's UnsupportedEncodingException is a subclass of IOException, so declaring
	 * IOException covers it.
	 */
	private static String encodeParam(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}
	
	public String getId() {
		return this.id;
	}
	
	public String getFname() {
		return this.fname;
	}
	
	public String getLname() {
		return this.lname;
	}
	
	public int getAgeRange() {
		return this.age_range;
	}
	
	public int getGender() {
		return this.gender;
	}
	
	public String getProfession() {
		return this.profession;
	}
	
	public int getWallet() {
		return this.wallet;
	}
	
	public String getInterest() {
		return this.interest;
	}
}
