// Stand-in for Crashlytics (com.crashlytics.android): crash reporting is not started on this host.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
