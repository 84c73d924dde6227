package sg.elrerio.mobile.general;

import android.app.Activity;

/**
 * The search screen's map: hosts Map with the route stored in RideGlobal.
 */
public class ViewFavouriteMapFragment extends ActivityHostFragment {

	@Override
	protected Class<? extends Activity> getActivityClass() {
		return Map.class;
	}
}
