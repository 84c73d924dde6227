package sg.elrerio.mobile.general;

import android.app.Activity;
import android.util.Log;

/**
 * Names PairingMapActivity as the activity class for ActivityHostFragment. The overrides only add
 * lifecycle logging.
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


}
