package sg.elrerio.mobile.general;

import android.app.Activity;
import android.util.Log;

/**
 * Names PairingMapActivity as the activity class for ActivityHostFragment. Opened from Status (its
 * target fragment), the map covers Status, which stops polling chat while the map is open.
 */
public class StatusMapFragment extends ActivityHostFragment {

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return PairingMapActivity.class;
	}
	
	@Override
    public void onResume(){
        super.onResume();
        Log.d("StatusMapFragment","resume");
    }
        
    @Override
    public void onPause(){
        super.onPause();
        Log.d("StatusMapFragment","pause");
    }

    /** The map closed: Status, if it opened the map and is showing, polls chat again. */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if (getTargetFragment() != null && getTargetFragment().isResumed())
            ((Status) getTargetFragment()).startChatTimer();
    }


}
