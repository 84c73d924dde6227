/*
 * Shows the user's paired ride in a tab. Ride details come from fragment arguments or, when there
 * are none and RideGlobal's pair status is 2, from the server's ride list. While the fragment is
 * resumed with that status, a static Timer polls chat every five seconds to update an unread badge
 * and to react to a pair-finished push. Buttons open chat, the taxi tab, a map of both riders, or
 * a confirmation that ends the ride, resets RideGlobal and opens the rating screen. Pair status 2
 * also starts a wallet check that ends in the credit dialog.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.GCMIntentService;
import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.GetNotification;
import sg.elrerio.mobile.model.Message;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.GPSTracker;
import sg.elrerio.mobile.network.ElreRioClient;

public class Status extends Fragment {
	private AQuery aq;
	ImageView photo;
	View view;
	Button chat, taxi, endRide, endRide2;
	RelativeLayout content, content1, btnContent;
	private TextView dateTime, destination, pairedName, goingTo;
	/**
	 * mRideRating starts as "0" so the rating bar parses to zero stars until a ride is loaded.
	 */
	private String mRideDate, mRideDestination, mRidePairName,
			mRideRating = "0", mRideGoingTo, mRideImage;
	RatingBar rating;
	TextView chatNoti;
	GetNotification.GetNotificationItem notifItem;
	
	GPSTracker gps;

	public static final String KEY_BUDDY_ID = "buddyId";
	public static final String KEY_RIDE_ID = "rideId";
	public static final String KEY_DESTINATION = "destination";
	public static final String KEY_IMAGE = "image";
	public static final String KEY_RIDE_DATE = "ridedate";
	public static final String KEY_PAIR = "pairName";
	public static final String KEY_RIDE_RATING = "riderating";
	public static final String KEY_RIDE_GOINGTO = "ridegoingTo";
	public static final String KEY_COMPANION_ID = "companionId";
	public static final String KEY_ORIGIN_LAT = "originlat";
	public static final String KEY_ORIGIN_LONG = "originlong";
	/**
	 * Static, so it is shared by every Status instance. Chat, chat polling and finishRide all send
	 * it as the ride id.
	 */
	public static String mRideId = "";
	private String companionId;
	private String buddyId;
	/**
	 * Static. It is set on each onCreateView and used by the button handlers and finishRide for
	 * their fragment transactions.
	 */
	public static FragmentManager fm;

	ProgressDialog progressDlg;
	static CustomizeDialog customizeDialog;
	/**
	 * Set at the end of onCreateView. finishRide shows the server's reply only once this is true.
	 */
	boolean viewLoad = false;
	

	// Chat Timer
	public static Timer chatTimer;

	/**
	 * Written by each chat response and then read by the badge update that follows it.
	 */
	JSONArray jsonArray = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.status, container, false);
		fm = getFragmentManager();
		customizeDialog = new CustomizeDialog(getActivity());
		// The spinner covers ridePolling's request. Touching outside does not close it.
		progressDlg = new ProgressDialog(getActivity());
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setCanceledOnTouchOutside(false);
		
		
		gps = new GPSTracker(getActivity());
		
		content = (RelativeLayout) view.findViewById(R.id.layout_content);
		content1 = (RelativeLayout) view.findViewById(R.id.layout_content1);
		btnContent = (RelativeLayout) view.findViewById(R.id.layout_btn);
		endRide = (Button) view.findViewById(R.id.btn_end_ride);
		endRide2 = (Button) view.findViewById(R.id.btn_endride);
		
		chatNoti = (TextView) view.findViewById(R.id.tv_chat_noti);

		// Arguments take precedence. Without them the ride is fetched only when pair status is 2;
		// otherwise the text fields stay null.
		if (getArguments() != null) {
			mRideId = getArguments().getString(KEY_RIDE_ID);
			companionId = getArguments().getString(KEY_COMPANION_ID);
			buddyId = getArguments().getString(KEY_BUDDY_ID);
			mRideDestination = getArguments().getString(KEY_DESTINATION);
			mRideDate = getArguments().getString(KEY_RIDE_DATE);
			mRidePairName = getArguments().getString(KEY_PAIR);
			mRideRating = getArguments().getString(KEY_RIDE_RATING);
			mRideGoingTo = getArguments().getString(KEY_RIDE_GOINGTO);
			mRideImage = getArguments().getString(KEY_IMAGE);
		} else {
			if (RideGlobal.getInstance().getPairStatus() == 2) {
				// Load the paired ride from the server
				ridePolling(UserInfo.getInstance().getFbId());
			}
		}
		
		// onCreateView runs on the UI thread, so runOnUiThread runs this immediately. It makes one
		// coordinate upload, and only if GPS can give a location.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (gps.canGetLocation()) {
					Location location = gps.getLocation();
					ElreRioClient.sendCoordinates(UserInfo.getInstance().getUserId(),location.getLatitude(), location.getLongitude());
				}
				
			}	
		});

		// Initializing views
		
		content.setVisibility(View.VISIBLE);
		// Start in the unpaired layout with End Ride disabled. showLayoutContent below switches
		// layouts when pair status is 2.
		content1.setVisibility(View.GONE);
		chatNoti.setVisibility(View.GONE);
		endRide.setEnabled(false);
		endRide.setBackgroundResource(R.drawable.btn_end_ride_disabled);
		
		chat = (Button) view.findViewById(R.id.btn_chat);
		chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatActivity newFragment = new ChatActivity();
				Bundle data = new Bundle();// Use bundle to pass data
				data.putString(KEY_RIDE_ID, mRideId);
				data.putString(KEY_DESTINATION, mRideGoingTo);
				data.putString(KEY_PAIR, mRidePairName);
				data.putString(KEY_IMAGE, mRideImage);
				// The chat screen gets the buddy id under "userId". It replaces this fragment in
				// tab_2 on the back stack, and the timer is cancelled so polling pauses while chat
				// is open.
				data.putString("userId", buddyId);
				data.putString(KEY_COMPANION_ID, companionId);
				newFragment.setArguments(data);

				FragmentTransaction transaction = fm.beginTransaction();
				transaction.addToBackStack("aa");
				// Replace whatever is in the fragment_container view with this
				// fragment,
				// and add the transaction to the back stack so the user can
				// navigate back
				transaction.replace(R.id.tab_2, newFragment);
				transaction.commit();
				if (chatTimer != null) {
					chatTimer.cancel();
				}
			}
		});
		taxi = (Button) view.findViewById(R.id.btn_taxi);
		taxi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				// Switches TabMain's host to tab index 2.
				TabMain.mTabHost.setCurrentTab(2);
			}
		});
		
		endRide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishRideDialog();
			}			
		});
		
		// Both End Ride buttons lead to the same confirmation dialog.
		endRide2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				finishRideDialog();			
			}
		});
		

		dateTime = (TextView) view.findViewById(R.id.tv_date_time);
		dateTime.setText(mRideDate);

		destination = (TextView) view.findViewById(R.id.tv_destination);
		destination.setText(mRideDestination);

		photo = (ImageView) view.findViewById(R.id.iv_photo);
		aq = new AQuery(getActivity());
		aq.id(photo).image(mRideImage); // image loading for pair user

		pairedName = (TextView) view.findViewById(R.id.tv_paired_with);
		pairedName.setText(mRidePairName);

		goingTo = (TextView) view.findViewById(R.id.tv_going_to);
		goingTo.setText(mRideGoingTo);

		ImageView ivFindOnMap = (ImageView) view
				.findViewById(R.id.iv_find_on_map);
		ivFindOnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final StatusMapFragment mapFragment = new StatusMapFragment();
				// With this target, StatusMapFragment's onDestroyView can restart this fragment's
				// chat timer when the map closes.
				mapFragment.setTargetFragment(Status.this, 0);

				final Bundle data = new Bundle();// Use bundle to pass data

				data.putString(KEY_COMPANION_ID, companionId);

				// The user's own picture is fetched in small size by Facebook id. The companion's
				// URL swaps every "large" for "small", so "...type=large" becomes "...type=small".
				// Before ridePolling has filled it there is none, and nothing opens.
				String temp = "http://graph.facebook.com/"
						+ UserInfo.getInstance().getFbId()
						+ "/picture?type=small";
				String img = mRideImage == null ? "" : mRideImage.replace("large", "small");

				new FetchImageTask() {

					@Override
					protected void onPostExecute(Bitmap result) {
						// Each download runs off the UI thread. The second starts only after the
						// first returns a bitmap, and if either result is null the map is not
						// added.
						if (result != null) {
							data.putParcelable("person1Pic", result);
							new FetchImageTask() {

								@Override
								protected void onPostExecute(Bitmap result) {
									if (result != null) {
										data.putParcelable("person2Pic", result);
										data.putString("userId", buddyId);
										data.putString(KEY_PAIR, mRidePairName);

										mapFragment.setArguments(data);

										FragmentTransaction ft = fm
												.beginTransaction();
										// The map is added over Status rather than replacing it,
										// and without a back stack entry. Chat polling is
										// cancelled until the map's onDestroyView restarts it.
										ft.add(R.id.tab_2, mapFragment,
												"StatusMapFragment");
										ft.commit();
										if (chatTimer != null)
											chatTimer.cancel();
									}
								}
							}.execute(img);

						}
					}
					// Start downloading the image
				}.execute(temp);
			}
		});

		rating = (RatingBar) view.findViewById(R.id.ratingBar1);
		// Parses the rating string; for example, "4.5" gives four and a half stars.
		rating.setRating(Float.parseFloat(mRideRating));
		
		// Credit Update
		if (!RideGlobal.getInstance().isCreditReduced() && RideGlobal.getInstance().getPairStatus() == 2) {
			ElreRioClient.getWallet(UserInfo.getInstance().getFbId(), new accountDetailUpdate());
		}		

		// A paired ride swaps the placeholder layout for the ride layout and enables End Ride.
		if (RideGlobal.getInstance().getPairStatus() == 2) {
			showLayoutContent();
		}
		viewLoad = true;
		return view;
	}
	
	

	/**
	 * Requests the ride list with UserInfo's Facebook id and reads the first entry of "Paired
	 * Ride". Its companion_info and ride_info fill the ride fields, which are then bound to the
	 * views. destination and goingTo both come from dest_address. The progress dialog is dismissed
	 * on success, on a JSON error and on failure.
	 */
	public void ridePolling(String fbId) {

		ElreRioClient.rideList(UserInfo.getInstance().getFbId(),
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						progressDlg.setMessage("Please wait");
						progressDlg.show();
					}

					@Override
					public void onFailure(Throwable throwable,
							org.json.JSONObject errorResponse) {
						customizeDialog.setTitle("Server Error");
						customizeDialog
								.setMessage("Server is not responding, please try again later.");
						customizeDialog.show();
						if (progressDlg.isShowing())
							progressDlg.dismiss();
					};

					@Override
					public void onSuccess(JSONObject response) {
						try {
							// An empty array or a missing key throws before the views are rebound.
							// Fields assigned before that point keep their new values.
							JSONArray arrModify = response
									.getJSONArray("Paired Ride");
							JSONObject pairride_array = arrModify
									.getJSONObject(0);
							JSONObject companion_array = pairride_array
									.getJSONObject("companion");
							JSONObject companion_info = companion_array
									.getJSONObject("companion_info");
							JSONObject ride_info = companion_array
									.getJSONObject("ride_info");

							mRideId = ride_info.getString("ride_id");
							companionId = companion_info.getString("pair_id");
							buddyId = companion_info.getString("ride_owner");
							mRideDestination = ride_info
									.getString("dest_address");
							mRideDate = ride_info.getString("arrival");
							mRidePairName = companion_info.getString("name");
							mRideRating = companion_info.getString("rating");
							mRideGoingTo = ride_info.getString("dest_address");
							mRideImage = companion_info.getString("photo");

							// bind the views
							dateTime.setText(mRideDate);
							destination.setText(mRideDestination);
							aq.id(photo).image(mRideImage); // image loading for
															// pair user
							pairedName.setText(mRidePairName);
							goingTo.setText(mRideGoingTo);
							rating.setRating(Float.parseFloat(mRideRating));

							if (progressDlg.isShowing())
								progressDlg.dismiss();
						} catch (JSONException e) {
							e.printStackTrace();
							if (progressDlg.isShowing())
								progressDlg.dismiss();
						}

					};
				});
	}

	
	/**
	 * Handles the wallet response. A readable account updates UserInfo and opens the credit
	 * dialog. A JSON error shows the account verification dialog, and a failed request shows the
	 * server error dialog.
	 */
	private final class accountDetailUpdate extends JsonHttpResponseHandler {

		@Override
		public void onSuccess(JSONObject response) {
			try {
				UserInfo.getInstance().readAccountInfo(response);
				creditDialog();
			} catch (JSONException e) {
				customizeDialog.setTitle("Facebook login Error");
				customizeDialog.setMessage("Account verification failed!");
				customizeDialog.show();
			}
		}

		@Override
		public void onFailure(Throwable throwable,
				org.json.JSONObject errorResponse) {
			customizeDialog.setTitle("Server Error");
			customizeDialog
					.setMessage("Server is not responding, please try again later.");
			customizeDialog.show();
		};
	}



	@Override
	public void onResume() {
		super.onResume();
		Log.d("Status","resume");
		// Polling runs only while the fragment is resumed and paired; onPause cancels it.
		if (RideGlobal.getInstance().getPairStatus() == 2) {
			startChatTimer();
		} 
	}

	
    /**
     * Polls chat at once and then every 5000 ms, on the UI thread (loopj handlers need a looper).
     */
    void startChatTimer() {
		// Replaces the static chatTimer. onPause, the chat and map buttons and finishRide cancel
		// through this field.
		chatTimer = new Timer();
		chatTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() { public void run() { requestMessages(); } });
			}
		}, 0, 5000);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("Status","onPause");
		
		// Stops polling while the fragment is not in front; onResume schedules a new timer.
		if(chatTimer != null){
			chatTimer.cancel();
		}
	
		RideGlobal.getInstance().getPairStatus();
		
	}
	

	// Success Request to Pair
	public void successPairRequest() {		
		
		customizeDialog.setTitle("Congratulations!");
		customizeDialog.setMessage("Your ride is paired.");
		customizeDialog.show();
		
		// Runs when the credit dialog's OK is pressed. The flag stops the wallet check in later
		// onCreateView calls until finishRide clears it.
		RideGlobal.getInstance().setCreditReduced(true);
	}

	public void showLayoutContent() {
		// Shows the paired ride layout and hides the unpaired one, then enables End Ride with its
		// active background.
		btnContent.setVisibility(View.VISIBLE);
		content1.setVisibility(View.VISIBLE);
		endRide.setEnabled(true);
		endRide.setBackgroundResource(R.drawable.btn_end_ride_handler);
		content.setVisibility(View.GONE);
	}

	public void finishRide(String fbId, String rideId) {		
		// The reply arrives asynchronously and shows a dialog with the server's "message" only if
		// the view has loaded. Everything after this call runs without waiting for that reply.
		ElreRioClient.finishRide(fbId, rideId, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onSuccess(JSONObject jsonResponse) {

				if (viewLoad) {
					int resultCode = 0;
					String jsonString = null;
					try {
						resultCode = jsonResponse.getInt("result");
						jsonString = jsonResponse.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					customizeDialog.setTitle("End Ride");
					customizeDialog.setMessage(jsonString);
					customizeDialog.show();
				}
			}
		});
		// Pair status becomes 0 and the credit flag is cleared before any reply, so later onResume
		// calls do not start polling.
		RideGlobal.getInstance().setPairStatus(0);
		RideGlobal.getInstance().setCreditReduced(false);

		// Stacks a RatingActivity over tab_2 on the back stack, stops polling, replaces tab_1 with
		// a second RatingActivity and switches to tab 1.
		RatingActivity newFragment = new RatingActivity();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.tab_2, newFragment);
		transaction.addToBackStack("aa");
		transaction.commit();
		if (chatTimer != null)
			chatTimer.cancel();
		fm.beginTransaction()
				.replace(R.id.tab_1, new RatingActivity()).commit();
		TabMain.mTabHost.setCurrentTab(1);		
	}

	public void finishRideDialog() {
		final ConfirmDialog cd = new ConfirmDialog(getActivity());
		cd.setButtonsContents("Yes", "No");
		cd.setContents("Finish Ride", "Are you sure you want to finish your ride?");
		// Yes finishes the ride using the static mRideId; both buttons close the dialog.
		cd.cdpositiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fbID = UserInfo.getInstance().getFbId();
				finishRide(fbID, mRideId);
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

	public void creditDialog() {
		final ConfirmDialog cd = new ConfirmDialog(getActivity(), null);
		cd.cdpositiveButton.setText("OK");
		cd.setContents("Credit Usage", "1 Credit has been used.");
		// OK is the only button wired here. It records the credit as used through
		// successPairRequest.
		cd.cdpositiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				successPairRequest();
				cd.dismiss();
			}
		});
		cd.show();
	}

	/**
	 * Maps a taxi status code to its label: 0 is FAILED, 1 PENDING, 2 CONFIRM, 3 NO TAXI AVAILABLE
	 * and 4 CANCELLED. Any other code, such as 7, gives an empty string.
	 */
	String taxiStatus(int statusCode) {
		String st = "";

		switch (statusCode) {
		case 0:
			st = "FAILED";
			break;

		case 1:
			st = "PENDING";
			break;

		case 2:
			st = "CONFIRM";
			break;

		case 3:
			st = "NO TAXI AVAILABLE";
			break;

		case 4:
			st = "CANCELLED";
			break;
		}
		return st;
	}

	public void saveTaxistatusDbs(String fbId, int status) {
		// Sends the user's taxi status. On success the result field is parsed and nothing is
		// shown; only a failed request shows the server error dialog.
		ElreRioClient.saveTaxiStatus(fbId, status,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonResponse) {
						int resultCode = 0;
						try {
							resultCode = jsonResponse.getInt("result");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable throwable,
							org.json.JSONObject errorResponse) {
						customizeDialog.setTitle("Server Error");
						customizeDialog
								.setMessage("Server is not responding, please try again later.");
						customizeDialog.show();
					};
				});
	}

	/**
	 * Runs on the UI thread. GCMIntentService.message must be non-null here. A "Your Pair
	 * Completed the Ride" push (consumed once) makes this side finish the ride as well.
	 */
	private void requestMessages() {
		
		if(GCMIntentService.message.equalsIgnoreCase("Your Pair Completed the Ride")) {
			// Cleared before finishRide so the next five-second tick does not finish the ride
			// again.
			GCMIntentService.message = "";
			finishRide(UserInfo.getInstance().getFbId(), mRideId);
		} 
		
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonResponse) {
				
				int resultCode = 0;
				try {
					System.out.println(jsonResponse);
					resultCode = jsonResponse.getInt("result");
					// A JSON error before "result" is read leaves resultCode at 0, which leads to
					// the server error dialog below.
					jsonArray = jsonResponse.getJSONArray("items");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (resultCode == 1) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int newCount;
							ArrayList<Message> resultMessages = Message.toListOfMessages(jsonArray);
							// An empty list, or one whose first message has no date, counts as
							// zero messages.
							if (resultMessages.isEmpty() || resultMessages.get(0).date == null) {
								newCount = 0;
							} else {
								newCount = resultMessages.size();
							}
							// Unread is the total minus RideGlobal's chat count. For example, 7
							// messages with a count of 3 show "04", and 12 unread show "12". With
							// no more messages than the count, the badge is hidden.
							if (newCount > RideGlobal.getInstance()
									.getChatCount()) {
								int unread = newCount
										- RideGlobal.getInstance()
												.getChatCount();
								chatNoti.setText(unread < 10 ? "0" + unread : unread+"");
								chatNoti.setVisibility(View.VISIBLE);
							} else {
								chatNoti.setVisibility(View.GONE);
							}
						}
					});					
				} else {
					customizeDialog.setTitle("Server Error");
					customizeDialog
							.setMessage("Server is not responding, please try again later.");
					customizeDialog.show();
				}
			}

			@Override
			public void onFailure(Throwable throwable,
					org.json.JSONObject errorResponse) {
				super.onFailure(throwable, errorResponse);
				customizeDialog.setTitle("Server Error");
				customizeDialog
						.setMessage("Server is not responding, please try again later.");
				customizeDialog.show();
			}
		};

		// Asks for this ride's messages with the user's Facebook id. The handler above updates the
		// badge or reports an error.
		ElreRioClient.chat(UserInfo.getInstance().getFbId(), mRideId, handler);
	}

	/**
	 * Walks the view tree depth first, giving every view except an EditText a touch listener that
	 * hides the keyboard. Returning false lets the touch go on to the view's own handling.
	 */
	public void setupUI(View view) {
		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
						hideSoftKeyboard(getActivity());
					return false;
				}
			});
		}

		// If a layout container, iterate over children and seed recursion.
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
		View focused = activity.getCurrentFocus();
		// Without a focused view there is no window token to pass, so the method returns without
		// hiding anything.
		if (focused == null) {
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(focused
				.getWindowToken(), 0);
	}

	/**
	 * Downloads the first URL in the background and decodes it. A malformed or empty URL, an I/O
	 * error or undecodable data gives null, which the onPostExecute overrides above check.
	 */
	private class FetchImageTask extends AsyncTask<String, Integer, Bitmap> {

		protected Bitmap doInBackground(String... urls) {
			Bitmap b = null;

			try {
				InputStream in = (InputStream) new URL(urls[0]).getContent();
				b = BitmapFactory.decodeStream(in);
				in.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return b;
		}
	}

}
