/*
 * Runs the app's main four-tab screen, with a fragment placeholder for each tab. onCreate builds
 * the tabs, puts a first fragment in tab 1 and asks the server for the user's ride list. The reply
 * decides which fragment tab 1 shows, fills the shared RideGlobal state and then fills tabs 2 to
 * 4. Taxi booking state is loaded from preferences into TaxiGlobal on resume and saved back on
 * stop. For the activity's lifetime, a connectivity receiver shows a dialog when the network
 * drops, and touches outside text fields hide the keyboard.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.MyExceptionHandler;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.TaxiGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

/**
 * Listens to its own tab host so that a change of tab selects the matching index, or hides the
 * keyboard when the tab id is unknown.
 */
public class TabMain extends FragmentActivity implements TabHost.OnTabChangeListener {	

	/**
	 * These four tags identify the tabs, both in setupTabs and in the checks in onTabChanged.
	 */
	public static final String TAB_FIND_Ride = "words";
	public static final String TAB_STATUS = "numbers";
	public static final String TAB_Taxi = "taxi";
	public static final String TAB_ACCOUNT = "account";	
	private static final String TAG = "FragmentTabs";

	/**
	 * Static, so it holds the tab host of whichever TabMain last ran onCreate.
	 */
	public static TabHost mTabHost;
	public TabMain lpm;
	/**
	 * Departure offsets picked by index. mSelectedDepartureOption is never changed here, so the
	 * offset sent to the matches fragment is always the first entry, 0.
	 */
	private final int []mDepartureValues = {0, 5, 10, 15, 30};
	private int mSelectedDepartureOption = 0;

	/**
	 * One instance of each fragment lives for the activity. Tab 1 swaps between fragTab1,
	 * fragTab1FR and fragTab1PM depending on the ride state in the server's reply.
	 */
	Fragment fragTab1 = new FindRideMockup(), fragTab1FR = new FindARide(), fragTab1PM = new PossibleMatchesFragmentActivity(),
			fragTab2 = new Status(), fragTab3 = new TaxiBooking(), fragTab4 = new MyAccount();
	/**
	 * Set true only at the end of a ride list reply that reached onSuccess.
	 */
	boolean success = false;


	/* ************************ App lifecycle * ****************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The framework only accepts a window feature before any content is set, so this must come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(this,LoginActivity.class));
		// This registration pairs with the unregister in onDestroy. The offline dialog
		// re-registers the receiver, so it stays registered until then.
		registerReceiver(mConnReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION)); 

		View parent = getLayoutInflater().inflate(R.layout.tab_main, null);
		setContentView(parent);

		// Within 30 minutes of a stored booking, and with the phone enabled, tab 3 gets TaxiStatus
		// instead of TaxiBooking. The swap must happen before the ride list reply, which installs
		// fragTab3 into tab_3.
		if(getTimeDifference()<=30 && ElrerioApplication.preferences.getBoolean("PHONEENABLED", false))
		{
			fragTab3 = new TaxiStatus();
		}
		// The reply comes back later through the HTTP handler and uses mTabHost and the fragments
		// set up below.
		checkExistingRide();


		mTabHost = (TabHost) findViewById(android.R.id.tabhost);		
		setupTabs();
		lpm= this;
		
		FragmentManager fm = getSupportFragmentManager();

		// Only tab_1 is filled here. Tabs 2 to 4 get their fragments only when the ride list reply
		// reaches onSuccess.
		fm.beginTransaction().replace(R.id.tab_1, fragTab1).commit();

		mTabHost.setOnTabChangedListener(this);
		// Starts at the tab host, so touches on any non-text view inside it hide the keyboard.
		setupUI(mTabHost);

	}

	/**
	 * Returns the whole minutes since the stored booking, days and hours included. For example,
	 * 90 minutes elapsed returns 90. A booking time in the future gives a value of zero or below.
	 */
	int getTimeDifference()
	{

		// With no booking stored, the default 0 measures from the epoch. The result is then far
		// above 30, so TaxiBooking stays in tab 3.
		Date BookingTime = new Date(ElrerioApplication.preferences.getLong(
				"TaxiBookingTimeInLong", 0));
		Date currentTime = new Date(System.currentTimeMillis());
		long different = currentTime.getTime() - BookingTime.getTime();

		long secondsInMilli = 1000;
		long minutesInMilli = secondsInMilli * 60;
		long hoursInMilli = minutesInMilli * 60;
		long daysInMilli = hoursInMilli * 24;

		int elapsedDays = (int) (different / daysInMilli);
		different = different - daysInMilli * elapsedDays;

		int elapsedHours = (int) (different / hoursInMilli);
		different = different - hoursInMilli * elapsedHours;

		// The remainder is under an hour, so the int cast is safe. For 3,725,000 ms: 0 days, 1
		// hour, then 125,000 ms left gives 2 minutes, so the result is 62.
		int elapsedMinutes = (elapsedDays * 24 + elapsedHours) * 60 + (int) different / (int) minutesInMilli;


		System.out.println(elapsedMinutes);
		return elapsedMinutes;

	}


	/* ************************ Tab. related	* ****************************/

	/**
	 * 
	 *   Create tab header, contents and stuffs
	 * 
	 */
	private void setupTabs() {
		// A TabHost found with findViewById must have setup() called before addTab. The order of
		// the addTab calls fixes the indices 0 to 3 used by setCurrentTab.
		mTabHost.setup();
		mTabHost.addTab(newTab(TAB_FIND_Ride, R.id.tab_1, "Find a Ride", R.drawable.tab_finda_ride));
		mTabHost.addTab(newTab(TAB_STATUS, R.id.tab_2, "Status", R.drawable.tab_status));
		mTabHost.addTab(newTab(TAB_Taxi, R.id.tab_3, "Book Taxi", R.drawable.tab_taxi));
		mTabHost.addTab(newTab(TAB_ACCOUNT, R.id.tab_4, "My Account", R.drawable.tab_account));
	}

	/**
	 * Builds the tab's indicator view from a title and an icon. It binds the tab to an existing
	 * placeholder id, which updateTab later fills with a fragment.
	 */
	private TabSpec newTab(String tag, int tabContentId, String labelId, int drawableId) {
		Log.d(TAG, "buildTab(): tag=" + tag);

		// Passing the tabs widget as parent gives the indicator its layout params. attachToRoot is
		// false because the TabHost attaches it itself.
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
				(ViewGroup) findViewById(android.R.id.tabs), false);
		TextView title = (TextView) indicator.findViewById(R.id.title);
		title.setText(labelId);

		ImageView icon = (ImageView) indicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);

		TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		tabSpec.setContent(tabContentId);
		return tabSpec;
	}


	@Override
	public void onTabChanged(String tabId) {
		Log.d(TAG, "onTabChanged(): tabId=" + tabId);

		if (TAB_FIND_Ride.equals(tabId)) {
			mTabHost.setCurrentTab(0);

		} 
		else if (TAB_STATUS.equals(tabId)) {
			mTabHost.setCurrentTab(1);
		} 
		else if (TAB_Taxi.equals(tabId)) {
			mTabHost.setCurrentTab(2);
		} 
		else if (TAB_ACCOUNT.equals(tabId)) {
			mTabHost.setCurrentTab(3);
		}
		else {
			// Somehow the tabhost has get focus... at least make sure keyboard is hidden.
			InputMethodManager imm = (InputMethodManager) getSystemService(
					INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mTabHost.getWindowToken(), 0);
		}
	}

	/**
	 * Update the fragment - I.e. replace the one in the placeholder and
	 * run the transaction right away.
	 * 
	 * @param placeholder
	 * @param f
	 */
	private void updateTab(int placeholder, Fragment f) {

		FragmentManager fm = getSupportFragmentManager();
		// Every placeholder except tab_2 gets the tag "Status". The ride list can answer after
		// the activity saved its state, so the commit allows that state loss.
		if(placeholder==R.id.tab_2)
			fm.beginTransaction().replace(placeholder, f).commitAllowingStateLoss();
		else
			fm.beginTransaction().replace(placeholder, f, "Status").commitAllowingStateLoss();

		fm.executePendingTransactions();
	}


	/**
	 * Reads the "Current Ride" count first. At 0 there is no ride, so tab 1 shows the ride form.
	 * Otherwise the first "Paired Ride" entry decides: at 0 the ride waits for a match and tab 1
	 * shows possible matches built from the ride's coordinates; at 1 a companion exists, tab 2
	 * gets the companion's details and is selected.
	 */
	public void checkExistingRide()
	{

		ElreRioClient.rideList(UserInfo.getInstance().getFbId(), new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {

				JSONObject User_Ride,User_RideObject,ride,companion_info,ride_info,pairedRideJsonObject;
				JSONArray currentRide,arr;

				try {

					String res = response.getString("result");
					// Any other result leaves tab 1 on its first fragment and goes straight to
					// filling tabs 2 to 4.
					if ("true".equals(res)) {

						//Get current Ride details
						currentRide = response.getJSONArray("Current Ride");
						User_RideObject = currentRide.getJSONObject(0);
						User_Ride = User_RideObject.getJSONObject("User_Ride");
						int rides = User_Ride.getInt("rides");

						if (rides == 0) {

							// Clears the pairing state, the pickup point and the ride form's
							// origin so the form starts empty.
							RideGlobal.getInstance().setPairStatus(0);
							TaxiGlobal.getInstance().setPickupPoint("");
							FindARide.mOrigin = null;
							updateTab(R.id.tab_1, fragTab1FR);
							mTabHost.setCurrentTab(0);

						} else {

							Log.d("rideList tab main", "kalin");

							//get paired ride details
							arr = response.getJSONArray("Paired Ride");
							pairedRideJsonObject = arr.getJSONObject(0);
							int pairedRides = pairedRideJsonObject.getInt("rides");

							if (pairedRides == 0) {

								ElreRioClient.bookingTime = User_Ride.getString("arrival");

								// "from" and "dest" hold "lat,lon" text. For example, "1.5,2.5"
								// splits into latitude 1.5 and longitude 2.5.
								String[] ar1 = User_Ride.getString("from").split(",");
								RideGlobal.getInstance().setOriginLat(Double.parseDouble(ar1[0]));
								RideGlobal.getInstance().setOriginLon(Double.parseDouble(ar1[1]));
								String[] ar2 = User_Ride.getString("dest").split(",");
								RideGlobal.getInstance().setDestLat(Double.parseDouble(ar2[0]));
								RideGlobal.getInstance().setDestLon(Double.parseDouble(ar2[1]));

								RideGlobal.getInstance().setOriginOK(true);
								RideGlobal.getInstance().setOriginText(User_Ride.getString("from_address"));
								RideGlobal.getInstance().setDestinationOK(true);
								RideGlobal.getInstance().setDestinationText(User_Ride.getString("dest_address"));

								Bundle data = new Bundle();
								data.putDouble("originLatitude", RideGlobal.getInstance().getOriginLat());
								data.putDouble("originLongitude", RideGlobal.getInstance().getOriginLon());
								data.putDouble("destinationLatitude", RideGlobal.getInstance().getDestLat());
								data.putDouble("destinationLongitude", RideGlobal.getInstance().getDestLon());
								data.putString("originText", RideGlobal.getInstance().getOriginText());
								data.putString("destinationText", RideGlobal.getInstance().getDestinationText());
								int offset = mDepartureValues[mSelectedDepartureOption];
								data.putDouble("offset", offset);
								// The arguments are set on the fragment before updateTab attaches
								// it, so it can read them when it is created.
								fragTab1PM.setArguments(data);
								RideGlobal.getInstance().setPairStatus(1);
								mTabHost.setCurrentTab(0);
								updateTab(R.id.tab_1, fragTab1PM);	
								Log.d("rideList tab main", "passe");

							} else if (pairedRides == 1) { 

								RideGlobal.getInstance().setPairStatus(2);
								ride = pairedRideJsonObject.getJSONObject("companion");
								companion_info = ride.getJSONObject("companion_info");
								ride_info = ride.getJSONObject("ride_info");

								// The coordinates below come from the companion's ride_info, while
								// the address texts still come from the user's own User_Ride.
								String rideId = ride_info.getString("ride_id");
								String uId = UserInfo.getInstance().getUserId();
								String companionId = companion_info.getString("pair_id");
								String date = ride_info.getString("arrival");
								String pair = companion_info.getString("name");
								String rating = companion_info.getString("rating");
								String image = companion_info.getString("photo");

								String[] ar = ride_info.getString("dest").split(",");
								RideGlobal.getInstance().setDestLat(Double.parseDouble(ar[0]));
								RideGlobal.getInstance().setDestLon(Double.parseDouble(ar[1]));

								String[] ar2 = ride_info.getString("from").split(",");
								RideGlobal.getInstance().setOriginLat(Double.parseDouble(ar2[0]));
								RideGlobal.getInstance().setOriginLon(Double.parseDouble(ar2[1]));
								RideGlobal.getInstance().setOriginOK(true);
								RideGlobal.getInstance().setOriginText(User_Ride.getString("from_address"));
								RideGlobal.getInstance().setDestinationOK(true);
								RideGlobal.getInstance().setDestinationText(User_Ride.getString("dest_address"));

								Bundle data = new Bundle();
								data.putString("rideId", rideId);
								data.putString("buddyId", uId);
								data.putString("companionId", companionId);
								data.putString("destination", RideGlobal.getInstance().getDestinationText());
								data.putString("ridedate", date);
								data.putString("pairName", pair);
								data.putString("riderating", rating);
								data.putString("ridegoingTo", RideGlobal.getInstance().getDestinationText());
								data.putString("image", image);
								data.putDouble("originlat", RideGlobal.getInstance().getOriginLat());
								data.putDouble("originlong", RideGlobal.getInstance().getOriginLon());
								RideGlobal.getInstance().setCreditReduced(true);
								fragTab2.setArguments(data);
								mTabHost.setCurrentTab(1);
								// Tab 1 goes back to the ride form while the Status tab shows the
								// paired ride.
								updateTab(R.id.tab_1, fragTab1FR);
								
							}
						}
					}
				} catch (JSONException e) {
					// A missing key or a bad type stops the branch at that point, with the
					// RideGlobal values set so far left in place.
					e.printStackTrace();
				}
				// This runs after every branch and after a caught JSONException, so any reply that
				// reaches onSuccess fills tabs 2 to 4.
				updateTab(R.id.tab_2, fragTab2);
				updateTab(R.id.tab_3, fragTab3);
				updateTab(R.id.tab_4, fragTab4);
				success = true;
				
			}


			@Override
			public void onFailure(Throwable error, JSONObject errorResponse){

				// On failure, only the error dialog appears. Tabs 2 to 4 stay empty and tab 1
				// keeps its first fragment.
				final ConfirmDialog cd = new ConfirmDialog(TabMain.this);
				cd.setContents("Error", error.getLocalizedMessage());
				cd.cdpositiveButton.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						cd.dismiss();
					}
				});
				cd.show();


			}

		});

	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d("TabMain", "resume");


		//Data for Taxi
		TaxiGlobal.getInstance().setMsisdn(ElrerioApplication.preferences.getString("MSISDN", ""));
		TaxiGlobal.getInstance().setPickupPoint(ElrerioApplication.preferences.getString("PICKUPPOINT", ""));
		TaxiGlobal.getInstance().setPostalcode(ElrerioApplication.preferences.getString("POSTALCODE", ""));
		TaxiGlobal.getInstance().setJobNo(ElrerioApplication.preferences.getString("JOBNO", ""));
		TaxiGlobal.getInstance().setTaxiNo(ElrerioApplication.preferences.getString("TAXINO", ""));
		TaxiGlobal.getInstance().setTaxiEta(ElrerioApplication.preferences.getString("TAXIETA", ""));
		TaxiGlobal.getInstance().setTaxiApiStatus(ElrerioApplication.preferences.getInt("TAXIAPISTAUTUS",0));
		TaxiGlobal.getInstance().setPhoneEnabled(ElrerioApplication.preferences.getBoolean("PHONEENABLED", false));

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("TabMain", "pause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("TabMain", "onDestroy");
		// The receiver is still registered here, since the offline dialog unregisters and
		// re-registers it in one step.
		unregisterReceiver(mConnReceiver);
		finish();
	}

	/**
	 * The body is empty and does not call super, so the back key neither closes nor leaves this
	 * screen.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Connectivity Broadcast reciever
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {



		@Override
		public void onReceive(Context context, Intent intent) {

			final ConfirmDialog cd = new ConfirmDialog(context, null);
			// "networkInfo" is the key of the network info extra in the connectivity broadcast.
			// Only a disconnected state shows the dialog.
			NetworkInfo currentNetworkInfo = intent.getParcelableExtra("networkInfo");
			if (!currentNetworkInfo.isConnected()) {

				cd.setContents("Failed To Process Your Request", "The internet connection appears to be offline." );
				cd.cdpositiveButton.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						// Still registered from onCreate: registered once more, it would hear each event twice.
						TabMain.this.unregisterReceiver(mConnReceiver);
						TabMain.this.registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

						cd.dismiss();
					}
				});
				cd.show();
			}

		}


	};

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = 
				(InputMethodManager) activity.getSystemService(
				Activity.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		// Hiding the keyboard needs a window token, so with no focused view there is nothing to
		// do.
		if (focus == null) {
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(
				focus.getWindowToken(), 0);
	}

	/**
	 * Walks the view tree recursively. Only views present at the time of the call get the
	 * listener, and setting it replaces any touch listener a view already had.
	 */
	public void setupUI(View view) {

		// Set up touch listene for non-text box views to hide keyboard.
		if(!(view instanceof EditText)) {
			view.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(TabMain.this);
					// Returning false leaves the touch unconsumed, so the view still handles it as
					// usual.
					return false;
				}

			});
		}

		//If a layout container, iterate over children and seed recursion.
		if (view instanceof ViewGroup) {

			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

				View innerView = ((ViewGroup) view).getChildAt(i);

				setupUI(innerView);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();		

		//data for taxi
		ElrerioApplication.editPreferences().putString("MSISDN", TaxiGlobal.getInstance().getMsisdn()).commit();
		ElrerioApplication.editPreferences().putString("PICKUPPOINT", TaxiGlobal.getInstance().getPickupPoint()).commit();
		ElrerioApplication.editPreferences().putString("POSTALCODE", TaxiGlobal.getInstance().getPostalcode()).commit();
		ElrerioApplication.editPreferences().putString("JOBNO", TaxiGlobal.getInstance().getJobNo()).commit();
		ElrerioApplication.editPreferences().putString("TAXINO", TaxiGlobal.getInstance().getTaxiNo()).commit();
		ElrerioApplication.editPreferences().putString("TAXIETA", TaxiGlobal.getInstance().getTaxiEta()).commit();
		ElrerioApplication.editPreferences().putInt("TAXIAPISTAUTUS", TaxiGlobal.getInstance().getTaxiApiStatus()).commit();
		ElrerioApplication.editPreferences().putBoolean("PHONEENABLED", TaxiGlobal.getInstance().isPhoneEnabled()).commit();



	}

}
