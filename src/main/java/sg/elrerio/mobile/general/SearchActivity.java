/*
 * Hosts a place search screen whose frameFragment container switches between a SearchFragment
 * result list and a ViewFavouriteMapFragment map. It passes the location and keyword from its own
 * arguments on to the list and shows the title text from them. Its static fields are shared with
 * SearchFragment: titleText picks that fragment's headers and result list, map decides whether new
 * results are drawn, and fm is the manager used to commit the chosen place. The list and map click
 * handlers and onResume each leave one button enabled, the one for the mode not shown.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.location.Location;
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
import android.widget.TextView;

import sg.elrerio.mobile.R;

public class SearchActivity extends Fragment {

	/**
	 * Bundle keys under which SearchFragment passes the chosen place to FindARide; KEY_SRC_FIELD
	 * carries titleText.
	 */
	public static final String KEY_SRC_NAME = "name";
	public static final String KEY_SRC_LAT = "latitude";
	public static final String KEY_SRC_LONG = "longitude";
	public static final String KEY_SRC_FIELD = "field";
	public static String titleText;	
	
	/**
	 * Static, so it carries over between instances; true while the map is in the frame.
	 */
	public static boolean map = false;

	TextView title;
	Button cancel,btnList,btnMap;
	String keyword;
	public static FragmentManager fm;	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		 View vw = inflater.inflate(R.layout.activity_search, container, false);	
		 
		 setupUI(vw);
		 return vw;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments must be present and carry "location", "keyword" and "title"; a missing bundle
		// fails on this first call.
		final Location origin = getArguments().getParcelable("location");
		// Stored statically before any child transaction, so SearchFragment can later commit its
		// result through this same manager.
		fm = getFragmentManager();
		
		
		keyword = getArguments().getString("keyword");
		
		titleText = getArguments().getString("title");
		
		title = (TextView)getView().findViewById(R.id.tv_title);
		title.setText(titleText);		
		btnMap = (Button)getView().findViewById(R.id.btn_map);
		btnList = (Button)getView().findViewById(R.id.btn_list);

		btnList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map = false;				
				
				SearchFragment newFragment = new SearchFragment();
				Bundle data = new Bundle();
				data.putParcelable("location", origin);
				data.putString("keyword", keyword);

				FragmentTransaction ft = fm.beginTransaction();
				newFragment.setArguments(data);
				ft.replace(R.id.frameFragment, newFragment, "SearchFragment");				
				ft.commit();	
				// In list mode the list button is disabled and the map button enabled, and the
				// drawables follow that.
				btnList.setEnabled(map);
				btnList.setBackgroundResource(map ? R.drawable.list_button_off : R.drawable.list_button_on);
				btnMap.setEnabled(!map);
				btnMap.setBackgroundResource(!map ? R.drawable.map_button_off : R.drawable.map_button_on);
			}
		});				
        
		btnMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				map = true;
				
				// The map fragment gets no arguments and no tag, so after this the
				// "SearchFragment" tag finds nothing until the list button is pressed again.
				ViewFavouriteMapFragment newFragment1 = new ViewFavouriteMapFragment();				

				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.frameFragment, newFragment1);
				ft.commit();	
				btnList.setEnabled(map);
				btnList.setBackgroundResource(map ? R.drawable.list_button_off : R.drawable.list_button_on);
				btnMap.setEnabled(!map);
				btnMap.setBackgroundResource(!map ? R.drawable.map_button_off : R.drawable.map_button_on);
			}
		});
		
		Bundle args = new Bundle();

		args.putParcelable("location", origin);
		args.putString("keyword", keyword);
		SearchFragment newFragment = new SearchFragment();
		FragmentTransaction ft = fm.beginTransaction();
		newFragment.setArguments(args);
		// The first list is added, not replaced, under the tag "SearchFragment". The list button
		// later replaces it under the same tag. A new search starts in list mode, whatever mode
		// the last one was left in.
		map = false;
		ft.add(R.id.frameFragment, newFragment, "SearchFragment");
		ft.commit();
 
		// Button actions		
		// Cancel button
		cancel = (Button) getView().findViewById(R.id.bt_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops the top entry of this manager's back stack.
				getFragmentManager().popBackStack();

			}
		});							
	}	
	
	/**
	 * Sets up touch listeners that hide the soft keyboard when a non-text view is touched
	 */
	public void setupUI(View view) {
		
		//Set up touch listener for non-text box views to hide the keyboard

		if (!(view instanceof EditText)) {
			// Returning false leaves the touch for the view's own handling. EditText is skipped,
			// so tapping a field keeps the keyboard open.
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(getActivity());
					return false;
				}
			});
		}
		
		//If a layout container Iterate through all children

		if (view instanceof ViewGroup) {
			// Walks the whole inflated tree. This runs from onCreateView, so views added to
			// frameFragment later get no listener.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setupUI(innerView);
			}
		}
	}
	
	/** 
	 * Method to close the softkeyboard after selection
	 * @param activity
	 */
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// getCurrentFocus returns null when nothing has focus; the NullPointerException that
		// follows is caught and only logged.
		try {
			inputMethodManager.hideSoftInputFromWindow(activity
					.getCurrentFocus().getWindowToken(), 0);
		} catch (NullPointerException e) {
			Log.d("inputMethodManager", "hideSoftInputFromWindow");
		}
	} 
	
	
	@Override
	public void onResume() {
		super.onResume();	    
		// Restores the button states from the static map flag, so they match whichever mode was
		// last chosen.
		btnList.setEnabled(map);
		btnList.setBackgroundResource(map ? R.drawable.list_button_off : R.drawable.list_button_on);
		btnMap.setEnabled(!map);
		btnMap.setBackgroundResource(!map ? R.drawable.map_button_off : R.drawable.map_button_on);
		Log.d("SearchActivity", "resume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("SearchActivity", "pause");
	}
	
}
