/*
 * Builds and sends the app's server requests as query-string GETs: most methods put their
 * arguments into RequestParams and hand them with the caller's JsonHttpResponseHandler to one
 * shared AsyncHttpClient, returning at once while the reply arrives on the handler.
 * getNotification and getUserProfile instead block on NetworkUtil and parse the reply themselves.
 * Endpoint URLs are BASE_URL_PROD plus a path, or the site root obtained by cutting the last seven
 * characters off BASE_URL_PROD. addRide records the booking time in the static bookingTime and in
 * preferences, and pairing later sends that stored value, so addRide is expected to run first.
 */
package sg.elrerio.mobile.network;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.general.ElrerioApplication;
import sg.elrerio.mobile.model.AccountInfo;
import sg.elrerio.mobile.model.GetNotification;
import sg.elrerio.mobile.model.Global;
import sg.elrerio.mobile.model.UserInfo;

public class ElreRioClient {
	private static final boolean USE_PRODUCTION = true;

	public static final String BASE_URL;
	/**
	 * Read once at class load from the elrerio.server system property, falling back to the
	 * built-in address; every request method builds its URL from this value.
	 */
	private static final String BASE_URL_PROD = System.getProperty("elrerio.server", "https://www.carpool-service.example/mobile");
	private static final String BASE_URL_DEV = "https://staging.carpool-service.example/mobile";
	/**
	 * Written by addRide as "yyyy-MM-dd HH:mm:ss" text and read by pairing; null until addRide has
	 * run in this process.
	 */
	public static String bookingTime;

	/**
	 * One client instance is shared by every asynchronous call, so its settings apply to all
	 * requests.
	 */
	private static final AsyncHttpClient mClient = new AsyncHttpClient();

	static {
		BASE_URL = USE_PRODUCTION ? BASE_URL_PROD :  BASE_URL_DEV;
	}
	
	public static void verifyUser(String fbId, JsonHttpResponseHandler handler){
		
		
		// Sends the user's id together with Global.regId as devtoken to the base URL itself, with
		// no path appended.
		RequestParams params = new RequestParams();
		params.put("fb_id", fbId);
		params.put("devtoken", Global.regId);
		
		mClient.get(BASE_URL_PROD, params, handler);
		Log.d("verifyUser", BASE_URL_PROD + "?" + params.toString());
	}
	
	
	/**
	 * Sends the same fb_id and devtoken query to the same base URL as verifyUser; the supplied
	 * handler decides how the reply is read.
	 */
	public static void getWallet(String fbID, JsonHttpResponseHandler handler){
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		params.put("devtoken", Global.regId);
		
		mClient.get(BASE_URL_PROD, params, handler);
		Log.d("getWallet", BASE_URL_PROD + "?" + params.toString());
	}
	
	public static void sendCoordinates(String userId, double latitude,double longitude){
		
		// strip the trailing "/mobile" to reach the site root
		String SEND_COORDINATES_URL = BASE_URL_PROD.substring(0, BASE_URL_PROD.length() - 7) + "/coordinate.php";
		
		RequestParams params = new RequestParams();
		// Packs all three values into one comma-separated content parameter, e.g. user 42 at 1.5,
		// 103.8 gives content=42,1.5,103.8; the doubles use Double.toString, not getDecVal.
		params.put("content", userId+","+latitude+","+longitude);

		// The reply goes to a fresh handler with no overrides, so the result is not reported to
		// the caller.
		mClient.get(SEND_COORDINATES_URL, params, new JsonHttpResponseHandler());
		Log.d("sendCoordinates", SEND_COORDINATES_URL + "?" + params.toString());
	}
	
	public static void getCoordinates(String userId, JsonHttpResponseHandler handler){

		// substring drops the last seven characters whatever they are, so an elrerio.server value
		// must end in a seven-character segment such as /mobile for this to reach the root, and
		// one shorter than seven characters throws StringIndexOutOfBoundsException.
		String GET_COORDINATES_URL = BASE_URL_PROD.substring(0, BASE_URL_PROD.length() - 7) + "/coordinate.php";

		RequestParams params = new RequestParams();
		// Sends only the id in content, whereas sendCoordinates appends latitude and longitude.
		params.put("content", userId);

		mClient.get(GET_COORDINATES_URL, params, handler);
		Log.d("getCoordinates", GET_COORDINATES_URL + "?" + params.toString());
	}
	
	public static void registerUser(UserInfo userInfo, JsonHttpResponseHandler handler){
		
		String REGISTER_USER_URL = BASE_URL_PROD + "/adduser";
		RequestParams params = new RequestParams();
		// Values come from the UserInfo singleton, so readFacebookUser must already have filled
		// it; birthday is "N/A" when that profile lacked one.
		params.put("fb_id", UserInfo.getInstance().getFbId());
		params.put("bday", UserInfo.getInstance().getBirthday());
		params.put("fname", UserInfo.getInstance().getFname());
		params.put("lname", UserInfo.getInstance().getLname());
		params.put("email", UserInfo.getInstance().getEmail());
		
		mClient.get(REGISTER_USER_URL, params, handler);
		Log.d("registerUser", REGISTER_USER_URL + "?" + params.toString());
	}
	
	public static void geocodeCoordinates(double latitude, double longitude , JsonHttpResponseHandler handler){
		String GEOCODE_COORDINATES_URL = BASE_URL_PROD + "/geolocator";
		RequestParams params = new RequestParams();
		// Both coordinates pass through getDecVal, giving seven decimals with a dot, e.g. 1.3 and
		// 103.8 become 1.3000000,103.8000000.
		params.put("lat_lng", getDecVal(latitude) + "," + getDecVal(longitude) );
		
		mClient.get(GEOCODE_COORDINATES_URL,params,handler);
		Log.d("geocodeCoordinates", GEOCODE_COORDINATES_URL + "?" + params.toString());
	}
	
	public static void addRide(String fbID, double srcLat, double srcLong, String srcAddress, double dstLat, double dstLong,
			String dstAddress,int minuteOffset, JsonHttpResponseHandler handler) {
		String ADDRIDE_URL = BASE_URL_PROD + "/addride";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		params.put("start", getDecVal(srcLat) + "," + getDecVal(srcLong));
		params.put("start_add", srcAddress);
		params.put("dest",getDecVal(dstLat) + "," + getDecVal(dstLong) );
		params.put("dest_add", dstAddress);
		// SimpleDateFormat uses the device's default time zone here.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		// Date normalises overflowing minutes, e.g. 10:50 with an offset of 20 becomes 11:10, and
		// a negative offset moves the time back.
		date.setMinutes(date.getMinutes() + minuteOffset);
		// Stored in the static field so a later pairing call sends the same dt string.
		bookingTime = df.format(date);
		params.put("dt", bookingTime);
		// Also saves the booking instant as epoch milliseconds under booking_time; commit writes
		// synchronously before the request is queued.
		ElrerioApplication.editPreferences().putLong("booking_time", date.getTime()).commit();

		Log.d("addRide", ADDRIDE_URL + "?" + params.toString());
		mClient.get(ADDRIDE_URL, params, handler);
	}

	public static void cancelRide(String fbID, JsonHttpResponseHandler handler){
		String CANCELRIDE_URL = BASE_URL_PROD + "/cancelride";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		
		mClient.get(CANCELRIDE_URL, params, handler);
		Log.d("cancelRide", CANCELRIDE_URL + "?" + params.toString());
	}
	
	public static void geosearch(double latitude, double longitude,String keyword, JsonHttpResponseHandler handler){
		
		String GEOSEARCH_URL = BASE_URL_PROD + "/geosearch";
		RequestParams params = new RequestParams();
		params.put("lat_lng",getDecVal(latitude)+","+getDecVal(longitude));
		params.put("keyword", keyword);
		
		mClient.get(GEOSEARCH_URL, params, handler);
		Log.d("geosearch", GEOSEARCH_URL + "?" + params.toString());
	}

	public static void pairing(String fbID, double srcLat, double srcLong, double dstLat, double dstLong,
			int minuteOffset, JsonHttpResponseHandler handler) {
		String PAIRING_URL = BASE_URL_PROD + "/pairing";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		params.put("start", getDecVal(srcLat) + "," + getDecVal(srcLong));
		params.put("dest", getDecVal(dstLat) + "," + getDecVal(dstLong) );
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		// currentdt comes from this fresh time, now plus minuteOffset, not from the booking.
		date.setMinutes(date.getMinutes() + minuteOffset);

		// dt is the string the last addRide stored, or null if none ran.
		params.put("dt", bookingTime);
		params.put("currentdt", df.format(date));

		Log.d("pairing", PAIRING_URL + "?" + params.toString());
		mClient.get(PAIRING_URL, params, handler);
	}
	
	public static GetNotification getNotification(String fbID) throws ClientProtocolException, IOException, JSONException{
		// %f is a literal placeholder swapped for the id by String.replace, not a format
		// specifier.
		String NOTIFICATION_URL = BASE_URL_PROD + "/getnotification" + "?fb_id=%f";
		GetNotification getNotification = null;
		
		// Runs synchronously on the calling thread through the shared NetworkUtil and blocks until
		// the server answers.
		HttpResponse response = ElrerioApplication.networkUtil.doGet(NOTIFICATION_URL.replace("%f", fbID));
		// Any status other than 200 returns null, so callers must check for null as well as
		// catching the declared exceptions.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			String content = EntityUtils.toString(response.getEntity());
			Log.d("response", content);
			JSONObject getNotificationJsonObject = new JSONObject(content);
			getNotification = new GetNotification(getNotificationJsonObject);
		}
		Log.d("getNotification", NOTIFICATION_URL);
		return getNotification;
	}
	
	public static AccountInfo getUserProfile(String userId) throws ClientProtocolException, IOException, JSONException{
		String USER_PROFILE_URL = BASE_URL_PROD + "/userprofile" + "?user_id=%u";
		AccountInfo accountInfo = null;
		
		// ""+userId turns a null id into the text "null" in the query.
		HttpResponse response = ElrerioApplication.networkUtil.doGet(USER_PROFILE_URL.replace("%u", ""+userId));
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			JSONObject getUserProfileJsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
			// The profile sits two levels down, under item then info; a missing level throws
			// JSONException.
			getUserProfileJsonObject = getUserProfileJsonObject.getJSONObject("item");
			getUserProfileJsonObject = getUserProfileJsonObject.getJSONObject("info");
			accountInfo = new AccountInfo(getUserProfileJsonObject);
		}
		Log.d("getUserProfile", USER_PROFILE_URL);
		return accountInfo;
	}
	
	public static void editProfile(final String fbId, final String firstname, final String lastname, final String prof,
			final int agerange, final String interst, final int gender, JsonHttpResponseHandler handler) 
					throws UnsupportedEncodingException {

		

		String EDITPROFILE_URL = BASE_URL_PROD + "/editprofile";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbId);
		// First and last name are encoded separately before joining, so a comma inside a name
		// becomes %2C and the single raw comma marks the split, e.g. "Ann, Jo" and "Lee" give
		// Ann%2C+Jo,Lee.
		params.put("name", URLEncoder.encode(firstname, "UTF-8") + "," + URLEncoder.encode(lastname, "UTF-8"));
		params.put("prof", URLEncoder.encode(prof, "UTF-8"));
		params.put("int", URLEncoder.encode(interst, "UTF-8"));
		params.put("age_range", String.valueOf(agerange));
		params.put("gender", String.valueOf(gender));

		mClient.get(EDITPROFILE_URL, params, handler);
		Log.d("editProfile", EDITPROFILE_URL + "?" + params.toString());
	}
	
	public static void requestToMatch(String fbID, String pairID, String rideID,
			JsonHttpResponseHandler handler) {
		String REQUESTPAIR_URL = BASE_URL_PROD + "/requestpair";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		params.put("pair_id", pairID);
		params.put("ride_id", rideID);

		mClient.get(REQUESTPAIR_URL, params, handler);
		Log.d("requestToMatch", REQUESTPAIR_URL + "?" + params.toString());
	}

	public static void cancelRequestpair(String fbID,
			JsonHttpResponseHandler handler) {
		String CANCELREQUESTPAIR_URL = BASE_URL_PROD + "/cancelrequestpair";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);

		mClient.get(CANCELREQUESTPAIR_URL, params, handler);
		Log.d("cancelRequestpair", CANCELREQUESTPAIR_URL + "?" + params.toString());
	}

	public static void cancelPair(String fbID, String pairID, String rideID,
			JsonHttpResponseHandler handler) {
		String CANCELPAIR_URL = BASE_URL_PROD + "/cancelpair";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		params.put("pair_id", pairID);
		params.put("ride_id", rideID);

		mClient.get(CANCELPAIR_URL, params, handler);
		Log.d("cancelPair", CANCELPAIR_URL + "?" + params.toString());
	}

	public static void acceptPair(String fbID, String pairID, String rideID,
			JsonHttpResponseHandler handler) {
		String ACCEPTPAIR_URL = BASE_URL_PROD + "/acceptpair";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		params.put("pair_id", pairID);
		params.put("ride_id", rideID);

		mClient.get(ACCEPTPAIR_URL, params, handler);
		Log.d("acceptPair", ACCEPTPAIR_URL + "?" + params.toString());
	}

	public static void finishRide(String fbID, String rideID,
			JsonHttpResponseHandler handler) {
		String FINISHRIDEPAIR_URL = BASE_URL_PROD + "/finishRide";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		params.put("ride_id", rideID);

		mClient.get(FINISHRIDEPAIR_URL, params, handler);
		Log.d("finishRide", FINISHRIDEPAIR_URL + "?" + params.toString());
	}

	public static void addRating(String fbID, String userID, float rating,
			String comment, JsonHttpResponseHandler handler) {
		String ADDRATING_URL = BASE_URL_PROD + "/addRating";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		params.put("user_id", userID);
		// Sent with one decimal, rounding half up, e.g. 4.25f gives 4.3.
		params.put("rating", String.format("%.1f", rating));
		params.put("comment", comment);

		mClient.get(ADDRATING_URL, params, handler);
		Log.d("addRating", ADDRATING_URL + "?" + params.toString());
	}
	
	public static void chat(String fbID, String rideID,
			JsonHttpResponseHandler handler) {
		// Chat endpoints sit under the root obtained by dropping the last seven characters of
		// BASE_URL_PROD, not under the base path itself.
		String CHAT_URL = BASE_URL_PROD.substring(0, BASE_URL_PROD.length() - 7) + "/chat";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		params.put("ride_id", rideID);

		mClient.get(CHAT_URL, params, handler);
		Log.d("chat", CHAT_URL + "?" + params.toString());
	}
	
	public static void sendMessage(String fbID, String rideID, String message,
			JsonHttpResponseHandler handler) {
		// send_message is a sub-path of the same root-level chat URL.
		String CHAT_URL = BASE_URL_PROD.substring(0, BASE_URL_PROD.length() - 7) + "/chat" + "/send_message";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		params.put("ride_id", rideID);
		params.put("message", message);

		mClient.get(CHAT_URL, params, handler);
		Log.d("sendMessage", CHAT_URL + "?" + params.toString());
	}

	public static void rideList(String fbID, JsonHttpResponseHandler handler) {
		String RIDELIST_URL = BASE_URL_PROD + "/ridelist";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);

		mClient.get(RIDELIST_URL, params, handler);
		Log.d("rideList", RIDELIST_URL + "?" + params.toString());
	}
	
	public static void saveTaxiStatus(String fbID,int status,JsonHttpResponseHandler handler){
		String ADD_TAXI_STATUS_URL = BASE_URL_PROD+"/addTaxiStatus";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		// Concatenation with "" sends the int as decimal text, e.g. 3 becomes "3".
		params.put("taxi_status", ""+status);

		mClient.get(ADD_TAXI_STATUS_URL, params, handler);
		Log.d("saveTaxiStatus", ADD_TAXI_STATUS_URL + "?" + params.toString());
	
	}
	
	public static void deleteTaxiStatus(String fbID,JsonHttpResponseHandler handler){
		String DELETE_TAXI_STATUS_URL = BASE_URL_PROD+"/deleteTaxiStatus";
		RequestParams params = new RequestParams();
		params.put("fb_id", fbID);
		

		mClient.get(DELETE_TAXI_STATUS_URL, params, handler);
		Log.d("deleteTaxiStatus", DELETE_TAXI_STATUS_URL + "?" + params.toString());
	}


	// formats with 7 decimals and turns a locale comma separator into a dot
	static String getDecVal(double value){
		// For example 1.35 in a locale with a comma separator formats as "1,3500000", splits into
		// two parts and is rejoined as "1.3500000"; in a dot locale there is no comma, so the
		// value is formatted again unchanged.
		String[] v = String.format("%.7f", value).split(",");
		// Negative values keep their sign in the first part, e.g. -6,2000000 gives -6.2000000.
		return v.length > 1 ? v[0] + "." + v[1] :  String.format("%.7f", value);
	}
}
