/*
 * Shows the current ride's origin, destination and leaving time, with a list of possible co-riders
 * read from the static list PossibleMatchesFragmentActivity.matchResults. While the pair status is
 * 1, onResume starts a shared Timer that runs PairingTask every 5 seconds; PairingTask calls
 * callPairing in the background and then refreshes the list on the UI thread. Once more than 15
 * minutes have passed since the stored booking time, checkPairingTimer shows the time-up text and
 * stops the timer. Tapping a row confirms and then calls requestToMatch. The cancel icon confirms,
 * stops the timers, cancels the ride on the server and swaps the tab to FindARide. Each row is a
 * MatchItem that loads its photo and mutual-friend count asynchronously.
 */
package sg.elrerio.mobile.general;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.MatchResult;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.TaxiAPI;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

public class PossibleList extends Fragment {
	final String KEY_DESTINATION = "destination";
	final String KEY_DATE = "date";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_RATING = "rating";
	public static final String KEY_GOING_TO = "goingTo";
	public static final String KEY_PAIRNAME = "pairName";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_RIDE_ID = "rideId";
	public static final String FB_ID = "fbId";
	
	/**
	 * Set in onCreateView and used by onActivityCreated to build the row-click ConfirmDialog, so
	 * onCreateView must run first.
	 */
	Context ctx;
	View view;

	ImageView cancel;
	TextView from;
	TextView to;
	TextView leaving;
	TextView tv1;
	Date date;
	private MatchResultAdapter matchResultAdapter;
	CustomizeDialog customizeDialog;
	ListView possibleMatchesListView;
	String requestUserId;
	String requestRideId;
	/**
	 * A single fragment field written by every row's Graph callback, so it holds the count from
	 * whichever callback finished last.
	 */
	int count = 0;
	/**
	 * Read by PairingTask and RetrieveImageTask before they touch any views; only onCreateView
	 * assigns it, setting it to true.
	 */
	boolean viewLoad = false;
	ProgressBar pbSearching;
	TextView tvTimeUp;
	/**
	 * Static, so one timer is shared by every instance. startPairingTimer creates one only while
	 * this is null, and checkPairingTimer and onPause set it back to null after cancelling.
	 */
	public static Timer pairingTimer;
	ProgressDialog progressDlg;
	
	boolean taxiBtnancel = true;
	
	public String image;
	public String rating;
	public String goingTo;
	public String pair;
	public String destination;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("onCreateView", "kalin");
		// Both dialogs are built here because cancelRide, cancelPair and saveTaxistatusDbs show
		// them later from their network callbacks.
		customizeDialog = new CustomizeDialog(getActivity());
		ctx = this.getActivity();
		
		progressDlg = new ProgressDialog(getActivity());
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setCanceledOnTouchOutside(false);
		
		view = inflater.inflate(R.layout.possible_list, container, false);
		
		leaving = (TextView)view.findViewById(R.id.tv_leaving);
		from = (TextView)view.findViewById(R.id.tv_from_address);
		to = (TextView)view.findViewById(R.id.tv_to_address);
		
		tv1 = (TextView)view.findViewById(R.id.tv1);
		pbSearching = (ProgressBar)view.findViewById(R.id.progressSearching);
		tvTimeUp = (TextView)view.findViewById(R.id.time_up);
		possibleMatchesListView = (ListView)view.findViewById(R.id.possibleListView);
		
		// Changing on viewLoad to true indicates that the view is already loaded
		
		viewLoad = true;
		Log.d("onCreateView", "passe");
		
		// The adapter keeps a reference to this same list, so later changes to matchResults appear
		// once notifyDataSetChanged is called.
		if (PossibleMatchesFragmentActivity.matchResults != null)
		{
			matchResultAdapter = new MatchResultAdapter(getActivity(),  PossibleMatchesFragmentActivity.matchResults);
			if (matchResultAdapter != null)
			{
				possibleMatchesListView.setAdapter(matchResultAdapter);
			}
		}
		
		// A null list counts as size 0. A size above 0 implies the list was non-null, so
		// matchResultAdapter was created above before it is notified below.
		int matchResultsSize = PossibleMatchesFragmentActivity.matchResults == null ? 0 : PossibleMatchesFragmentActivity.matchResults.size();
		
		if (matchResultsSize > 0)
		{
			matchResultAdapter.notifyDataSetChanged();
			if (possibleMatchesListView.getVisibility() != View.VISIBLE)
			{
				
				possibleMatchesListView.setVisibility(View.VISIBLE);
				tv1.setVisibility(View.GONE);
				pbSearching.setVisibility(View.GONE);

			}
		}
		else
		{
			// With no matches, the searching text and spinner show in place of the list.
			possibleMatchesListView.setVisibility(View.GONE);
			tv1.setVisibility(View.VISIBLE);
			pbSearching.setVisibility(View.VISIBLE);
		}

		return view;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("onActivityCreated", "kalin");
		
		super.onActivityCreated(savedInstanceState);
		// Installs a thread policy that permits every operation, so StrictMode reports nothing on
		// this thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		RideGlobal.getInstance().setChatCount(0);
		
		
		final ConfirmDialog cd = new ConfirmDialog(ctx);
		possibleMatchesListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				// The position indexes straight into the static list, which is the list the
				// adapter displays, so the row and the match line up.
				final MatchResult match = PossibleMatchesFragmentActivity.matchResults.get(position);
				
				
				cd.setContents("Request-Taxi Sharing", "Would you like to join " + match.getFname() + " " + match.getLname() + "?");
				cd.setButtonsContents("Yes","No");
				
				cd.cdpositiveButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Falls back to the match's own user id when its pair id is the empty
						// string: a pair id of "" and a user id of "42" give "42".
						String pairId = !match.getPairId().equals("") ? match.getPairId() : match.getUserId();
						image=match.getPhoto();
						// %f gives six decimals, so a rating of 4.5 becomes "4.500000".
						rating=	String.format("%f", match.getRating()); 
						goingTo=match.getDestAddress();
						pair= match.getFname() + " " + match.getLname();
						String companionId=match.getUserId();
						String rideId = match.getRideId();
						// The fragment's public fields image, rating, goingTo and pair are filled
						// first and then passed along with the ids.
						PossibleMatchesFragmentActivity.requestToMatch(pairId, rideId,companionId,rating,goingTo,image,pair);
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
		
		from.setText(RideGlobal.getInstance().getOriginText());
		to.setText(RideGlobal.getInstance().getDestinationText());
		SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy hh:mm a");

		date = new Date();
		// The leaving time is now plus the global offset in minutes. Date normalizes overflow, so
		// 10:50 plus 20 becomes 11:10.
		date.setMinutes(date.getMinutes() + RideGlobal.getInstance().getOffSet());
		
		leaving.setText(df.format(date));
		cancel = (ImageView)view.findViewById(R.id.iv_cancel);
		
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// onBackPressed is an ordinary method of this fragment, not a framework callback;
				// the cancel icon reaches it through this listener.
				onBackPressed();
				
			}
		});
		
		
		Log.d("onActivityCreated", "passe");
	}

	public void onBackPressed() {

		final ConfirmDialog cd = new ConfirmDialog(getActivity());
		cd.setButtonsContents("Yes", "No");
		cd.setContents("Cancel Ride", "Cancel ride? Going back will cancel your current ride.");

		cd.cdpositiveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The pairing timers are stopped before the server is asked to cancel the ride.
				PossibleMatchesFragmentActivity.cancelPairingTimers();
				cancelRide();

				cd.dismiss();

			}
		});

		cd.cdnegativeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				cd.dismiss();
			}
		});

		cd.show();

	}
	
	/**
	 * The loopj handler calls onFinish after either success or failure. In both cases the pair
	 * status is reset to 0, so onResume will not restart the timer, and tab_1 is replaced with
	 * FindARide. On failure, the error dialog is also shown.
	 */
	private void cancelRide() {
		String fbID = UserInfo.getInstance().getFbId();
		progressDlg.setMessage("Cancelling ride...");
		ElreRioClient.cancelRide(fbID, new JsonHttpResponseHandler() {

			@Override
			public void onStart()
			{
				progressDlg.show();
			}

			@Override
			public void onFinish() {
				progressDlg.dismiss();

				RideGlobal.getInstance().setPairStatus(0);
				FragmentManager fm = getFragmentManager();
				fm.beginTransaction().replace(R.id.tab_1, new FindARide()).commit();

			}
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later."
);
				customizeDialog.show();
			}
		});
	}
	
	
	
	/**
	 * getView builds a fresh MatchItem on each call, so each call also starts a new photo download
	 * and a new Graph request for that row.
	 */
	private class MatchResultAdapter extends ArrayAdapter<MatchResult>
	{
		
		private ArrayList<MatchResult> results;
		private Context context;
		
		public MatchResultAdapter(Context context,
				ArrayList<MatchResult> objects) {
			// The counts and rows come from the overridden getCount and getView, which read the
			// stored results list.
			super(context, R.layout.match_item, objects);
			
			results = objects;
			this.context = context;
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("getView", "kalin");
			return new MatchItem(context, results.get(position));
		}
		
	}
	
	
	/**
	 * A row view that inflates match_item into itself and fills it from one MatchResult. Its photo
	 * and mutual-friend count arrive later through asynchronous callbacks.
	 */
	private class MatchItem extends LinearLayout
	{
		private static final float WEIGHT_SUM = 10f;
	
		private View view;
		TextView mutualFriends;
		
		public MatchItem(final Context context,final MatchResult matchResult) {
			super(context);
			
			
			Log.d("MatchItem", "kalin");

			setWeightSum(WEIGHT_SUM);
			
			Resources resources = getResources();
			int padding = resources.getDimensionPixelSize(R.dimen.match_item_padding);
			setPadding(padding, padding, padding, padding);
			setBackgroundDrawable(resources.getDrawable(R.drawable.pair_item_bg));
			
			// Inflating with this as the root attaches the layout, so the returned view is this
			// MatchItem and the findViewById calls search its children.
			view = LayoutInflater.from(context).inflate(R.layout.match_item, this);
			
			TextView tvName = (TextView)view.findViewById(R.id.tvName);
			TextView tvLeaving = (TextView)view.findViewById(R.id.tvLeaving);
			TextView tvTo= (TextView)view.findViewById(R.id.tvTo);
			TextView tvFrom= (TextView)view.findViewById(R.id.tvFrom);
			TextView tvProfession = (TextView)view.findViewById(R.id.tvProfession);
			TextView tvGender = (TextView)view.findViewById(R.id.tvGender);
			TextView tvAgeRange = (TextView)view.findViewById(R.id.tvAgeRange);
			RatingBar rating = (RatingBar)view.findViewById(R.id.ratingBar);
			
			// The photo URL is downloaded off the UI thread. onPostExecute then fills imgPerson
			// and hides the row's progress bar.
			new RetrieveImageTask().execute(matchResult.getPhoto());
			mutualFriends = (TextView) view.findViewById(R.id.tvMutualFriends);
			ImageView taxi = (ImageView)view.findViewById(R.id.imgTaxi);
			
			displayMutualFriends(matchResult);
			
			mutualFriends.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), MutualFriends.class);
					// MutualFriends receives the match's Facebook id under the "fbId" extra.
					intent.putExtra("fbId", matchResult.getFbID());
					context.startActivity(intent);
				}
			});
			
			
			tvName.setText(matchResult.getFname() + " " + matchResult.getLname());
			rating.setRating((float) matchResult.getRating());
			// The date and time are joined with a space and parsed as 24-hour "yyyy-MM-dd
			// HH:mm:ss". They are then shown with the month spelled out and a 12-hour clock with
			// AM/PM.
			String leavingTime = matchResult.getArrivalDate() + " " + matchResult.getArrivalTime();
			Date date = null;
			try {
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(leavingTime);
			} catch (ParseException e1) {			
				e1.printStackTrace();
			}
			
			SimpleDateFormat newFormat = new SimpleDateFormat("MMMM dd, yyyy hh:mm a");
			String newString = newFormat.format(date);
			
			tvLeaving.setText(newString);
			tvFrom.setText(matchResult.getFromAddress());
			tvTo.setText(matchResult.getDestAddress());
			tvProfession.setText(formatSpaces(matchResult.getProfession()));
			String gender = matchResult.getGender();
			// The literal text "null" leaves the gender field untouched. "0" shows Male, and any
			// other value shows Female.
			if (!gender.equals("null"))
				tvGender.setText(gender.equals("0") ? "Male" : "Female");
			
			String[] ageRanges = getResources().getStringArray(R.array.age_ranges);
			// The age range value is used directly as an index into the age_ranges string array,
			// so value 0 picks the first label.
			tvAgeRange.setText(ageRanges[matchResult.getAge_range()]);
			// PENDING shows an orange taxi and CONFIRM a green one. NO_TAXI_AVAILABLE or CANCELLED
			// sets the red icon without changing visibility, and any other status hides the icon.
			if (matchResult.taxiStatus() == TaxiAPI.PENDING) {
				taxi.setVisibility(View.VISIBLE);
				taxi.setImageResource(R.drawable.taxi_orange);
			} else if (matchResult.taxiStatus() == TaxiAPI.CONFIRM) {
				taxi.setVisibility(View.VISIBLE);
				taxi.setImageResource(R.drawable.taxi_green);
			}
			else if (matchResult.taxiStatus() == TaxiAPI.NO_TAXI_AVAILABLE || matchResult.taxiStatus() == TaxiAPI.CANCELLED) {
				taxi.setImageResource(R.drawable.taxi_red);
			} else
				taxi.setVisibility(View.GONE);
			
			Log.d("MatchItem", "passe");
		}
	
		/**
		 * Any exception while opening or decoding the URL leaves the bitmap null, and
		 * setImageBitmap(null) clears the image.
		 */
		private class RetrieveImageTask extends AsyncTask<String, Void, Bitmap>{
			@Override
			protected Bitmap doInBackground(String... arg0) {
				Bitmap bimage = null;
				try {
					URL url = new URL(arg0[0]);
					InputStream in = url.openStream();
					bimage = BitmapFactory.decodeStream(in);
					in.close();
					
				} catch (Exception e) {
				}
				return bimage;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				 
				if (viewLoad) {
					ImageView imgPerson = (ImageView)view.findViewById(R.id.imgPerson);
					imgPerson.setImageBitmap(result);
					view.findViewById(R.id.progressBar).setVisibility(View.GONE);
					super.onPostExecute(result);
				}
			}
		}
		
		/**
		 * Asks the Graph API, using the active Facebook session, for the mutual friends with the
		 * match's Facebook id, requesting only their id field. The callback then writes the count
		 * into the row's text.
		 */
		public void displayMutualFriends(MatchResult matchResult)
		{
			Session s = Session.getActiveSession();
			Bundle params = new Bundle();
			params.putString("fields", "id");
			Request req = new Request(s, "me/mutualfriends/"+matchResult.getFbID(), params, HttpMethod.GET, new Request.Callback() {
				
				@Override
				public void onCompleted(Response response) {
					if (response.getGraphObject() == null) {
						return; // the Graph request failed: the count is left as it is
					}
					try {
						// A "data" array of 3 entries shows "3 Mutual Friends"; a response without
						// a "data" key shows 1.
						count=response.getGraphObject().getInnerJSONObject().has("data")? response.getGraphObject().getInnerJSONObject().getJSONArray("data").length() : 1;
						mutualFriends.setText(count+" " + "Mutual Friends");					
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			req.executeAsync();	
			
		}
		
		/**
		 * Replaces every "+" with a space, so "Software+Engineer" becomes "Software Engineer".
		 * Text without "+" is returned unchanged.
		 */
		private String formatSpaces(String textToFormat)
		{
			if (textToFormat.contains("+"))
				return textToFormat.replace("+", " ");
			
			return textToFormat;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("PossibleList", "pause");
		// onResume starts it again while pair status is 1.
		PossibleMatchesFragmentActivity.cancelPairingTimers();
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		Log.d("PossibleList", "resume");
			
		
		// Pair status 1 is the only state in which polling resumes. startPairingTimer does nothing
		// if a timer already exists.
		if (RideGlobal.getInstance().getPairStatus()==1){
			startPairingTimer();
			}
	}
	
	
	
	/**
	 * Unlike cancelRide, this only shows progress and an error dialog; no state or fragment
	 * changes when it finishes.
	 */
	public void cancelPair(String fbID, String pairId, String rideId ){
		
		progressDlg.setMessage("Cancelling pair...");
		ElreRioClient.cancelPair(fbID, pairId, rideId, new JsonHttpResponseHandler() {

			@Override
			public void onStart()
			{
				progressDlg.show();
			}

			@Override
			public void onFinish() {
				progressDlg.dismiss();
			}
			@Override
			public void onFailure(Throwable error, JSONObject errorResponse) {
				customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later."
);
				customizeDialog.show();
			}
		});
		Log.d("cancel", "cancel1");
		
	}

	/**
	 * callPairing runs on the background thread. publishProgress then moves to the UI thread so
	 * onProgressUpdate can redraw the list from matchResults.
	 */
	class PairingTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			PossibleMatchesFragmentActivity.callPairing();
			publishProgress();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			
			if (viewLoad) {
				int matchResultsSize = PossibleMatchesFragmentActivity.matchResults.size();
				
				if (matchResultsSize > 0)
				{
					// The adapter built in onCreateView is set again before notifying, so the list
					// shows the current contents of matchResults.
					possibleMatchesListView.setAdapter(matchResultAdapter);
					matchResultAdapter.notifyDataSetChanged();
					if (possibleMatchesListView.getVisibility() != View.VISIBLE)
					{
						possibleMatchesListView.setVisibility(View.VISIBLE);
						tv1.setVisibility(View.GONE);
						pbSearching.setVisibility(View.GONE);
					}
				}
				else
				{
					possibleMatchesListView.setVisibility(View.GONE);
					tv1.setVisibility(View.VISIBLE);
					pbSearching.setVisibility(View.VISIBLE);
					
				}
			}
		}
	}
	
	/**
	 * doInBackground does nothing; the work is in onPostExecute, which runs on the UI thread,
	 * hides the list and spinner, shows the time-up text and cancels the shared timer.
	 */
	class checkPairingTimer extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			possibleMatchesListView.setVisibility(View.GONE);
			tv1.setVisibility(View.INVISIBLE);
			pbSearching.setVisibility(View.INVISIBLE);
			tvTimeUp.setVisibility(View.VISIBLE);
			if (pairingTimer != null) {
				pairingTimer.cancel();
				pairingTimer =null;
			}
			
		}
	}
	
	// 15 min waiting time
	private void startPairingTimer() {
		// The null check keeps repeated onResume calls from stacking timers. The task first runs
		// immediately (delay 0) and then every 5000 ms.
		if (pairingTimer == null) {
			pairingTimer = new Timer();
			pairingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The minutes are whole and truncated, so 15 minutes 59 seconds still counts
					// as 15 and keeps polling; 16 minutes switches to the time-up state.
					if (getTimeDifference() <=15) { 
						new PairingTask().execute();
						Log.d("Map", "pairing timer running");
					} 
					else {
						new checkPairingTimer().execute();
					}

				}
			}, 0, 5000);
		}
	}
	
	int getTimeDifference() {

		// booking_time is read from the shared preferences as epoch milliseconds, with 0 when the
		// key is absent.
		Date go = new Date(ElrerioApplication.preferences.getLong("booking_time", 0));
		Date dt = new Date(System.currentTimeMillis());

		long diff = dt.getTime() - go.getTime();
		// Example: diff 4,500,000 ms is 1 h 15 min, so dayDiff is 0, hrDiff is 1 and minDiff is
		// 75: the whole minutes, days and hours included.
		int dayDiff = (int) (diff / (24 * 60 * 60 * 1000));
		int hrDiff = (int) ((diff - dayDiff * 24 * 60 * 60 * 1000L) / (60 * 60 * 1000));
		int minDiff = (dayDiff * 24 + hrDiff) * 60 + (int) (diff - dayDiff * 24 * 60 * 60 * 1000L - hrDiff * 60 * 60 * 1000L) / (60 * 1000);

		System.out.println(minDiff);

		return minDiff;

	}
	
	/**
	 * Maps status codes 0 to 4 to labels, so 3 gives "NO TAXI AVAILABLE"; any other code gives the
	 * empty string.
	 */
	static String taxiStatus(int status) { 
		String st="";
		switch(status){
		case 0:st="FAILED";   
		      break;
		    case 1:st="PENDING";   
			      break;
		    case 2:st="CONFIRM";   
			      break;
		    case 3:st="NO TAXI AVAILABLE";   
			      break;
		    case 4:st="CANCELLED";   
			      break;
		}
		
		return st;
	}
	
	/**
	 * Sends the given taxi status for this Facebook id. On success it only reads "result" as an
	 * int, and a missing key is just printed as a stack trace. A failed request shows the server
	 * error dialog.
	 */
	public void saveTaxistatusDbs(String fbId, int status){
		
		
				ElreRioClient.saveTaxiStatus(fbId, status,  new JsonHttpResponseHandler(){
					
					@Override
					public void onSuccess(JSONObject jsonResponse) {
						try {
							jsonResponse.getInt("result");
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}

					@Override
					public void onFailure(Throwable error, JSONObject errorResponse) {
						customizeDialog.setTitle("Server Error");
						customizeDialog.setMessage("Server is not responding, please try again later.");
						customizeDialog.show();
						
					}
					
				});
		
	}
	
	@Override
	public void onLowMemory() {
			
			// Low memory ends the whole host activity, not just this fragment.
			getActivity().finish();
	
			
	}
}
