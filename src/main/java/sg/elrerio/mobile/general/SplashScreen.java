/*
 * Launch screen. It starts crash reporting and checks the device and manifest for GCM, registering
 * for push only when no registration id is stored. After three seconds a background thread closes
 * it and opens LoginActivity.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.Global;

public class SplashScreen extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_splash);
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		Global.regId = GCMRegistrar.getRegistrationId(this);
		// An empty stored id means the device is not registered yet. The new id arrives later
		// through the GCM callbacks, not in this method.
		if (Global.regId.equals("")) {
			GCMRegistrar.register(this, Global.SENDER_ID);
		} else {
			Log.v(TAG,"Already registered");
		}
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				try {
					sleep(3000);
				} catch (InterruptedException e) {
					return;
				} finally {
					interrupt();
					finish();
					startActivity(new Intent(getApplicationContext(), LoginActivity.class));
				}
			}
		};
	  
		splashTread.start();
		
	}

	@Override
	public void onResume(){
	    super.onResume();
	    Log.d("SplashScreen","resume");
	}
	
	@Override
	public void onPause(){
	    super.onPause();
	    Log.d("SplashScreen","pause");
	}
	
	/**
	 * Left empty so that back is ignored and the splash can only end through the timer thread.
	 */
	@Override
	public void onBackPressed() {
	
	}
	
	private static final String TAG = "GcmMain";
	


}
