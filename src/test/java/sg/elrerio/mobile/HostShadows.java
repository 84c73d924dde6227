package sg.elrerio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;
import android.view.View;
import android.widget.TabHost;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** Test-side fixes that make Robolectric's host act like a device. */
public class HostShadows {

	/** Lets the real TabHost code run instead of Robolectric's fake, so tabs switch content. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** LocalActivityManager asks this at sdk 35; under Robolectric it has no system context. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * A hosted activity's parent is the real mParent field that LocalActivityManager attaches; the
	 * current focus is the window's focused view.
	 */
	@Implements(Activity.class)
	public static class HostedActivity extends ShadowActivity {
		@RealObject
		Activity real;

		@Implementation
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
		}

		@Implementation
		protected View getCurrentFocus() {
			return real.getWindow().getCurrentFocus();
		}
	}

	/** loopj 1.4.4 holds the response handler weakly; a GC before the looper runs drops its callbacks. Hold it. */
	@Implements(className = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler", isInAndroidSdk = false)
	public static class StrongResponder {
		AsyncHttpResponseHandler responder;

		@Implementation
		protected void __constructor__(AsyncHttpResponseHandler responder) {
			this.responder = responder;
		}

		@Implementation
		public void handleMessage(Message msg) {
			ReflectionHelpers.callInstanceMethod(AsyncHttpResponseHandler.class, responder, "handleMessage",
					ReflectionHelpers.ClassParameter.from(Message.class, msg));
		}
	}

	/** On a device every context reads the one location service; here a hosted activity's own manager has no fix. */
	@Implements(LocationManager.class)
	public static class SharedLocation extends ShadowLocationManager {
		@RealObject
		LocationManager real;

		@Implementation
		protected Location getLastKnownLocation(String provider) {
			LocationManager app = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
			return real == app ? super.getLastKnownLocation(provider) : app.getLastKnownLocation(provider);
		}
	}
}
