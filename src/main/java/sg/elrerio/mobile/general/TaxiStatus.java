/*
 * Shows the state of the current taxi booking and lets the user cancel it, rebook it or start a
 * new booking. When the view is created, the fragment reads the saved pickup address and booking
 * time from shared preferences. It also installs an anonymous TaxiAPI subclass into the TaxiGlobal
 * singleton and paints the screen from the status held there. Later status changes arrive through
 * that object's ProgressUpdate callback, which repaints the same views, sets cancelBtnStatus and
 * posts the status to the server. The main button's handler reads cancelBtnStatus to pick its
 * action, so the painting code and the handler must agree on its values.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ApiFindPickupAddress;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.TaxiAPI;
import sg.elrerio.mobile.model.TaxiGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

public class TaxiStatus extends Fragment{


	
	ImageView ivBack,car;
	
	TextView tvBookingTime,taxiStatus,taxiCmpnyStatus,taxiNo,taxiEta,taxiCmpny,tvBookingAdd;

	Button btnTaxiCancel;
	
	/**
	 * Selects the main button's action: 0 cancels the job, 1 rebooks it, 2 opens a new booking
	 * screen. It starts at 0 as an int field, so the button cancels until a status has been
	 * painted.
	 */
	int cancelBtnStatus;
	CustomizeDialog customizeDialog;


	/**
	 * Set up in onCreate as a spinner that neither the back key nor an outside touch can dismiss;
	 * ProgressUpdate dismisses it whenever it is showing.
	 */
	ProgressDialog progressDlg;

	ProgressBar pbSearching;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built here because it needs the activity; only the server-failure handler in
		// saveTaxistatusDbs shows it.
		customizeDialog =new CustomizeDialog(getActivity());
		
		
		progressDlg = new ProgressDialog(getActivity());
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);	
		progressDlg.setCanceledOnTouchOutside(false);
		progressDlg.setCancelable(false);
	}
	
	/**
	 * Kept so onActivityCreated and ProgressUpdate can find the confirmed-details layout after
	 * onCreateView has returned.
	 */
	View view;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		
		view = inflater.inflate(R.layout.taxi_status, container, false);
		
		tvBookingTime=(TextView) view.findViewById(R.id.tv_BookingTime);
		
		tvBookingAdd=(TextView) view.findViewById(R.id.tv_pkupAdd);
		taxiStatus=(TextView) view.findViewById(R.id.tv_taxi_status);
		taxiCmpnyStatus=(TextView) view.findViewById(R.id.tv_taxi_company);
		taxiNo=(TextView) view.findViewById(R.id.tv_txi_no);
		taxiEta=(TextView) view.findViewById(R.id.tv_txi_eta);
		taxiCmpny=(TextView) view.findViewById(R.id.tv_txi_company);

		
		car=(ImageView) view.findViewById(R.id.iv_car);
		
		ivBack=(ImageView) view.findViewById(R.id.iv_back);
		btnTaxiCancel=(Button) view.findViewById(R.id.btn_TaxiCancel);

		pbSearching=(ProgressBar) view.findViewById(R.id.progressBar1);

		
		// Hooks every non-text view under the content layout so that touching it hides the soft
		// keyboard.
		setupUI(view.findViewById(R.id.layout_content));

		// Must run after the findViewById calls above, because it writes into tvBookingAdd and
		// tvBookingTime.
		showTaxiInfo();
		
		// Replaces the shared TaxiAPI object each time the view is created, so status callbacks
		// reach this instance's views; the button handlers and onResume call methods on whatever
		// object is stored here.
		makeTaxiApiObject();
		
		
		
		ivBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
             
				final ConfirmDialog cd = new ConfirmDialog(getActivity());
				cd.setContents("Do You Want To Cancel The Taxi?","This will cancel your taxi.");
				cd.setButtonsContents("Yes", "No");
				
				cd.cdpositiveButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// A cancel request goes out only while the job is pending or confirmed; in
						// any other state the user is just sent back to the booking screen.
						if(TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.PENDING||TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.CONFIRM){
							TaxiGlobal.getInstance().getobjTaxiApi().onlyCancelTaxi(2,TaxiGlobal.getInstance().getJobNo());
						}
						
						
						// Runs whether or not a cancel was sent, replacing this tab's content with
						// a fresh booking fragment.
						getFragmentManager().beginTransaction().replace(R.id.tab_3, new TaxiBooking()).commit();
                        
						cd.dismiss();
						
					}
				});
				cd.cdnegativeButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						cd.dismiss();
						
					}
				});
				
				cd.show();
				
			}
		});

		btnTaxiCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			// All three button actions need a logged-in user; otherwise a dialog offers to switch
			// the host to tab index 3.
			if(RideGlobal.getInstance().isLogin()){
				
				if(cancelBtnStatus==0){
					// cancel Job
					TaxiGlobal.getInstance().getobjTaxiApi().onlyCancelTaxi(2,TaxiGlobal.getInstance().getJobNo());
					
				}else if(cancelBtnStatus==1){
					//rebook
					
					TaxiGlobal.getInstance().getobjTaxiApi().rebookSMRT(TaxiGlobal.getInstance().getJobNo());
					
				}else if(cancelBtnStatus==2){
				//	book again
					
					getFragmentManager().beginTransaction().replace(R.id.tab_3, new TaxiBooking()).commit();
				}
			}else{
				
				
				   final ConfirmDialog cd = new ConfirmDialog(getActivity());
					cd.setContents("Login Error ","Please log in, My Account -> Login With Facebook.");
					cd.cdpositiveButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							TabMain.mTabHost.setCurrentTab(3);
							cd.dismiss();
						}
					});
					cd.show();
				
			}
				
				
			}
		});
		
		
		
		return view;
	}
	


	/**
	 * Deserializes the stored pickup-address JSON with Gson and joins building, block, road and
	 * postal code with spaces, then a comma and the uppercased pickup point. For example, building
	 * "Tower", block "12", road "Main Rd", postal code "123456" and point "lobby" display as
	 * "Tower 12 Main Rd 123456 , LOBBY". The booking time is shown as stored, or empty when the
	 * key is absent.
	 */
	void showTaxiInfo(){
	
	
	Gson gson = new Gson();
		
	String jsons =ElrerioApplication.preferences.getString("SMRTApiFindPickupAddress", "");
	String pkupPoint=ElrerioApplication.preferences.getString("PKUPPOINT", "");
		
		ApiFindPickupAddress fpa=gson.fromJson(jsons, ApiFindPickupAddress.class);
		
		tvBookingAdd.setText(fpa.getBuildingname()+" "+fpa.getBlock()+" "+fpa.getRoadname()+" "+fpa.getPostalcode()+" , "+pkupPoint.toUpperCase());
		
		tvBookingTime.setText(ElrerioApplication.preferences.getString("TaxiBookingTime", ""));
	}
	
	
	/**
	 * Paints the first state from TaxiGlobal: pending gets orange text, the orange car and the
	 * spinner; confirm shows the details layout with taxi number and ETA in minutes; every other
	 * status gets red text and a book-again button (cancelBtnStatus 2).
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		taxiCmpnyStatus.setText("SMRT");
		
		if(TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.PENDING){
			taxiStatus.setVisibility(View.VISIBLE);
			taxiCmpnyStatus.setVisibility(View.VISIBLE);
			taxiStatus.setTextColor(getResources().getColor(R.color.orange));
			taxiCmpnyStatus.setTextColor(getResources().getColor(R.color.orange));
			view.findViewById(R.id.layout_taxi_confirmed).setVisibility(View.INVISIBLE);
			car.setImageResource(R.drawable.taxi_orange);
			
			btnTaxiCancel.setText(getResources().getString(R.string.taxi_status_cancel));
			pbSearching.setVisibility(View.VISIBLE);
			
			cancelBtnStatus=0;
			
		}else if(TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.CONFIRM){
			
			taxiStatus.setVisibility(View.INVISIBLE);
			taxiCmpnyStatus.setVisibility(View.INVISIBLE);
			view.findViewById(R.id.layout_taxi_confirmed).setVisibility(View.VISIBLE);
			car.setImageResource(R.drawable.taxi_green);
			
			btnTaxiCancel.setText(getResources().getString(R.string.taxi_status_cancel));
			
			taxiNo.setText(TaxiGlobal.getInstance().getTaxiNo());
			taxiEta.setText(TaxiGlobal.getInstance().getTaxiEta()+" mins");
			
			pbSearching.setVisibility(View.INVISIBLE);
			taxiCmpny.setText("SMRT");
			
			cancelBtnStatus=0;
			
		}else{
			
			taxiStatus.setVisibility(View.VISIBLE);
			taxiCmpnyStatus.setVisibility(View.VISIBLE);
			taxiStatus.setTextColor(getResources().getColor(R.color.red));
			taxiCmpnyStatus.setTextColor(getResources().getColor(R.color.red));
			view.findViewById(R.id.layout_taxi_confirmed).setVisibility(View.INVISIBLE);
			car.setImageResource(R.drawable.taxi_red);
			
			btnTaxiCancel.setText(getResources().getString(R.string.taxi_status_book_again));
			
			pbSearching.setVisibility(View.INVISIBLE);
			cancelBtnStatus=2;
			
		}
		
		// Runs after every branch; in the confirm case the text is set on a hidden view, and a
		// code outside 0 to 5 yields an empty string.
		taxiStatus.setText(taxiStatus(TaxiGlobal.getInstance().getTaxiApiStatus()));
		
		
	}

	
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("TaxiStatus","resume");
		
		// Calls listBooking only when the phone flag is on, no list timer exists yet, and the job
		// is pending or cannot be cancelled; the null check stops a second call while a timer is
		// present.
		if(TaxiGlobal.getInstance().isPhoneEnabled()){
			
			if(TaxiGlobal.getInstance().getobjTaxiApi().listBookTimer==null){
				
				if((TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.PENDING)||(TaxiGlobal.getInstance().getTaxiApiStatus()==TaxiAPI.JOB_CANNOT_BE_CANCELLED)){
				TaxiGlobal.getInstance().getobjTaxiApi().listBooking(2);
		  }
				
			}
			
		}
		
		
		
	}

	
	
	void makeTaxiApiObject(){
		
		
		
		TaxiAPI ta =new TaxiAPI(){

			@Override
			public void ProgressUpdate(int taxiApiStatus, String msg) {
				
				// Callbacks can arrive after the fragment is detached, and getResources would then
				// throw, so nothing is touched unless the fragment is added.
				if(isAdded()){
				
		    	  taxiCmpnyStatus.setText("SMRT");
                
				  // Concatenating with "" turns the id into a String whatever its type.
				  String fbId=UserInfo.getInstance().getFbId()+"";
					
					// For this status only the button is switched back to cancel; colours, car
					// image and spinner stay as they were, because the red branch below excludes
					// this status.
					if(taxiApiStatus==TaxiAPI.JOB_CANNOT_BE_CANCELLED){
						cancelBtnStatus=0;
						btnTaxiCancel.setText(getResources().getString(R.string.taxi_status_cancel));
					}
				
				if(taxiApiStatus==TaxiAPI.PENDING){
					taxiStatus.setTextColor(getResources().getColor(R.color.orange));
					taxiCmpnyStatus.setTextColor(getResources().getColor(R.color.orange));
					taxiStatus.setVisibility(View.VISIBLE);
					taxiCmpnyStatus.setVisibility(View.VISIBLE);
					view.findViewById(R.id.layout_taxi_confirmed).setVisibility(View.INVISIBLE);
					car.setImageResource(R.drawable.taxi_orange);
					btnTaxiCancel.setText(getResources().getString(R.string.taxi_status_cancel));
					
					cancelBtnStatus=0;
					pbSearching.setVisibility(View.VISIBLE);
					
				}else if(taxiApiStatus==TaxiAPI.CONFIRM){
					
					taxiStatus.setVisibility(View.GONE);
					taxiCmpnyStatus.setVisibility(View.INVISIBLE);
					view.findViewById(R.id.layout_taxi_confirmed).setVisibility(View.VISIBLE);
					car.setImageResource(R.drawable.taxi_green);
					
					btnTaxiCancel.setText(getResources().getString(R.string.taxi_status_cancel));
					
					// taxi number may be prefixed with the company name
					String tn=TaxiGlobal.getInstance().getTaxiNo();
					// Splits on single spaces. "Cab AB123C" gives parts ["Cab","AB123C"], so the
					// number shows as " AB123C" (leading space kept) and the company as "Cab". A
					// one-word value such as "AB123C" is shown as it is, with the fixed default
					// company label.
					String[] taxiNoParts=tn.split(" ");
					if(taxiNoParts.length>1){
					taxiNo.setText(tn.replace(taxiNoParts[0], ""));
					    // The first word is trimmed and compared case-insensitively; a match gets
					    // the combined label instead of the raw word.
					    if(taxiNoParts[0].trim().equalsIgnoreCase("comfort")){
					    	taxiCmpny.setText("Comfort/CityCab");
					    }else{
					    	taxiCmpny.setText(taxiNoParts[0]);
					    }
					}else{
						taxiNo.setText(taxiNoParts[0]);
						taxiCmpny.setText("SMRT");
					}
					taxiEta.setText(TaxiGlobal.getInstance().getTaxiEta()+" mins");
					
					pbSearching.setVisibility(View.INVISIBLE);
					cancelBtnStatus=0;
					
					
				}else if(taxiApiStatus!=TaxiAPI.JOB_CANNOT_BE_CANCELLED){
					
					taxiStatus.setVisibility(View.VISIBLE);
					taxiCmpnyStatus.setVisibility(View.VISIBLE);
					taxiStatus.setTextColor(getResources().getColor(R.color.red));
					taxiCmpnyStatus.setTextColor(getResources().getColor(R.color.red));
					view.findViewById(R.id.layout_taxi_confirmed).setVisibility(View.INVISIBLE);
					car.setImageResource(R.drawable.taxi_red);
					
					btnTaxiCancel.setText(getResources().getString(R.string.taxi_status_book_again));
					
					cancelBtnStatus=2;
					
					pbSearching.setVisibility(View.INVISIBLE);
					
				}
				
				// Applied after the branches above, so an ERROR status always ends with the
				// book-again action.
				if(taxiApiStatus==TaxiAPI.ERROR){
					btnTaxiCancel.setText(getResources().getString(R.string.taxi_status_book_again));
					cancelBtnStatus=2;
				}
				
					
					// A message containing "Address is invalid" leaves the status text unchanged.
					// An empty message falls back to the uppercased text from taxiStatus, and any
					// other message is shown uppercased.
					if(!msg.contains("Address is invalid")){
						
						if(msg.isEmpty())
						taxiStatus.setText(taxiStatus(taxiApiStatus).toUpperCase());
						else{
							
							taxiStatus.setText(msg.toUpperCase());
							
						}
					}
					
					// Every update that reaches this point is posted to the server with the user's
					// id, whatever the status.
					saveTaxistatusDbs(fbId, taxiApiStatus);
					
					if(progressDlg.isShowing()){
						
						progressDlg.dismiss();
					}
					
					
				
			}
			
			
		}
		                     	
		};
		
		TaxiGlobal.getInstance().setobjTaxiApi(ta);
		
	}

	
	/**
	 * Sends the status through ElreRioClient. On success it only reads the "result" field, and a
	 * missing or non-integer field just prints a stack trace. On failure it shows the server-error
	 * dialog.
	 */
	public void saveTaxistatusDbs(String fbId,int status)
	{
		ElreRioClient.saveTaxiStatus(fbId,status,
			     new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonResponse) {
						
				        try {

				        	jsonResponse.getInt("result");
				        	
				        } catch (JSONException e) {
				            e.printStackTrace();
				        }
					  }
					
					@Override
					public void onFailure(Throwable error, JSONObject response) {
						
					
						customizeDialog.setTitle("Server Error");
						customizeDialog.setMessage("Server is not responding, please try again later.");
						customizeDialog.show();
						
					}
					
					});
		
		
	}
	
	
	
	
	/**
	 * Turns codes 0 to 5 into display text, for example 3 into "NO TAXI AVAILABLE"; any other code
	 * returns an empty string.
	 */
	static String taxiStatus(int status)
	{
		String st="";
		
		switch(status)
		{
		case 0: 
				st="FAILED";
			    break;
			    
		case 1: 
				st="PENDING";
			    break;  
			    
		case 2: 
			    st="CONFIRM";
			    break;   
		
		case 3: 
			    st="NO TAXI AVAILABLE";
			    break;		    
			    
		case 4: 
			    st="CANCELLED";
			    break;   
		case 5: 
			    st="JOB CANNOT BE CANCELLED";
			    break;	    
        }
		
		return st;
	}
	
	
	/**
	 * Walks the view tree depth-first, giving every view except an EditText a touch listener that
	 * hides the keyboard.
	 */
	public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                	hideSoftKeyboard(getActivity());
                    // Returning false leaves the touch unconsumed, so the view's normal click and
                    // scroll handling still runs.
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
	
	public  static void hideSoftKeyboard(Activity activity) {
		   InputMethodManager inputMethodManager = 
		       (InputMethodManager) activity.getSystemService(
		            Activity.INPUT_METHOD_SERVICE);
		   View focused = activity.getCurrentFocus();
		   // Hiding the keyboard needs a window token, which comes from the focused view; with
		   // nothing focused there is nothing to hide.
		   if (focused == null) {
			   return;
		   }
		   inputMethodManager.hideSoftInputFromWindow(
		       focused.getWindowToken(), 0);
		}
	
	
}
