package sg.elrerio.mobile.model;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One pairing candidate parsed from JSON. The wallet field is never assigned here, so it keeps its
 * default 0.
 */
public class MatchResult {
	
	int																	wallet;
	int																	age_range;
	double															rating;
	int																	taxiStatus;
	private String													fromAddress;
	private String													destAddress;
	private String													fname;
	private String													lname;
	private String													userId;
	private String													rideId;
	private String													gender;
	private String													photo;
	private String													fbID;
	private String													profession;
	private String													arrivalTime;
	private String													arrivalDate;
	private String													pairId;
	GeoPoint																dest;
	GeoPoint																from;
	
	/**
	 * Returned with its upper-case tokens intact; any caller must substitute them itself.
	 */
	private static final String							PAIRING_URL	= Global.getElreRioServer() + "/mobile/pairing?fb_id=FACEBOOK_ID&start=SLAT,SLONG&dest=DLAT,DLONG&dt=DATETIME";
	
	/**
	 * Static and shared app-wide; null until something assigns it.
	 */
	public static MatchResult								mResults;
	
	public MatchResult(JSONObject accountInfoJsonObject) throws JSONException {
		this.rideId = accountInfoJsonObject.has("ride_id") ? accountInfoJsonObject.getString("ride_id") : "";
		this.userId = accountInfoJsonObject.has("user_id") ? accountInfoJsonObject.getString("user_id") : "";
		Log.d("userId", userId);
		// The key is "pair_Id" with a capital I, unlike the other snake_case keys.
		this.pairId = accountInfoJsonObject.has("pair_Id") ? accountInfoJsonObject.getString("pair_Id") : "";
		this.fbID = accountInfoJsonObject.has("fb_id") ? accountInfoJsonObject.getString("fb_id") : "";
		
		this.fname = accountInfoJsonObject.has("fname") ? accountInfoJsonObject.getString("fname") : "";
		this.lname = accountInfoJsonObject.has("lname") ? accountInfoJsonObject.getString("lname") : "";
		this.fromAddress = accountInfoJsonObject.has("from_address") ? accountInfoJsonObject.getString("from_address") : "";
		this.destAddress = accountInfoJsonObject.has("dest_address") ? accountInfoJsonObject.getString("dest_address") : "";
		this.age_range = accountInfoJsonObject.has("age_range") ? accountInfoJsonObject.getInt("age_range") : 0;
		// Both a missing profession and an empty one become "Not-Specified".
		this.profession = accountInfoJsonObject.has("profession") ? (accountInfoJsonObject.getString("profession").length() != 0 ? accountInfoJsonObject
				.getString("profession") : "Not-Specified") : "Not-Specified";
		// Gender is kept as a string here, defaulting to "0". AccountInfo keeps it as an int
		// instead.
		this.gender = accountInfoJsonObject.has("gender") ? accountInfoJsonObject.getString("gender") : "0";
		
		// The arrival time and date sit two levels down, under arrival_time.arrival.
		JSONObject arrivalTimeJsonObject = accountInfoJsonObject.has("arrival_time") ? accountInfoJsonObject.getJSONObject("arrival_time") : new JSONObject();
		JSONObject arrivalJsonObject = arrivalTimeJsonObject.has("arrival") ? arrivalTimeJsonObject.getJSONObject("arrival") : new JSONObject();
		this.arrivalTime = arrivalJsonObject.has("time") ? arrivalJsonObject.getString("time") : "";
		this.arrivalDate = arrivalJsonObject.has("date") ? arrivalJsonObject.getString("date") : "";
		this.rating = accountInfoJsonObject.has("rating") ? accountInfoJsonObject.getDouble("rating") : 0.00;
		this.photo = accountInfoJsonObject.has("photo") ? accountInfoJsonObject.getString("photo") : "";
		this.taxiStatus = accountInfoJsonObject.has("taxi_status") ? accountInfoJsonObject.getInt("taxi_status") : 0;
		// "lat,lng" is scaled to microdegrees. For example, "1.3,103.8" gives 1300000 and
		// 103800000. When the key is absent, dest stays null.
		if(accountInfoJsonObject.has("dest")){
			String destString = accountInfoJsonObject.getString("dest");		
			String[] destStringTrunc = destString.split(",");
			int dstlatitude = (int) (Double.parseDouble(destStringTrunc[0]) * 1E6);
    		int dstlongitude = (int) (Double.parseDouble(destStringTrunc[1]) * 1E6);
    		dest = new GeoPoint(dstlatitude, dstlongitude);
		} 
    	// Same conversion as for dest; without the key, from stays null.
    	if(accountInfoJsonObject.has("from")) {
    		String fromString = accountInfoJsonObject.getString("from");
			String[] fromStringTrunc = fromString.split(","); 
			int srclatitude = (int) (Double.parseDouble(fromStringTrunc[0]) * 1E6);
    		int srclongitude = (int) (Double.parseDouble(fromStringTrunc[1]) * 1E6);
    		from = new GeoPoint(srclatitude, srclongitude);
    	}	
		
	}
	
	public String getUserId() {
		return userId;
	}
	
	public String getPairId(){
		return pairId;
	}
	
	public String getFbID(){
		return fbID;
	}
	
	public String getRideId() {
		return rideId;
	}
	
	public String getFname() {
		return fname;
	}
	
	public String getLname() {
		return lname;
	}
	
	public String getFromAddress() {
		return fromAddress;
	}
	
	public String getDestAddress() {
		return destAddress;
	}
	
	public String getProfession() {
		return profession;
	}
	
	public String getPhoto() {
		return photo;
	}
	
	public String getArrivalTime(){
		return arrivalTime;
	}
	
	public String getArrivalDate() {
		return arrivalDate;
	}
	
	public int getAge_range() {
		return age_range;
	}
	
	public String getGender() {
		return gender;
	}
	
	public int getWallet() {
		return wallet;
	}
	
	/**
	 * Returns the raw taxi_status int, which defaults to 0.
	 */
	public int taxiStatus() {
		return taxiStatus;
	}
	
	public double getRating() {
		return rating;
	}
	
	public GeoPoint getDest() {
		return dest;
	}
	
	public GeoPoint getFrom() {
		return from;
	}
	
	public static String getPairingUrl() {
		return PAIRING_URL;
	}
}
