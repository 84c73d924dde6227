/*
 * Hosts the possible-matches screen of a ride-sharing flow: it shows a PossibleList or a
 * MyMapFragment in one content area and sends pairing requests to the server through
 * ElreRioClient. Most state is static, so static entry points such as callPairing, requestToMatch
 * and ridePolling, and timer threads, can reach the dialogs, handlers and transactions made in
 * onCreateView and onActivityCreated; those two must run first. An outgoing request starts a
 * 5-second notification poll that ends on acceptance, decline, 20 polls or cancellation. Incoming
 * requests arrive inside pairing responses and raise an accept dialog. Either accepted path loads
 * a Status fragment with the companion's details, puts FindARide back in the first tab and sets
 * the pair status to 2.
 */
package sg.elrerio.mobile.general;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.GetNotification;
import sg.elrerio.mobile.model.MatchResult;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

public class PossibleMatchesFragmentActivity extends Fragment {

	/**
	 * Static so the static helpers, such as removeFragmentFromStack and ridePolling, can commit
	 * transactions; each onCreateView reassigns it from getFragmentManager.
	 */
	public static FragmentManager fm;
	static Context ctx;
	TextView title, going;
	Button list;
	Button map;

	/**
	 * Companion fields are filled by requestToMatch from the chosen match, or by ridePolling from
	 * the server's paired ride; both paired paths copy them into the Status fragment's arguments.
	 */
	private static String uId;
	private static String destination;
	private static String companionId;
	private static String pair;
	private static String rating;
	private static String goingTo;
	private static String image;

	/**
	 * Created in onActivityCreated, and callPairing and requestToMatch pass it to the client, so
	 * calling them before that point hands the client null.
	 */
	private static JsonHttpResponseHandler pairingJsonHandler;

	private static JsonHttpResponseHandler requestToMatchJsonHandler;

	static CustomizeDialog customizeDialog;
	/**
	 * Begun in onCreateView and committed on the paired path in ridePolling or checkNotification;
	 * a FragmentTransaction allows a single commit, so a fresh view must be created before a
	 * paired path runs again.
	 */
	static FragmentTransaction transaction;
	static FragmentTransaction findRideTransaction;
	private static AlertDialog pairingTimerDialog;
	private static ConfirmDialog alertDialog;
	private static ConfirmDialog waitingResponseDialog;
	ImageView back;

	/**
	 * True while an incoming request is shown or awaiting its answer; it stops a later pairing
	 * poll from replacing the shown request, and it lets a poll that no longer carries the request
	 * report it as declined.
	 */
	private static boolean alertDlgShow = false;

	/**
	 * Created in a static initializer, so posted Runnables run on the thread whose Looper was
	 * current when the class loaded; timer-thread code posts its dialog work here.
	 */
	private static Handler handler = new Handler();

	static ProgressDialog progressDlg;

	/**
	 * Public and static, and replaced by a new empty list on every onCreateView, so a holder of an
	 * old reference stops seeing updates.
	 */
	public static ArrayList<MatchResult> matchResults;
	/**
	 * Static, so a Runnable posted from checkNotification reads the item current when it runs; the
	 * accepted branch returns right after posting, so the value stays the accepted item.
	 */
	private static GetNotification.GetNotificationItem notifItem;
	/**
	 * A cancelled java.util.Timer cannot schedule again, which is why every cancel in this class
	 * is followed by a new Timer.
	 */
	static Timer notificationTimer = new Timer();
	String requestUserId;
	String requestRideId;
	/**
	 * Filled with String.replace, not String.format, so every literal "%s" is swapped for the
	 * requestor's name.
	 */
	final String RIDE_REQUEST = "%s would like to share a cab with you. Would you like to join?";
	static Date date;
	/**
	 * Instance field, so it lasts across view recreation while the fragment object lives; true
	 * means the list is shown, which disables the list button and enables the map button.
	 */
	boolean possibleListOpen = true;

	int pairingCount = 0;
	public PossibleMatchesFragmentActivity() {
	}

	/**
	 * Builds the view and resets the shared static state (context, dialogs, match list, ride date,
	 * both pending transactions and the request flag), then attaches a PossibleList under the tag
	 * "possibleList".
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.possible_matches,
				container, false);
		fm = getFragmentManager();
		title = (TextView) view.findViewById(R.id.tv_titles);
		going = (TextView) view.findViewById(R.id.tv_going);
		title.setVisibility(View.VISIBLE);
		ctx = getActivity();
		customizeDialog = new CustomizeDialog(getActivity());

		progressDlg = new ProgressDialog(getActivity());
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setCanceledOnTouchOutside(false);
		matchResults = new ArrayList<MatchResult>();
		date = new Date();
		// Date.setMinutes carries overflow into the hour, so at 10:50 with an offset of 20 the
		// value 70 becomes 11:10.
		date.setMinutes(date.getMinutes() + RideGlobal.getInstance().getOffSet());
		transaction = getFragmentManager().beginTransaction();
		findRideTransaction = getFragmentManager().beginTransaction();
		alertDlgShow = false;

			// The first add uses the same tag as the list button's replace, so
			// removeFragmentFromStack finds whichever list instance is current.
			Fragment frag1 = new PossibleList();
	    	FragmentTransaction ft = fm.beginTransaction();
	    	ft.add(R.id.fragment_content, frag1, "possibleList");
	    	ft.commit();

		list = (Button) view.findViewById(R.id.btn_list);
		list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment frag1 = new PossibleList();
		    	FragmentTransaction ft = fm.beginTransaction();
		    	ft.replace(R.id.fragment_content, frag1, "possibleList");
		    	ft.commit();
				
				possibleListOpen = true;
				list.setEnabled(!possibleListOpen);
				// Worked case: after this click possibleListOpen is true, so the list button is
				// disabled with list_button_on and the map button is enabled with map_button_off;
				// the map click below gives the mirror image.
				list.setBackgroundResource(!possibleListOpen ?  R.drawable.list_button_off: R.drawable.list_button_on);
				map.setEnabled(possibleListOpen);
				map.setBackgroundResource(possibleListOpen ?  R.drawable.map_button_off: R.drawable.map_button_on);
				
			}
		});
		map = (Button) view.findViewById(R.id.btn_map);
		map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Tagged "mapFragment" so removeFragmentFromStack can find and remove it.
				Fragment mapFragment = new MyMapFragment();
		    	FragmentTransaction ft = fm.beginTransaction();
		    	ft.replace(R.id.fragment_content, mapFragment, "mapFragment");
		    	ft.commit();
		    	possibleListOpen = false;
		    	list.setEnabled(!possibleListOpen);
		    	list.setBackgroundResource(!possibleListOpen ?  R.drawable.list_button_off: R.drawable.list_button_on);
				map.setEnabled(possibleListOpen);
				map.setBackgroundResource(possibleListOpen ?  R.drawable.map_button_off: R.drawable.map_button_on);
				
			}
		});
		back = (ImageView) view.findViewById(R.id.iv_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back does not pop the screen directly; it asks for confirmation, because leaving
				// cancels the ride.
				onBackPressed();
			}
		});
		
		pairingCount = 0;

		alertDlgShow = false;

		// possibleListOpen is an instance field, so recreating the view keeps the list or map
		// choice shown by the buttons.
		list.setEnabled(!possibleListOpen);
		list.setBackgroundResource(!possibleListOpen ?  R.drawable.list_button_off:R.drawable.list_button_on );
		map.setEnabled(possibleListOpen);
		map.setBackgroundResource(possibleListOpen ?  R.drawable.map_button_off: R.drawable.map_button_on);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Dialog for a request from another user; pairingJsonHandler sets its text for each
		// request and fills requestUserId and requestRideId, which the buttons use.
		alertDialog = new ConfirmDialog(getActivity());
		alertDialog.setContents("Accept-Taxi Sharing", "");
		alertDialog.setButtonsContents("Yes", "No");
		alertDialog.cdpositiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// alertDlgShow stays true after accepting; ridePolling clears it once the
						// pair is confirmed, so no other request dialog appears in between.
						acceptPair(requestUserId, requestRideId);
						alertDialog.dismiss();
					}
				});
		alertDialog.cdnegativeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelPair(UserInfo.getInstance().getFbId(),
								requestUserId, requestRideId);
						alertDialog.dismiss();
						// Clearing the flag lets the next pairing response raise a new request
						// dialog.
						alertDlgShow = false;
					}
				});

		// Handles each pairing poll: a true "result" rebuilds matchResults from "items" and then
		// checks the "notifications" object for an incoming request, while any other result
		// empties the list.
		pairingJsonHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				boolean isValidResponse = false;
				try {
					if (jsonResponse.has("result"))
						isValidResponse = (jsonResponse.getBoolean("result"));

					if (isValidResponse) {
						JSONArray jsonArray = null;
						if (jsonResponse.has("items"))
						{
							jsonArray = jsonResponse.getJSONArray("items");
						}

						int jsonArrayLength = jsonArray.length();
						matchResults.clear();
						// matchResults was just cleared, so the loop starts at 0 and rebuilds the
						// whole list; three items give indexes 0 to 2.
						for (int i = matchResults.size(); i < jsonArrayLength; i++)
						{	
							matchResults.add(new MatchResult(jsonArray.getJSONObject(i)));
						}
						if (jsonResponse.getJSONObject("notifications").getBoolean("result")) {

							// Only the first entry of "message" is used, and only when no request
							// is already flagged as shown.
							if (!alertDlgShow) {
								if(customizeDialog.isShowing())customizeDialog.dismiss();
								alertDlgShow = true;
								requestUserId = jsonResponse.getJSONObject("notifications").getJSONArray("message").getJSONObject(0).getString("pair_id");
								requestRideId = jsonResponse.getJSONObject("notifications").getJSONArray("message").getJSONObject(0).getString("ride_id");
								String requestorName = jsonResponse.getJSONObject("notifications").getJSONArray("message").getJSONObject(0).getString("name");
								alertDialog
										.setMessage(RIDE_REQUEST.replace("%s",
												requestorName));
								alertDialog.show();
							}
							
						} else {
							
							// Notifications reported false while a request is flagged as shown
							// means the request is gone, so the open dialog closes and a declined
							// notice replaces it.
							if(alertDlgShow)
							{
								if(alertDialog.isShowing())alertDialog.dismiss();
								alertDlgShow = false;
								customizeDialog.setTitle("Request Declined");
								customizeDialog.setMessage("Your pairing request is declined.");
								customizeDialog.show();
							}
							

						}
						// Returns so the valid-response path skips the clearing in the else
						// branch.
						return;
					} else {
						matchResults.clear();
					}
				} catch (Exception e) {
					// Any JSON error, such as a missing key, ends here with only a log entry,
					// leaving matchResults as far as it was filled.
					Log.d("lolx", e.toString());
				}
			}

			@Override
			public void onFailure(Throwable throwable, JSONObject errorResponse) {

				customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later.");
				customizeDialog.show();

				// Stops polling, but cancelTimers acts only while the pair status is 1.
				cancelTimers();
			}
		};

		// Handles the reply to requestToMatch: status 1 means the request was placed and starts
		// notification polling, while a missing or different status closes the waiting dialog and
		// reports the user as unavailable.
		requestToMatchJsonHandler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {

				try {
					Log.d("request", jsonResponse.toString());
					boolean hasStatus = jsonResponse.has("status");
					int status = 0;
					if(hasStatus)
						status = jsonResponse.getInt("status");

					if (hasStatus && status == 1) {
						// Poll for the other user's answer every 5 seconds; unanswered after 20
						// polls, the request is withdrawn.
						notificationTimer.schedule(new TimerTask() {
							int counter = 0;

							public void run() {
								checkNotification();

								counter = counter + 1;
								// Polls fire at 0, 5, 10 and so on seconds, so the twentieth poll,
								// at 95 seconds, withdraws the request through cancelRequestPair
								// on the handler's thread and stops the timer.
								if (counter == 20) {
									handler.post(new Runnable() {
										public void run() {
											cancelRequestPair(UserInfo.getInstance()
													.getFbId());
											waitingResponseDialog.dismiss();
										}
									});
									// Timer allows cancel from inside its own task, and the new
									// Timer is ready for the next request.
									notificationTimer.cancel();
									notificationTimer = new Timer();
								}
							}
						}, 0, 5000);
					} else {
						if(waitingResponseDialog.isShowing())waitingResponseDialog.dismiss();
						customizeDialog.setTitle("User Unavailable");
						customizeDialog.setMessage("Failed to process your request, User is unavailable.");
						customizeDialog.show();
						
					}
				} catch (Exception e) {
					Log.d("lolx", e.toString());
				}

			}

			@Override
			public void onFailure(Throwable throwable, JSONObject errorResponse) {

				customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later.");
				customizeDialog.show();

				cancelTimers();
			}
		};
	}

	/**
	 * Stops and clears the pairing timers held statically by Map and PossibleList; the null checks
	 * make every call after the first do nothing.
	 */
	static void cancelPairingTimers() {
		
		if(Map.pairingTimer != null)
		{
			Map.pairingTimer.cancel();
			Map.pairingTimer = null;
		}
		
		if(PossibleList.pairingTimer != null)
		{
			PossibleList.pairingTimer.cancel();
			PossibleList.pairingTimer = null;
		}
	}

	/**
	 * onFinish runs after both success and failure in this library, so the ride flags reset
	 * (origin and destination OK, pair status 0) and the first tab returns to FindARide even when
	 * the server call failed.
	 */
	private void cancelRide() {
		String fbID = UserInfo.getInstance().getFbId();
		
		// Local dialog that hides the static progressDlg inside this method.
		final ProgressDialog progressDlg = new ProgressDialog(getActivity());
		progressDlg.setMessage("Cancelling ride...");
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		ElreRioClient.cancelRide(fbID, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				progressDlg.show();
			}

			@Override
			public void onFinish() {
				progressDlg.dismiss();
				RideGlobal.getInstance().setOriginOK(true);
				RideGlobal.getInstance().setDestinationOK(true);
				RideGlobal.getInstance().setPairStatus(0);

				fm.beginTransaction().replace(R.id.tab_1, new FindARide())
						.commit();
				// Also removes any list or map fragment still registered under its tag.
				removeFragmentFromStack();
			}

			@Override
			public void onFailure(Throwable throwable, JSONObject errorResponse) {
				
				customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later.");
				customizeDialog.show();
			}

		});
	}

	/**
	 * Not an Activity override; the back arrow calls it. Confirming stops the pairing timers
	 * before cancelling the ride, so no poll runs against a cancelled ride.
	 */
	public void onBackPressed() {

		final ConfirmDialog cd = new ConfirmDialog(getActivity());
		cd.setContents("Cancel Ride", "Cancel ride? Going back will cancel your current ride.");
		cd.setButtonsContents("Yes", "No"); 
		cd.cdpositiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelPairingTimers();
				cancelRide();
				cd.dismiss();
			}
		});
		
		cd.cdnegativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cd.dismiss();
			}
		});

		cd.show();
	}

	
	
	/**
	 * Looks up the list and map fragments by tag and removes each in its own transaction; either
	 * may be absent, hence the null checks.
	 */
	static void removeFragmentFromStack() {
		PossibleList myFragment2 = (PossibleList)
				 fm.findFragmentByTag("possibleList");               // Pass the tag.
				if (myFragment2 != null) {
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.remove(myFragment2);
				fragmentTransaction.commit();
				}
				
				MyMapFragment myFragment = (MyMapFragment)
				 fm.findFragmentByTag("mapFragment"); 
				if (myFragment != null) {
				FragmentTransaction fragmentTransaction = fm.beginTransaction();
				fragmentTransaction.remove(myFragment);
				fragmentTransaction.commit();
				}
	}

	/**
	 * Brings the button states and backgrounds back in line with possibleListOpen each time the
	 * fragment returns to the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		list.setEnabled(!possibleListOpen);
		list.setBackgroundResource(!possibleListOpen ?  R.drawable.list_button_off: R.drawable.list_button_on);
		map.setEnabled(possibleListOpen);
		map.setBackgroundResource(possibleListOpen ?  R.drawable.map_button_off: R.drawable.map_button_on);
		Log.d("PossibleMatchesFragmentActivity", "resume");
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pausing stops pairing and notification polling only while the pair status is 1, through
		// cancelTimers.
		cancelTimers();
		Log.d("PossibleMatchesFragmentActivity", "pause");
	}

	/**
	 * Sends the user id with the origin and destination from RideGlobal; the reply goes to
	 * pairingJsonHandler, so onActivityCreated must have run. Synchronized on the class.
	 */
	public static synchronized void callPairing() {

		ElreRioClient.pairing(UserInfo.getInstance().getFbId(),
				RideGlobal.getInstance().getOriginLat(), RideGlobal
						.getInstance().getOriginLon(), RideGlobal
						.getInstance().getDestLat(), RideGlobal.getInstance()
						.getDestLon(), 0, pairingJsonHandler);

	}

	/**
	 * Sends the request and opens the waiting dialog at once, then stores the chosen match's
	 * details in static fields for the accepted branch of checkNotification; pairId and rideId go
	 * only to the server.
	 */
	public static synchronized void requestToMatch(String pairId, String rideId, String companionId, String rating, String goingTo, String image, String pairName) {

		ElreRioClient.requestToMatch(UserInfo.getInstance().getFbId() + "",
				pairId, rideId, requestToMatchJsonHandler);
		userWaitingResponse();
		
	    PossibleMatchesFragmentActivity.companionId = companionId;
	    PossibleMatchesFragmentActivity.goingTo = goingTo;
	    PossibleMatchesFragmentActivity.pair = pairName;
	    PossibleMatchesFragmentActivity.rating = rating;
	    PossibleMatchesFragmentActivity.image = image;
	}

	/**
	 * Accepts an incoming request, showing the shared progressDlg while the call runs. On finish,
	 * success or not, any waiting dialog closes, and if the pair status is still 1, ridePolling
	 * fetches the paired ride.
	 */
	synchronized public void acceptPair(String requestUserId, String requestRideId) {

		progressDlg.setMessage("Accepting pair...");

		try {
			ElreRioClient.acceptPair(UserInfo.getInstance().getFbId(), requestUserId, requestRideId, new JsonHttpResponseHandler() {
				@Override
				public void onStart() {
					progressDlg.show();
				}

				@Override
				public void onFinish() {
					progressDlg.dismiss();

					if (waitingResponseDialog != null
							&& waitingResponseDialog.isShowing())
						waitingResponseDialog.dismiss();

					if (RideGlobal.getInstance().getPairStatus() == 1)
						ridePolling(UserInfo.getInstance().getFbId());
				}

				@Override
				public void onFailure(Throwable throwable, JSONObject errorResponse) {
					customizeDialog.setTitle("Server Error");
					customizeDialog.setMessage("Server is not responding, please try again later.");
					customizeDialog.show();
				}
			});
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the user's rides and takes the companion of the first "Paired Ride" entry, filling
	 * the static companion fields and the RideGlobal origin before building the Status arguments.
	 */
	public static void ridePolling(String fbId) {

		ElreRioClient.rideList(UserInfo.getInstance().getFbId(),
				new JsonHttpResponseHandler() {
					@Override
					public void onFailure(Throwable throwable,
							JSONObject errorResponse) {
						customizeDialog.setTitle("Server Error");
						customizeDialog.setMessage("Server is not responding, please try again later.");
						customizeDialog.show();
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							JSONObject ride = response
									.getJSONArray("Paired Ride")
									.getJSONObject(0).getJSONObject("companion");

							JSONObject companion_info = ride
									.getJSONObject("companion_info");
							JSONObject ride_info = ride
									.getJSONObject("ride_info");

							String mRideId = ride_info.getString("ride_id");
							companionId = companion_info.getString("pair_id");
							uId = companion_info.getString("ride_owner");
							destination = ride_info.getString("dest_address");
							String dates = ride_info.getString("arrival");

							pair = companion_info.getString("name");
							rating = companion_info.getString("rating");
							goingTo = ride_info.getString("dest_address");
							image = companion_info.getString("photo");
							// "from" holds latitude and longitude separated by a comma, so
							// "1.35,103.8" gives 1.35 and 103.8.
							String[] ar =  ride_info.getString("from").split(",");
							RideGlobal.getInstance().setOriginLat(Double.parseDouble(ar[0]));
							RideGlobal.getInstance().setOriginLon(Double.parseDouble(ar[1]));

							Bundle data = new Bundle();
							data.putString("rideId", mRideId);
							data.putString("buddyId", uId);
							data.putString("companionId", companionId);
							data.putString("destination", destination);
							data.putString("ridedate", dates);
							data.putString("pairName", pair);
							data.putString("riderating", rating);
							data.putString("ridegoingTo", goingTo);
							data.putString("image", image);
							data.putDouble("originlat", RideGlobal.getInstance().getOriginLat());
							data.putDouble("originlong", RideGlobal.getInstance().getOriginLon());
							
							

							if (pairingTimerDialog != null
									&& pairingTimerDialog.isShowing())
								pairingTimerDialog.dismiss();

							// Puts Status in the tab_2 container using the transaction prepared in
							// onCreateView, then stops the timers before the pair status becomes
							// 2, since cancelTimers acts only at status 1.
							Fragment fragment = new Status();
							fragment.setArguments(data);
							transaction.replace(R.id.tab_2, fragment,
									"Status");
							transaction.addToBackStack("aa");

							transaction.commit();

							cancelTimers();

							RideGlobal.getInstance().setPairStatus(2);
							removeFragmentFromStack();
							findRideTransaction.replace(R.id.tab_1,
									new FindARide()).commit();

							// Switches the tab host to index 1 and clears alertDlgShow so a later
							// request can be shown.
							TabMain.mTabHost.setCurrentTab(1);
							alertDlgShow = false;
							

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Builds the waiting dialog on the static ctx, so onCreateView must have run; its only button
	 * withdraws the request and stops notification polling.
	 */
	static void userWaitingResponse() {
		waitingResponseDialog = new ConfirmDialog(ctx, null);
		waitingResponseDialog.setContents("Please Wait", "Waiting for user response.");
		
		waitingResponseDialog.setPositiveButtonText("Cancel");
		waitingResponseDialog.cdpositiveButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						cancelRequestPair(UserInfo.getInstance().getFbId());
						waitingResponseDialog.dismiss();
						notificationTimer.cancel();
						notificationTimer = new Timer();
					}
				});

		waitingResponseDialog.show();
	}

	/**
	 * Runs on the timer thread at each poll: asks the server for notifications and posts dialog
	 * work to handler for each item. A "declined" item ends the wait if the waiting dialog is up;
	 * an "accepted" item builds the Status screen from the fields requestToMatch stored and
	 * returns; any exception counts as a decline.
	 */
	synchronized void checkNotification() {
		try {
			GetNotification getNotification = ElreRioClient
					.getNotification(UserInfo.getInstance().getFbId() + "");

			ArrayList<GetNotification.GetNotificationItem> getNotificationItems = getNotification.getItems();

			// Items are checked in order; a declined item does not stop the loop, and its Runnable
			// runs first and closes the waiting dialog, so an accepted item later in the same list
			// finds no dialog open.
			for (GetNotification.GetNotificationItem item : getNotificationItems) {
				notifItem = item;
				
				if (notifItem.getRideStatus().equals("declined")) {
					handler.post(new Runnable() {
						public void run() {
							if (waitingResponseDialog != null
									&& waitingResponseDialog.isShowing()) {

								waitingResponseDialog.dismiss();
								
								// The declined notice appears only while the pair status is 1, but
								// the timer is stopped in either case once a shown waiting dialog
								// closes.
								if (RideGlobal.getInstance().getPairStatus() == 1) {

									customizeDialog.setTitle("Request Declined");
									customizeDialog.setMessage("Your pairing request is declined.");
									customizeDialog.show();
								}
								notificationTimer.cancel();
								notificationTimer = new Timer();
							}
						}

					});
				} else if (notifItem.getRideStatus().equals("accepted")) {
					handler.post(new Runnable() {
						public void run() {
							// The isShowing check makes this Runnable do nothing if the user
							// already cancelled the wait.
							if (waitingResponseDialog != null
									&& waitingResponseDialog.isShowing()) {
								waitingResponseDialog.dismiss();

								Bundle data = new Bundle();
								data.putString("rideId", notifItem.getRideId() + "");
								data.putString("companionId", companionId);
								// Here buddyId is the user's own id, whereas ridePolling passes
								// the companion's ride_owner.
								data.putString("buddyId", UserInfo.getInstance().getUserId());
								data.putString("destination", goingTo);
								// Formats the offset-adjusted time from onCreateView as full month
								// name, day, year and 12-hour time with an AM/PM marker.
								String newString = new SimpleDateFormat("MMMM dd, yyyy hh:mm a").format(date);
								data.putString("ridedate", newString);
								data.putString("pairName", pair);
								data.putString("riderating", rating);
								data.putString("ridegoingTo", goingTo);
								data.putString("image", image);
								data.putDouble("originlat", RideGlobal.getInstance().getOriginLat());
								data.putDouble("originlong", RideGlobal.getInstance().getOriginLon());
								
								if (pairingTimerDialog != null
										&& pairingTimerDialog.isShowing())
									pairingTimerDialog.dismiss();

								Fragment fragment = new Status();
								fragment.setArguments(data);
								transaction.replace(R.id.tab_2, fragment,
										"Status");
								transaction.addToBackStack("aa");

								transaction.commit();

								// As in ridePolling, the timers stop before the pair status
								// becomes 2, since cancelTimers acts only at status 1.
								cancelTimers();
								removeFragmentFromStack();
								findRideTransaction.replace(R.id.tab_1,new FindARide()).commit();
								TabMain.mTabHost.setCurrentTab(1);
								RideGlobal.getInstance().setPairStatus(2);
							}
						}
					});
					
					return;

				} 

			}

		} catch (Exception e) {
			
			// A failure in fetching or reading notifications is reported as a decline and stops
			// polling, but only while the waiting dialog is still shown.
			handler.post(new Runnable() {
				public void run() {
					if (waitingResponseDialog != null
							&& waitingResponseDialog.isShowing()) {
						waitingResponseDialog.dismiss();
						customizeDialog.setTitle("Request Declined");
						customizeDialog.setMessage("Your pairing request is declined.");
						customizeDialog.show();
						notificationTimer.cancel();
						notificationTimer = new Timer();
					}
				}

			});

			e.printStackTrace();
		}
	}

	/**
	 * Declines an incoming request for the given user and ride; it uses the static progressDlg, so
	 * onCreateView must have run.
	 */
	public static void cancelPair(String fbID, String pairId, String rideId) {

		progressDlg.setMessage("Cancelling pair...");
		ElreRioClient.cancelPair(fbID, pairId, rideId,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						progressDlg.show();
					}

					@Override
					public void onFinish() {
						progressDlg.dismiss();
					}

					@Override
					public void onFailure(Throwable throwable,
							JSONObject errorResponse) {
						customizeDialog.setTitle("Server Error");
						customizeDialog.setMessage("Server is not responding, please try again later.");
						customizeDialog.show();
					}
				});
		
		Log.d("cancelPair","cancelPair");
	}

	/**
	 * Withdraws this user's outgoing request; a result of 1 with "Already Paired" means the other
	 * user accepted first, so at pair status 1 it goes on to ridePolling.
	 */
	public static void cancelRequestPair(String fbID) {
		ElreRioClient.cancelRequestpair(fbID, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					int result = response.getInt("result");
					if (result == 1) {

						String msg = response.getString("message");
						if (msg.equalsIgnoreCase("Already Paired")) {
							if (RideGlobal.getInstance().getPairStatus() == 1)
								ridePolling(UserInfo.getInstance().getFbId());

						} else if (msg.equalsIgnoreCase("Request Deleted")) {
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable throwable, JSONObject errorResponse) {
				customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later.");
				customizeDialog.show();
			}

		});
		Log.d("cancelRequestPair","cancelRequestPair");
	}

	/**
	 * Acts only at pair status 1, so calls at status 0 or 2 leave every timer running as it was;
	 * the notification timer is replaced so a later request can schedule again.
	 */
	public static void cancelTimers() {

		if (RideGlobal.getInstance().getPairStatus() == 1) {
			cancelPairingTimers();
			if (notificationTimer != null)
				notificationTimer.cancel();
			notificationTimer = new Timer();
		}
	}

	/**
	 * Finishes the host activity whenever the system reports low memory.
	 */
	@Override
	public void onLowMemory() {
		getActivity().finish();
	}
}
