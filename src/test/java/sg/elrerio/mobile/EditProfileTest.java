/*
 * Drives Edit Profile inside the My Account tab: open the form, wait for the server's profile in
 * it, edit fields, save or cancel, then check the tab, UserInfo and the profile fetched again
 * through ElreRioClient. The first test follows a full save, then calls AccountInfo.editProfile
 * directly to write the seed values back. The second covers empty names, an offline save, cancel,
 * and editProfile for an unknown account, and expects the seed values of "Chloe Ng" with no
 * profession.
 */
package sg.elrerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import kankan.wheel.widget.WheelView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.elrerio.mobile.model.AccountInfo;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

/** Edit Profile from the My Account tab, and AccountInfo.editProfile. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {

	static void type(Activity tabs, int id, String value) {
		((TextView) MyAccountTest.in(tabs, id)).setText(value);
	}

	/** Opens Edit Profile from My Account and waits for the server's profile in the form. */
	static void openEditProfile(Activity tabs, String firstName) {
		MyAccountTest.in(tabs, R.id.btn_edit_profile).performClick();
		// The form counts as loaded only when et1 exists and holds the expected first name, not
		// just when it appears.
		Phone.until("the profile", 10000, () -> MyAccountTest.in(tabs, R.id.et1) != null && MyAccountTest.text(tabs, R.id.et1).equals(firstName));
	}

	static AccountInfo profile() throws Exception {
		// Reads the stored profile from the server rather than the form, so assertions see what
		// was really saved.
		return ElreRioClient.getUserProfile(UserInfo.getInstance().getUserId());
	}

	@Test
	public void editsAndSavesProfileThenMyAccountShowsIt() throws Exception {
		Activity tabs = MyAccountTest.account("token-chloe");
		openEditProfile(tabs, "Chloe");
		assertEquals("Ng", MyAccountTest.text(tabs, R.id.et2));
		assertEquals("Not Specified", MyAccountTest.text(tabs, R.id.et3));
		assertTrue(((RadioButton) MyAccountTest.in(tabs, R.id.rDefault)).isChecked());

		MyAccountTest.in(tabs, R.id.iv_arrow_when).performClick();
		Dialog ages = Phone.dialog(2000);
		WheelView wheel = (WheelView) ages.findViewById(R.id.age_range_wheel);
		// The wheel opens on item 1 while the field shows "Not Specified".
		assertEquals(1, wheel.getCurrentItem());
		long now = SystemClock.uptimeMillis();
		// Three rows, taking each row as 36 dp, in pixels: the drag from just below three rows up
		// to near the top moves the wheel by three items, from 1 to 4, shown as "35 - 44" and
		// saved as age range 4.
		float three = 3 * 36 * wheel.getResources().getDisplayMetrics().density;
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, three + 5, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 0, three / 2, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 5, 0));
		assertEquals("35 - 44", MyAccountTest.text(tabs, R.id.et3));
		// Choosing a value closes the dialog by itself.
		assertFalse(ages.isShowing());
		MyAccountTest.in(tabs, R.id.rFemale).performClick();
		type(tabs, R.id.et1, "Chloe Mei");
		type(tabs, R.id.et4, "Data Engineer");
		type(tabs, R.id.et_interest, "rock climbing");
		MyAccountTest.in(tabs, R.id.iv_done).performClick();

		Phone.until("My Account again", 5000, () -> MyAccountTest.in(tabs, R.id.tv_profession) != null);
		// The name line joins the first and last name with a space.
		assertEquals("Chloe Mei Ng", MyAccountTest.text(tabs, R.id.tv_name));
		assertEquals("Data Engineer", MyAccountTest.text(tabs, R.id.tv_profession));
		assertEquals("35 - 44", MyAccountTest.text(tabs, R.id.tv_age_range));
		assertEquals(2, UserInfo.getInstance().getGender());
		// Saving runs asynchronously, so the server copy is polled until the new profession
		// arrives.
		Phone.until("the saved profile", 5000, () -> {
			try {
				return "Data+Engineer".equals(profile().getProfession());
			} catch (Exception e) {
				return false;
			}
		});
		AccountInfo saved = profile();
		assertEquals("Chloe+Mei", saved.getFname());
		assertEquals("rock+climbing", saved.getInterest());
		assertEquals(4, saved.getAgeRange());
		assertEquals(2, saved.getGender());

		// the server keeps the '+' of the encoded text; the form shows spaces again
		openEditProfile(tabs, "Chloe Mei");
		assertEquals("Data Engineer", MyAccountTest.text(tabs, R.id.et4));
		assertEquals("rock climbing", MyAccountTest.text(tabs, R.id.et_interest));
		assertEquals("35 - 44", MyAccountTest.text(tabs, R.id.et3));
		assertTrue(((RadioButton) MyAccountTest.in(tabs, R.id.rFemale)).isChecked());

		// AccountInfo saves through elrerio.site too (here putting the seed profile back)
		saved.editProfile(UserInfo.getInstance().getFbId(), "Chloe", "Ng", "", 0, "", 0);
		// editProfile updates the object's own fields as well as the server copy.
		assertEquals("Chloe", saved.getFname());
		assertEquals(0, saved.getGender());
		assertEquals("Chloe", profile().getFname());
		assertEquals("", profile().getProfession());
	}

	@Test
	public void emptyNameRefusedCancelGoesBackAndUnknownAccountNotSaved() throws Exception {
		Activity tabs = MyAccountTest.account("token-chloe");
		openEditProfile(tabs, "Chloe");
		// Each name field is emptied in turn, refused, then given its old text back so the next
		// pass starts from a valid form.
		for (int field : new int[] { R.id.et1, R.id.et2 }) {
			String kept = MyAccountTest.text(tabs, field);
			type(tabs, field, "");
			MyAccountTest.in(tabs, R.id.iv_done).performClick();
			Dialog error = Phone.dialog(2000);
			assertEquals("User Detail Error\nPlease add your first name or last name.\nOK\n", Phone.text(error.getWindow().getDecorView()));
			error.findViewById(R.id.OkButton).performClick();
			// After OK the edit form is still shown.
			assertTrue(MyAccountTest.in(tabs, R.id.iv_done) != null);
			type(tabs, field, kept);
		}
		type(tabs, R.id.et4, "Pilot");
		// a save that can't reach the server says so and keeps the edit on screen
		Phone.offline(() -> {
			MyAccountTest.in(tabs, R.id.iv_done).performClick();
			RideMatchingTest.dialog("Server Error\n").findViewById(R.id.OkButton).performClick();
		});
		assertEquals("Pilot", MyAccountTest.text(tabs, R.id.et4));
		// The failed save leaves UserInfo's profession unchanged.
		assertEquals("", UserInfo.getInstance().getProfession());
		MyAccountTest.in(tabs, R.id.iv_cancel).performClick();
		Phone.until("My Account again", 5000, () -> MyAccountTest.in(tabs, R.id.btn_edit_profile) != null);
		assertEquals("Chloe Ng", MyAccountTest.text(tabs, R.id.tv_name));
		// Cancel drops the unsaved "Pilot", so the placeholder for no profession shows again.
		assertEquals("Profession Not Specified", MyAccountTest.text(tabs, R.id.tv_profession));

		// AccountInfo: an account the server does not know leaves it as it was
		AccountInfo account = profile();
		// "999999" is an fbId the server does not know.
		account.editProfile("999999", "Nobody", "Here", "Spy", 5, "x", 2);
		assertEquals("Chloe", account.getFname());
		assertEquals("", account.getProfession());
		assertEquals(0, account.getAgeRange());
		// Neither the object nor the server copy changed.
		assertEquals("Chloe", profile().getFname());
	}
}
