/*
 * Shows the find-a-ride layout as a fragment and logs each resume and pause; it keeps no state.
 */
package sg.elrerio.mobile.general;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sg.elrerio.mobile.R;

public class FindRideMockup extends Fragment {

	
	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
        return inflater.inflate(R.layout.find_a_ride,
        		container, false);  
    }

	@Override
    public void onResume() {
        super.onResume();
        Log.d("FindRideMockup", "resume");

    }
	@Override
    public void onPause() {
        super.onPause();
        Log.d("FindRideMockup", "pause");
    }
}
