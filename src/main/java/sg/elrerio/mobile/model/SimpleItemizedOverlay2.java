package sg.elrerio.mobile.model;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

/**
 * Markers of one kind (a pin, the GPS position) whose balloons show the item's title and snippet.
 */
public class SimpleItemizedOverlay2 extends BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();

	public SimpleItemizedOverlay2(Drawable defaultMarker, MapView mapView) {
		// boundCenter anchors the marker's centre on the map point.
		super(boundCenter(defaultMarker), mapView);
	}

	public void addOverlay(OverlayItem overlay) {
		m_overlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int index) {
		return m_overlays.get(index);
	}

	@Override
	public int size() {
		return m_overlays.size();
	}
}
