/*
 * Profile editing screen. onCreateView inflates the layout, loads the age-range labels and makes
 * touches outside text boxes hide the keyboard. onActivityCreated then finds the fields and wires
 * the gender group, the age-range wheel dialog, Cancel and Done. Each onResume starts
 * getProfileInfo, which fills the fields from the server. Done copies the field texts into member
 * fields, requires both names, and sends them with the gender code and age-range index through
 * UserInfo.editProfile. The screen closes only when the server reports success.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.IOException;

import com.loopj.android.http.JsonHttpResponseHandler;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.AccountInfo;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

public class EditProfileActivity extends Fragment {
	EditText et_interest;
	EditText age_range;
	EditText fname;
	EditText lname;
	EditText profession;
	RadioButton radioDefault;
	RadioButton radioMale;
	RadioButton radioFemale;
	private RadioGroup rGenderGroup;
	ImageView cancel;
	ImageView done;
	String firstname;
	String lastname;
	/**
	 * agerange is an index into AGE_RANGE, both for display and for the value sent on save.
	 */
	int agerange;
	/**
	 * Gender code: 0 for the default option, 1 for male, 2 for female. The radio listener and
	 * setGender use the same coding.
	 */
	int gender = 0;
	String interests;
	String myprofession;
	
    CustomizeDialog customizeDialog;

	private String[] AGE_RANGE;
	private WheelView wheel;
	Dialog dialog;
	
	 /**
	  * When the wheel stops, its item index becomes agerange and the matching label is shown. The
	  * calling thread then pauses for one second before the dialog closes.
	  */
	 OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		  public void onScrollingStarted(WheelView wheel) {
		  }
		  public void onScrollingFinished(WheelView wheel) {
		   agerange = wheel.getCurrentItem();
		   age_range.setText(AGE_RANGE[agerange]);
		   try {
			  Thread.sleep(1000);
			} catch (InterruptedException e) {
			  e.printStackTrace();
			}
		   dialog.dismiss();
		  }
	 };

	/**
	 * Views are looked up through getView(), which relies on onCreateView having already returned
	 * the inflated layout.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fname = (EditText)getView().findViewById(R.id.et1);
		et_interest = (EditText)getView().findViewById(R.id.et_interest);
		lname = (EditText)getView().findViewById(R.id.et2);
		age_range = (EditText)getView().findViewById(R.id.et3);
		profession = (EditText)getView().findViewById(R.id.et4);
		radioDefault = (RadioButton)getView().findViewById(R.id.rDefault);
		radioMale = (RadioButton)getView().findViewById(R.id.rMale);
		radioFemale = (RadioButton)getView().findViewById(R.id.rFemale);
		rGenderGroup = (RadioGroup)getView().findViewById(R.id.radioGroup);
		rGenderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
					case R.id.rDefault:
						gender = 0;
						break;
					case R.id.rMale:
						gender = 1;
						break;
					case R.id.rFemale:
						gender = 2;
						break;
				}
			}
		});
		
		cancel = (ImageView)getView().findViewById(R.id.iv_cancel);
		done = (ImageView)getView().findViewById(R.id.iv_done);
		ImageView when = (ImageView)getView().findViewById(R.id.iv_arrow_when);
		when.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				openAgeRangeDialog();
			}
		});


		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		done.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The member fields are refreshed from the text boxes before validation, so the
				// checks below see what is on screen.
				updateEditProfile();
				// An empty first or last name shows an error dialog, and no request is sent.
				if(firstname.length() == 0 || lastname.length() == 0){					
					customizeDialog = new CustomizeDialog(getActivity());
					customizeDialog.setTitle("User Detail Error");
					customizeDialog.setMessage("Please add your first name or last name.");
					customizeDialog.show();
				}else{
					try {
						// The local copy is updated and the screen closed only once the server
						// saved the profile; a failed save keeps the edits on screen.
						UserInfo.getInstance().editProfile(UserInfo.getInstance().getFbId(), firstname, lastname, myprofession, agerange, interests, gender, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(JSONObject response) {
								// isAdded guards against the response arriving after the fragment
								// has left, when getFragmentManager could no longer pop it.
								if (isAdded())
									getFragmentManager().popBackStack();
							}

							@Override
							public void onFailure(Throwable e, JSONObject errorResponse) {
								if (!isAdded())
									return; // Cancel was pressed while saving
								customizeDialog = new CustomizeDialog(getActivity());
								customizeDialog.setTitle("Server Error");
								customizeDialog.setMessage("Server is not responding, please try again later.");
								customizeDialog.show();
							}
						});
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		});

	}
	
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_edit_profile, container, false);
		// The labels must load before setupUI and before any profile result, because both the
		// wheel and getProfileInfo index into AGE_RANGE.
		AGE_RANGE = getResources().getStringArray(R.array.age_ranges);
		setupUI(view);
		return view;
    }

	
	/**
	 * Fetches the profile off the UI thread. Any exception leaves ai null, and a null result
	 * leaves every field as it was.
	 */
	private class getProfileInfo extends AsyncTask<Void, Void, AccountInfo>{
		AccountInfo ai;
		@Override
		protected AccountInfo doInBackground(Void... params) {
			try {
				ai = ElreRioClient.getUserProfile(UserInfo.getInstance().getUserId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ai;
		}
		@Override
		protected void onPostExecute(AccountInfo result) {
			super.onPostExecute(result);
			if(result!=null){
				fname.setText(formatSpaces(result.getFname()));
				setGender(result.getGender());
				et_interest.setText(formatSpaces(result.getInterest()));
				lname.setText(formatSpaces(result.getLname()));
				agerange = result.getAgeRange();
				// The server's age range is used directly as an index into AGE_RANGE.
				age_range.setText(AGE_RANGE[agerange]);
				profession.setText(formatSpaces(result.getProfession()));
			}
		}
		
	}
	
	/**
	 * Replaces every '+' with a space, e.g. "Software+Engineer" becomes "Software Engineer"; text
	 * without '+' is returned unchanged.
	 */
	private String formatSpaces(String textToFormat){
		if(textToFormat.contains("+")){
			return textToFormat.replace("+", " ");
		}
		return textToFormat;
	}

	/**
	 * Values other than 0, 1 and 2 leave all three buttons untouched. Checking a button also fires
	 * the group listener from onActivityCreated, so the gender field follows the loaded value.
	 */
	void setGender(int gender){
		switch(gender){
		case 0:
			radioDefault.setChecked(true);
			radioMale.setChecked(false);
			radioFemale.setChecked(false);
			break;
		case 1:
			radioDefault.setChecked(false);
			radioMale.setChecked(true);
			radioFemale.setChecked(false);
			break;
		case 2:
			radioDefault.setChecked(false);
			radioMale.setChecked(false);
			radioFemale.setChecked(true);
			break;
		}
	}

	public void updateEditProfile(){
		firstname = fname.getText().toString();
		lastname = lname.getText().toString();
		myprofession = profession.getText().toString();
		interests = et_interest.getText().toString();
		Log.d("prof","editprof");
		
	}
	public void openAgeRangeDialog(){
		// Each call builds a new dialog. The wheel always starts at item 1, not at the current
		// agerange, and agerange changes only when scrolling ends.
		dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_age_range);
		dialog.setCancelable(true);

		wheel = (WheelView) dialog.findViewById(R.id.age_range_wheel);
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), AGE_RANGE));
		wheel.setVisibleItems(4);
		wheel.setCurrentItem(1);
		wheel.addScrollingListener(scrolledListener);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());

		dialog.show();
	}
	
	/**
	 * Walks the view tree recursively. Every view except an EditText gets a touch listener that
	 * hides the keyboard and returns false, so the touch is still handled as usual.
	 */
	public void setupUI(View view){
	    //Set up touch listener for non-text box views to hide keyboard.
	    if(!(view instanceof EditText)) {
	        view.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	                hideSoftKeyboard(getActivity());
	                return false;
	            }
	        });
	    }
	    //If a layout container, iterate over children and seed recursion.
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            View innerView = ((ViewGroup) view).getChildAt(i);
	            setupUI(innerView);
	        }
	    }
	}
	/**
	 * The keyboard is hidden using the window token of the focused view.
	 */
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager) activity.getSystemService(
	            Activity.INPUT_METHOD_SERVICE);
	    View focused = activity.getCurrentFocus();
	    // nothing has focus, so there is no keyboard to hide
	    if (focused == null) {
	        return;
	    }
	    inputMethodManager.hideSoftInputFromWindow(
	        focused.getWindowToken(), 0);
	}
    @Override
	public void onResume() {
		super.onResume();
		// Load the user's profile
		new getProfileInfo().execute();
		Log.d("EditProfileActivity","resume");
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.d("EditProfileActivity","pause");
		
	}
   
}
