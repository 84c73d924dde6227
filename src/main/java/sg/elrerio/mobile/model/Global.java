/*
 * Holds app-wide static settings: two server base URLs, a messaging sender id, a registration id
 * string and the last known device location. The main server base is read once, at class load,
 * from the system property elrerio.site, and a default is used when that property is unset.
 */
package sg.elrerio.mobile.model;

public class Global {

	/**
	 * Null until setCurrentLocation is first called.
	 */
	private static android.location.Location							currentLocation;

	private static final String									IDEAVERSE			= "http://www.studio.example/app";
	private static final String									SPLIT_IT			= System.getProperty("elrerio.site", "http://www.rideshare.example");

	public static final String									SENDER_ID			= "YOUR_GCM_SENDER_ID";
	private static final String									protocol			= "http";
	/**
	 * Starts as an empty string and is public, so any code may replace it.
	 */
	public static String												regId					= "";

	public static String getElreRioServer() {
		return SPLIT_IT;
	}

	public static String getIdeaverseServer() {
		return IDEAVERSE;
	}

	public static void setCurrentLocation(android.location.Location newLocation) {
		currentLocation = newLocation;
	}

	public static android.location.Location getCurrentLocation() {
		return currentLocation;
	}
}
