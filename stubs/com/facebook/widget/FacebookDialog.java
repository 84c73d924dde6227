// Stand-in for the Facebook Android SDK 3 (com.facebook.widget): only the result callback types of
// the native share dialogs; the app never starts one, so no call is ever pending.
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

	public static class PendingCall {
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}
}
