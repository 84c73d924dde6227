/*
 * Two riders booking towards the same area find each other on the matches list or map and pair,
 * with the other rider's side sent straight to the stub server by server(). Tests clear seed
 * users, book the other ride, then sign in through Phone.login, fill the form through RideGlobal
 * and press Find a Ride, waiting on the looper for the list, map, dialogs or Status. The app's
 * polling picks up the other rider's requestpair, acceptpair, cancelpair and cancelride, and
 * paired() checks the Status tab that follows. stopPolling restores the graph property and cancels
 * the static pairing timers that would otherwise keep polling in later tests.
 */
package sg.elrerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import sg.elrerio.mobile.general.ElrerioApplication;
import sg.elrerio.mobile.general.FindARide;
import sg.elrerio.mobile.general.Map;
import sg.elrerio.mobile.general.MyMapFragment;
import sg.elrerio.mobile.general.PossibleList;
import sg.elrerio.mobile.general.PossibleMatchesFragmentActivity;
import sg.elrerio.mobile.general.Status;
import sg.elrerio.mobile.model.GetNotification;
import sg.elrerio.mobile.model.MatchResult;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.SimpleItemizedOverlay;
import sg.elrerio.mobile.model.SimpleItemizedOverlay2;
import sg.elrerio.mobile.model.UserInfo;

/** Two riders going from Marina Bay towards NTU find each other and pair. */
@RunWith(RobolectricTestRunner.class)
public class RideMatchingTest {

	/**
	 * Read at class load so stopPolling can restore it after a test points it elsewhere.
	 */
	static final String GRAPH = System.getProperty("facebook.graph");

	/** A GET to the carpool stub server, as the other rider's phone would send it. */
	static JSONObject server(String call) {
		// The call carries its own query and is not encoded, so callers write spaces as %20; any
		// failure becomes an AssertionError naming the call.
		try {
			stubserver.StubServers.start();
			try (InputStream in = new URL("http://127.0.0.1:" + System.getProperty("stubs.port") + "/mobile/" + call).openStream()) {
				return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
		} catch (Exception e) {
			throw new AssertionError(call, e);
		}
	}

	/** Registers a seed user on the carpool server with no ride open; returns its user id. */
	static String clear(String fb, String name) throws Exception {
		// The name must hold a first and last part split by a space; an open pair is finished and
		// the current ride cancelled, so the user starts with no ride.
		String[] n = name.split(" ");
		String id = server("adduser?fb_id=" + fb + "&fname=" + n[0] + "&lname=" + n[1]).getJSONObject("info").getString("id");
		JSONObject paired = server("ridelist?fb_id=" + fb).getJSONArray("Paired Ride").getJSONObject(0);
		if (paired.getInt("rides") == 1)
			server("finishRide?fb_id=" + fb + "&ride_id=" + paired.getJSONObject("companion").getJSONObject("ride_info").getString("ride_id"));
		server("cancelride?fb_id=" + fb);
		return id;
	}

	/** The other rider books from Raffles Place to near NTU. */
	static void otherRides(String fb) throws Exception {
		// This ride starts in the business district and ends near the destination that form()
		// sets, so the two rides are listed as matches.
		server("addride?fb_id=" + fb + "&start=1.2840,103.8514&start_add=Raffles%20Place&dest=1.3450,103.6900&dest_add=Near%20NTU&dt=2026-12-17%2010:00:00");
	}

	static int rides(String fb) throws Exception {
		return server("ridelist?fb_id=" + fb).getJSONArray("Current Ride").getJSONObject(0).getJSONObject("User_Ride").getInt("rides");
	}

	/** The state of the last pair request the user sent, as its phone polls it. */
	static String status(String fb) {
		// ride_status of the first notification item for the asker, e.g. "declined" or "accepted".
		return server("getnotification?fb_id=" + fb).optJSONArray("items").optJSONObject(0).optString("ride_status");
	}

	/** The ride of the user, among the matches the asker's phone gets. */
	static String rideOf(String fb, String userId) throws Exception {
		// Null when the user is not among the asker's matches.
		JSONArray items = server("pairing?fb_id=" + fb).getJSONArray("items");
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString("user_id").equals(userId))
				return items.getJSONObject(i).getString("ride_id");
		return null;
	}

	static boolean asked(String fb) {
		// notifications.result in the pairing answer is true while a request to this user is
		// pending.
		return server("pairing?fb_id=" + fb).optJSONObject("notifications").optBoolean("result");
	}

	static FragmentActivity book(String token, String fb, String name) throws Exception {
		FragmentActivity tabs = form(token, fb, name);
		tabs.findViewById(R.id.btn_find_a_ride).performClick();
		return tabs;
	}

	/** Signs in (no ride on the server); the form has Marina Bay Sands (GPS) to NTU (as picked in search). */
	static FragmentActivity form(String token, String fb, String name) throws Exception {
		// The wait ends when the origin field holds the street from the GPS fix and the lookup's
		// progress dialog has closed; the destination is then set directly in RideGlobal instead
		// of through search.
		clear(fb, name);
		FragmentActivity tabs = (FragmentActivity) Phone.login(token);
		Phone.until("Find a Ride", 60000, () -> tab1(tabs) instanceof FindARide && tabs.findViewById(R.id.et1) != null
				&& FindRideAndSearchTest.text(tabs, R.id.et1).contains("Bayfront") && located(tabs));
		RideGlobal.getInstance().setDestLat(1.3483);
		RideGlobal.getInstance().setDestLon(103.6831);
		RideGlobal.getInstance().setDestinationText("50 Nanyang Avenue, Singapore 639798");
		RideGlobal.getInstance().setDestinationOK(true);
		return tabs;
	}

	@After
	public void stopPolling() {
		System.setProperty("facebook.graph", GRAPH);
		PossibleMatchesFragmentActivity.cancelTimers();
		for (Timer t : new Timer[] { PossibleList.pairingTimer, Map.pairingTimer })
			if (t != null)
				t.cancel();
		// Cleared so tests can assert null to show a timer was stopped, and so no later test sees
		// this one's timers.
		PossibleList.pairingTimer = Map.pairingTimer = null;
	}

	/** Whether the form's location lookup has answered (an earlier test's origin may fill the field before it does). */
	static boolean located(FragmentActivity tabs) {
		// The progress dialog of Find a Ride closes when the location lookup answers.
		return !((android.app.Dialog) org.robolectric.util.ReflectionHelpers.getField(tab1(tabs), "progressDlg")).isShowing();
	}

	static Fragment tab1(FragmentActivity tabs) {
		return tabs.getSupportFragmentManager().findFragmentById(R.id.tab_1);
	}

	static ListView list(FragmentActivity tabs) {
		return (ListView) tabs.findViewById(R.id.possibleListView);
	}

	/** The candidate's position in the list shown, or -1. */
	static int shows(FragmentActivity tabs, String name) {
		ListView list = list(tabs);
		// -1 when the list is absent or hidden, as after time-up replaces it.
		return list == null || list.getVisibility() != View.VISIBLE ? -1 : FindRideAndSearchTest.row(list, name);
	}

	static int listed(FragmentActivity tabs, String name) {
		Phone.until(name + " listed", 20000, () -> shows(tabs, name) >= 0);
		return shows(tabs, name);
	}

	static Dialog dialog(String title) {
		// Each probe calls Phone.dialog, which itself waits up to 20 s for a showing dialog; the
		// match is on the start of its visible text, so bodies may follow the title.
		Phone.until(title, 20000, () -> {
			Dialog d = Phone.dialog(20000);
			return Phone.text(d.getWindow().getDecorView()).startsWith(title);
		});
		return Phone.dialog(0);
	}

	/** The candidate is tapped and the request confirmed: "Please Wait" shows. */
	static Dialog request(FragmentActivity tabs, String name, String fb) {
		// Tapping the row and confirming leaves Please Wait showing; it returns once the server
		// holds the pending request.
		int at = listed(tabs, name);
		list(tabs).performItemClick(null, at, at);
		dialog("Request-Taxi Sharing").findViewById(R.id.btnOk).performClick();
		Dialog waiting = dialog("Please Wait");
		Phone.until("request sent", 20000, () -> asked(fb));
		return waiting;
	}

	/** Back or X -> "Cancel Ride" -> Yes: the ride is cancelled and Find a Ride shows. */
	static void cancel(FragmentActivity tabs, int button) {
		// Either cancel button leads to the Cancel Ride confirmation; Yes returns to Find a Ride
		// with pair status 0.
		tabs.findViewById(button).performClick();
		dialog("Cancel Ride").findViewById(R.id.btnOk).performClick();
		Phone.until("Find a Ride again", 20000, () -> tab1(tabs) instanceof FindARide && RideGlobal.getInstance().getPairStatus() == 0);
	}

	static Map map(FragmentActivity tabs) {
		Fragment host = tabs.getSupportFragmentManager().findFragmentByTag("mapFragment");
		return host == null ? null : (Map) ((MyMapFragment) host).getHostedActivity();
	}

	static OverlayItem marker(MapView view, String title) {
		// The first item with this title in any ItemizedOverlay, or null.
		for (Overlay o : view.getOverlays())
			for (int i = 0; o instanceof ItemizedOverlay && i < ((ItemizedOverlay<?>) o).size(); i++)
				if (((ItemizedOverlay<?>) o).getItem(i).getTitle().equals(title))
					return ((ItemizedOverlay<?>) o).getItem(i);
		return null;
	}

	static void paired(FragmentActivity tabs, String pairName, String me) {
		// Pair status 2 with Status in tab_2; its arguments carry the partner's name and, as buddy
		// id, the user's own server id.
		Phone.until("Status with the pair", 20000, () -> tabs.getSupportFragmentManager().findFragmentById(R.id.tab_2) instanceof Status
				&& RideGlobal.getInstance().getPairStatus() == 2);
		Fragment status = tabs.getSupportFragmentManager().findFragmentById(R.id.tab_2);
		assertEquals(pairName, status.getArguments().getString(Status.KEY_PAIR));
		assertEquals(me, status.getArguments().getString(Status.KEY_BUDDY_ID));
		Phone.until("tab 2 and Find a Ride", 10000, () -> tab1(tabs) instanceof FindARide);
		assertEquals(1, ((android.widget.TabHost) tabs.findViewById(android.R.id.tabhost)).getCurrentTab());
	}

	@Test
	public void bookListMutualFriendsCancelRebookTimeUp() throws Exception {
		clear("100003", "Chloe Ng");
		// gender 1 shows as Male and taxi status 3 as the red taxi icon in the row asserted below.
		server("editprofile?fb_id=100003&gender=1");
		server("addTaxiStatus?fb_id=100003&taxi_status=3");
		otherRides("100003");
		FragmentActivity tabs = book("token-alice", "100001", "Alice Tan");
		Phone.until("Possible Matches", 60000, () -> tab1(tabs) instanceof PossibleMatchesFragmentActivity);
		assertEquals(1, RideGlobal.getInstance().getPairStatus());
		assertEquals(1, rides("100001"));

		ListView list = list(tabs);
		int at = listed(tabs, "Chloe Ng");
		// The mutual friends count arrives after the row is built, so the row's text is polled.
		View row = list.getAdapter().getView(at, null, list);
		Phone.until("mutual friends count", 20000, () -> Phone.text(row).contains("2 Mutual Friends"));
		String shown = Phone.text(row);
		for (String s : new String[] { "December 17, 2026 10:00 AM", "Raffles Place", "Near NTU", "Not-Specified", "Not Specified" })
			assertTrue(s + " in " + shown, shown.contains(s));
		assertEquals("Male", ((TextView) row.findViewById(R.id.tvGender)).getText().toString());
		Phone.until("photo", 20000, () -> ((ImageView) row.findViewById(R.id.imgPerson)).getDrawable() != null);
		assertEquals(R.drawable.taxi_red, FindRideAndSearchTest.icon(row, R.id.imgTaxi));

		// The user's photo is taken first so the check after the friends list shows that loading
		// friends' photos leaves the same Bitmap in UserInfo.
		Phone.until("own photo", 10000, () -> UserInfo.getInstance().getPhoto() != null);
		Bitmap own = UserInfo.getInstance().getPhoto();
		row.findViewById(R.id.tvMutualFriends).performClick();
		Activity friends = Phone.follow(10000);
		ListView names = (ListView) friends.findViewById(R.id.list);
		Phone.until("mutual friends", 20000, () -> names.getAdapter() != null && names.getAdapter().getCount() == 2);
		View friend = names.getAdapter().getView(0, null, names);
		// Phone.text gives one line per visible text, so the friend row holds only the name.
		assertEquals("Ben Lim\n", Phone.text(friend));
		assertTrue(((ImageView) friend.findViewById(R.id.photo)).getDrawable() != null);
		assertSame(own, UserInfo.getInstance().getPhoto());
		friends.findViewById(R.id.btn_back).performClick();
		assertTrue(friends.isFinishing());

		// from here the Graph API can't be reached: rows built again leave the count as it was
		System.setProperty("facebook.graph", "http://127.0.0.1:" + Phone.closedPort());

		// X -> Cancel Ride: the ride is cancelled and polling stops, so booking again lists afresh
		cancel(tabs, R.id.iv_cancel);
		// Cancelling removed the ride on the server and stopped polling, so a new booking lists
		// the match afresh.
		assertEquals(0, rides("100001"));
		tabs.findViewById(R.id.btn_find_a_ride).performClick();
		Phone.until("Possible Matches again", 60000, () -> tab1(tabs) instanceof PossibleMatchesFragmentActivity);
		listed(tabs, "Chloe Ng");

		// A booking time sixteen minutes back makes the app show time_up and hide the list.
		ElrerioApplication.editPreferences().putLong("booking_time", System.currentTimeMillis() - 16 * 60000).commit();
		Phone.until("time up", 20000, () -> tabs.findViewById(R.id.time_up).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list(tabs).getVisibility());
		cancel(tabs, R.id.iv_back);
	}

	/**
	 * The map draws the route with start and end pins and a marker per match; tapping a match's
	 * balloon asks to join, and a decline from the other side is shown.
	 */
	@Test
	public void matchesMapDrawsRouteAndMatchesAndRequestsFromBalloon() throws Exception {
		clear("100003", "Chloe Ng");
		otherRides("100003");
		String alice = clear("100001", "Alice Tan");
		FragmentActivity tabs = book("token-alice", "100001", "Alice Tan");
		listed(tabs, "Chloe Ng");
		tabs.findViewById(R.id.btn_map).performClick();
		Phone.until("map", 20000, () -> map(tabs) != null);
		// to the list and to the map again: the new map polls for itself, the list stops while the map shows
		Map first = map(tabs);
		tabs.findViewById(R.id.btn_list).performClick();
		listed(tabs, "Chloe Ng");
		tabs.findViewById(R.id.btn_map).performClick();
		Phone.until("map again", 20000, () -> map(tabs) != null && map(tabs) != first);
		// The list's timer is gone while the map shows, and the new map polls on its own.
		assertEquals(null, PossibleList.pairingTimer);
		Map map = map(tabs);
		MapView view = map.myMapView;
		Phone.until("match marker", 30000, () -> marker(view, "Chloe Ng") != null && marker(view, "You Are Here") != null);
		// getLatitudeE6() / 1000 keeps thousandths: 1.2840 gives 1284000 / 1000 = 1284, and the
		// GPS latitude 1.2834 gives 1283.
		assertEquals(1284, marker(view, "Chloe Ng").getPoint().getLatitudeE6() / 1000);
		assertEquals(1283, marker(view, "You Are Here").getPoint().getLatitudeE6() / 1000);
		// Untitled SimpleItemizedOverlay2 items are the route's end pins: start 1.2834 gives 1283
		// and destination 1.3483 gives 1348, summed to check both exist.
		int pins = 0;
		for (Overlay o : view.getOverlays()) {
			if (o.getClass().getSimpleName().equals("Road")) {
				// A drawn route has more than two points, not just a straight segment.
				assertTrue(((List<?>) org.robolectric.util.ReflectionHelpers.getField(o, "list")).size() > 2);
			}
			if (o instanceof SimpleItemizedOverlay2 && ((SimpleItemizedOverlay2) o).getItem(0).getTitle().equals(""))
				pins += ((SimpleItemizedOverlay2) o).getItem(0).getPoint().getLatitudeE6() / 1000;
		}
		assertEquals(1283 + 1348, pins);

		// tapping the match shows its balloon; tapping the balloon asks to join
		ItemizedOverlay<?> chloe = null;
		for (Overlay o : view.getOverlays())
			if (o instanceof SimpleItemizedOverlay && ((SimpleItemizedOverlay) o).getItem(0).getTitle().equals("Chloe Ng"))
				chloe = (ItemizedOverlay<?>) o;
		// onTap at the marker's own point shows its balloon; clicking the balloon opens the
		// Pairing dialog.
		assertTrue(chloe.onTap(chloe.getItem(0).getPoint(), view));
		view.findViewById(R.id.balloon_inner_layout).performClick();
		dialog("Pairing").findViewById(R.id.btnOk).performClick();
		dialog("Please Wait");
		Phone.until("request sent", 20000, () -> asked("100003"));
		// The other side declining on the server reaches the app through its polling as Request
		// Declined.
		server("cancelpair?fb_id=100003&pair_id=" + alice);
		dialog("Request Declined");
		cancel(tabs, R.id.iv_back);
		assertEquals(null, Map.pairingTimer);
	}

	@Test
	public void requestAcceptedShowsStatus() throws Exception {
		clear("100004", "Daniel Koh");
		otherRides("100004");
		String ben = clear("100002", "Ben Lim");
		FragmentActivity tabs = book("token-ben", "100002", "Ben Lim");
		// unanswered through 20 polls (5 s apart), the request is withdrawn; then asked again, it is accepted
		Dialog waiting = request(tabs, "Daniel Koh", "100004");
		// Twenty polls five seconds apart take about 100 s, so the wait allows 130 s for the
		// dialog to close and the server to drop the request.
		Phone.until("request withdrawn", 130000, () -> !waiting.isShowing() && !asked("100004"));
		request(tabs, "Daniel Koh", "100004");
		// Accepting on the server ends the app's wait on the paired Status.
		server("acceptpair?fb_id=100004&pair_id=" + ben);
		paired(tabs, "Daniel Koh", ben);
	}

	@Test
	public void unavailableThenAlreadyPairedOnCancel() throws Exception {
		clear("100005", "Esther Wong");
		otherRides("100005");
		String ben = clear("100002", "Ben Lim");
		FragmentActivity tabs = book("token-ben", "100002", "Ben Lim");
		int at = listed(tabs, "Esther Wong");
		// The other ride is cancelled after it is listed, so the tap and confirm get User
		// Unavailable and the next refresh removes the row.
		server("cancelride?fb_id=100005");
		list(tabs).performItemClick(null, at, at);
		dialog("Request-Taxi Sharing").findViewById(R.id.btnOk).performClick();
		dialog("User Unavailable");
		Phone.until("Esther gone", 20000, () -> shows(tabs, "Esther Wong") < 0);

		// Booking again makes the rider listed again and open to a request.
		otherRides("100005");
		Dialog waiting = request(tabs, "Esther Wong", "100005");
		server("acceptpair?fb_id=100005&pair_id=" + ben);
		// Pressing the waiting dialog's button after the other side has accepted still ends on the
		// paired Status.
		waiting.findViewById(R.id.cdbuttonpositive).performClick();
		paired(tabs, "Esther Wong", ben);
	}

	@Test
	public void incomingRequestDeclinedThenAccepted() throws Exception {
		clear("100005", "Esther Wong");
		otherRides("100005");
		String chloe = clear("100003", "Chloe Ng");
		FragmentActivity tabs = book("token-chloe", "100003", "Chloe Ng");
		Phone.until("Possible Matches", 60000, () -> tab1(tabs) instanceof PossibleMatchesFragmentActivity);
		// The other rider asks with the user's ride as its matches list it; status 1 means the
		// request was taken.
		String ask = "requestpair?fb_id=100005&pair_id=" + chloe + "&ride_id=" + rideOf("100005", chloe);
		assertEquals(1, server(ask).getInt("status"));
		// The app's polling shows the incoming request with the asker's name.
		Dialog offer = dialog("Accept-Taxi Sharing");
		assertTrue(Phone.text(offer.getWindow().getDecorView()).contains("Esther Wong would like to share a cab with you."));
		// Declining is sent to the server, where the asker's next poll sees "declined".
		offer.findViewById(R.id.btnCancel).performClick();
		Phone.until("Esther declined", 20000, () -> "declined".equals(status("100005")));

		// After a decline the same request can be sent again and is taken.
		assertEquals(1, server(ask).getInt("status"));
		dialog("Accept-Taxi Sharing").findViewById(R.id.btnOk).performClick();
		paired(tabs, "Esther Wong", chloe);
		assertEquals("accepted", status("100005"));
	}

	/** Matches and notifications that lack their nested arrival or ride info still parse, with those values empty. */
	@Test
	public void matchAndNotificationParseWithoutTheirNestedObjects() throws Exception {
		// An empty arrival_time object gives "" and a missing one still lets the name parse.
		assertEquals("", new MatchResult(new JSONObject("{\"fname\":\"Pat\",\"arrival_time\":{}}")).getArrivalTime());
		assertEquals("Pat", new MatchResult(new JSONObject("{\"fname\":\"Pat\"}")).getFname());
		// A notification item without ride_info still returns a ride info whose arrival is "".
		GetNotification.GetNotificationItem item = new GetNotification(
				new JSONObject("{\"result\":true,\"items\":[{\"ride_id\":7,\"ride_status\":\"accepted\"}]}")).getItems().get(0);
		assertEquals(7, item.getRideId());
		assertEquals("", item.getRideInfo().getArrival());
	}

	@Test
	public void refusedRideIsCancelledAgain() throws Exception {
		// Both users start with no ride, and the form is filled before the server changes.
		String daniel = clear("100004", "Daniel Koh");
		String chloe = clear("100003", "Chloe Ng");
		FragmentActivity tabs = form("token-daniel", "100004", "Daniel Koh");
		// meanwhile Daniel's ride booked on another phone got paired: the server refuses this booking
		otherRides("100004");
		otherRides("100003");
		// The other rider asks and the user accepts on the server, so the user's new ride is
		// already paired when the app books.
		server("requestpair?fb_id=100003&pair_id=" + daniel + "&ride_id=" + rideOf("100003", daniel));
		server("acceptpair?fb_id=100004&pair_id=" + chloe);
		// The server refuses the booking; the app sends cancelride under a "Cancelling ride..."
		// dialog that closes when the answer comes.
		tabs.findViewById(R.id.btn_find_a_ride).performClick();
		// Dialogs that were shown stay in the list after they close, so a closed one with that
		// text marks the request as answered.
		Phone.until("cancelride sent and answered", 20000, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (!d.isShowing() && Phone.text(d.getWindow().getDecorView()).contains("Cancelling ride..."))
					return true;
			return false;
		});
		// Exactly one cancelRide log entry: the refused booking is cancelled once.
		assertEquals(1, ShadowLog.getLogsForTag("cancelRide").size());
		assertTrue(tab1(tabs) instanceof FindARide);
		assertEquals(0, RideGlobal.getInstance().getPairStatus());
		// The form keeps its origin and destination, so the user can press Find a Ride again
		// without filling it in.
		assertTrue(RideGlobal.getInstance().isOriginOK() && RideGlobal.getInstance().isDestinationOK());
	}
}
