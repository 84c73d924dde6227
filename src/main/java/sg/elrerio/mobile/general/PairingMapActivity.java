/*
 * Shows the user and their paired companion as two picture markers on a map. A Timer calls
 * setorigin at once and then every 10 seconds. Each tick reads ids, name and pictures from the
 * launching Intent, takes the device's GPS location, sends it to the server and requests the
 * companion's coordinates. When they arrive, centerLocation redraws both markers and pans to the
 * user's own position. The Back button, a back press and onDestroy all cancel the timer; the first
 * two also remove the fragment tagged "StatusMapFragment" from Status.fm.
 */
package sg.elrerio.mobile.general;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.SimpleItemizedOverlay2;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.GPSTracker;
import sg.elrerio.mobile.network.ElreRioClient;

public class PairingMapActivity extends MapActivity {
	private MapView myMapView;
	private MapController myMapController;
	Button back;
	/**
	 * Its thread only triggers setorigin, which moves the work onto the UI thread; once cancelled,
	 * no further ticks run.
	 */
	Timer myTimer;
	GPSTracker gps;
	CustomizeDialog customizeDialog;
	/**
	 * Reloaded from the Intent on each successful tick: person1 marks the user and person2 the
	 * companion.
	 */
	private Bitmap person1, person2;
	/**
	 * The user's own position in microdegrees; it is set in onSuccess just before centerLocation
	 * reads it.
	 */
	private GeoPoint origin;
	String pairedUserName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.paired_maps);	
		customizeDialog = new CustomizeDialog(this);
		gps = new GPSTracker(PairingMapActivity.this);
		back =(Button)findViewById(R.id.btn_back);

		back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The timer is cancelled before the fragment is removed so no further refresh is
				// queued.
				myTimer.cancel();
				StatusMapFragment myFragment = (StatusMapFragment)Status.fm.findFragmentByTag("StatusMapFragment");
				if (myFragment != null) {
					FragmentTransaction fragmentTransaction = Status.fm.beginTransaction();
					fragmentTransaction.remove(myFragment);
					fragmentTransaction.commit();
				}}});
		myMapView = (MapView) findViewById(R.id.mapview);
		myMapView.setTraffic(true);
		myMapController = myMapView.getController();
		myMapController.setZoom(16);
		myTimer = new Timer(); 
		// refresh both positions every 10 seconds
		myTimer.schedule(new TimerTask() {  
			@Override
			public void run() {
				setorigin();

			}}, 0, 10000);
	}	
	@Override
	public void onBackPressed() {
		// The default back handling finishes the activity; the same timer and fragment cleanup as
		// the Back button follows.
		super.onBackPressed();
		myTimer.cancel();
		StatusMapFragment myFragment = (StatusMapFragment)Status.fm.findFragmentByTag("StatusMapFragment");
		if (myFragment != null) {
			FragmentTransaction fragmentTransaction = Status.fm.beginTransaction();
			fragmentTransaction.remove(myFragment);
			fragmentTransaction.commit();

		}
	}
	@Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; this map draws no route.
		return false;
	}

	/**
	 * Called on the timer thread; the body is posted to the UI thread because it touches views,
	 * dialogs and toasts.
	 */
	private void setorigin(){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final Intent intent = getIntent();
				String user = intent.getStringExtra("userId");
				final String partnerId = intent.getStringExtra("companionId");
				pairedUserName = intent.getStringExtra("pairName");
				try {
					// The location is read before canGetLocation is checked; if it reports false,
					// this tick neither sends nor fetches coordinates.
					final Location location= gps.getLocation();
					if(gps.canGetLocation()){
						ElreRioClient.getCoordinates(partnerId, new JsonHttpResponseHandler(){

							@Override
							public void onFinish() {
							}

							@Override
							public void onStart() {
							}

							@Override
							public void onSuccess(JSONObject jsonResponse) {
								double lat_new,lng_new;
								try {
									// A missing "lat" or "lon" key becomes 0, which puts the
									// companion marker at that zero coordinate.
									lat_new = jsonResponse.has("lat") ?jsonResponse.getDouble("lat") : 0;
									lng_new=jsonResponse.has("lon")? jsonResponse.getDouble("lon"):0;
									// GeoPoint takes microdegrees, so degrees are multiplied by
									// 1E6 and truncated; for example 103.25 becomes 103250000.
									int lat1 = (int) (location.getLatitude() * 1E6);
									int lng1 = (int) (location.getLongitude() * 1E6)  ;
									person1 = intent.getParcelableExtra("person1Pic");
									person2  = intent.getParcelableExtra("person2Pic");
									origin = new GeoPoint(lat1, lng1);
									int lng = (int) (lng_new* 1E6);
									int lat = (int) (lat_new * 1E6);
									centerLocation(new GeoPoint(lat,lng));

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable arg0, JSONObject arg1) {
								customizeDialog.setTitle("Server Error");
								customizeDialog.setMessage("Server is not responding, please try again later.");
								customizeDialog.show();
							}
						});
						// The user's own position is sent without a response handler, right after
						// the companion request and without waiting for its answer.
						ElreRioClient.sendCoordinates(user,location.getLatitude(),location.getLongitude());

					}		

				}

				catch (Exception e) 
				{
					// Any exception in the tick, such as a missing location, is shown as a short
					// toast with its message; the timer keeps running.
					Context context = getApplicationContext();
					CharSequence text = e.getMessage();
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			}	    	
		});
	}
	/**
	 * Clears every overlay first so each tick replaces the two markers instead of stacking them.
	 * The camera pans to origin, the user's position, not to the companion point it is given.
	 */
	private void centerLocation(GeoPoint centerGeoPoint ) {
		myMapView.getOverlays().clear();
		myMapController.animateTo(origin);
		int lat = centerGeoPoint.getLatitudeE6();
		int lon = centerGeoPoint.getLongitudeE6();
		Resources res = getResources(); 
		Drawable marker = new BitmapDrawable(res, person1);
		Drawable marker2 = new BitmapDrawable(res,person2);
		// Each picture marker is bounded to its bitmap's own size so it has an area to draw in.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		marker2.setBounds(0, 0, marker2.getIntrinsicWidth(), marker2.getIntrinsicHeight());

		int originLat = origin.getLatitudeE6();
		int originLon = origin.getLongitudeE6();
		GeoPoint originGeoPoint = new GeoPoint(originLat,originLon);
		// The user's marker is titled with the first and last name from UserInfo; the companion's
		// marker uses the "pairName" extra.
		OverlayItem overlayItem = new OverlayItem(originGeoPoint, UserInfo.getInstance().getFname() + " " + UserInfo.getInstance().getLname()	, "");
		SimpleItemizedOverlay2 itemizedOverlay2 = 
					new SimpleItemizedOverlay2(marker, myMapView);
		itemizedOverlay2.addOverlay(overlayItem);
		myMapView.getOverlays().add(itemizedOverlay2);
	    GeoPoint partnerGeoPoint = new GeoPoint(lat, lon);
	    OverlayItem overlayItem2 = new OverlayItem(partnerGeoPoint, pairedUserName, "");
		SimpleItemizedOverlay2 itemizedOverlay3 = 
				new SimpleItemizedOverlay2(marker2, myMapView);
		itemizedOverlay3.addOverlay(overlayItem2);
	    myMapView.getOverlays().add(itemizedOverlay3);

	}
	@Override 
	public void onResume()
	{
		super.onResume();
		Log.d("PairingMapActivity","resume");
	}
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d("PairingMapActivity","pause");
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// closed without its Back button (the hosting fragment went): the refresh stops with it
		myTimer.cancel();
	}
}
