/*
 * A fragment screen where the user sets a ride's origin and destination, confirms them, and then
 * requests or ends a ride. Both ends live in the RideGlobal singleton. The text watchers, clear
 * buttons, the geocoding callback and onResume all write to it, and the check and x icons show its
 * OK flags. Search actions open SearchActivity in tab_1, passing the static GPS location, and the
 * chosen place comes back through this fragment's arguments, which onResume reads. The find button
 * chooses, by wallet, login and pair status, between a reload prompt, a login prompt, ending the
 * ride, or calling addRide on the server.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.GPSTracker;
import sg.elrerio.mobile.network.ElreRioClient;

public class FindARide extends Fragment implements OnEditorActionListener {
	/**
	 * Static, so it outlives this fragment instance and is shared with any later instance. Every
	 * search path needs it to be non-null; when it is null, the tap only fetches a GPS location
	 * and does not navigate, so the user must act again.
	 */
	public static Location mOrigin = null;
	ImageView check1, check2, x1, x2, findMe, when, clear1, clear2;
	private EditText mDepartureEditText;

	/**
	 * Offsets passed to addRide, indexed by mSelectedDepartureOption. Only its initializer sets
	 * that index, so the value sent is the first entry, 0.
	 */
	private final int[] mDepartureValues = { 0, 5, 10, 15, 30 };
	private int mSelectedDepartureOption = 0;
	// loading dialog
	CustomizeDialog customizeDialog;
	/**
	 * One spinner shared by every request here. It cannot be cancelled by the user, so each path
	 * that shows it must dismiss it, including the error paths.
	 */
	ProgressDialog progressDlg;

	GPSTracker gps;

	EditText et1, et2;
	Button viewFavorites;
	Button findARide, chat;

	/**
	 * Argument keys sent to SearchActivity. The result comes back under other keys ("name",
	 * "field", "latitude", "longitude"), which onResume reads.
	 */
	public static final String KEY_LOCATION = "location";
	public static final String KEY_TITLE = "title";
	public static final String KEY_KEYWORD = "keyword";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.find_a_ride, container, false);

		// Built here because onActivityCreated, which runs after this method, may show it straight
		// away through getCurrentLocation.
		progressDlg = new ProgressDialog(this.getActivity());
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDlg.setCanceledOnTouchOutside(false);
		progressDlg.setCancelable(false);
		gps = new GPSTracker(getActivity());

		customizeDialog = new CustomizeDialog(getActivity());
		// Initializing views
		check1 = (ImageView) view.findViewById(R.id.iv_check1);
		clear1 = (ImageView) view.findViewById(R.id.et1clear1);
		clear2 = (ImageView) view.findViewById(R.id.et1clear2);
		x1 = (ImageView) view.findViewById(R.id.iv_x1);
		check2 = (ImageView) view.findViewById(R.id.iv_check2);
		x2 = (ImageView) view.findViewById(R.id.iv_x2);

		et1 = (EditText) view.findViewById(R.id.et1);
		et2 = (EditText) view.findViewById(R.id.et2);

		et1.setOnEditorActionListener(this);
		et2.setOnEditorActionListener(this);

		et1.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon appears only while the field has focus and holds text that
				// differs from its hint, so text equal to the hint counts as empty.
				if (et1.hasFocus()) {
					if (et1.getText().length() > 0
							&& !et1.getText().toString()
									.equals(et1.getHint()))
						clear1.setVisibility(View.VISIBLE);
					else
						clear1.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit, including setText from code, hides the confirmation icon and shows x1.
				// The OK flag in RideGlobal is left unchanged, so callers that confirm a value
				// must set the icon again after setText.
				check1.setVisibility(View.INVISIBLE);
				x1.setVisibility(View.VISIBLE);
			}
		});

		et1.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					clear1.setVisibility(View.INVISIBLE);
				} else {
					// The favorites button belongs to the destination field, so focusing the
					// origin hides it.
					if (viewFavorites.isShown()) {
						viewFavorites.setVisibility(View.GONE);
					}
					if (et1.getText().length() > 0) {
						clear1.setVisibility(View.VISIBLE);
						// Puts the cursor at the end so that typing continues the existing
						// address.
						et1.setSelection(et1.getText().length());
					}

				}
			}
		});

		x1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Starts a search for the origin field using its current text.
				runSearch(et1.getId());
			}
		});

		clear1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et1.setText("");
				clear1.setVisibility(View.INVISIBLE);

				// Resets the origin to 0,0 and clears its OK flag, so Find A Ride refuses to
				// proceed until a new origin is confirmed.
				RideGlobal.getInstance().setOriginLat(0.0);
				RideGlobal.getInstance().setOriginLon(0.0);
				RideGlobal.getInstance().setOriginOK(false);
				RideGlobal.getInstance().setOriginText("");
			}

		});

		clear2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et2.setText("");
				clear2.setVisibility(View.INVISIBLE);

				RideGlobal.getInstance().setDestLat(0.0);
				RideGlobal.getInstance().setDestLon(0.0);
				RideGlobal.getInstance().setDestinationOK(false);
				RideGlobal.getInstance().setDestinationText("");
			}

		});
		check1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (et1.getText().length() > 0) {
					// Show the full text as a tool tip next to the field
					Toast toast = Toast.makeText(getActivity()
							.getApplicationContext(), et1.getText(),
							Toast.LENGTH_SHORT);

					int[] location = new int[2];
					et1.getLocationOnScreen(location);

					// Places the toast to the right of the field and slightly above it. For
					// example, a right edge of 300 and a screen top of 400 put it at (305, 390).
					toast.setGravity(Gravity.TOP | Gravity.LEFT,
							et1.getRight() + 5, location[1] - 10);
					toast.show();
				}

			}
		});

		check2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (et2.getText().length() > 0) {
					// Show the full text as a tool tip next to the field
					Toast toast = Toast.makeText(getActivity()
							.getApplicationContext(), et2.getText(),
							Toast.LENGTH_SHORT);

					int[] location = new int[2];
					et2.getLocationOnScreen(location);

					toast.setGravity(Gravity.TOP | Gravity.LEFT,
							et2.getRight() + 5, location[1] - 10);
					toast.show();
				}

			}
		});

		x2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runSearch(et2.getId());
			}
		});

		et2.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (et2.hasFocus()) {
					if (et2.getText().length() > 0
							&& !et2.getText().toString()
									.equals(et2.getHint()))
						clear2.setVisibility(View.VISIBLE);
					else
						clear2.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				check2.setVisibility(View.INVISIBLE);
				x2.setVisibility(View.VISIBLE);
			}
		});

		et2.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					clear2.setVisibility(View.INVISIBLE);
				} else {
					// Unlike the origin field, focusing the destination shows the favorites
					// button.
					viewFavorites.setVisibility(View.VISIBLE);
					if (et2.getText().length() > 0) {
						clear2.setVisibility(View.VISIBLE);
						et2.setSelection(et2.getText().length());
					}

				}
			}
		});

		viewFavorites = (Button) view.findViewById(R.id.btn_view_favorites);
		viewFavorites.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works like runSearch, but the keyword comes from whichever view has focus, and
				// there is no empty-text check. It also does not copy the text into RideGlobal.
				Fragment newFragment = new SearchActivity();
				if (mOrigin != null) {
					Bundle data = new Bundle();
					data.putParcelable(KEY_LOCATION, mOrigin);
					// top fragment
					switch (getActivity().getCurrentFocus().getId()) {
					case R.id.et1:
						data.putString(KEY_TITLE, "From?");
						TextView fromTextView = (TextView) getView()
								.findViewById(R.id.et1);
						data.putString(KEY_KEYWORD, fromTextView.getText()
								.toString());
						break;

					case R.id.et2:
						data.putString(KEY_TITLE, "Going?");
						TextView goingToTextView = (TextView) getView()
								.findViewById(R.id.et2);
						data.putString(KEY_KEYWORD, goingToTextView.getText()
								.toString());
						break;
					default:
						break;
					}
					newFragment.setArguments(data);
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.addToBackStack("SearchActivity");
					transaction.replace(R.id.tab_1, newFragment);
					// Commit the transaction
					transaction.commit();
				} else {
					mOrigin = gps.getLocation();
				}
			}
		});

		findMe = (ImageView) view.findViewById(R.id.iv_findme);
		findMe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forces a reverse geocode of the current GPS fix into the origin field.
				getCurrentLocation(true);
			}
		});

		findARide = (Button) view.findViewById(R.id.btn_find_a_ride);
		findARide.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final ConfirmDialog cd = new ConfirmDialog(getActivity());
				// The wallet is checked before login, so a zero balance shows the reload prompt
				// even when the user is not logged in.
				if (UserInfo.getInstance().getWallet() == 0) {
					cd.setButtonsContents("Reload", "Close");
					cd.setContents("Insufficient Fund",
							"Please Reload your account.");
					cd.cdpositiveButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW, Uri
											.parse("http://www.rideshare.example"));
							startActivity(browserIntent);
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

				} else if (RideGlobal.getInstance().isLogin()) {
					// Pair status 2 is the state in which alreadyPairedFormChange relabels this
					// button End Ride, so here the button ends the ride instead of searching.
					if (RideGlobal.getInstance().getPairStatus() == 2) { // end
																			// ride
						finishRideDialog();
					} else { // find a ride
						if (RideGlobal.getInstance().isOriginOK()
								&& RideGlobal.getInstance()
										.isDestinationOK()) {
							onClickFindRide();
						} else {
							// An icon that is already visible is left as it is, so a confirmed end
							// keeps its check and only unset ends turn into an x.
							if (check1.getVisibility() != View.VISIBLE) {
								check1.setImageResource(R.drawable.ic_x);
								check1.setVisibility(View.VISIBLE);
								x1.setVisibility(View.INVISIBLE);
							}

							if (check2.getVisibility() != View.VISIBLE) {
								check2.setImageResource(R.drawable.ic_x);
								check2.setVisibility(View.VISIBLE);
								x2.setVisibility(View.INVISIBLE);
							}
							customizeDialog.setTitle("Detail Error");
							customizeDialog
									.setMessage("Please complete the details.");
							customizeDialog.show();
							if (progressDlg.isShowing())
								progressDlg.dismiss();

						}
					}

				} else {
					cd.setContents("Login Error ",
							"Please log in, My Account -> Login With Facebook.");

					cd.cdpositiveButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Switches the tab host to index 3 so the user can log in.
							TabMain.mTabHost.setCurrentTab(3);
							cd.dismiss();
						}
					});

					cd.show();
					if (progressDlg.isShowing())
						progressDlg.dismiss();

				}
			}
		});

		// Departure time
		mDepartureEditText = (EditText) view.findViewById(R.id.et3);
		// With no key listener the departure field accepts no typing.
		mDepartureEditText.setKeyListener(null);
		when = (ImageView) view.findViewById(R.id.iv_arrow_when);

		// for edit text
		setupUI(view.findViewById(R.id.layout_container));

		return view;
	}

	/**
	 * Copies the field's text into RideGlobal's origin or destination text but leaves the OK flag
	 * alone. It navigates only when the field is non-empty. For example, empty et2 text leaves
	 * isTextNotNull false and nothing happens. A null mOrigin only triggers a GPS fetch.
	 */
	void runSearch(int id) {
		Fragment newFragment = new SearchActivity();

		if (mOrigin != null) {
			Bundle data = new Bundle();
			data.putParcelable(KEY_LOCATION, mOrigin);
			boolean isTextNotNull = false;
			// top fragment
			switch (id) {
			case R.id.et1:

				data.putString(KEY_TITLE, "From?");

				TextView fromTextView = (TextView) getView().findViewById(
						R.id.et1);

				RideGlobal.getInstance().setOriginText(
						fromTextView.getText().toString());

				data.putString(KEY_KEYWORD, fromTextView.getText().toString());
				if (et1.getText().length() > 0) {
					isTextNotNull = true;
				}
				break;
			case R.id.et2:
				data.putString(KEY_TITLE, "Going?");

				TextView goingToTextView = (TextView) getView().findViewById(
						R.id.et2);

				RideGlobal.getInstance().setDestinationText(
						goingToTextView.getText().toString());

				data.putString(KEY_KEYWORD, goingToTextView.getText().toString());
				if (et2.getText().length() > 0) {
					isTextNotNull = true;
				}
				break;

			default:
				break;
			}

			if (isTextNotNull) {

				newFragment.setArguments(data);
				
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();

				transaction.addToBackStack("aa");
				// Replace whatever is in the fragment_container view with
				// this fragment, and add the transaction to the back stack
				
				transaction.replace(R.id.tab_1, newFragment);

				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

				// Commit the transaction
				transaction.commit();
			}

		} else {
			mOrigin = gps.getLocation();
		}

	}

	/**
	 * While paired, every input is disabled so the confirmed route cannot change, and the find
	 * button becomes End Ride.
	 */
	void alreadyPairedFormChange() {
		et1.setEnabled(false);
		et2.setEnabled(false);
		check1.setEnabled(false);
		check2.setEnabled(false);

		findARide.setText("End Ride");
		findARide.setTextColor(Color.WHITE);
		findARide.setBackgroundResource(R.drawable.btn_endride_handler);
		findMe.setEnabled(false);
		mDepartureEditText.setEnabled(false);
		when.setEnabled(false);

		clear1.setEnabled(false);
		clear2.setEnabled(false);
	}

	void notPairedFormChange() {
		et1.setEnabled(true);
		et2.setEnabled(true);
		check1.setEnabled(true);
		check2.setEnabled(true);
		clear1.setEnabled(true);
		clear2.setEnabled(true);

		findARide.setText("Find A Ride");
		findARide.setBackgroundResource(R.drawable.button_empty_handler);
		findMe.setEnabled(true);
		mDepartureEditText.setEnabled(true);
		when.setEnabled(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 2 : already paired
		// 0 : not paired
		if (RideGlobal.getInstance().getPairStatus() == 2) {
			alreadyPairedFormChange();
		} else {
			notPairedFormChange();
		}

		// Only unpaired users get the origin field filled from a reverse geocode. Otherwise the
		// location is just stored. Both happen only when no location has been cached yet.
		if (RideGlobal.getInstance().getPairStatus() == 0) {
			if (mOrigin == null)
				getCurrentLocation(true);
		} else {
			if (mOrigin == null)
				getCurrentLocation(false);
		}

		// Removes any SearchFragment still registered under that tag when this screen's activity
		// is created.
		SearchFragment myFragment = (SearchFragment) getFragmentManager()
				.findFragmentByTag("SearchFragment");
		if (myFragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.remove(myFragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Posts the ride built from RideGlobal's values. A result of 1 sets pair status 1 and opens
	 * PossibleMatchesFragmentActivity. Any other result cancels the ride on the server. When that
	 * cancel request finishes, whether it succeeded or failed, both ends are marked OK again and
	 * pair status returns to 0.
	 */
	private void onClickFindRide() {

		RideGlobal.getInstance().setOffSet(
				mDepartureValues[mSelectedDepartureOption]);
		JsonHttpResponseHandler addRideHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject jsonData) {
				// Stays 0 if "result" is missing or not an integer, so such a reply takes the
				// cancel path.
				int iresult = 0;
				try {
					iresult = jsonData.getInt("result");

				} catch (JSONException e) {
				}

				if (iresult == 1) {
					RideGlobal.getInstance().setPairStatus(1);
					// Create new fragment and transaction
					Fragment newFragment = new PossibleMatchesFragmentActivity();
					FragmentTransaction transaction = getFragmentManager()
							.beginTransaction();
					transaction.replace(R.id.tab_1, newFragment);
					transaction.addToBackStack("aa");
					transaction.commit();
				} else {
					String fbID = UserInfo.getInstance().getFbId();

					final ProgressDialog pDlg = new ProgressDialog(
							getActivity());
					pDlg.setMessage("Cancelling ride...");
					pDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pDlg.setCanceledOnTouchOutside(false);

					ElreRioClient.cancelRide(fbID,
							new JsonHttpResponseHandler() {

								@Override
								public void onStart() {
									pDlg.show();
								}

								@Override
								public void onFinish() {
									pDlg.dismiss();
									RideGlobal.getInstance()
											.setOriginOK(true);
									RideGlobal.getInstance()
											.setDestinationOK(true);
									RideGlobal.getInstance().setPairStatus(0);
								}

								@Override
								public void onFailure(Throwable error,
										JSONObject errorResponse) {
									customizeDialog.setTitle("Server Error");
									customizeDialog.setMessage("Server is not responding, please try again later.");
									customizeDialog.show();
								}
							});
				}

				// Dismisses the shared spinner whichever branch ran.
				if (progressDlg.isShowing())
					progressDlg.dismiss();
			}
		};

		ElreRioClient.addRide(UserInfo.getInstance().getFbId(),
				RideGlobal.getInstance().getOriginLat(), RideGlobal
						.getInstance().getOriginLon(), RideGlobal
						.getInstance().getOriginText(), RideGlobal
						.getInstance().getDestLat(), RideGlobal.getInstance()
						.getDestLon(), RideGlobal.getInstance()
						.getDestinationText(), RideGlobal.getInstance()
						.getOffSet(), addRideHandler);

		// Runs as soon as the request is queued, before any reply arrives.
		Log.d("ride", "myRide");
	}

	/**
	 * Reverse-geocodes a GPS fix. The "result" field is compared as text, so both 1 and "1" count
	 * as success. On success the server's formatted address and coordinates overwrite the origin
	 * text, the field, RideGlobal, and the static mOrigin's latitude and longitude.
	 */
	private void updateCurrentLocation(final Location location) {
		ElreRioClient.geocodeCoordinates(location.getLatitude(),
				location.getLongitude(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							Object res = response.get("result");
							if (res.toString().equalsIgnoreCase("1")) {
								JSONObject object = response
										.getJSONObject("data");
								String locString = object
										.getString("formatted_address");

								RideGlobal.getInstance().setOriginText(
										locString);

								// This setText fires the watcher, which hides check1, so the check
								// is shown again below after all the data is stored.
								et1.setText(locString);

								// Changes the static mOrigin in place; getCurrentLocation assigns
								// it just before calling this method.
								FindARide.mOrigin.setLatitude(object
										.getDouble("lat"));
								RideGlobal.getInstance().setOriginLat(
										object.getDouble("lat"));
								FindARide.mOrigin.setLongitude(object
										.getDouble("lng"));
								RideGlobal.getInstance().setOriginLon(
										object.getDouble("lng"));
								RideGlobal.getInstance().setOriginOK(true);
								check1.setImageResource(R.drawable.ic_check);
								check1.setVisibility(View.VISIBLE);
								x1.setVisibility(View.INVISIBLE);
							} else {
								customizeDialog.setTitle("Invalid Address");
								customizeDialog
										.setMessageOriginal("GPS detect address is invalid for book a taxi.");
								customizeDialog.show();
							}
						} catch (JSONException e) {
							customizeDialog.setTitle("Server Error");
							customizeDialog
									.setMessage("Server is not responding, please try again later.");
							customizeDialog.show();
						}
						// Reached after success, invalid address or parse error alike, so the
						// spinner from getCurrentLocation is always closed here.
						if (progressDlg.isShowing())
							progressDlg.dismiss();
					}

					@Override
					public void onFailure(Throwable error,
							JSONObject errorResponse) {
						super.onFailure(error, errorResponse);

						customizeDialog.setTitle("Server Error");
						customizeDialog
								.setMessage("Server is not responding, please try again later.");
						customizeDialog.show();
						if (progressDlg.isShowing())
							progressDlg.dismiss();
					}
				});
	}

	/**
	 * Shows the spinner and stores the GPS result in mOrigin even when canGetLocation is false.
	 * With updateLocation true, the geocode callback later dismisses the spinner; otherwise it is
	 * dismissed here.
	 */
	private void getCurrentLocation(boolean updateLocation) {
		progressDlg.setMessage("Getting current location");
		progressDlg.show();

		mOrigin = gps.getLocation();

		if (gps.canGetLocation()) {
			if (updateLocation) {
				updateCurrentLocation(FindARide.mOrigin);
			} else {
				if (progressDlg.isShowing())
					progressDlg.dismiss();
			}

		} else {
			if (progressDlg.isShowing())
				progressDlg.dismiss();
		}
	}

	/**
	 * Any editor action on either field opens the search, even with empty text. Returning true
	 * marks the action as handled.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		Fragment newFragment = new SearchActivity();
		if (mOrigin != null) {
			Bundle data = new Bundle();
			data.putParcelable(KEY_LOCATION, mOrigin);
			data.putString(KEY_KEYWORD, v.getText().toString());
			// There is no default case, so an unexpected view gets a keyword but no title.
			switch (v.getId()) {
			case R.id.et1:
				data.putString(KEY_TITLE, "From?");
				break;

			case R.id.et2:
				data.putString(KEY_TITLE, "Going?");
				break;
			}
			newFragment.setArguments(data);

			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();

			transaction.addToBackStack("aa");
			transaction.replace(R.id.tab_1, newFragment);
			transaction.commit();

		} else {
			mOrigin = gps.getLocation();
		}

		return true;
	}

	/**
	 * The same reload prompt as the zero-wallet branch of the find button.
	 */
	public void reloadCreditsDialog() {
		final ConfirmDialog cd = new ConfirmDialog(getActivity());
		cd.setButtonsContents("Reload", "Close");
		cd.setContents("Insufficient Funds", "Please Reload your account.");
		cd.cdpositiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.rideshare.example/"));

				startActivity(intent);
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

	/**
	 * Walks the view tree recursively. Text fields get no handler, so touching them still opens
	 * the keyboard. The handler returns false so the touch still reaches the view's own click
	 * handling, and it keeps the favorites button in step with the destination field's focus.
	 */
	public void setupUI(View view) {

		// Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(FindARide.this.getActivity());
					if (et2.hasFocus()) {
						viewFavorites.setVisibility(View.VISIBLE);
					} else {
						if (viewFavorites.isShown()) {
							viewFavorites.setVisibility(View.GONE);
						}
					}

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
		View focus = activity.getCurrentFocus();
		// Nothing focused (every field is disabled while paired) leaves no window token to hide
		// the keyboard from.
		if (focus == null) {
			return;
		}
		inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("Findride", "resume");
		// Clear icons start hidden on every resume; focus changes show them again.
		clear1.setVisibility(View.INVISIBLE);
		clear2.setVisibility(View.INVISIBLE);

		// The arguments bundle stays on the fragment, so a search result put there is applied
		// again on every resume. Missing coordinates default to 0.
		if (getArguments() != null) {
			String name = getArguments().getString("name");
			String title = getArguments().getString("field");

			double latitude = getArguments().getDouble("latitude", 0);
			double longitude = getArguments().getDouble("longitude", 0);

			if (title.equalsIgnoreCase("From?")) {
				if (name.length() != 0) {
					// Only the timestamp of mOrigin is refreshed. The chosen place's coordinates
					// go to RideGlobal, while mOrigin keeps the GPS fix.
					mOrigin.setTime(System.currentTimeMillis());
					RideGlobal.getInstance().setOriginLat(latitude);
					RideGlobal.getInstance().setOriginLon(longitude);

					RideGlobal.getInstance().setOriginOK(true);
					RideGlobal.getInstance().setOriginText(name);
				} else {
					// An empty name shows an x but leaves the OK flag unchanged, so the check
					// below can replace it if the origin was confirmed earlier.
					check1.setImageResource(R.drawable.ic_x);
				}
				check1.setVisibility(View.VISIBLE);

			} else if (title.equalsIgnoreCase("Going?")) {
				if (name.length() != 0) {
					RideGlobal.getInstance().setDestLat(latitude);
					RideGlobal.getInstance().setDestLon(longitude);

					RideGlobal.getInstance().setDestinationOK(true);
					RideGlobal.getInstance().setDestinationText(name);
				} else {
					check2.setImageResource(R.drawable.ic_x);
				}
				check2.setVisibility(View.VISIBLE);
			}
		}

		// The OK flags decide the final icons. The check is set after setText because the watcher
		// hides it on every text change.
		if (RideGlobal.getInstance().isOriginOK()) {
			et1.setText(RideGlobal.getInstance().getOriginText());

			check1.setImageResource(R.drawable.ic_check);
			check1.setVisibility(View.VISIBLE);
			x1.setVisibility(View.INVISIBLE);
		}

		if (RideGlobal.getInstance().isDestinationOK()) {
			et2.setText(RideGlobal.getInstance().getDestinationText());

			check2.setImageResource(R.drawable.ic_check);
			check2.setVisibility(View.VISIBLE);
			x2.setVisibility(View.INVISIBLE);

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("Findride", "pause");
	}

	/**
	 * Asks for confirmation before finishRide, since ending the ride resets pair status and leaves
	 * this screen.
	 */
	public void finishRideDialog() {
		final ConfirmDialog cd = new ConfirmDialog(getActivity());
		cd.setButtonsContents("Yes", "No");
		cd.setContents("Finish Ride", "Are you sure you want to finish your ride?");

		cd.cdpositiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String fbID = UserInfo.getInstance().getFbId();

				finishRide(fbID);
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

	/**
	 * Sends the finish request with Status.mRideId. The local reset and navigation happen at once,
	 * without waiting for the reply. RatingActivity is added to tab_2, a second RatingActivity
	 * replaces tab_1, and the tab host moves to index 1.
	 */
	public void finishRide(String fbId) {
		ElreRioClient.finishRide(fbId, Status.mRideId,
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFinish() {

					}

					@Override
					public void onSuccess(JSONObject jsonResponse) {
						String jsonString = null;
						try {
							// The value is discarded. The call only throws when "result" is
							// missing or not an integer, in which case the message is not read and
							// the dialog gets null.
							jsonResponse.getInt("result");

							jsonString = jsonResponse.getString("message");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						// show dialog
						customizeDialog.setTitle("End Ride");

						customizeDialog.setMessage(jsonString);

						customizeDialog.show();

					}
				});

		RideGlobal.getInstance().setPairStatus(0);
		RideGlobal.getInstance().setCreditReduced(false);

		Fragment newFragment = new RatingActivity();
		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.add(R.id.tab_2, newFragment);
		transaction.addToBackStack("aa");
		transaction.commit();

		// The chat timer in Status is cancelled only if one exists.
		if (Status.chatTimer != null) {
			Status.chatTimer.cancel();
		}
		getFragmentManager().beginTransaction()
				.replace(R.id.tab_1, new RatingActivity()).commit();
		TabMain.mTabHost.setCurrentTab(1);

	}

}
