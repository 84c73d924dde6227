/*
 * Creates a LocalActivityManager in onCreate and forwards each later lifecycle step (resume,
 * pause, stop, destroy) to it right after the fragment's own super call, so the hosted activities
 * follow the fragment. Subclasses reach the manager through getLocalActivityManager, which returns
 * null before onCreate has run.
 */
package sg.elrerio.mobile.general;

import android.app.LocalActivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment that owns a LocalActivityManager and passes its own lifecycle on to the activities
 * that manager runs.
 */
@SuppressWarnings("deprecation")
public class LocalActivityManagerFragment extends Fragment {

	private LocalActivityManager mLocalActivityManager;

	protected LocalActivityManager getLocalActivityManager() {
		return mLocalActivityManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocalActivityManager = new LocalActivityManager(getActivity(), true);
		// Passing null restores no saved state into the hosted activities.
		mLocalActivityManager.dispatchCreate(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// isFinishing tells the manager whether its activities should finish along with the host.
		mLocalActivityManager.dispatchPause(getActivity().isFinishing());
	}

	@Override
	public void onStop() {
		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(getActivity().isFinishing());
	}
}
