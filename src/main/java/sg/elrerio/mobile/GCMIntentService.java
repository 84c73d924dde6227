package sg.elrerio.mobile;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import sg.elrerio.mobile.model.Global;

/**
 * Receives the push registration and push messages. The last message's text is kept in message,
 * which Status polls; for example "Your Pair Completed the Ride" ends the paired ride there.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	/** Text of the last push message; never null. */
	public static String message = "";

	public GCMIntentService() {
		super(Global.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: " + registrationId);
		Global.regId = registrationId;
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String text = intent.getStringExtra("message");
		Log.i(TAG, "Received message: " + text);
		message = text != null ? text : "";
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}
}
