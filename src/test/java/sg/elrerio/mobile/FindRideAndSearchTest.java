/*
 * Drives the Find a Ride tab under Robolectric. Helpers sign a seed user in and wait until the
 * origin field holds the reverse-geocoded device fix. They then type into fields, press the
 * keyboard's search key and pick rows by rebuilding them from the list adapter. The tests check
 * the form's check icons against the shared RideGlobal singleton, place search and its no-results
 * dialog, adding and removing favourites, the Place string round trip, GPSTracker's location
 * sources, and switching the search screen between list and map. Most steps poll through
 * Phone.until because screens and answers arrive asynchronously.
 */
package sg.elrerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import sg.elrerio.mobile.general.FindARide;
import sg.elrerio.mobile.general.Map;
import sg.elrerio.mobile.general.PlacesAdapter;
import sg.elrerio.mobile.general.SearchActivity;
import sg.elrerio.mobile.general.SearchFragment;
import sg.elrerio.mobile.general.TabMain;
import sg.elrerio.mobile.general.ViewFavouriteMapFragment;
import sg.elrerio.mobile.model.Place;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.GPSTracker;

/** The Find a Ride form, place search, favourites, the search map and the device's location. */
@RunWith(RobolectricTestRunner.class)
public class FindRideAndSearchTest {

	/**
	 * Map.pairingTimer is a static field, so it is cancelled and nulled after each test to keep a
	 * scheduled task from running into the next one; the null check covers tests where it was
	 * never set.
	 */
	@After
	public void stopPolling() {
		if (Map.pairingTimer != null)
			Map.pairingTimer.cancel();
		Map.pairingTimer = null;
	}

	/** Signs Alice in at Marina Bay Sands; returns the tabs once the form shows her reverse-geocoded fix. */
	static FragmentActivity form() {
		// The cast to FragmentActivity is needed for findViewById here and for the support
		// fragment manager that frame uses.
		FragmentActivity tabs = (FragmentActivity) Phone.login("token-alice");
		// All four conditions must hold in the same poll: tab 1 is FindARide, the origin field
		// exists, it holds the geocoded address, and RideMatchingTest.located reports the fix. The
		// wait limit is 60000 ms.
		Phone.until("the fix in From", 60000, () -> RideMatchingTest.tab1(tabs) instanceof FindARide && tabs.findViewById(R.id.et1) != null
				&& text(tabs, R.id.et1).equals("10 Bayfront Avenue, Singapore 018956")
				&& RideMatchingTest.located(tabs));
		return tabs;
	}

	/**
	 * Throws ClassCastException if the id is not an EditText, and NullPointerException if no view
	 * has that id.
	 */
	static String text(FragmentActivity tabs, int id) {
		return ((EditText) tabs.findViewById(id)).getText().toString();
	}

	static int icon(FragmentActivity tabs, int id) {
		return icon(tabs.getWindow().getDecorView(), id);
	}

	static int icon(View root, int id) {
		ImageView view = (ImageView) root.findViewById(id);
		// A view that is not VISIBLE gives 0. Otherwise the result is the resource id the drawable
		// was created from, so callers compare it with constants such as R.drawable.ic_check and
		// ic_x.
		return view.getVisibility() != View.VISIBLE ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** The text of the dialog showing last, once it has the title. */
	static String dialog(String title) {
		// The dialog's whole view tree is flattened to text so callers can search the message with
		// contains.
		return Phone.text(RideMatchingTest.dialog(title).getWindow().getDecorView());
	}

	/** Types the keyword in a field and presses the keyboard's search key; returns the result list once it shows. */
	static ListView search(FragmentActivity tabs, int field, String keyword) {
		EditText et = (EditText) tabs.findViewById(field);
		// Setting the text and then firing IME_ACTION_SEARCH stands in for the keyboard's search
		// key, so the field's editor action, not a button, starts the search.
		et.setText(keyword);
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The search swaps tab 1 to SearchActivity; also waiting for R.id.list keeps the method
		// from returning before the list view is attached.
		Phone.until("the search screen", 20000, () -> RideMatchingTest.tab1(tabs) instanceof SearchActivity && tabs.findViewById(R.id.list) != null);
		return (ListView) tabs.findViewById(R.id.list);
	}

	/** The row of the list that shows the text, or -1. */
	static int row(ListView list, String text) {
		// Each row is built fresh through getView rather than read from on-screen children, so
		// rows not laid out still count. Matching is by prefix and the first hit wins, so "Suntec
		// City" matches a row whose text goes on with the address.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (Phone.text(list.getAdapter().getView(i, null, list)).startsWith(text))
				return i;
		return -1;
	}

	static int listed(ListView list, String text) {
		// The lambda's result is not kept, so row is evaluated once more after the wait to return
		// the index.
		Phone.until(text + " listed", 20000, () -> row(list, text) >= 0);
		return row(list, text);
	}

	@Test
	public void locationComesFromGpsOrNetwork() {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With both providers disabled, the tracker must report that it cannot locate and return
		// null instead of any earlier fix.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		GPSTracker gps = new GPSTracker(app);
		assertFalse(gps.canGetLocation());
		assertNull(gps.getLocation());

		Location cell = new Location(LocationManager.NETWORK_PROVIDER);
		cell.setLatitude(1.3);
		cell.setLongitude(103.8);
		// The network provider is enabled before simulateLocation, and the same tracker instance
		// is expected to read the new cell fix on its next getLocation call.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(manager).simulateLocation(cell);
		assertEquals(1.3, gps.getLocation().getLatitude(), 0);
		assertTrue(gps.canGetLocation());

		// Phone.at moves the device, and a fresh GPSTracker reads 1.2834, the same latitude the
		// form tests expect for the origin.
		Phone.at(1.2834, 103.8607);
		assertEquals(1.2834, new GPSTracker(app).getLocation().getLatitude(), 0);
	}

	@Test
	public void formTakesTheFixAndAsksForBothEnds() {
		FragmentActivity tabs = form();
		// With the fix in, the origin row shows ic_check and RideGlobal holds the origin latitude
		// and its OK flag.
		assertEquals(R.drawable.ic_check, icon(tabs, R.id.iv_check1));
		assertEquals(1.2834, RideGlobal.getInstance().getOriginLat(), 0);
		assertTrue(RideGlobal.getInstance().isOriginOK());

		// Clearing the origin empties the field and resets RideGlobal's origin latitude to 0 and
		// its flag to false, so the form and the singleton stay in step.
		tabs.findViewById(R.id.et1clear1).performClick();
		assertEquals("", text(tabs, R.id.et1));
		assertFalse(RideGlobal.getInstance().isOriginOK());
		assertEquals(0, RideGlobal.getInstance().getOriginLat(), 0);
		tabs.findViewById(R.id.et1clear2).performClick();
		assertEquals("", text(tabs, R.id.et2));
		assertFalse(RideGlobal.getInstance().isDestinationOK());

		// With both ends empty, Find a Ride shows Detail Error and both check icons turn to ic_x.
		tabs.findViewById(R.id.btn_find_a_ride).performClick();
		assertTrue(dialog("Detail Error").contains("Please complete the details."));
		assertEquals(R.drawable.ic_x, icon(tabs, R.id.iv_check1));
		assertEquals(R.drawable.ic_x, icon(tabs, R.id.iv_check2));
	}

	@Test
	public void findARideChecksAddressWalletThenLogin() {
		FragmentActivity tabs = form();
		// At 0,0 the find-me icon yields a fix that the app rejects with the Invalid Address
		// dialog.
		Phone.at(0, 0);
		tabs.findViewById(R.id.iv_findme).performClick();
		assertTrue(dialog("Invalid Address").contains("GPS detect address is invalid"));

		// Logged out, Find a Ride opens Login Error. Cancel only closes it, while OK switches to
		// tab index 3 (My Account); the test goes back to tab 0 before the wallet check.
		RideGlobal.getInstance().setLogin(false);
		tabs.findViewById(R.id.btn_find_a_ride).performClick();
		android.app.Dialog login = RideMatchingTest.dialog("Login Error");
		login.findViewById(R.id.btnCancel).performClick();
		assertFalse(login.isShowing());
		tabs.findViewById(R.id.btn_find_a_ride).performClick();
		RideMatchingTest.dialog("Login Error").findViewById(R.id.btnOk).performClick();
		assertEquals(3, TabMain.mTabHost.getCurrentTab());
		TabMain.mTabHost.setCurrentTab(0);

		// The wallet field is set to 0 through reflection so the fund check fails.
		ReflectionHelpers.setField(UserInfo.getInstance(), "wallet", 0);
		tabs.findViewById(R.id.btn_find_a_ride).performClick();
		assertTrue(dialog("Insufficient Fund").contains("Reload"));
		// Phone.dialog is called with a 0 argument. OK in Insufficient Fund starts an ACTION_VIEW
		// intent, which the shadow application records as the next started activity.
		Phone.dialog(0).findViewById(R.id.btnOk).performClick();
		Intent reload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, reload.getAction());
		assertEquals("http://www.rideshare.example", reload.getDataString());
	}

	@Test
	public void placeSearchFillsTheField() {
		FragmentActivity tabs = form();
		// Searching from the destination field titles the screen "Going?"; picking a row goes back
		// to the form with the place's vicinity in that field.
		ListView list = search(tabs, R.id.et2, "orchard");
		assertEquals("Going?", ((android.widget.TextView) tabs.findViewById(R.id.tv_title)).getText().toString());
		int ion = listed(list, "ION Orchard");
		list.performItemClick(null, ion, ion);
		// The row click returns to FindARide asynchronously. After the wait, RideGlobal must hold
		// the place's coordinates 1.3040 and 103.8318 and set its destination flag.
		Phone.until("Find a Ride with the place", 20000, () -> RideMatchingTest.tab1(tabs) instanceof FindARide && tabs.findViewById(R.id.et2) != null
				&& text(tabs, R.id.et2).equals("2 Orchard Turn, Singapore 238801"));
		assertEquals(R.drawable.ic_check, icon(tabs, R.id.iv_check2));
		assertEquals(1.3040, RideGlobal.getInstance().getDestLat(), 0);
		assertEquals(103.8318, RideGlobal.getInstance().getDestLon(), 0);
		assertTrue(RideGlobal.getInstance().isDestinationOK());
	}

	@Test
	public void searchReportsNoResults() {
		FragmentActivity tabs = form();
		((EditText) tabs.findViewById(R.id.et1)).setText("zzzq");
		tabs.findViewById(R.id.iv_x1).performClick();
		Phone.until("the search screen", 20000, () -> RideMatchingTest.tab1(tabs) instanceof SearchActivity);
		assertEquals("zzzq", RideGlobal.getInstance().getOriginText());
		assertTrue(dialog("No Search Results").contains("No search results for the given keyword."));
	}

	@Test
	public void favouritesAreAddedOnceKeptAndRemoved() {
		FragmentActivity tabs = form();
		ListView list = search(tabs, R.id.et2, "mall");
		int suntec = listed(list, "Suntec City");
		View shown = list.getAdapter().getView(suntec, null, list);
		// With the toggle off, a row's add icon is GONE; the row's icon drawable is loaded before
		// the toggle is turned on.
		assertEquals(View.GONE, shown.findViewById(R.id.iv_add).getVisibility());
		Phone.until("the place's icon", 20000, () -> ((ImageView) shown.findViewById(R.id.icon)).getDrawable() != null);
		((ToggleButton) tabs.findViewById(R.id.togglebutton)).setChecked(true);
		// The row is rebuilt after checking the toggle, because the earlier view was built with
		// the add icon hidden.
		View add = list.getAdapter().getView(suntec, null, list).findViewById(R.id.iv_add);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		// Adding Suntec City puts it at row 1, above the "Search Results" header.
		assertEquals(1, row(list, "Suntec City"));
		// Pressing add on the first row under "Search Results" leaves the header at row 2, so the
		// favourites section still holds one place, and the stored string decodes with Suntec's
		// vicinity first.
		list.getAdapter().getView(row(list, "Search Results") + 1, null, list).findViewById(R.id.iv_add).performClick();
		assertEquals(2, row(list, "Search Results"));
		assertEquals("3 Temasek Boulevard, Singapore 038983", Place.toListFromString(PlacesAdapter.getFavorites()).get(0).vicinity);

		// View Favorites from the emptied field: the nearby places under the favourites
		tabs.findViewById(R.id.bt_cancel).performClick();
		Phone.until("Find a Ride", 20000, () -> RideMatchingTest.tab1(tabs) instanceof FindARide && tabs.findViewById(R.id.et2) != null);
		((EditText) tabs.findViewById(R.id.et2)).setText("");
		tabs.findViewById(R.id.et2).requestFocus();
		tabs.findViewById(R.id.btn_view_favorites).performClick();
		Phone.until("the search screen", 20000, () -> RideMatchingTest.tab1(tabs) instanceof SearchActivity && tabs.findViewById(R.id.list) != null);
		ListView favourites = (ListView) tabs.findViewById(R.id.list);
		// The nearby place is awaited before positions are checked; the stored favourite still
		// sits at row 1 with "Search Results" at row 2, as in the search list.
		listed(favourites, "Marina Bay Sands");
		assertEquals(1, row(favourites, "Suntec City"));
		assertEquals(2, row(favourites, "Search Results"));

		tabs.findViewById(R.id.bt_cancel).performClick();
		Phone.until("Find a Ride", 20000, () -> RideMatchingTest.tab1(tabs) instanceof FindARide && tabs.findViewById(R.id.et2) != null);
		// A new search keeps the favourite at row 1. With the toggle on, add on that row removes
		// it, so "Search Results" rises to row 1 and the stored favourites decode to an empty
		// list.
		list = search(tabs, R.id.et2, "orchard");
		listed(list, "ION Orchard");
		assertEquals(1, row(list, "Suntec City"));
		((ToggleButton) tabs.findViewById(R.id.togglebutton)).setChecked(true);
		list.getAdapter().getView(1, null, list).findViewById(R.id.iv_add).performClick();
		assertEquals(1, row(list, "Search Results"));
		assertTrue(Place.toListFromString(PlacesAdapter.getFavorites()).isEmpty());
	}

	@Test
	public void placesRoundTripThroughTheirString() {
		ArrayList<Place> places = new ArrayList<Place>();
		places.add(new Place("mall", "Suntec City", "3 Temasek Boulevard", "1.295", "103.8588"));
		places.add(new Place("", "VivoCity", "1 HarbourFront Walk", "1.2644", "103.8223"));
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a phone whose numbers have a decimal comma
		ArrayList<Place> back;
		try {
			// The encode and decode both run under the German locale, and finally restores the
			// default even if one throws, so the locale cannot leak into other tests.
			back = Place.toListFromString(Place.toStringOfPlaces(places));
		} finally {
			Locale.setDefault(locale);
		}
		// Both places come back, and the second keeps its name, vicinity and exact longitude; a
		// null string decodes to an empty list instead of throwing.
		assertEquals(2, back.size());
		assertEquals("VivoCity", back.get(1).name);
		assertEquals("1 HarbourFront Walk", back.get(1).vicinity);
		assertEquals(103.8223, back.get(1).longitude, 0);
		assertTrue(Place.toListFromString(null).isEmpty());
	}

	@Test
	public void searchMapShowsTheRouteAndListComesBack() throws Exception {
		FragmentActivity tabs = form();
		// The destination is set on RideGlobal before the search, and the map screen receives it
		// as its destinationLatitude extra.
		RideGlobal.getInstance().setDestLat(1.3483);
		RideGlobal.getInstance().setDestLon(103.6831);
		ListView list = search(tabs, R.id.et2, "mall");
		listed(list, "Suntec City");
		// The map button swaps the frame to ViewFavouriteMapFragment, whose hosted activity is the
		// Map. The route overlay, read by reflection, must be on the map view with a non-empty
		// list, and the map button is disabled while the map shows.
		tabs.findViewById(R.id.btn_map).performClick();
		Phone.until("the map", 20000, () -> frame(tabs) instanceof ViewFavouriteMapFragment);
		Map map = (Map) ((ViewFavouriteMapFragment) frame(tabs)).getHostedActivity();
		assertEquals(1.3483, map.getIntent().getDoubleExtra("destinationLatitude", 0), 0);
		assertNotNull(map.findViewById(R.id.mapview));
		Object road = ReflectionHelpers.getField(map, "routeOverlay");
		assertTrue(map.myMapView.getOverlays().contains(road));
		assertFalse(((java.util.List<?>) ReflectionHelpers.getField(road, "list")).isEmpty());
		assertFalse(tabs.findViewById(R.id.btn_map).isEnabled());

		// The list button swaps the frame back to SearchFragment and enables the map button again.
		tabs.findViewById(R.id.btn_list).performClick();
		Phone.until("the list", 20000, () -> frame(tabs) instanceof SearchFragment);
		assertTrue(tabs.findViewById(R.id.btn_map).isEnabled());

		// left in map mode, the next search still opens on its list
		tabs.findViewById(R.id.btn_map).performClick();
		Phone.until("the map", 20000, () -> frame(tabs) instanceof ViewFavouriteMapFragment);
		// Cancelling from map mode and searching again must still show the list, with the map
		// button enabled.
		tabs.findViewById(R.id.bt_cancel).performClick();
		Phone.until("Find a Ride", 20000, () -> RideMatchingTest.tab1(tabs) instanceof FindARide && tabs.findViewById(R.id.et2) != null);
		listed(search(tabs, R.id.et2, "mall"), "Suntec City");
		assertTrue(tabs.findViewById(R.id.btn_map).isEnabled());
	}

	static Fragment frame(FragmentActivity tabs) {
		// The search screen's frame holds either the list or the map fragment; null while nothing
		// is attached.
		return tabs.getSupportFragmentManager().findFragmentById(R.id.frameFragment);
	}
}
