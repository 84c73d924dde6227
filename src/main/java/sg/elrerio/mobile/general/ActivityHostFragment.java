/*
 * Runs another Activity inside a fragment by starting it through the fragment's local activity
 * manager and returning that activity's window decor view as the fragment's own view. Subclasses
 * pick the activity class through getActivityClass; onCreateView builds its Intent from either the
 * fragment arguments or the shared RideGlobal trip coordinates.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

import sg.elrerio.mobile.model.RideGlobal;

public abstract class ActivityHostFragment extends LocalActivityManagerFragment {
    private static final String ACTIVITY_TAG = "hosted";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = new Intent(getActivity(), getActivityClass());
        // With arguments, the pair details (user and companion ids, both pictures, pair name) are
        // copied under the same keys into the hosted activity's Intent.
        if(getArguments() != null){
        	String userId = getArguments().getString("userId");
        	String companionId = getArguments().getString("companionId");
        	Bitmap person1 = getArguments().getParcelable("person1Pic");
        	Bitmap person2 = getArguments().getParcelable("person2Pic");
        	String pairName = getArguments().getString("pairName");
        	intent.putExtra("userId", userId);
        	intent.putExtra("companionId", companionId);
        	intent.putExtra("person1Pic",person1);
        	intent.putExtra("person2Pic",person2);
        	intent.putExtra("pairName", pairName);
        }else{
        	// Without arguments, the origin and destination coordinates come from the RideGlobal
        	// singleton instead.
        	intent.putExtra("originLatitude", RideGlobal.getInstance().getOriginLat());
        	intent.putExtra("originLongitude", RideGlobal.getInstance().getOriginLon());
        	intent.putExtra("destinationLatitude", RideGlobal.getInstance().getDestLat());
        	intent.putExtra("destinationLongitude", RideGlobal.getInstance().getDestLon());
        }
        
        // Every instance starts its activity under the same fixed tag, and getHostedActivity looks
        // it up by that tag.
        Window hostedActivityWindow = getLocalActivityManager().startActivity(ACTIVITY_TAG, intent);
        // When no window comes back, the view is null and onCreateView returns null.
        View view = hostedActivityWindow != null ? hostedActivityWindow.getDecorView() : null;
        if (view != null) {
            ViewParent parent = view.getParent();
            // Remove the window's decor view from parent, since we're about to use it elsewhere.
            if (parent != null) {
                ((ViewGroup) parent).removeView(view);
            }
            // The decor view is reattached here as plain content, so it is made visible and
            // focusable and lets its children take focus first.
            view.setVisibility(View.VISIBLE);
            view.setFocusableInTouchMode(true);
            if (view instanceof ViewGroup) {
                ((ViewGroup)view).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            }
        }
        return view;
    }
    public Activity getHostedActivity() {
        return getLocalActivityManager().getActivity(ACTIVITY_TAG);
    }

    @Override
	public void onResume() {
		super.onResume();
		Log.d("ActivityHostFragment","resume");
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.d("ActivityHostFragment","pause");
		
	}

    /**
     * Returns the hosted activity class for this fragment.
     */
    protected abstract Class<? extends Activity> getActivityClass();
}
