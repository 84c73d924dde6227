package sg.elrerio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServers;

/** Plays the phone's part in tests: runs the main looper, starts what the app starts, reads the screen. */
public final class Phone {

	static {
		// As on Android, URL.getContent() of a picture is its stream (the JDK would hand an image producer).
		try {
			java.net.URLConnection.setContentHandlerFactory(mime -> !mime.startsWith("image/") ? null : new java.net.ContentHandler() {
				public Object getContent(java.net.URLConnection c) throws java.io.IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
		try {
			StubServers.start();
		} catch (java.io.IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private Phone() {
	}

	/** Runs the main looper, its clock following real time, until the condition holds. */
	public static void until(String what, long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the app's next startActivity and starts that activity as the phone would. */
	public static Activity follow(long millis) {
		Intent[] next = new Intent[1];
		until("an activity start", millis, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		try {
			Class<? extends Activity> cls = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, next[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Signs in as a seed user of stubs/data/graph_users.json through LoginActivity's Facebook button; returns TabMain. */
	public static Activity login(String token) {
		System.setProperty("facebook.token", token);
		at(1.2834, 103.8607);
		// A fresh start of the app: screens of earlier tests no longer hear the session.
		((java.util.List<?>) org.robolectric.util.ReflectionHelpers.getStaticField(com.facebook.Session.class, "activeSessionListeners")).clear();
		org.robolectric.util.ReflectionHelpers.setStaticField(com.facebook.Session.class, "activeSession", null);
		org.robolectric.android.controller.ActivityController<?> login = Robolectric.buildActivity(sg.elrerio.mobile.general.LoginActivity.class).setup();
		login.get().findViewById(R.id.login_button).performClick();
		Activity tabs = follow(10000);
		login.pause().stop(); // covered by TabMain, as on the phone: it stops hearing the session
		return tabs;
	}

	/** Puts the device (GPS provider) at a place. */
	public static void at(double lat, double lng) {
		android.location.LocationManager manager = (android.location.LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(fix);
	}

	/** Runs the step, which waits for its own outcome, with the carpool server out of reach (refused), as with no network. */
	public static void offline(Runnable step) {
		com.loopj.android.http.AsyncHttpClient client = org.robolectric.util.ReflectionHelpers.getStaticField(
				sg.elrerio.mobile.network.ElreRioClient.class, "mClient");
		client.setProxy("127.0.0.1", closedPort());
		client.setMaxRetriesAndTimeout(0, 0);
		try {
			step.run();
		} finally {
			client.getHttpClient().getParams().removeParameter(org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY);
			client.setMaxRetriesAndTimeout(5, 1500); // the client's defaults
		}
	}

	/** A local port nothing listens on: connections to it are refused. */
	public static int closedPort() {
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			return s.getLocalPort();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The dialog showing last, once one shows. */
	public static Dialog dialog(long millis) {
		until("a dialog", millis, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** All text shown under a view, one line each. */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
