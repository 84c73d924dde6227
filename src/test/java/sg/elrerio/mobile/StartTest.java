/*
 * Launches the splash screen under Robolectric and checks three things: it gets a non-empty push
 * registration id and copies it into Global.regId, it then opens LoginActivity with its login
 * button, and that hand-over comes no sooner than three seconds after the test began.
 */
package sg.elrerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sg.elrerio.mobile.general.LoginActivity;
import sg.elrerio.mobile.general.SplashScreen;
import sg.elrerio.mobile.model.Global;

/** The app starts, registers for push and opens the login screen after the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashRegistersForPushThenOpensLogin() {
		// Cleared first so that the equality check below can pass only if the splash itself stored
		// the id.
		Global.regId = "";
		long started = System.currentTimeMillis();
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		String id = GCMRegistrar.getRegistrationId(splash);
		assertFalse(id.isEmpty());
		assertEquals(id, Global.regId);
		Activity next = Phone.follow(6000);
		assertNotNull(next.findViewById(R.id.login_button));
		assertEquals(LoginActivity.class, next.getClass());
		assertFalse(System.currentTimeMillis() - started < 3000);
	}
}
