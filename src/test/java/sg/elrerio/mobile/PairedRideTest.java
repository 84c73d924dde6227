/*
 * Drives the app through a ride that is already paired on the stub server, seen from one rider's
 * phone. makePair registers the user and a fresh partner over HTTP, books both rides, and has the
 * partner ask and the user accept; login then signs in so the Status tab finds the pair. Each test
 * plays the partner's side with get() calls (chat, coordinates, finishRide) while Phone.until runs
 * the main looper until the screen reacts. The fields filled by makePair and login are read by the
 * tests and helpers, and stopPolling resets static timers and push state between tests.
 */
package sg.elrerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sg.elrerio.mobile.general.ChatActivity;
import sg.elrerio.mobile.general.FindARide;
import sg.elrerio.mobile.general.PairingMapActivity;
import sg.elrerio.mobile.general.RatingActivity;
import sg.elrerio.mobile.general.Status;
import sg.elrerio.mobile.general.StatusMapFragment;
import sg.elrerio.mobile.general.TabMain;
import sg.elrerio.mobile.model.RideGlobal;

/** A ride paired on the carpool stub server, seen from one rider's phone; the partner talks HTTP. */
@RunWith(RobolectricTestRunner.class)
public class PairedRideTest {

	/**
	 * fb is the user's seed id and partnerFb a new id per call; myId and partnerId are the server
	 * ids that adduser returns, and myRide is the user's ride id as listed in the partner's
	 * matches.
	 */
	String fb, myId, partnerFb, partnerId, myRide;
	/**
	 * The TabMain activity returned by login; tab() reads its fragments, so login must run before
	 * any tab() call.
	 */
	FragmentActivity tabs;
	/**
	 * Stays null unless a test opens the paired map, so stopPolling only touches a map timer that
	 * exists.
	 */
	PairingMapActivity map;

	/**
	 * Status.chatTimer and GCMIntentService.message are static and outlive the test in the same
	 * JVM, so without this a test's polling or pending push could act during the next test.
	 */
	@After
	public void stopPolling() {
		if (Status.chatTimer != null) {
			Status.chatTimer.cancel();
		}
		// The push test expects this to be "" once the service has handled a message, so each test
		// starts from that value.
		GCMIntentService.message = "";
		if (map != null) {
			((java.util.Timer) ReflectionHelpers.getField(map, "myTimer")).cancel();
		}
	}

	/**
	 * The Status tab shows the pair; the taxi button switches the tab host, and End Ride with Yes
	 * goes to the rating screen and ends the ride on the server.
	 */
	@Test
	public void statusShowsThePairAndEndRideOpensRating() throws Exception {
		pairAndLogin("100005", "Esther", "Wong", "token-esther");
		View status = tab(R.id.tab_2).getView();
		assertEquals("Pat Partner", text(status, R.id.tv_paired_with));
		assertEquals("2 Orchard Turn", text(status, R.id.tv_destination));
		assertEquals("2 Orchard Turn", text(status, R.id.tv_going_to));
		// The time shown is that of the partner's booked ride in makePair, not the user's, while
		// the destination is the user's.
		assertTrue(text(status, R.id.tv_date_time).contains("09:45 AM"));
		// The photo is fetched over the network after the screen shows, so it is waited for rather
		// than asserted at once.
		Phone.until("the pair's photo", 10000, () -> ((ImageView) status.findViewById(R.id.iv_photo)).getDrawable() != null);
		status.findViewById(R.id.btn_taxi).performClick();
		assertEquals(2, TabMain.mTabHost.getCurrentTab());
		status.findViewById(R.id.btn_endride).performClick();
		// Phone.dialog waits up to a second for the latest showing dialog; the confirmation uses
		// the cdtitle layout.
		assertEquals("Finish Ride", dialogText(Phone.dialog(1000), R.id.cdtitle));
		Phone.dialog(1000).findViewById(R.id.btnOk).performClick();
		// RatingActivity replaces Status in the tab_2 container, which the tab host then shows as
		// index 1.
		Phone.until("rating screen", 2000, () -> tab(R.id.tab_2) instanceof RatingActivity);
		assertEquals(1, TabMain.mTabHost.getCurrentTab());
		assertEquals(0, RideGlobal.getInstance().getPairStatus());
		// The server's answer shows in a dialog with the dialogTitle layout and can come after the
		// rating screen, so it is polled for.
		Phone.until("End Ride answer", 5000, () -> "End Ride".equals(dialogText(ShadowDialog.getLatestDialog(), R.id.dialogTitle)));
		assertEquals(0, rides(fb));
	}

	/**
	 * The credit is taken when Status first shows the pair, and the Credit Usage dialog shows only
	 * while the flag says it has not yet been reported.
	 */
	@Test
	public void creditIsUsedOnceWhenStatusFirstShowsThePair() throws Exception {
		pairAndLogin("100004", "Daniel", "Koh", "token-daniel");
		assertTrue(RideGlobal.getInstance().isCreditReduced());
		// No Credit Usage dialog was shown during login, because the flag was already set when
		// Status loaded.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> dialogText(d, R.id.cdtitle) != null && dialogText(d, R.id.cdtitle).equals("Credit Usage")));
		// as after a pairing made on the phone (Possible Matches), Status comes back with the credit not yet told
		RideGlobal.getInstance().setCreditReduced(false);
		// Opening the chat and pressing its back button builds Status again, which now sees the
		// flag false and shows the dialog.
		tab(R.id.tab_2).getView().findViewById(R.id.btn_chat).performClick();
		Phone.until("chat", 2000, () -> tab(R.id.tab_2) instanceof ChatActivity);
		tab(R.id.tab_2).getView().findViewById(R.id.bt_cancel).performClick();
		Phone.until("credit dialog", 8000, () -> shown("Credit Usage") != null);
		assertEquals("1 Credit has been used.", dialogText(shown("Credit Usage"), R.id.cdprompt));
		// After the deduction, the wallet the app holds equals the wallet the server reports for
		// the user.
		assertEquals(get("/mobile", "fb_id", fb).getJSONObject("info").getInt("wallet"), sg.elrerio.mobile.model.UserInfo.getInstance().getWallet());
		shown("Credit Usage").findViewById(R.id.cdbuttonpositive).performClick();
		// Confirming leads to Congratulations and sets the flag again, so a later Status load
		// stays silent.
		assertEquals("Congratulations!", dialogText(ShadowDialog.getLatestDialog(), R.id.dialogTitle));
		assertTrue(RideGlobal.getInstance().isCreditReduced());

		// the system closes the tabs with the chat and its map open: both stop polling
		tab(R.id.tab_2).getView().findViewById(R.id.btn_chat).performClick();
		Phone.until("chat", 2000, () -> tab(R.id.tab_2) instanceof ChatActivity);
		// Kept so its timer can still be read after the activity is destroyed.
		Fragment chat = tab(R.id.tab_2);
		((View) ReflectionHelpers.getField(chat, "disclosure")).performClick();
		// The chat's disclosure header opens the map in a fragment tagged StatusMapFragment that
		// hosts a PairingMapActivity.
		Phone.until("map", 8000, () -> tabs.getSupportFragmentManager().findFragmentByTag("StatusMapFragment") != null);
		map = (PairingMapActivity) ((StatusMapFragment) tabs.getSupportFragmentManager().findFragmentByTag("StatusMapFragment")).getHostedActivity();
		// Instrumentation drives pause, stop and destroy on TabMain as the system would when it
		// closes the tabs.
		Instrumentation system = new Instrumentation();
		system.callActivityOnPause(tabs);
		system.callActivityOnStop(tabs);
		system.callActivityOnDestroy(tabs);
		// java.util.Timer has no query for being cancelled, so cancelled() probes it by
		// scheduling.
		assertTrue(cancelled(ReflectionHelpers.getField(chat, "myTimer")));
		assertTrue(cancelled(ReflectionHelpers.getField(map, "myTimer")));
	}

	/**
	 * One partner message shows as badge "01"; the chat lists a header row then messages, partner
	 * and own rows use different view types, and a message of only spaces is not sent.
	 */
	@Test
	public void chatShowsBothSidesAndClearsTheBadge() throws Exception {
		pairAndLogin("100003", "Chloe", "Ng", "token-chloe");
		get("/chat/send_message", "fb_id", partnerFb, "ride_id", myRide, "message", "Hi, at the taxi stand");
		View status = tab(R.id.tab_2).getView();
		// The badge counts server messages not yet seen and shows two digits: one message gives
		// "01".
		Phone.until("unread badge", 8000, () -> status.findViewById(R.id.tv_chat_noti).getVisibility() == View.VISIBLE);
		assertEquals("01", text(status, R.id.tv_chat_noti));
		status.findViewById(R.id.btn_chat).performClick();
		Phone.until("chat", 2000, () -> tab(R.id.tab_2) instanceof ChatActivity);
		View chat = tab(R.id.tab_2).getView();
		ListView list = (ListView) chat.findViewById(R.id.in);
		// Two rows: the header row with the partner's name, then the partner's message.
		Phone.until("history", 8000, () -> list.getAdapter().getCount() == 2);
		assertEquals("Pat Partner", text(line(list, 0), R.id.pair_name));
		// the map opened from the chat's header closes back onto the chat
		((View) ReflectionHelpers.getField(tab(R.id.tab_2), "disclosure")).performClick();
		Phone.until("map", 8000, () -> tabs.getSupportFragmentManager().findFragmentByTag("StatusMapFragment") != null);
		map = (PairingMapActivity) ((StatusMapFragment) tabs.getSupportFragmentManager().findFragmentByTag("StatusMapFragment")).getHostedActivity();
		map.findViewById(R.id.btn_back).performClick();
		Phone.until("map closed", 2000, () -> tabs.getSupportFragmentManager().findFragmentByTag("StatusMapFragment") == null);
		EditText field = (EditText) chat.findViewById(R.id.et_message);
		field.setText("Coming");
		chat.findViewById(R.id.btn_send).performClick();
		field.setText("2 minutes");
		field.onEditorAction(EditorInfo.IME_ACTION_SEND);
		// A text of only spaces is not sent, but the field is still cleared.
		field.setText("   ");
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("", field.getText().toString());
		// Four rows: header, the partner's message and the two sent by button and by the
		// keyboard's send action.
		Phone.until("own messages", 12000, () -> list.getAdapter().getCount() == 4);
		assertEquals("Hi, at the taxi stand", ((TextView) line(list, 1).findViewById(R.id.message)).getText().toString());
		assertEquals("Coming", ((TextView) line(list, 2).findViewById(R.id.message)).getText().toString());
		// The partner's row and the user's rows differ in view type, while both of the user's rows
		// share one.
		assertTrue(kind(list, 1) != kind(list, 2) && kind(list, 2) == kind(list, 3));
		// The server holds three messages, in the order sent, the third coming from the keyboard
		// action.
		JSONArray seen = get("/chat", "fb_id", partnerFb, "ride_id", myRide).getJSONArray("items");
		assertEquals(3, seen.length());
		assertEquals("2 minutes", seen.getJSONObject(2).getString("message"));
		// Back saves the 3 seen; one more from the partner makes the badge 01, not 04
		chat.findViewById(R.id.bt_cancel).performClick();
		// Back stores the three seen messages; with one more on the server the badge is 4 - 3 = 1,
		// shown as "01".
		assertEquals(3, RideGlobal.getInstance().getChatCount());
		get("/chat/send_message", "fb_id", partnerFb, "ride_id", myRide, "message", "OK");
		Phone.until("status badge", 8000, () -> tab(R.id.tab_2) instanceof Status && tab(R.id.tab_2).getView() != null
				&& tab(R.id.tab_2).getView().findViewById(R.id.tv_chat_noti).getVisibility() == View.VISIBLE);
		assertEquals("01", text(tab(R.id.tab_2).getView(), R.id.tv_chat_noti));
		// an error answer: a ride the server does not know
		Status.mRideId = "0";
		tab(R.id.tab_2).getView().findViewById(R.id.btn_chat).performClick();
		Phone.until("chat", 2000, () -> tab(R.id.tab_2) instanceof ChatActivity);
		((EditText) tab(R.id.tab_2).getView().findViewById(R.id.et_message)).setText("Hello?");
		tab(R.id.tab_2).getView().findViewById(R.id.btn_send).performClick();
		Phone.until("Request Error", 5000, () -> shown("Request Error") != null);
		assertEquals("No paired ride 0.", dialogText(shown("Request Error"), R.id.cdprompt));
		tab(R.id.tab_2).getView().findViewById(R.id.bt_cancel).performClick();
	}

	/**
	 * The map shows the user and the partner within five seconds; closing it, Status polls the
	 * chat again, and a push about the partner finishing ends the ride here too.
	 */
	@Test
	public void pairedMapShowsBothRidersThenStatusHearsChatAndPush() throws Exception {
		pairAndLogin("100002", "Ben", "Lim", "token-ben");
		get("/coordinate.php", "content", partnerId + ",1.284,103.8514");
		// Phone.until sleeps in real time between looper runs, so work blocking the main thread
		// shows up as elapsed time here.
		long opened = System.currentTimeMillis();
		tab(R.id.tab_2).getView().findViewById(R.id.iv_find_on_map).performClick();
		Phone.until("map", 8000, () -> tabs.getSupportFragmentManager().findFragmentByTag("StatusMapFragment") != null);
		StatusMapFragment host = (StatusMapFragment) tabs.getSupportFragmentManager().findFragmentByTag("StatusMapFragment");
		map = (PairingMapActivity) host.getHostedActivity();
		MapView view = (MapView) map.findViewById(R.id.mapview);
		Phone.until("both pictures", 15000, () -> view.getOverlays().size() == 2);
		assertTrue("the screen froze while refreshing", System.currentTimeMillis() - opened < 5000);
		assertEquals(2, view.getOverlays().size());
		// With only an id in content the server returns the stored position; the app sent the GPS
		// fix that makePair set, latitude 1.2834.
		JSONObject mine = get("/coordinate.php", "content", myId);
		assertEquals(1.2834, mine.getDouble("lat"), 1e-6);
		map.findViewById(R.id.btn_back).performClick();
		Phone.until("map closed", 2000, () -> tabs.getSupportFragmentManager().findFragmentByTag("StatusMapFragment") == null);

		// Status polls again: the unread badge, then the partner ends the ride and the push ends it here too
		get("/chat/send_message", "fb_id", partnerFb, "ride_id", myRide, "message", "Here");
		View status = tab(R.id.tab_2).getView();
		Phone.until("unread badge", 8000, () -> status.findViewById(R.id.tv_chat_noti).getVisibility() == View.VISIBLE);
		get("/mobile/finishRide", "fb_id", partnerFb, "ride_id", myRide);
		// The broadcast with the push receive action and the app's package category starts
		// GCMIntentService; Robolectric only records that start, so the intent is taken from the
		// queue and the service is run by hand.
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("sg.elrerio.mobile")
				.putExtra("message", "Your Pair Completed the Ride"));
		// A one-slot array lets the lambda hand the started intent back out.
		Intent[] started = new Intent[1];
		Phone.until("push service", 2000, () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		Robolectric.buildIntentService(GCMIntentService.class, started[0]).create().handleIntent();
		Phone.until("rating screen", 8000, () -> tab(R.id.tab_2) instanceof RatingActivity);
		assertEquals("", GCMIntentService.message);
		assertEquals(0, RideGlobal.getInstance().getPairStatus());
		// The partner's finishRide on the server also ends the user's current ride, which the
		// server takes a moment to report.
		Phone.until("ride finished", 5000, () -> rides(fb) == 0);
	}

	/**
	 * Rating starts at 5; below 2 a reason field shows and Done without a comment is refused,
	 * while 2 needs none and offers sharing.
	 */
	@Test
	public void ratingNeedsACommentUnderTwoThenOffersAShare() throws Exception {
		View rating = endRide("100001", "Alice", "Tan", "token-alice");
		RatingBar bar = (RatingBar) rating.findViewById(R.id.rating_bar);
		assertEquals(5f, bar.getRating(), 0);
		assertEquals(View.INVISIBLE, rating.findViewById(R.id.reason_text).getVisibility());
		// 1.5 is below 2, so reason_text turns visible and Done without a comment shows User
		// Comment Error.
		bar.setRating(1.5f);
		assertEquals(View.VISIBLE, rating.findViewById(R.id.reason_text).getVisibility());
		rating.findViewById(R.id.done_button).performClick();
		assertEquals("User Comment Error", dialogText(ShadowDialog.getLatestDialog(), R.id.dialogTitle));
		// At exactly 2 no comment is required, so Done goes on to the share dialog.
		bar.setRating(2f);
		rating.findViewById(R.id.done_button).performClick();
		assertEquals("Share In Facebook", dialogText(ShadowDialog.getLatestDialog(), R.id.cdtitle));
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.btnOk).performClick();
		Dialog feed = ShadowDialog.getLatestDialog();
		// The feed dialog's buttons are found by label, since their ids are not the app's;
		// cancelling keeps the rating screen with a toast.
		clickText(feed.getWindow().getDecorView(), "Cancel");
		assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(tab(R.id.tab_2) instanceof RatingActivity);
		rating.findViewById(R.id.done_button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		// Sharing this time finishes the rating: Status returns to tab_2, Find a Ride to tab_1 and
		// the tab host to index 0.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Share");
		Phone.until("back to Find a Ride", 2000, () -> tab(R.id.tab_2) instanceof Status && tab(R.id.tab_1) instanceof FindARide);
		assertEquals(0, TabMain.mTabHost.getCurrentTab());
		assertRated();
	}

	@Test
	public void declinedShareReturnsToFindARide() throws Exception {
		View rating = endRide("100005", "Esther", "Wong", "token-esther");
		rating.findViewById(R.id.done_button).performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		assertEquals("Share In Facebook", dialogText(share, R.id.cdtitle));
		share.findViewById(R.id.btnCancel).performClick();
		Phone.until("back to Find a Ride", 2000, () -> tab(R.id.tab_2) instanceof Status && tab(R.id.tab_1) instanceof FindARide);
		assertEquals(0, TabMain.mTabHost.getCurrentTab());
		assertRated();
	}

	// ---- setup: the pair is made on the stub server directly, then the phone user signs in

	void pairAndLogin(String fb, String first, String last, String token) throws Exception {
		// The pair is made before login so the app's first Status load already finds it;
		// layout_content1 turning visible marks the pair details as loaded, which may take up to
		// 15 s.
		makePair(fb, first, last, true);
		login(token);
		Phone.until("paired status", 15000, () -> tab(R.id.tab_2) instanceof Status && tab(R.id.tab_2).getView() != null
				&& tab(R.id.tab_2).getView().findViewById(R.id.layout_content1).getVisibility() == View.VISIBLE);
	}

	/** The paired rider ends the ride (End Ride -> Yes); returns the rating screen once the server's answer shows. */
	View endRide(String fb, String first, String last, String token) throws Exception {
		// Reaches the rating screen by End Ride and Yes, then waits for the server's answer
		// dialog, which can come later.
		pairAndLogin(fb, first, last, token);
		tab(R.id.tab_2).getView().findViewById(R.id.btn_end_ride).performClick();
		Phone.dialog(1000).findViewById(R.id.btnOk).performClick();
		Phone.until("rating screen", 2000, () -> tab(R.id.tab_2) instanceof RatingActivity);
		Phone.until("End Ride answer", 5000, () -> "End Ride".equals(dialogText(ShadowDialog.getLatestDialog(), R.id.dialogTitle)));
		return tab(R.id.tab_2).getView();
	}

	void login(String token) {
		tabs = (FragmentActivity) Phone.login(token);
	}

	/** Both riders' rides from Marina Bay towards Orchard; the partner asks and the phone user's side accepts if told. */
	void makePair(String fb, String first, String last, boolean accept) throws Exception {
		// Puts the GPS at the user's start, the same point as the user's booking below.
		Phone.at(1.2834, 103.8607);
		this.fb = fb;
		// "9" then up to eight digits of nanoTime mod 100000000, e.g. 123456789012 gives
		// "956789012", so each call has a partner no earlier call has used.
		partnerFb = "9" + System.nanoTime() % 100000000;
		myId = get("/mobile/adduser", "fb_id", fb, "fname", first, "lname", last).getJSONObject("info").getString("id");
		partnerId = get("/mobile/adduser", "fb_id", partnerFb, "fname", "Pat", "lname", "Partner").getJSONObject("info").getString("id");
		// rides 1 in the Paired Ride entry means an earlier test left the user paired; that ride
		// is finished first so the new booking can pair.
		JSONObject paired = get("/mobile/ridelist", "fb_id", fb).getJSONArray("Paired Ride").getJSONObject(0);
		if (paired.getInt("rides") == 1) {
			get("/mobile/finishRide", "fb_id", fb, "ride_id", paired.getJSONObject("companion").getJSONObject("ride_info").getString("ride_id"));
		}
		get("/mobile/addride", "fb_id", fb, "start", "1.2834,103.8607", "start_add", "10 Bayfront Avenue", "dest", "1.304,103.8318",
				"dest_add", "2 Orchard Turn", "dt", "2026-12-17 09:30:00");
		get("/mobile/addride", "fb_id", partnerFb, "start", "1.284,103.8514", "start_add", "5 Raffles Place", "dest", "1.3138,103.8159",
				"dest_add", "1 Cluny Road", "dt", "2026-12-17 09:45:00");
		// The partner's matches list the user's ride; if the user is not among them, myRide keeps
		// its earlier value, null in a fresh test.
		JSONArray matches = get("/mobile/pairing", "fb_id", partnerFb).getJSONArray("items");
		for (int i = 0; i < matches.length(); i++) {
			if (matches.getJSONObject(i).getString("user_id").equals(myId)) {
				myRide = matches.getJSONObject(i).getString("ride_id");
			}
		}
		// The partner asks and the user accepts, both on the server; result 1 is the accepted
		// answer.
		if (accept) {
			get("/mobile/requestpair", "fb_id", partnerFb, "pair_id", myId, "ride_id", myRide);
			assertEquals(1, get("/mobile/acceptpair", "fb_id", fb, "pair_id", partnerId, "ride_id", myRide).getInt("result"));
		}
	}

	/**
	 * The fragment currently in a tab container, tab_1 or tab_2; it changes as screens replace
	 * each other.
	 */
	Fragment tab(int id) {
		return tabs.getSupportFragmentManager().findFragmentById(id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Null for a missing dialog, a hidden one or one without that id, so callers can probe either
	 * dialog layout.
	 */
	static String dialogText(Dialog dialog, int id) {
		View v = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/**
	 * Builds a fresh row from the adapter instead of reading an on-screen child, so it works even
	 * if the list has not laid out.
	 */
	static View line(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static int kind(ListView list, int position) {
		return list.getAdapter().getItemViewType(position);
	}

	/**
	 * Walks the whole tree depth first and clicks every TextView whose text equals the label, not
	 * just the first.
	 */
	static void clickText(View root, String label) {
		if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) {
			root.performClick();
		} else if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				clickText(((android.view.ViewGroup) root).getChildAt(i), label);
			}
		}
	}

	/**
	 * Reads rides from the first Current Ride entry; checked exceptions become AssertionError so
	 * it can run inside Phone.until lambdas.
	 */
	static int rides(String fb) {
		try {
			return get("/mobile/ridelist", "fb_id", fb).getJSONArray("Current Ride").getJSONObject(0).getJSONObject("User_Ride").getInt("rides");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The app's addRating reached the server: the companion is rated once, a second rating is refused. */
	void assertRated() throws Exception {
		// Runs the looper for about 1.5 s of real time so the app's addRating request can reach
		// the server before the check.
		long t = System.currentTimeMillis();
		Phone.until("addRating sent", 3000, () -> System.currentTimeMillis() > t + 1500);
		// A rating sent now is refused with this message, which shows the companion was already
		// rated.
		assertEquals("No companion to rate.", get("/mobile/addRating", "fb_id", fb, "user_id", myId, "rating", "3.0").getString("message"));
	}

	/**
	 * Searches every dialog shown so far, returning the first still showing whose title, in either
	 * layout, matches; null if none.
	 */
	static Dialog shown(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (title.equals(dialogText(d, R.id.cdtitle)) || title.equals(dialogText(d, R.id.dialogTitle))) {
				return d;
			}
		}
		return null;
	}

	/** A cancelled java.util.Timer takes no more tasks. */
	static boolean cancelled(Timer timer) {
		// Scheduling on a cancelled timer throws IllegalStateException; if it does not, the probe
		// task is dropped by cancelling, so the timer ends up cancelled either way.
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 60000);
			timer.cancel();
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	/**
	 * Builds base + path + "?" + name=value& pairs with values URL-encoded and names as given,
	 * e.g. ("/chat", "fb_id", "9", "ride_id", "5") gives base/chat?fb_id=9&ride_id=5&; params come
	 * in name, value pairs.
	 */
	static JSONObject get(String path, String... params) throws Exception {
		StringBuilder url = new StringBuilder(System.getProperty("stubs.started")).append(path).append('?');
		for (int i = 0; i < params.length; i += 2) {
			url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
		}
		// Connects without any proxy; the \A delimiter reads the whole body as one token, so an
		// empty body makes next() throw.
		try (InputStream in = new URL(url.toString()).openConnection(java.net.Proxy.NO_PROXY).getInputStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}
}
