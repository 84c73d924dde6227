// Stand-in for the GCM client library (com.google.android.gcm): registering generates an id, stores
// it on the device (shared preferences) and hands it to the app's GCMIntentService.onRegistered.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS = "gcm_registrar";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The host always has the messaging service. */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String id = "APA91b" + UUID.randomUUID().toString().replace("-", "");
		prefs(context).edit().putString(KEY_REG_ID, id).commit();
		// The service the manifest names by convention: <package>.GCMIntentService.
		try {
			GCMBaseIntentService service = (GCMBaseIntentService) Class
					.forName(context.getPackageName() + ".GCMIntentService").newInstance();
			service.attach(context.getApplicationContext());
			service.onRegistered(context, id);
		} catch (Exception e) {
			throw new IllegalStateException("GCMIntentService not usable", e);
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
