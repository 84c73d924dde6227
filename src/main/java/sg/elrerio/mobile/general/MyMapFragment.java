/*
 * Supplies Map.class as the activity class its ActivityHostFragment base asks for, and logs resume
 * and pause for lifecycle tracing.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.util.Log;

@SuppressWarnings("rawtypes") 
public class MyMapFragment extends ActivityHostFragment {
    @Override
    protected Class<? extends Activity> getActivityClass() {
        return Map.class;
    }
	
	@Override 
	public void onResume()
	{
		super.onResume();
		Log.d("MyMapFragment","resume");
	}
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d("MyMapFragment","pause");
	}
}
