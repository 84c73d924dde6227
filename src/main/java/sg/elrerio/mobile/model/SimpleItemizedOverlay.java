/*
 * Map overlay whose markers show balloons, where tapping a titled balloon offers to join the match
 * at a fixed position in a shared match list. Items are added one by one, each add repopulating
 * the overlay, and the base class reads them back by index through createItem and size.
 */
package sg.elrerio.mobile.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.ArrayList;

import sg.elrerio.mobile.general.PossibleMatchesFragmentActivity;

public class SimpleItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {
       
    private ArrayList<OverlayItem> m_overlays = new ArrayList<OverlayItem>();
    private Context context;
    /**
     * Index into PossibleMatchesFragmentActivity.matchResults of the match that every balloon of
     * this overlay offers to join.
     */
    int position;
   
    public SimpleItemizedOverlay(Drawable defaultMarker, MapView mapView, int position) {
        super(boundCenter(defaultMarker), mapView);
        context = mapView.getContext();
        this.position = position;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Only the non-shadow pass is drawn, so markers appear without shadows.
        if (!shadow) {
            super.draw(canvas, mapView, false);
        }
    }
   
    public void addOverlay(OverlayItem overlay) {
        m_overlays.add(overlay);
        // populate() runs after each add so the overlay refetches its items through createItem and
        // size.
        populate();
    }
   
    @Override
    protected OverlayItem createItem(int index) {
      return m_overlays.get(index);
    }
   
    public int size() {
        return m_overlays.size();
    }

	@Override
	protected boolean onBalloonTap(int index, OverlayItem item) {
		// An empty title, or a position past the list's end (position 2 with two results),
		// consumes the tap without a dialog.
		if ("".equals(item.getTitle()) || PossibleMatchesFragmentActivity.matchResults.size() < position + 1) {
			return true;
		}
		
		final MatchResult match = PossibleMatchesFragmentActivity.matchResults.get(position);
		final ConfirmDialog cd = new ConfirmDialog(context);
		cd.setButtonsContents("Yes", "No");
		cd.setContents("Pairing", "Would you like to join "+ match.getFname() + " " + match.getLname() + "?");
		cd.cdpositiveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An empty pair id falls back to the match's user id.
				String joinId = match.getPairId().equals("") ? match.getUserId() : match.getPairId();
				String image = match.getPhoto();
				String rating = String.format("%f", match.getRating());
				String goingTo = match.getDestAddress();
				String companionId = match.getUserId();
				String rideId = match.getRideId();
				String pair = match.getFname() + " " + match.getLname();
				PossibleMatchesFragmentActivity.requestToMatch(joinId, rideId, companionId, rating, goingTo, image, pair);
				cd.dismiss();
			}
		});
		cd.cdnegativeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				cd.dismiss();
			}
		});
		cd.show();
		return true;
	}
}
