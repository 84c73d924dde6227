/*
 * Sets up shared state when the app process starts. It creates a NetworkUtil, initializes the
 * taxi, ride and user model singletons, gets the location service and opens a private
 * SharedPreferences file. All of these are kept in static fields for other classes to read.
 */
package sg.elrerio.mobile.general;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.TaxiGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.NetworkUtil;

public class ElrerioApplication extends Application {

	public static NetworkUtil networkUtil;
	public static SharedPreferences preferences = null;
	public static LocationManager locationManager;

	private static int sharedPreferencesVersion = 0;

	@Override
	public void onCreate() {
		
		networkUtil = new NetworkUtil();
		TaxiGlobal.initInstance();
		RideGlobal.initInstance();
		UserInfo.getInstance();
		locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	
		// The file name is the prefix string resource followed by sharedPreferencesVersion, so
		// raising that number makes this open a different file.
		preferences =  getSharedPreferences(getApplicationContext().getString(R.string.shared_preferences_prefix) + sharedPreferencesVersion, MODE_PRIVATE);
	
		super.onCreate();

	}

	public static SharedPreferences.Editor editPreferences() {
		// Works only after onCreate has set preferences. Each call returns a new editor, and its
		// changes need commit or apply.
		return preferences.edit();
	}
}
