/*
 * Signs a seed user in, waits for TabMain to fill the My Account tab and switches to it. The tests
 * then check the profile fields, the Find a Ride shortcut, and logging out and back in through
 * ConfirmDialog. Views are looked up under tab_4 because other tabs reuse their ids. The second
 * test sets the RideGlobal pair status and the TaxiGlobal API status directly to get logout
 * refused while a ride or taxi booking is active.
 */
package sg.elrerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sg.elrerio.mobile.general.TabMain;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.TaxiAPI;
import sg.elrerio.mobile.model.TaxiGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

/** The My Account tab. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountTest {

	/** Signs in and opens the My Account tab once TabMain has filled it. */
	static Activity account(String token) {
		// RideGlobal is a singleton that keeps its values between tests, so the pair status is
		// reset before sign-in.
		RideGlobal.getInstance().setPairStatus(0);
		Activity tabs = Phone.login(token);
		// btn_connected under tab 4 appears only once the tab is filled; index 3 is the My Account
		// tab.
		Phone.until("My Account", 20000, () -> in(tabs, R.id.btn_connected) != null);
		TabMain.mTabHost.setCurrentTab(3);
		return tabs;
	}

	/** A view of the My Account tab (other tabs reuse some ids). */
	static View in(Activity tabs, int id) {
		return tabs.findViewById(R.id.tab_4).findViewById(id);
	}

	static String text(Activity a, int id) {
		return ((TextView) in(a, id)).getText().toString();
	}

	@Test
	public void showsAccountFindsRideLogsOutAndBackIn() throws Exception {
		Activity tabs = account("token-daniel");
		assertEquals("Daniel Koh", text(tabs, R.id.tv_name));
		assertEquals("Age Not Specified", text(tabs, R.id.tv_age_range));
		assertEquals("Profession Not Specified", text(tabs, R.id.tv_profession));
		// The credits must equal the wallet the server reports for this user, fetched directly
		// through ElreRioClient.
		assertEquals("" + ElreRioClient.getUserProfile(UserInfo.getInstance().getUserId()).getWallet(), text(tabs, R.id.tv_credits));
		assertEquals("Connected As Daniel", text(tabs, R.id.btn_connected));
		ImageView photo = (ImageView) in(tabs, R.id.iv_my_profile_pic);
		Phone.until("the photo", 10000, () -> photo.getDrawable() instanceof BitmapDrawable && UserInfo.getInstance().getPhoto() != null);

		in(tabs, R.id.btn_find_a_ride).performClick();
		assertEquals(0, TabMain.mTabHost.getCurrentTab());
		TabMain.mTabHost.setCurrentTab(3);

		// Logout closes the Facebook session, clears the login flag and swaps the connected button
		// for the login button; logging in again reverses each of these.
		in(tabs, R.id.btn_connected).performClick();
		ConfirmDialog logout = (ConfirmDialog) Phone.dialog(2000);
		assertEquals("Log Out\nDo you wish to logout Daniel\nLogout\nNo\n", Phone.text(logout.getWindow().getDecorView()));
		logout.cdpositiveButton.performClick();
		assertTrue(in(tabs, R.id.btn_login).isShown());
		assertFalse(in(tabs, R.id.btn_connected).isShown());
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(RideGlobal.getInstance().isLogin());

		in(tabs, R.id.btn_login).performClick();
		Phone.until("the logged-in view", 10000, () -> in(tabs, R.id.btn_connected).isShown());
		assertTrue(Session.getActiveSession().isOpened());
		assertTrue(RideGlobal.getInstance().isLogin());
		assertFalse(in(tabs, R.id.btn_login).isShown());

		// an account the server does not know (404 with a JSON body): the failure shows, the spinner goes
		in(tabs, R.id.btn_connected).performClick();
		((ConfirmDialog) Phone.dialog(2000)).cdpositiveButton.performClick();
		// After a second logout the token switches to a seed account the server answers with a
		// 404. The Server Error dialog shows, and no ProgressDialog may stay showing.
		System.setProperty("facebook.token", "token-hadi");
		in(tabs, R.id.btn_login).performClick();
		RideMatchingTest.dialog("Server Error\nServer is not responding");
		Phone.until("the spinner gone", 10000, () -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	@Test
	public void logoutRefusedWhileRideOnOrTaxiBookingPending() {
		Activity tabs = account("token-esther");
		String[] refusals = { "Please end your ride before log out.", "Please cancel your taxi booking process before log out." };
		for (int i = 0; i < 2; i++) {
			// Round 0 sets a ride in progress (pair status 2) and round 1 a pending taxi booking.
			// OK on each refusal keeps the session open and the connected button visible; the
			// current tab is 3 after the ride refusal and 2 after the taxi one.
			RideGlobal.getInstance().setPairStatus(i == 0 ? 2 : 0);
			TaxiGlobal.getInstance().setTaxiApiStatus(i == 0 ? 0 : TaxiAPI.PENDING);
			in(tabs, R.id.btn_connected).performClick();
			ConfirmDialog refused = (ConfirmDialog) Phone.dialog(2000);
			assertTrue(Phone.text(refused.getWindow().getDecorView()).startsWith("Log Out\n" + refusals[i]));
			refused.cdpositiveButton.performClick();
			assertFalse(refused.isShowing());
			assertEquals(i == 0 ? 3 : 2, TabMain.mTabHost.getCurrentTab());
			assertTrue(in(tabs, R.id.btn_connected).getVisibility() == View.VISIBLE);
			assertTrue(Session.getActiveSession().isOpened());
		}
		// TaxiGlobal keeps its status across tests, so the pending state is cleared here.
		TaxiGlobal.getInstance().setTaxiApiStatus(0);
	}
}
