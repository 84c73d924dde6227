/*
 * Drives the Book Taxi tab of TabMain, where the booking form (TaxiBooking) and the status screen
 * (TaxiStatus) take turns in the same R.id.tab_3 container. A booking goes from postal code lookup
 * through the form's checks to the status screen, which follows the job through PENDING, CONFIRM
 * and CANCELLED. The static helpers at the end look up the fragment in tab_3 again on each call
 * and wait with Phone.until (a label, a limit and a condition) for the expected fragment, text or
 * server answer, so no step is assumed to finish at once. State shared between tests sits in the
 * TaxiGlobal and RideGlobal singletons, TaxiAPI.baseUrl and app preferences, so a test that
 * changes the login flag or the base URL sets it back.
 */
package sg.elrerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.loopj.android.http.JsonHttpResponseHandler;

import sg.elrerio.mobile.general.ElrerioApplication;
import sg.elrerio.mobile.general.TabMain;
import sg.elrerio.mobile.general.TaxiBooking;
import sg.elrerio.mobile.general.TaxiStatus;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.TaxiAPI;
import sg.elrerio.mobile.model.TaxiGlobal;
import sg.elrerio.mobile.network.ElreRioClient;

/** Booking a taxi from the Book Taxi tab, following its status, the status record. */
@RunWith(RobolectricTestRunner.class)
public class TaxiBookingTest {

	/** Postal code lookup, book, PENDING -> CONFIRM by polling, Cancel, Book Again restores the form. */
	@Test
	public void bookTaxiFromTheTabAndFollowItUntilCancelled() {
		// taxiTab logs in with the token, waits for the tab_3 fragment to exist and switches to
		// the third tab.
		Activity tabs = taxiTab("token-alice");
		// The lookup inside form waits until the address ends in " 038981", so the address is
		// filled before the phone number and pickup point are typed.
		View form = form(tabs, "038981", "91234567", "Lobby");
		assertEquals("Esplanade Theatres on the Bay 1 Esplanade Drive 038981", field(form, R.id.tv_pickup_address).getText().toString());
		// A successful lookup swaps the search icon for a check icon.
		assertEquals(View.VISIBLE, form.findViewById(R.id.iv_check_pkupAdd).getVisibility());
		assertEquals(View.INVISIBLE, form.findViewById(R.id.iv_search_pkupAdd).getVisibility());
		assertEquals(R.drawable.ic_check, icon(form, R.id.iv_check_phoneNO));
		assertEquals(R.drawable.ic_check, icon(form, R.id.iv_check_pkupPoint));
		// status(tabs) below waits until TaxiStatus has replaced the form in tab_3.
		form.findViewById(R.id.btn_book_a_taxi).performClick();
		View status = status(tabs);
		// The pickup line is the address, " , " and the pickup point in upper case, so "Lobby"
		// shows as "LOBBY".
		assertTrue(Phone.text(status).contains("Esplanade Theatres on the Bay 1 Esplanade Drive 038981 , LOBBY"));
		assertTrue(PairedRideTest.text(status, R.id.tv_BookingTime).length() > 0);
		// The ETA text filling in is the sign that CONFIRM arrived; the wait allows 20000.
		Phone.until("CONFIRM", 20000, () -> PairedRideTest.text(status, R.id.tv_txi_eta).length() > 0);
		assertEquals("SHA5678B", PairedRideTest.text(status, R.id.tv_txi_no).trim());
		assertEquals("Comfort/CityCab", PairedRideTest.text(status, R.id.tv_txi_company));
		assertEquals("2 mins", PairedRideTest.text(status, R.id.tv_txi_eta));
		assertEquals(TaxiAPI.CONFIRM, TaxiGlobal.getInstance().getTaxiApiStatus());
		// Cancelling a confirmed job ends in CANCELLED shown in red, and the button then reads
		// "Book Again".
		status.findViewById(R.id.btn_TaxiCancel).performClick();
		Phone.until("CANCELLED", 10000, () -> "CANCELLED".equals(PairedRideTest.text(status, R.id.tv_taxi_status)));
		assertEquals("Book Again", PairedRideTest.text(status, R.id.btn_TaxiCancel));
		assertEquals(tabs.getResources().getColor(R.color.red), ((TextView) status.findViewById(R.id.tv_taxi_status)).getCurrentTextColor());
		// the status screen offers no Rebook (nothing sets it); TaxiAPI.rebookSMRT itself books the job again
		TaxiGlobal.getInstance().getobjTaxiApi().rebookSMRT(TaxiGlobal.getInstance().getJobNo());
		// Once the rebooked job is confirmed again, the button goes back to "Cancel Booking".
		Phone.until("rebooked", 20000, () -> "CONFIRM".equals(PairedRideTest.text(status, R.id.tv_taxi_status)));
		assertEquals("Cancel Booking", PairedRideTest.text(status, R.id.btn_TaxiCancel));
		status.findViewById(R.id.btn_TaxiCancel).performClick();
		Phone.until("CANCELLED", 10000, () -> "CANCELLED".equals(PairedRideTest.text(status, R.id.tv_taxi_status)));
		// Pressed while it reads "Book Again", the button returns to the form, which still holds
		// the earlier address, phone and pickup point.
		status.findViewById(R.id.btn_TaxiCancel).performClick();
		View again = form(tabs);
		assertEquals("Esplanade Theatres on the Bay 1 Esplanade Drive 038981", field(again, R.id.tv_pickup_address).getText().toString());
		assertEquals("91234567", field(again, R.id.tv_phoneno).getText().toString());
		assertEquals("Lobby", field(again, R.id.tv_pickup_point).getText().toString());
	}

	/** Reopening the app within 30 minutes shows the booking; a taxi already there cannot be cancelled; Back cancels. */
	@Test
	public void statusReopensWithinHalfAnHourAndBackReturnsToTheForm() {
		Activity tabs = taxiTab("token-ben");
		form(tabs, "018956", "81234567", "Taxi stand").findViewById(R.id.btn_book_a_taxi).performClick();
		View first = status(tabs);
		Phone.until("CONFIRM", 20000, () -> PairedRideTest.text(first, R.id.tv_txi_eta).length() > 0);
		assertEquals("SHD1234A", PairedRideTest.text(first, R.id.tv_txi_no));
		assertEquals("SMRT", PairedRideTest.text(first, R.id.tv_txi_company));
		// Stopping the first TabMain and building a new one acts as reopening the app while the
		// booking is only moments old.
		new Instrumentation().callActivityOnStop(tabs);

		Activity reopened = Robolectric.buildActivity(TabMain.class).setup().get();
		View status = status(reopened);
		// After reopening, the ETA shows "0 mins" rather than the value shown before.
		assertEquals("0 mins", PairedRideTest.text(status, R.id.tv_txi_eta));
		// A taxi number given as "Premier SHE3456K" is split on the status screen, with the plate
		// in tv_txi_no and "Premier" in tv_txi_company; the check joins them back as "SHE3456K
		// Premier".
		TaxiGlobal.getInstance().setTaxiNo("Premier SHE3456K");
		TaxiGlobal.getInstance().getobjTaxiApi().ProgressUpdate(TaxiAPI.CONFIRM, "CONFIRM");
		assertEquals("SHE3456K Premier", PairedRideTest.text(status, R.id.tv_txi_no).trim() + " " + PairedRideTest.text(status, R.id.tv_txi_company));
		// A PENDING update with an empty message shows PENDING in orange, shows the progress bar
		// and hides the confirmed-taxi layout.
		TaxiGlobal.getInstance().getobjTaxiApi().ProgressUpdate(TaxiAPI.PENDING, "");
		assertEquals("PENDING", PairedRideTest.text(status, R.id.tv_taxi_status));
		assertEquals(tabs.getResources().getColor(R.color.orange), ((TextView) status.findViewById(R.id.tv_taxi_status)).getCurrentTextColor());
		assertEquals(View.VISIBLE, status.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(View.INVISIBLE, status.findViewById(R.id.layout_taxi_confirmed).getVisibility());
		// The server refuses this cancel, and the button keeps reading "Cancel Booking".
		status.findViewById(R.id.btn_TaxiCancel).performClick();
		Phone.until("refusal", 10000, () -> "JOB CANNOT BE CANCELLED".equals(PairedRideTest.text(status, R.id.tv_taxi_status)));
		assertEquals("Cancel Booking", PairedRideTest.text(status, R.id.btn_TaxiCancel));
		// The back arrow asks for confirmation in a dialog, and OK brings the form back with the
		// phone number kept.
		status.findViewById(R.id.iv_back).performClick();
		Dialog ask = Phone.dialog(2000);
		assertTrue(Phone.text(ask.getWindow().getDecorView()).startsWith("Do You Want To Cancel The Taxi?"));
		ask.findViewById(R.id.btnOk).performClick();
		assertEquals("81234567", field(form(reopened), R.id.tv_phoneno).getText().toString());

		// a booking an hour and a half old (PHONEENABLED still set) no longer opens the status
		ElrerioApplication.editPreferences().putBoolean("PHONEENABLED", true)
				.putLong("TaxiBookingTimeInLong", System.currentTimeMillis() - 90 * 60000L).commit();
		// Ninety minutes is past the 30-minute window, so the fresh TabMain shows the form in
		// tab_3 instead of the status screen.
		Activity later = Robolectric.buildActivity(TabMain.class).setup().get();
		Phone.until("tab 3 filled", 10000, () -> tab3(later) != null);
		assertTrue(tab3(later) instanceof TaxiBooking);
	}

	/** The booking form's rules: phone rule, checks reported in order (phone, address, pickup point, login), lookup and booking errors. */
	@Test
	public void bookingChecksInOrderAndErrors() {
		Activity tabs = taxiTab("token-chloe");
		View form = form(tabs);
		EditText phone = field(form, R.id.tv_phoneno);
		// On an empty form the phone rule is checked first, so its message wins although the
		// address and pickup point are empty too.
		assertEquals("Please Enter Valid Phone Number!", book(form));
		// Both a number starting with 6 and a seven-digit number get the cross icon and the phone
		// message; "81234567" and "91234567" pass elsewhere.
		for (String bad : new String[] { "61234567", "9123456" }) {
			phone.setText(bad);
			assertEquals(R.drawable.ic_x, icon(form, R.id.iv_check_phoneNO));
			assertEquals("Please Enter Valid Phone Number!", book(form));
		}
		phone.setText("81234567");
		assertEquals(R.drawable.ic_check, icon(form, R.id.iv_check_phoneNO));
		assertEquals("Invalid Address", book(form));
		field(form, R.id.tv_pickup_address).setText("999999");
		// The search icon triggers a lookup too; an unknown code gives a dialog whose title and
		// message are checked together.
		form.findViewById(R.id.iv_search_pkupAdd).performClick();
		assertEquals("Invalid Postal Code\nNo addresses for postal code 999999", shown());
		lookUp(form, "238801");
		assertEquals("Ngee Ann City Tower A 391A Orchard Road 238801", field(form, R.id.tv_pickup_address).getText().toString());
		// With phone and address valid, the empty pickup point is the next rule to fail.
		assertEquals("Invalid Pick-Up Location", book(form));
		field(form, R.id.tv_pickup_point).setText("Gate 2");
		// With the login flag off, the fourth check fails; its expected title has a trailing
		// space.
		RideGlobal.getInstance().setLogin(false);
		assertEquals("Login Error ", book(form));
		RideGlobal.getInstance().setLogin(true);
		// A booking from postal code 639937 is answered with "no taxi available".
		lookUp(form, "639937");
		form.findViewById(R.id.btn_book_a_taxi).performClick();
		assertEquals("Taxi Booking Error\nCurrently no taxi available. Try again later.", shown());
		String url = TaxiAPI.baseUrl;
		// Adding "down/" to the base URL makes the booking call fail; the finally block restores
		// the URL for the rest of the run.
		TaxiAPI.baseUrl = url + "down/";
		try {
			form.findViewById(R.id.btn_book_a_taxi).performClick();
			assertEquals("Taxi Booking Error\nFailed to book a taxi.", shown());
		} finally {
			TaxiAPI.baseUrl = url;
		}
		// After every error the form stays in tab_3 rather than moving to the status screen.
		assertTrue(tab3(tabs) instanceof TaxiBooking);

		// booked, but the carpool server can't be reached to record it: the job is cancelled again
		lookUp(form, "238801");
		Phone.offline(() -> {
			form.findViewById(R.id.btn_book_a_taxi).performClick();
			Phone.until("the booking's job cancelled", 10000, () -> TaxiGlobal.getInstance().getTaxiApiStatus() == TaxiAPI.CANCELLED);
		});
		assertTrue(tab3(tabs) instanceof TaxiBooking);
	}

	/** deleteTaxiStatus clears the status addTaxiStatus stored; another rider's match shows it, then no more. */
	@Test
	public void deleteTaxiStatusClearsTheStoredStatus() {
		Phone.login("token-esther");
		Phone.login("token-daniel");
		// A one-element array lets the handler write the taxi_status it sees, since lambdas and
		// inner classes capture only effectively final locals.
		int[] seen = new int[1];
		// Ride 100005 is added, then CONFIRM is saved as its taxi status, so a pairing search from
		// 100004 can see it.
		call(h -> ElreRioClient.addRide("100005", 1.3, 103.85, "A", 1.35, 103.9, "B", 0, h));
		call(h -> ElreRioClient.saveTaxiStatus("100005", TaxiAPI.CONFIRM, h));
		JsonHttpResponseHandler match = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				// optInt gives 0 when taxi_status is absent, and that 0 is what the second wait
				// below takes as cleared.
				seen[0] = response.optJSONArray("items").optJSONObject(0).optInt("taxi_status");
			}
		};
		try {
			ElreRioClient.pairing("100004", 1.3, 103.85, 1.35, 103.9, 0, match);
			Phone.until("match", 10000, () -> seen[0] == TaxiAPI.CONFIRM);
			call(h -> ElreRioClient.deleteTaxiStatus("100005", h));
			// The reset to -1 means the next wait can pass only on a fresh pairing answer.
			seen[0] = -1;
			ElreRioClient.pairing("100004", 1.3, 103.85, 1.35, 103.9, 0, match);
			Phone.until("cleared", 10000, () -> seen[0] == 0);
		} finally {
			// cancelRide runs in finally, so ride 100005 is removed even when a wait fails.
			call(h -> ElreRioClient.cancelRide("100005", h));
		}
	}

	/**
	 * Lets each server call be written as a lambda that receives the handler to answer.
	 */
	interface Call {
		void with(JsonHttpResponseHandler h);
	}

	/** Runs a server call and waits for its answer. */
	static void call(Call c) {
		// Only onSuccess sets done, so a failure answer does not end the wait early.
		boolean[] done = new boolean[1];
		c.with(new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				done[0] = true;
			}
		});
		Phone.until("server answer", 10000, () -> done[0]);
	}

	static Activity taxiTab(String token) {
		Activity tabs = Phone.login(token);
		// The first wait after login gets the longest limit, 60000.
		Phone.until("tabs", 60000, () -> tab3(tabs) != null);
		// Child index 2 is the third tab, whose content is tab_3.
		TabMain.mTabHost.getTabWidget().getChildTabViewAt(2).performClick();
		return tabs;
	}

	static Fragment tab3(Activity tabs) {
		// Looked up on every call, because TaxiBooking and TaxiStatus replace each other in this
		// container and a kept reference would go stale.
		return ((FragmentActivity) tabs).getSupportFragmentManager().findFragmentById(R.id.tab_3);
	}

	static View form(Activity tabs) {
		// Waits for the view as well as the type, since a fragment's view is null until it has
		// been created.
		Phone.until("taxi form", 10000, () -> tab3(tabs) instanceof TaxiBooking && tab3(tabs).getView() != null);
		return tab3(tabs).getView();
	}

	static View form(Activity tabs, String postal, String phone, String point) {
		View form = form(tabs);
		lookUp(form, postal);
		field(form, R.id.tv_phoneno).setText(phone);
		field(form, R.id.tv_pickup_point).setText(point);
		return form;
	}

	static View status(Activity tabs) {
		Phone.until("taxi status", 15000, () -> tab3(tabs) instanceof TaxiStatus && tab3(tabs).getView() != null);
		return tab3(tabs).getView();
	}

	/** Types a postal code and presses the keyboard's search action; waits for the address. */
	static void lookUp(View form, String postal) {
		EditText address = field(form, R.id.tv_pickup_address);
		address.setText(postal);
		address.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The typed code alone never ends in a space and the code ("238801" does not end in "
		// 238801"), so the wait passes only once the looked-up address, such as "... Orchard Road
		// 238801", has replaced it.
		Phone.until("address of " + postal, 10000, () -> address.getText().toString().endsWith(" " + postal));
	}

	static EditText field(View root, int id) {
		// Each field id names a wrapper layout whose inner EditText has the id clearable_edit.
		return (EditText) root.findViewById(id).findViewById(R.id.clearable_edit);
	}

	static int icon(View root, int id) {
		// Robolectric's shadow reports which drawable resource the ImageView was built from, so
		// icons can be compared with R.drawable.ic_check or ic_x.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Clicks Book Taxi and returns the title of the dialog it shows. */
	static String book(View form) {
		form.findViewById(R.id.btn_book_a_taxi).performClick();
		// The first line is the dialog title: "Invalid Postal Code\nNo addresses…" gives "Invalid
		// Postal Code".
		return shown().split("\n")[0];
	}

	/** Text of the error dialog now showing, which is then closed. */
	static String shown() {
		// Skips any ProgressDialog, so only the error dialog that follows counts.
		Phone.until("error dialog", 10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog d = ShadowDialog.getLatestDialog();
		String t = Phone.text(d.getWindow().getDecorView()).trim();
		// Dismissed so that the next call does not find the same dialog still showing.
		d.dismiss();
		// Drops the text after the last newline and keeps the title and message, as the check for
		// "Invalid Postal Code\nNo addresses for postal code 999999" expects; text without a
		// newline makes substring(0, -1) throw.
		return t.substring(0, t.lastIndexOf('\n'));
	}
}
