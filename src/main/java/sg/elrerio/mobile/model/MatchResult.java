/*
 * Turns one match entry from the server into a profile of another rider plus details of their
 * ride. The constructor reads flat keys, a nested arrival time block, and "lat,lng" strings that
 * it scales to microdegrees for GeoPoints. Absent keys get defaults. The class also provides the
 * pairing URL template and a public static slot for one shared instance.
 */
package sg.elrerio.mobile.model;

import android.util.Log;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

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
	 * The template's tokens are not replaced anywhere in this class; getPairingUrl returns it
	 * unfilled, and the caller must substitute them.
	 */
	private static final String							PAIRING_URL	= Global.getElreRioServer() + "/mobile/pairing?fb_id=FACEBOOK_ID&start=SLAT,SLONG&dest=DLAT,DLONG&dt=DATETIME";
	
	public static MatchResult								mResults;
	
	/**
	 * An absent key falls back to "" for text, 0 for numbers, and 0.00 for the rating.
	 */
	public MatchResult(JSONObject matchJsonObject) throws JSONException {
		this.rideId = matchJsonObject.has("ride_id") ? matchJsonObject.getString("ride_id") : "";
		this.userId = matchJsonObject.has("user_id") ? matchJsonObject.getString("user_id") : "";
		// userId has already fallen back to "" here, so the value logged is never null.
		Log.d("userId", userId);
		// The key is matched case-sensitively as "pair_Id", so "pair_id" would not be found and
		// pairId would become "".
		this.pairId = matchJsonObject.has("pair_Id") ? matchJsonObject.getString("pair_Id") : "";
		this.fbID = matchJsonObject.has("fb_id") ? matchJsonObject.getString("fb_id") : "";
		
		this.fname = matchJsonObject.has("fname") ? matchJsonObject.getString("fname") : "";
		this.lname = matchJsonObject.has("lname") ? matchJsonObject.getString("lname") : "";
		this.fromAddress = matchJsonObject.has("from_address") ? matchJsonObject.getString("from_address") : "";
		this.destAddress = matchJsonObject.has("dest_address") ? matchJsonObject.getString("dest_address") : "";
		this.age_range = matchJsonObject.has("age_range") ? matchJsonObject.getInt("age_range") : 0;
		// A profession that is missing or empty both become "Not-Specified", so getProfession
		// never returns "".
		this.profession = matchJsonObject.has("profession") ? (matchJsonObject.getString("profession").length() != 0 ? matchJsonObject
				.getString("profession") : "Not-Specified") : "Not-Specified";
		// Gender is kept as a string here, with a default of "0", while AccountInfo keeps it as an
		// int.
		this.gender = matchJsonObject.has("gender") ? matchJsonObject.getString("gender") : "0";
		
		// The time and date sit two levels deep, under arrival_time and then arrival. Each missing
		// level is replaced by an empty object, so either field ends up as "" instead of throwing.
		JSONObject arrivalTimeJsonObject = matchJsonObject.has("arrival_time") ? matchJsonObject.getJSONObject("arrival_time") : new JSONObject();
		JSONObject arrivalJsonObject = arrivalTimeJsonObject.has("arrival") ? arrivalTimeJsonObject.getJSONObject("arrival") : new JSONObject();
		this.arrivalTime = arrivalJsonObject.has("time") ? arrivalJsonObject.getString("time") : "";
		this.arrivalDate = arrivalJsonObject.has("date") ? arrivalJsonObject.getString("date") : "";
		this.rating = matchJsonObject.has("rating") ? matchJsonObject.getDouble("rating") : 0.00;
		this.photo = matchJsonObject.has("photo") ? matchJsonObject.getString("photo") : "";
		this.taxiStatus = matchJsonObject.has("taxi_status") ? matchJsonObject.getInt("taxi_status") : 0;
		// "lat,lng" is scaled by 1E6 and cut to int. For example, "1.3,103.8" gives 1300000 and
		// 103800000. A missing key leaves dest or from null, and a string without a comma throws
		// ArrayIndexOutOfBoundsException.
		if(matchJsonObject.has("dest")){
			String destString = matchJsonObject.getString("dest");		
			String[] destStringTrunc = destString.split(",");
			int dstlatitude = (int) (Double.parseDouble(destStringTrunc[0]) * 1E6);
    		int dstlongitude = (int) (Double.parseDouble(destStringTrunc[1]) * 1E6);
    		dest = new GeoPoint(dstlatitude, dstlongitude);
		} 
    	if(matchJsonObject.has("from")) {
    		String fromString = matchJsonObject.getString("from");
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
