package sg.elrerio.mobile.model;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place {
	
	private static final String KEY_NAME = "name";
	private static final String KEY_LOC = "location";
	private static final String KEY_GEOM = "geometry";
	private static final String KEY_VICINITY = "vicinity";
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lng";
	private static final String KEY_ICON = "icon";
	
	public String name;
	public String icon;
	public String vicinity;
	public double latitude;
	public double longitude;

	/**
	 * JSON instanciation of a Place
	 * @param jsonObject
	 */
	public Place(JSONObject jsonObject) {
		try {
			name = jsonObject.getString(KEY_NAME);
			icon = jsonObject.has(KEY_ICON) ? jsonObject.getString(KEY_ICON) : "";
			vicinity = ( jsonObject.has(KEY_VICINITY) ? jsonObject.getString(KEY_VICINITY) : name );
			// Search results nest the coordinates under geometry.location. An object that carries
			// lat and lng directly is read as it is.
			jsonObject = jsonObject.has(KEY_GEOM) ? jsonObject.getJSONObject(KEY_GEOM).getJSONObject(KEY_LOC) : jsonObject;
			latitude = jsonObject.getDouble(KEY_LATITUDE);
			longitude = jsonObject.getDouble(KEY_LONGITUDE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The following are for converting a list of places to string and vice-versa
	 */
	
	public Place(String _icon, String _name, String _vicinity, String _latitude, String _longitude) {
		icon = _icon;
		name = _name;
		vicinity = _vicinity;
		latitude = Double.parseDouble(_latitude);
		longitude = Double.parseDouble(_longitude);
	}
	
	public static ArrayList<Place> toListOfPlaces(JSONArray resultArray) {
		ArrayList<Place> places = new ArrayList<Place>();
		for(int x = 0; x < resultArray.length(); x++) {
			try {
				places.add(new Place(resultArray.getJSONObject(x)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return places;
	}
	
	public static String toStringOfPlaces(ArrayList<Place> places) {
		String stringPlaces = "";
		for( int x = 0; x < places.size(); x++ ) {
			Place place = places.get(x);
			// Each place takes five lines in this fixed order, which toListFromString relies on. A
			// newline inside any field shifts every later place. %f keeps six decimals, so 1.29
			// becomes 1.290000, with a decimal point whatever the device's locale, as parseDouble
			// reads it.
			stringPlaces += String.format(Locale.US, "%s\n%s\n%s\n%f\n%f\n", 
					place.icon, place.name, place.vicinity, place.latitude, place.longitude);
		}
		return stringPlaces;
	}
	
	public static ArrayList<Place> toListFromString(String stringPlaces) {
		ArrayList<Place> places = new ArrayList<Place>();
		// A null string gives an empty list.
		if( stringPlaces != null ) {
			String[] components = stringPlaces.split("\n");
			for(int x = 0; x < components.length; x+=5) {
				try {
					// If a group has fewer than five lines or a coordinate will not parse, that
					// place is dropped silently.
					places.add(new Place(components[x], components[x+1], components[x+2], components[x+3], components[x+4]));
				} catch (Exception e) {}
			}
		}
		return places;
	}
}
