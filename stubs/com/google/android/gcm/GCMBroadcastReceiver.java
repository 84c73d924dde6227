// Stand-in for the GCM client library (com.google.android.gcm): the receiver the app's manifest
// declares for GCM's broadcasts (registrations and messages). It starts the app's service by
// convention, <package>.GCMIntentService, with the intent.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		context.startService(intent);
	}
}
