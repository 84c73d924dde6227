/*
 * Runs a keyword search around a location, lists the results, and turns a tapped result into an
 * address that opens FindARide in the first tab. onActivityCreated wires up the search box, clear
 * icon and toggle, picks headers from SearchActivity.titleText, then calls search. The reply from
 * search fills places1 for a "From?" search or places2 otherwise and redraws the adapter.
 * onItemClick passes a tapped place's coordinates to getAddress, which geocodes them and commits
 * FindARide through SearchActivity.fm. keyword and origin are static, and all error messages go
 * through the one customizeDialog.
 */
package sg.elrerio.mobile.general;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.Place;
import sg.elrerio.mobile.network.ElreRioClient;
import sg.elrerio.mobile.table.ItemRow;
import sg.elrerio.mobile.table.Row;
import sg.elrerio.mobile.table.RowType;

public class SearchFragment extends Fragment  implements AdapterView.OnItemClickListener {
	/**
	 * Static, and set only when arguments exist; an instance created without arguments reuses the
	 * values from the last one that had them.
	 */
	static String keyword;
	static Location origin;
	ProgressDialog progressDlg;
	PlacesAdapter adapter;	
	ArrayList<String> headers;
	/**
	 * places1 holds results of "From?" searches and places2 those of other searches; both go to
	 * the adapter together.
	 */
	ArrayList<Place> places1 = new ArrayList<Place>();
	ArrayList<Place> places2 = new ArrayList<Place>();
	CustomizeDialog customizeDialog;
	ToggleButton toggle;
	ImageView clearText;
	EditText et1;	
	/**
	 * True while the toggle is checked, and item taps are ignored then.
	 */
	boolean toggleCheck = false;
	boolean viewLoad = false;
	ListView listView;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {        
		
       return inflater.inflate(R.layout.search_view, container, false);
	}		
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)	{
		super.onActivityCreated(savedInstanceState);

		customizeDialog = new CustomizeDialog(getActivity());
		
		// Blocks back and outside taps while an address lookup runs; only getAddress uses this
		// dialog.
		progressDlg = new ProgressDialog(getActivity());
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setCanceledOnTouchOutside(false);
		progressDlg.setCancelable(false);
		if (getArguments() != null) {
	    	origin = getArguments().getParcelable("location");
	    	keyword = getArguments().getString("keyword");	    	
        }
        
        // Restores the shared title after recreation from the value onSaveInstanceState put in the
        // bundle.
        if (savedInstanceState != null){
        	SearchActivity.titleText = savedInstanceState.getString("titleText");
        }
				
		//initializes the ui components
		toggle = (ToggleButton)getView().findViewById(R.id.togglebutton);	
		final ImageView clearText = (ImageView)getView().findViewById(R.id.clearsearch);
		
		et1 = (EditText)getView().findViewById(R.id.et1);
		et1.setText(keyword);
		// Fires for any editor action, not just Enter. It hides the keyboard and searches the
		// box's current text around origin, and returning false keeps the default action handling.
		et1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			  @Override
			  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			     //Enter is pressed
			      InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			      mgr.hideSoftInputFromWindow(et1.getWindowToken(), 0); 
			      
			      search(origin);
			     return false;
			  }
			});
		clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
        			et1.setText("");
                
            }
		});
		et1.addTextChangedListener(new TextWatcher() {

		    public void afterTextChanged(Editable s) {
		    	// Shows the clear icon whenever the box has text. The first setting below also
		    	// requires focus.
		    	clearText.setVisibility(et1.getText().toString().isEmpty()?View.INVISIBLE :View.VISIBLE);
		    }

		    public void beforeTextChanged(CharSequence s, int start,
		            int count, int after) {
		    }

		    public void onTextChanged(CharSequence s, int start,
		            int before, int count) {
		    }
		});
		// Visible only when the box is both focused and non-empty. For example, an unfocused box
		// prefilled with the keyword starts with the icon hidden.
		clearText.setVisibility(et1.isFocused()?et1.getText().toString().isEmpty()?View.INVISIBLE :View.VISIBLE:View.INVISIBLE);

		
		headers = new ArrayList<String>();
		// A "From?" title, in any case, gets a single "Search Results" header and hides
		// layout_content1. Any other title gets "Favorites" then "Search Results". The list is
		// handed to PlacesAdapter below.
		if(SearchActivity.titleText.equalsIgnoreCase("From?")){
			headers.add("Search Results");
			getView().findViewById(R.id.layout_content1).setVisibility(View.GONE);	
		} else {
			headers.add("Favorites");
			headers.add("Search Results");
		}
		
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override 
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
	            
	            // Redraws the adapter from both lists with the toggle state as the flag, and
	            // records that state for onItemClick.
	            if (isChecked) { 
	            	toggleCheck = true;
                	adapter.fillAdapter(places1, places2, true);  
	                
	            } else { 

	            	toggleCheck = false;
                	adapter.fillAdapter(places1, places2, false); 
	            } 
	        } 
	    }); 
		
		listView = (ListView) getView().findViewById(R.id.list);
		adapter = new PlacesAdapter(headers, getActivity().getApplicationContext());   
		listView.setAdapter(adapter);		
		
	    listView.setOnItemClickListener(this); 
	    // Starts the first search as soon as the view is ready, using the keyword already placed
	    // in the box.
	    search(origin);		
	
	}	
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
		  if(!toggleCheck){				  
			  Row o = adapter.getItem(position);
			  System.out.print(o);
			  // Only item rows carry a Place; header rows are ignored.
			  if (o.getViewType() == RowType.ITEM_ROW.ordinal()) {
				    ItemRow itemRow = (ItemRow) o;
				    Place place = itemRow.getPlace();	
				    getAddress(place.latitude, place.longitude);
				}
		  }
	  }
	
	
	private void getAddress(double lat, double lon) {
		   progressDlg.setMessage("Please wait");
		   progressDlg.show();
		   
		   
		// On a non-zero result, missing fields fall back to an empty address or 0. For example,
		// data with formatted_address and lat but no lng sends longitude 0 to FindARide. A zero
		// result or bad JSON shows a dialog, and the progress dialog is closed after the success
		// path and after a failure that carries a JSON body.
		ElreRioClient.geocodeCoordinates(lat,lon,new JsonHttpResponseHandler() {
		
			@Override
			public void onSuccess(JSONObject response) {
								
				try {
					int resultResponse = response.getInt("result");
					if(resultResponse!=0){
						JSONObject job = response.getJSONObject("data");                 							                       				                 							
						String locString = job.has("formatted_address")? job.getString("formatted_address"):"";
						double latitude = job.has("lat")? job.getDouble("lat"):0;
						double longitude = job.has("lng")? job.getDouble("lng") : 0;		

						Fragment newFragment = new FindARide();
						Bundle data = new Bundle();
						data.putDouble(SearchActivity.KEY_SRC_LAT, latitude);
						data.putDouble(SearchActivity.KEY_SRC_LONG, longitude);
						data.putString(SearchActivity.KEY_SRC_NAME, locString);
						data.putString(SearchActivity.KEY_SRC_FIELD, SearchActivity.titleText);
						newFragment.setArguments(data);
						// Commits through the manager SearchActivity stored, which must be set
						// before this reply arrives.
						FragmentTransaction transaction = SearchActivity.fm.beginTransaction();

						// Replace whatever is in the tab_1 view with this fragment
						transaction.replace(R.id.tab_1, newFragment);

						// Commit the transaction
						transaction.commit();
					
					} else {		  
						customizeDialog.setTitle("Incorrect location");
						customizeDialog.setMessage("No valid result for the selected location.");
						customizeDialog.show();
					}
				} catch (JSONException e) {
					customizeDialog.setTitle("Server response error");
					customizeDialog.setMessage("Json error of the response.");					
					customizeDialog.show();
				}
				if (progressDlg.isShowing()) {
					progressDlg.dismiss();
				}
			}
			
			@Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                if (progressDlg.isShowing()) {
                    progressDlg.dismiss();
                }
                customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later.");
				customizeDialog.show();
            }
			
		});
	
	}
	
	private void search(Location location) {			
		// A separate dialog from the progressDlg field. It is local to this call and closed by the
		// handler's onFinish.
		final ProgressDialog progressDlg = new ProgressDialog(getActivity());
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setCanceledOnTouchOutside(false);			
	
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				// With these defaults, a reply that lacks "resultResponse" falls through to the
				// request-error branch.
				int resultResponse = 0;
				JSONArray jsonArray = null;
				try {
					resultResponse = jsonResponse.getInt("resultResponse");
					jsonArray = jsonResponse.getJSONArray("result");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(resultResponse==1){					
					if (jsonArray.length() != 0) {                        	 	 
						
						// Which list is replaced depends on the shared title; the other list keeps
						// its earlier contents.
						if(SearchActivity.titleText.equalsIgnoreCase("From?")){
							places1 = Place.toListOfPlaces(jsonArray);
						} else {
							places2 = Place.toListOfPlaces(jsonArray);
						}
						
						// show search result
						if(!SearchActivity.map){
			                if (getActivity() != null) {
			                    getActivity().runOnUiThread(new Runnable() {
			                        public void run() {                               	
			                        	adapter.fillAdapter(places1, places2, false);        
			                        }
			                    });
			                }
		                }
					
						
					} else {
						//if there are no search results
						customizeDialog.setTitle("No Search Results");
						// An empty result array leaves both lists unchanged.
						customizeDialog.setMessage("Sorry...! No search results for the given keyword.");
						customizeDialog.show();
					}
				} else {			
					//error returned by the server
					String errorString="Location search error. Please try again.";
					// Uses the server's "error" text when present, and otherwise the default
					// message above.
					try {
						errorString = jsonResponse.getString("error");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					customizeDialog.setTitle("Request Error");
					customizeDialog.setMessageOriginal(errorString);
					customizeDialog.show();
				}
			}
	
			@Override
			public void onFailure(Throwable e, JSONObject errorResponse) {
                customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later.");
				customizeDialog.show();
            }
			@Override
			public void onFinish() {
				super.onFinish();
				progressDlg.dismiss();
			}
		};		
			
		// Searches the box's current text, so any edits replace the original keyword. The dialog
		// is shown after the request starts and is closed in onFinish.
		ElreRioClient.geosearch(location.getLatitude(), location.getLongitude(), et1.getText().toString(), handler);		
		progressDlg.setMessage("Searching...");
		progressDlg.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();	    
		Log.d("SearchFragment", "resume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("SearchFragment", "pause");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)	{
		super.onSaveInstanceState(outState);		
		// Read back in onActivityCreated when the fragment is recreated.
		outState.putString("titleText", SearchActivity.titleText);
	}
}
