/*
 * A fragment form for booking a taxi from a postal code, phone number and pickup point. Each
 * field's text watcher updates a validity flag and a tick or cross icon. A postal code search runs
 * GetSmrtAddress off the UI thread, fills in the first address found and stores it in preferences.
 * The book button checks the flags and login, then starts a TaxiAPI whose ProgressUpdate callback
 * either shows an error or calls saveTaxistatusDbs, which records the status on the server and
 * opens TaxiStatus. The PHONEENABLED flag in TaxiGlobal decides, each time the view is created,
 * whether the last booking is shown again.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ApiFindPickupAddress;
import sg.elrerio.mobile.model.ClearableEditText;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.TaxiAPI;
import sg.elrerio.mobile.model.TaxiGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;
import sg.elrerio.mobile.network.XMLParser;

public class TaxiBooking extends Fragment implements TextView.OnEditorActionListener {

	ClearableEditText tvPickupAddress;
	ClearableEditText tvPhoneNo,tvPickupPoint;
	ImageView ivCheckPkAdd, ivChkPhoneNo, ivSearch,ivChkPkupPoint;
	Button btnBookTaxi;
	/**
	 * Validity flags for address, phone and pickup point. The text watchers and the address lookup
	 * set them, and the book button reads them in a fixed order.
	 */
	boolean boolPkAdd, boolPhNo, boolPkUpPoint;
	/**
	 * Dialog and spinner shared by the button handler, the address lookup task and the server
	 * callbacks, so they are created here before any view exists.
	 */
	CustomizeDialog customizeDialog;
	ProgressDialog progressDlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customizeDialog = new CustomizeDialog(getActivity());
		progressDlg = new ProgressDialog(getActivity());
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back and outside touches cannot close the spinner; only the code paths that end a
		// request dismiss it.
		progressDlg.setCanceledOnTouchOutside(false);
		progressDlg.setCancelable(false);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.taxi_booking, container, false);
		tvPickupAddress = (ClearableEditText) view
				.findViewById(R.id.tv_pickup_address);
		tvPhoneNo = (ClearableEditText) view.findViewById(R.id.tv_phoneno);
		tvPickupPoint=(ClearableEditText) view
				.findViewById(R.id.tv_pickup_point);
		ivCheckPkAdd = (ImageView) view.findViewById(R.id.iv_check_pkupAdd);
		ivChkPhoneNo = (ImageView) view.findViewById(R.id.iv_check_phoneNO);
		ivSearch = (ImageView) view.findViewById(R.id.iv_search_pkupAdd);
		ivChkPkupPoint=(ImageView)view.findViewById(R.id.iv_check_pkupPoint);
		btnBookTaxi = (Button) view.findViewById(R.id.btn_book_a_taxi);
		// Every non-EditText view in the container gets a listener that hides the keyboard on
		// touch.
		setupUI(view.findViewById(R.id.layout_container));
		btnBookTaxi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Checks run as phone, address, pickup point, then login, and only the first
				// failure is reported. An empty phone with an address not yet looked up shows only
				// the phone dialog.
				if (!boolPhNo) {
					customizeDialog
							.setTitle("Please Enter Valid Phone Number!");
					customizeDialog
							.setMessageOriginal("Phone number has 8 digits, begin with 8 or 9.");
					customizeDialog.show();
				} else if (!boolPkAdd) {
					customizeDialog.setTitle("Invalid Address");
					customizeDialog
							.setMessageOriginal("Error in address values. Enter valid pickup address.");
					customizeDialog.show();
					// The search icon is hidden along with the cross; editing the address text
					// brings it back, because afterTextChanged shows it again.
					ivCheckPkAdd.setImageResource(R.drawable.ic_x);
					ivCheckPkAdd.setVisibility(View.VISIBLE);
					ivSearch.setVisibility(View.INVISIBLE);
				}else if(!boolPkUpPoint){
					customizeDialog.setTitle("Invalid Pick-Up Location");
					customizeDialog
							.setMessageOriginal("Incorrect pickup location. Enter valid pickup location");
					customizeDialog.show();
				}else if(!RideGlobal.getInstance().isLogin()){
					final ConfirmDialog cd=new ConfirmDialog(getActivity());
					cd.setContents("Login Error ", "Please log in, My Account -> Login With Facebook.");
					cd.cdpositiveButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							TabMain.mTabHost.setCurrentTab(3);
							cd.dismiss();
						}
					});
					cd.show();
				}else {
					String phone = tvPhoneNo.getText().toString();
					String pkpt=tvPickupPoint.getText().toString();

					progressDlg.setMessage("Please wait");
					progressDlg.show();
					// The number and pickup point go into TaxiGlobal before the request starts,
					// because saveTaxistatusDbs and later address lookups read the number from
					// there.
					TaxiGlobal.getInstance().setMsisdn(phone);
					TaxiGlobal.getInstance().setPickupPoint(pkpt);
					TaxiAPI.resetForm();
					TaxiAPI ta = new TaxiAPI() {

						@Override
						public void ProgressUpdate(int taxiApiStatus, String msg) {
							
							if(taxiApiStatus==TaxiAPI.PENDING 
									|| taxiApiStatus==TaxiAPI.CONFIRM){
								
								saveTaxistatusDbs(UserInfo.getInstance().getFbId(),taxiApiStatus);
							}else{
								
								if(msg.equalsIgnoreCase("FAILED"))
									msg="Failed to book a taxi.";
								else if(msg.equalsIgnoreCase("NO TAXI AVAILABLE"))
									msg="Currently no taxi available. Try again later.";
								
								if(msg.length()!=0 && !msg.equalsIgnoreCase("SWITCH TO")){

									if (progressDlg.isShowing())
										progressDlg.dismiss();

							
										customizeDialog
												.setTitle("Taxi Booking Error");
									customizeDialog.setMessageOriginal(msg);
									customizeDialog.show();
								}
							}
						}

				
					};
                    // Kept in TaxiGlobal so the server callbacks in saveTaxistatusDbs can reach
                    // its listBookTimer and onlyCancelTaxi.
                    TaxiGlobal.getInstance().setobjTaxiApi(ta);
					ta.bookCabsNormal(2);

				}

			}
		});
		tvPickupAddress.edit_text.setHint("Enter postal code");
		// The search action on the keyboard calls onEditorAction, which starts the address lookup.
		tvPickupAddress.edit_text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		tvPickupAddress.edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
		tvPickupAddress.edit_text.setOnEditorActionListener(this);
		tvPhoneNo.edit_text.setHint("Enter phone number");
		tvPhoneNo.edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The 8-character limit matches the length the phone watcher requires.
		tvPhoneNo.edit_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8)});
		tvPickupPoint.edit_text.setHint("Enter pickup point");
		tvPickupPoint.edit_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20)});
		tvPickupAddress.edit_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				ivCheckPkAdd.setImageResource(R.drawable.ic_x);
			}

			@Override
			public void afterTextChanged(Editable s) {

				// Any edit marks the address invalid until it is searched again. setText calls
				// made from code also reach this watcher, so callers set the flag and icons after
				// their setText.
				ivCheckPkAdd.setImageResource(R.drawable.ic_x);
				ivCheckPkAdd.setVisibility(View.INVISIBLE);
				ivSearch.setVisibility(View.VISIBLE);
				boolPkAdd = false;
			}
		});
		ivSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getPickUpAddressForSMRT(tvPickupAddress.getText().toString());
			}
		});

		tvPhoneNo.edit_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				ivChkPhoneNo.setImageResource(R.drawable.ic_x);
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A number is valid only with exactly 8 characters and a leading 8 or 9.
				// "91234567" passes; "61234567" and "9123456" fail.
				if ((tvPhoneNo.getText().toString().startsWith("8") || tvPhoneNo
						.getText().toString().startsWith("9"))
						&& tvPhoneNo.getText().toString().length() == 8) {

					ivChkPhoneNo.setImageResource(R.drawable.ic_check);
					boolPhNo = true;
				} else {
					ivChkPhoneNo.setImageResource(R.drawable.ic_x);
					boolPhNo = false;
				}
			}
		});
		
		tvPickupPoint.edit_text.addTextChangedListener(new TextWatcher() {
			
		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				ivChkPkupPoint.setImageResource(R.drawable.ic_x);
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text counts as a valid pickup point, up to the 20-character limit.
				if(tvPickupPoint.getText().toString().length()!=0){
					ivChkPkupPoint.setImageResource(R.drawable.ic_check);
					boolPkUpPoint=true;
				}else{
					ivChkPkupPoint.setImageResource(R.drawable.ic_x);
					boolPkUpPoint=false;
				}
				
			}
		});
		ivCheckPkAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A tap on the tick shows the full address in a toast. Its x offset is the field's
				// right edge plus 5, and its y offset is 10 above the field's top on screen.
				if (boolPkAdd) {
					Toast t = Toast.makeText(getActivity()
							.getApplicationContext(),
							tvPickupAddress.getText(), Toast.LENGTH_SHORT);
					int[] location = new int[2];
					tvPickupAddress.getLocationOnScreen(location);

					t.setGravity(Gravity.TOP | Gravity.LEFT,
							tvPickupAddress.getRight() + 5, location[1] - 10);
					t.show();
				}
			}
		});

		// PHONEENABLED is set after a successful booking. The last booking is restored once, then
		// showBookingDetails clears the flag.
		if (TaxiGlobal.getInstance().isPhoneEnabled()) {
			showBookingDetails();
		} else
			showNormalView();
		return view;
	}

	/**
	 * Rebuilds the form from the address JSON and pickup point stored in preferences, plus the
	 * number held in TaxiGlobal. Each setText fires a watcher, so the address and phone flags are
	 * forced true afterwards. The last lines clear PHONEENABLED in memory and in preferences, so
	 * the next view creation shows an empty form.
	 */
	void showBookingDetails() {
		Gson gson = new Gson();
		String jsons = ElrerioApplication.preferences.getString(
				"SMRTApiFindPickupAddress", "");
		String pkupPoint=ElrerioApplication.preferences.getString(
				"PKUPPOINT", "");
		ApiFindPickupAddress fpa = gson.fromJson(jsons,
				ApiFindPickupAddress.class);
		tvPickupAddress.edit_text.setText(fpa.getBuildingname() + " "
				+ fpa.getBlock() + " " + fpa.getRoadname() + " "
				+ fpa.getPostalcode());
		tvPickupPoint.edit_text.setText(pkupPoint);
		ivCheckPkAdd.setImageResource(R.drawable.ic_check_handler);
		ivCheckPkAdd.setVisibility(View.VISIBLE);
		ivSearch.setVisibility(View.INVISIBLE);
		boolPkAdd = true;
		boolPhNo = true;
		tvPhoneNo.edit_text.setText(TaxiGlobal.getInstance().getMsisdn());
		ivChkPhoneNo.setImageResource(R.drawable.ic_check_handler);
		TaxiGlobal.getInstance().setPhoneEnabled(false);
		ElrerioApplication.editPreferences()
				.putBoolean("PHONEENABLED", false).commit();


	}

	/**
	 * Empties all three fields and the stored pickup point. The address setText makes the watcher
	 * show the search icon, and the lines after it switch back to the cross with search hidden.
	 */
	void showNormalView() {
		tvPickupAddress.edit_text.setText("");
		ivCheckPkAdd.setImageResource(R.drawable.ic_x);
		ivCheckPkAdd.setVisibility(View.VISIBLE);
		ivSearch.setVisibility(View.INVISIBLE);
		boolPkAdd = false;
		boolPhNo = false;
		tvPhoneNo.edit_text.setText("");
		tvPickupPoint.edit_text.setText("");
		ElrerioApplication.editPreferences().putString("PKUPPOINT", "").commit();
		ivChkPhoneNo.setImageResource(R.drawable.ic_x);

	}

   /**
    * Posts the booking status to the server and acts on its reply. Inside onSuccess, the local
    * status hides the parameter of the same name, so the decision rests only on the server's
    * "result" field.
    */
   public void saveTaxistatusDbs(String fbId,final int status) {

        ElreRioClient.saveTaxiStatus(fbId,status, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(JSONObject jsonResponse) {

                int status=0;
                // If "result" is missing or not a number, the status stays 0 and the failure
                // branch runs.
                try {
                    status=jsonResponse.getInt("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The TaxiAPI's booking timer is cancelled and cleared whatever the server
                // replied.
                if(TaxiGlobal.getInstance().getobjTaxiApi().listBookTimer!=null){

                    TaxiGlobal.getInstance().getobjTaxiApi().listBookTimer.cancel();
                    TaxiGlobal.getInstance().getobjTaxiApi().listBookTimer=null;
                }


                // A result of 1 stores the phone number, the booking time both as formatted text
                // and as epoch milliseconds, PHONEENABLED and the pickup point. It then replaces
                // the tab_3 container with TaxiStatus.
                if(status==1){
                    ElrerioApplication
                            .editPreferences()
                            .putString("phone_number",
                                    TaxiGlobal.getInstance().getMsisdn())
                            .commit();
                    SimpleDateFormat df = new SimpleDateFormat(
                            "MMMM dd, yyyy hh:mm a");
                    Date date = new Date();
                    ElrerioApplication
                            .editPreferences()
                            .putString("TaxiBookingTime", df.format(date)).commit();
                    ElrerioApplication
                            .editPreferences()
                            .putLong("TaxiBookingTimeInLong", date.getTime())
                            .commit();

                    TaxiGlobal.getInstance().setPhoneEnabled(true);
                    ElrerioApplication
                            .editPreferences()
                            .putBoolean("PHONEENABLED",
                                    TaxiGlobal.getInstance().isPhoneEnabled())
                            .commit();
                    ElrerioApplication
                    .editPreferences()
                    .putString("PKUPPOINT",
                            tvPickupPoint.getText().toString())
                    .commit();

                    Fragment newFragment = new TaxiStatus();
                    FragmentTransaction transaction = getFragmentManager()
                            .beginTransaction();
                    transaction.replace(R.id.tab_3, newFragment);
                    transaction.commit();
                }else{

                    // The server did not accept the status, so a job still pending or confirmed is
                    // cancelled with the job number kept in TaxiGlobal.
                    if(TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.PENDING || 
                    		TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.CONFIRM){
                        TaxiGlobal.getInstance().getobjTaxiApi().onlyCancelTaxi(2, TaxiGlobal.getInstance().getJobNo());
                    }
                    customizeDialog.setTitle("Connection Error");
                    customizeDialog.setMessage("Server connection error.");
                    customizeDialog.show();
                }

   // The spinner is closed after both branches.
   if (progressDlg.isShowing())
                    progressDlg.dismiss();

            }

            @Override
            public void onFailure(Throwable error, JSONObject response) {

                // As when the server does not record it: the booking is not followed, so the
                // booked job is cancelled.
                if(TaxiGlobal.getInstance().getobjTaxiApi().listBookTimer!=null){
                    TaxiGlobal.getInstance().getobjTaxiApi().listBookTimer.cancel();
                    TaxiGlobal.getInstance().getobjTaxiApi().listBookTimer=null;
                }
                if(TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.PENDING || 
                		TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.CONFIRM){
                    TaxiGlobal.getInstance().getobjTaxiApi().onlyCancelTaxi(2, TaxiGlobal.getInstance().getJobNo());
                }
                customizeDialog.setTitle("Connection Error");
                customizeDialog.setMessage("Error with the response from server.");
                customizeDialog.show();
                if (progressDlg.isShowing())
                    progressDlg.dismiss();
            }
        });

    }
	/**
	 * Registered only on the address field, so any editor action there searches the current text.
	 * Returning false leaves the action to the default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		getPickUpAddressForSMRT(tvPickupAddress.getText().toString());
		return false;
	}

	/**
	 * Shows the shared spinner on the UI thread, fetches raw XML on a worker thread, then parses
	 * it and updates the form back on the UI thread.
	 */
	private class GetSmrtAddress extends AsyncTask<String, Integer, String> {

		XMLParser parser = new XMLParser();

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			progressDlg.setMessage("Please wait");
			progressDlg.show();
		}

		@Override
		protected String doInBackground(String... params) {

			return parser.getXmlFromUrl(params[0]);
		}

		@Override
		protected void onPostExecute(String xml) {

			try {
				// The XML becomes nested JSON, with a root "result" object that carries "status".
				// A missing key or a wrong type throws JSONException, which leads to the "Server
				// Error" dialog.
				JSONObject jsonObj = XML.toJSONObject(xml);
				JSONObject result = jsonObj.getJSONObject("result");
				int status = result.getInt("status");
				if (status == 1) {

					JSONObject addresses = result.getJSONObject("addresses");
					int count = addresses.getInt("count");
					JSONArray address = null;
					JSONObject ad = null;
					JSONObject address1 = null;
					ApiFindPickupAddress fpa = new ApiFindPickupAddress();
					// A single match comes back as an object, several as an array
					if (count == 1) {
						address1 = addresses.getJSONObject("address");
						fpa.setAddressreference(address1
								.getString(ApiFindPickupAddress.key_addressreference));
						fpa.setBlock(address1
								.getString(ApiFindPickupAddress.key_block));
						fpa.setBuildingname(address1
								.getString(ApiFindPickupAddress.key_buildingname));
						fpa.setPostalcode(address1
								.getString(ApiFindPickupAddress.key_postalcode));
						fpa.setRoadname(address1
								.getString(ApiFindPickupAddress.key_road));
					} else {
						// When there are several matches, only the first element of the array is
						// used.
						address = addresses.getJSONArray("address");
						ad = address.getJSONObject(0);

						fpa.setAddressreference(ad
								.getString(ApiFindPickupAddress.key_addressreference));
						fpa.setBlock(ad.getString(ApiFindPickupAddress.key_block));
						fpa.setBuildingname(ad
								.getString(ApiFindPickupAddress.key_buildingname));
						fpa.setPostalcode(ad
								.getString(ApiFindPickupAddress.key_postalcode));
						fpa.setRoadname(ad
								.getString(ApiFindPickupAddress.key_road));
					}

					// This setText fires the address watcher, which clears boolPkAdd; the lines
					// below set the flag and icons again.
					tvPickupAddress.edit_text.setText(fpa.getBuildingname()
							+ " " + fpa.getBlock() + " " + fpa.getRoadname()
							+ " " + fpa.getPostalcode());
					ivCheckPkAdd.setImageResource(R.drawable.ic_check_handler);
					ivCheckPkAdd.setVisibility(View.VISIBLE);
					ivSearch.setVisibility(View.INVISIBLE);
					boolPkAdd = true;
					Gson gson = new Gson();
					String json = gson.toJson(fpa);
					// Persisted for showBookingDetails.
					ElrerioApplication.editPreferences()
							.putString("SMRTApiFindPickupAddress", json)
							.commit();
				} else {
					// An empty server message is replaced with a default text.
					String msg = result.getString("message");
					if (msg.length() == 0)
						msg = "No addresses for the given postal code";
					customizeDialog.setMessage(msg);
					customizeDialog.setTitle("Invalid Postal Code");
					customizeDialog.show();
					boolPkAdd = false;
				}
				// The logs run only when parsing succeeded.
				Log.d("XML", xml);
				Log.d("JSON", jsonObj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
				customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later.");
				customizeDialog.show();
			}
			// Reached after both success and parse failure, so the spinner never outlives the
			// task.
			if (progressDlg.isShowing())
				progressDlg.dismiss();
		}

	}

	/**
	 * Builds the lookup URL and starts GetSmrtAddress; empty input does nothing. Only whitespace
	 * is escaped, so "123 456" becomes "123%20456" and other characters pass through as typed. The
	 * number sent is whatever TaxiGlobal holds, which is set only when a booking starts.
	 */
	public void getPickUpAddressForSMRT(String PostalCode) {

		if (PostalCode.length() != 0) {
			String url = TaxiAPI.baseUrl + "find_addresses.seam?"
					+ "keyedinaddress="
					+ PostalCode.replaceAll("\\s", "%20") + "&msisdn="
					+ TaxiGlobal.getInstance().getMsisdn() + "&channelId="+TaxiAPI.channelId+"&companyId=2"
					+ "&merchantKey="+
					TaxiAPI.merchantKey+"&clientIp="+TaxiAPI.clientIp;

			new GetSmrtAddress().execute(url);
			Log.d("getPickUpAddressForSMRT", PostalCode);
		}
	}

	// Hides the soft keyboard when touching anything other than an EditText
	public void setupUI(View view) {

		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(TaxiBooking.this.getActivity());
					return false;
				}
			});
		}

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		// The keyboard is hidden only when some view in the activity has focus; otherwise the call
		// is skipped.
		if (focus != null)
			inputMethodManager.hideSoftInputFromWindow(focus
					.getWindowToken(), 0);
	}
}
