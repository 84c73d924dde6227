/*
 * Adds a parsed data block to the common Response fields. The data block holds a formatted
 * address, a latitude and longitude, and a type. The super constructor reads the shared fields
 * first. The data block is then built only when the "data" key is present; otherwise it is left
 * null.
 */
package sg.elrerio.mobile.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends Response {
	
	public class Data {
		
		private String	formattedAddress;
		private float		longitude;
		private float		latitude;
		private String	type;
		
		public Data(JSONObject dataJsonObject) throws JSONException {
			this.formattedAddress = dataJsonObject.has("formatted_address") ? dataJsonObject.getString("formatted_address") : "";
			// The coordinates are read as strings and then parsed. A value that is not a number
			// throws NumberFormatException rather than JSONException, and a missing key gives 0.
			this.latitude = dataJsonObject.has("lat") ? Float.parseFloat(dataJsonObject.getString("lat")) : 0;
			this.longitude = dataJsonObject.has("lng") ? Float.parseFloat(dataJsonObject.getString("lng")) : 0;
			this.type = dataJsonObject.has("type") ? dataJsonObject.getString("type") : "";
		}
		
		public String getFormattedAddress() {
			return this.formattedAddress;
		}
		
		public String getType() {
			return this.type;
		}
		
		public float getLatitude() {
			return latitude;
		}
		
		public float getLongitude() {
			return longitude;
		}
	}

	private Data	data;
	
	public Location(JSONObject locationJsonObject) throws JSONException {
		super(locationJsonObject);
		// getData returns null when the reply has no "data" object.
		this.data = locationJsonObject.has("data") ? new Data(locationJsonObject.getJSONObject("data")) : null;
	}
	
	public Data getData() {
		return this.data;
	}
}
