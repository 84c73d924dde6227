/*
 * Exercises sign-in and the main tabs against a stub HTTP server whose base URL comes from the
 * stubs.started system property. signIn builds LoginActivity for a chosen seed token and presses
 * the Facebook button. tabMain waits for the started TabMain intent and builds the tabs from it,
 * and the tests then read the tab fragments, the RideGlobal, UserInfo and TaxiGlobal singletons,
 * and the dialogs. Every controller built is kept in screens and torn down in @After, along with
 * the static PossibleList timer and the default uncaught exception handler. server and code call
 * the stub directly to seed users, rides and pairs, or to check registration.
 */
package sg.elrerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.TabWidget;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import sg.elrerio.mobile.general.ElrerioApplication;
import sg.elrerio.mobile.general.FindARide;
import sg.elrerio.mobile.general.LoginActivity;
import sg.elrerio.mobile.general.MyAccount;
import sg.elrerio.mobile.general.PossibleList;
import sg.elrerio.mobile.general.PossibleMatchesFragmentActivity;
import sg.elrerio.mobile.general.Status;
import sg.elrerio.mobile.general.TabMain;
import sg.elrerio.mobile.general.TaxiBooking;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.TaxiAPI;
import sg.elrerio.mobile.model.TaxiGlobal;
import sg.elrerio.mobile.model.UserInfo;

/** Signing in, the main tabs restoring the ride, their offline dialogs and crash recovery. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the crash test late: what it leaves behind has signed in Esther during a next sign-in
public class LoginAndTabsTest {

	/** Screens to close, as the phone would, so their sign-in listeners don't hear later sign-ins. */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * Offline dialog text as Phone.text flattens it: title, then message, each followed by a
	 * newline.
	 */
	private static final String OFFLINE = "Failed To Process Your Request\nThe internet connection appears to be offline.\n";
	/**
	 * Query suffix shared by the addride calls, giving start and destination coordinates with
	 * their labels; the restored origin text is therefore "Marina Bay".
	 */
	private static final String RIDE = "&start=1.2834,103.8607&start_add=Marina+Bay&dest=1.3521,103.8198&dest_add=Bishan";

	@Before
	public void deviceAtMarinaBay() {
		// Puts the device at the start coordinates of RIDE before every test.
		Phone.at(1.2834, 103.8607);
	}

	@After
	public void closeScreens() {
		// Clearing the default handler undoes any crash handler installed during the test. Each
		// screen still held is then closed, and the static pairing timer is cancelled and nulled.
		Thread.setDefaultUncaughtExceptionHandler(null);
		for (ActivityController<? extends Activity> screen : screens)
			screen.pause().stop().destroy();
		if (PossibleList.pairingTimer != null)
			PossibleList.pairingTimer.cancel();
		PossibleList.pairingTimer = null;
	}

	@Test
	public void firstSignInRegistersThenTabsOpenOnFindARide() throws Exception {
		// The stub answers 404 for this account before sign-in and 200 after, so the first sign-in
		// registered it; the new user has a wallet of 5 and pair status 0.
		assertEquals(HttpURLConnection.HTTP_NOT_FOUND, code("/mobile?fb_id=100006"));
		ActivityController<TabMain> tabs = tabMain(signIn("token-farah"), true);
		assertEquals(HttpURLConnection.HTTP_OK, code("/mobile?fb_id=100006"));
		assertEquals("Farah", UserInfo.getInstance().getFname());
		assertEquals(5, UserInfo.getInstance().getWallet());
		assertTrue(tab(tabs, R.id.tab_4) instanceof MyAccount);
		assertTrue(tab(tabs, R.id.tab_1) instanceof FindARide);
		assertTrue(tab(tabs, R.id.tab_2) instanceof Status);
		assertTrue(tab(tabs, R.id.tab_3) instanceof TaxiBooking);
		assertEquals(0, TabMain.mTabHost.getCurrentTab());
		assertEquals(0, RideGlobal.getInstance().getPairStatus());
		TabWidget widget = TabMain.mTabHost.getTabWidget();
		// The four tab labels in order. Selecting tab 1 must change its icon's current drawable,
		// so the icon follows the selection state.
		assertEquals("Find a Ride\nStatus\nBook Taxi\nMy Account\n", Phone.text(widget));
		Drawable statusOff = ((ImageView) widget.getChildTabViewAt(1).findViewById(R.id.icon)).getDrawable().getCurrent();
		TabMain.mTabHost.setCurrentTab(1);
		assertNotEquals(statusOff, ((ImageView) widget.getChildTabViewAt(1).findViewById(R.id.icon)).getDrawable().getCurrent());

		// The account is known now: verified, and the login screen closes behind the tabs as after registering.
		tabMain(signIn("token-farah"), true);

		// left (its state saved) before the ride list answers: the tabs still fill, with no crash
		ActivityController<TabMain> left = Robolectric.buildActivity(TabMain.class).create().start().postCreate(null).resume()
				.postResume().pause().saveInstanceState(new Bundle()).stop();
		// This controller is not in screens, so once tab 4 has filled it is destroyed here by
		// hand.
		Phone.until("the ride list's answer", 30000, () -> tab(left, R.id.tab_4) != null);
		left.destroy();
	}

	@Test
	public void rideListRestoresWaitingAndPairedRides() throws Exception {
		// A seed user with a waiting ride signs in, and the tabs restore pair status 1, the ride's
		// origin label and PossibleMatchesFragmentActivity in tab 1. The ride is then cancelled so
		// it cannot affect the next user.
		server("/mobile/adduser?fb_id=100007&fname=Gina&lname=Rao");
		assertEquals(1, server("/mobile/addride?fb_id=100007" + RIDE).getInt("result"));
		ActivityController<TabMain> tabs = tabMain(signIn("token-gina"), true);
		Phone.until("possible matches", 30000, () -> tab(tabs, R.id.tab_1) instanceof PossibleMatchesFragmentActivity);
		assertEquals(1, RideGlobal.getInstance().getPairStatus());
		assertEquals("Marina Bay", RideGlobal.getInstance().getOriginText());
		assertEquals(0, TabMain.mTabHost.getCurrentTab());
		server("/mobile/cancelride?fb_id=100007");

		// Two more seed users add the same ride. The pairing list of the second is scanned for the
		// first's ride_id, which requestpair needs together with the first's numeric id.
		int hadi = server("/mobile/adduser?fb_id=100008&fname=Hadi&lname=Yusof").getJSONObject("info").getInt("id");
		int omar = server("/mobile/adduser?fb_id=200003&fname=Omar&lname=Said").getJSONObject("info").getInt("id");
		server("/mobile/addride?fb_id=100008" + RIDE);
		server("/mobile/addride?fb_id=200003" + RIDE);
		JSONArray matches = server("/mobile/pairing?fb_id=200003").getJSONArray("items");
		String rideId = null;
		for (int i = 0; i < matches.length(); i++)
			if (matches.getJSONObject(i).getString("fb_id").equals("100008"))
				rideId = matches.getJSONObject(i).getString("ride_id");
		assertEquals(1, server("/mobile/requestpair?fb_id=200003&pair_id=" + hadi + "&ride_id=" + rideId).getInt("status"));
		assertEquals(1, server("/mobile/acceptpair?fb_id=100008&pair_id=" + omar).getInt("result"));
		// After the pair is accepted, signing in as the first user restores pair status 2, selects
		// tab index 1 (Status) showing the partner's name, and leaves FindARide in tab 1.
		ActivityController<TabMain> paired = tabMain(signIn("token-hadi"), true);
		Phone.until("status of the pair", 30000, () -> tab(paired, R.id.tab_2) != null && tab(paired, R.id.tab_2).getView() != null
				&& Phone.text(tab(paired, R.id.tab_2).getView()).contains("Omar Said"));
		assertEquals(2, RideGlobal.getInstance().getPairStatus());
		assertEquals(1, TabMain.mTabHost.getCurrentTab());
		assertTrue(tab(paired, R.id.tab_1) instanceof FindARide);
	}

	@Test
	public void loginShowsRegistrationFailureAndOfflineDialogs() throws Exception {
		// A seed token the stub cannot register shows the registration error. Removing the active
		// network and broadcasting CONNECTIVITY_ACTION then shows the offline dialog.
		LoginActivity login = signIn("token-noid").get();
		shown("Facebook Login Error\nAccount registration failed!.\n", 30000);

		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Dialog offline = shown(OFFLINE, 3000);
		offline.findViewById(R.id.cdbuttonpositive).performClick();
		assertFalse(offline.isShowing());
		// Restoring the saved network info and broadcasting again finishes this login screen and
		// starts a new LoginActivity.
		shadowOf(cm).setActiveNetworkInfo(online);
		login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.until("login restarted", 3000, () -> login.isFinishing());
		assertEquals(LoginActivity.class.getName(), started("a new login screen").getComponent().getClassName());
	}

	@Test
	public void tabsShowOfflineDialogAndKeepTaxiDataOverStop() throws Exception {
		// Any ride left from another test is cancelled first. tabMain gets null because this test
		// does not check whether login finished.
		server("/mobile/cancelride?fb_id=100004");
		ActivityController<TabMain> tabs = tabMain(signIn("token-daniel"), null);
		// The DISCONNECTED NetworkInfo sent as EXTRA_NETWORK_INFO is what the tabs react to with
		// the offline dialog.
		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		tabs.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off));
		Dialog offline = shown(OFFLINE, 3000);
		offline.findViewById(R.id.cdbuttonpositive).performClick();
		assertFalse(offline.isShowing());
		// once confirmed, the next change is heard once: one dialog, not two
		int dialogs = ShadowDialog.getShownDialogs().size();
		tabs.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off));
		shown(OFFLINE, 3000).findViewById(R.id.cdbuttonpositive).performClick();
		// ShadowDialog keeps dismissed dialogs in its shown list, so the count taken before the
		// broadcast plus one is exact.
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());

		// With a confirmed taxi job, stopping the tabs writes the job number to the JOBNO
		// preference. After initInstance resets TaxiGlobal, restart and resume read back both the
		// job number and CONFIRM.
		TaxiGlobal.getInstance().setJobNo("J4711");
		TaxiGlobal.getInstance().setTaxiApiStatus(TaxiAPI.CONFIRM);
		tabs.pause().stop();
		assertEquals("J4711", ElrerioApplication.preferences.getString("JOBNO", ""));
		TaxiGlobal.initInstance();
		tabs.restart().resume();
		assertEquals("J4711", TaxiGlobal.getInstance().getJobNo());
		assertEquals(TaxiAPI.CONFIRM, TaxiGlobal.getInstance().getTaxiApiStatus());
	}

	@Test
	public void tabsCrashRestartsLogin() throws Exception {
		tabMain(signIn("token-esther"), null);
		// An exception thrown on a plain thread reaches the default uncaught handler. join makes
		// it finish before the restart intent is polled, and the intent must carry
		// FLAG_ACTIVITY_CLEAR_TOP with the process recorded as killed.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("crash in the tabs");
		});
		crashing.start();
		crashing.join();
		Intent restart = started("login restart");
		assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/** Opens the login screen and presses the Facebook button as the given seed user of graph_users.json. */
	private ActivityController<LoginActivity> signIn(String token) {
		System.setProperty("facebook.token", token);
		// Any active session is closed first, so the button signs in with the token just set
		// instead of reusing the last session. The setup controller goes into screens so @After
		// closes it.
		if (com.facebook.Session.getActiveSession() != null)
			com.facebook.Session.getActiveSession().closeAndClearTokenInformation();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		screens.add(login);
		login.get().findViewById(R.id.login_button).performClick();
		return login;
	}

	/** Waits for the login screen to start the tabs (finishing itself or not) and starts them as the phone does. */
	private ActivityController<TabMain> tabMain(ActivityController<LoginActivity> login, Boolean loginFinishes) {
		// Blocks until some activity has been started. A null loginFinishes skips the finishing
		// check. Login is then destroyed and dropped from screens, leaving only the tabs built
		// from the captured intent.
		Intent next = started("TabMain start");
		if (loginFinishes != null)
			assertEquals(loginFinishes, login.get().isFinishing());
		screens.remove(login);
		login.pause().stop().destroy();
		assertEquals(TabMain.class.getName(), next.getComponent().getClassName());
		ActivityController<TabMain> tabs = Robolectric.buildActivity(TabMain.class, next).setup();
		screens.add(tabs);
		// Tab 4 is filled only after the ride list answers, hence the 60000 ms wait before tests
		// read the tabs.
		Phone.until("tabs filled after the ride list", 60000, () -> tab(tabs, R.id.tab_4) != null);
		return tabs;
	}

	private static Intent started(String what) {
		Intent[] next = new Intent[1];
		// A one-element array carries the intent out of the lambda. Each poll removes an intent
		// from the shadow application's queue, so successive calls return successive starts.
		Phone.until(what, 30000, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The showing dialog, once one shows the given text. */
	private static Dialog shown(String text, long millis) {
		// Only the latest dialog is checked, so an older one with the same text does not count;
		// the same latest dialog is returned.
		Phone.until(text, millis, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& Phone.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
		return ShadowDialog.getLatestDialog();
	}

	private static Fragment tab(ActivityController<TabMain> tabs, int id) {
		// Null until that tab's container has been filled.
		return tabs.get().getSupportFragmentManager().findFragmentById(id);
	}

	private static HttpURLConnection request(String path) throws Exception {
		// Proxy.NO_PROXY makes the request go straight to the stub URL, ignoring any proxy
		// setting.
		return (HttpURLConnection) new URL(System.getProperty("stubs.started") + path).openConnection(java.net.Proxy.NO_PROXY);
	}

	private static int code(String path) throws Exception {
		// getResponseCode returns error statuses such as 404 instead of throwing, which
		// getInputStream would do.
		return request(path).getResponseCode();
	}

	private static JSONObject server(String path) throws Exception {
		// Reads the whole body as UTF-8 JSON, and try-with-resources closes the stream. A non-2xx
		// status makes getInputStream throw and fails the test.
		try (InputStream in = request(path).getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}
}
