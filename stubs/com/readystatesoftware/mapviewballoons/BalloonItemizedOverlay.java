// Stand-in for android-mapviewballoons (com.readystatesoftware.mapviewballoons): a tap on an item
// shows a balloon with its title and snippet above it in the MapView; a tap on the balloon calls
// onBalloonTap(index, item), its close button hides it. The balloon layout is the app's
// balloon_overlay (the library's resources were merged into the app).
package com.readystatesoftware.mapviewballoons;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import sg.elrerio.mobile.R;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView mapView;
	private View balloonView;
	private int currentIndex;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected boolean onTap(int index) {
		currentIndex = index;
		Item item = getItem(index);
		if (balloonView == null) {
			balloonView = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, null);
			balloonView.findViewById(R.id.balloon_inner_layout).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBalloonTap(currentIndex, getItem(currentIndex));
				}
			});
			balloonView.findViewById(R.id.balloon_close).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mapView.removeView(balloonView);
				}
			});
		}
		setText((TextView) balloonView.findViewById(R.id.balloon_item_title), item.getTitle());
		setText((TextView) balloonView.findViewById(R.id.balloon_item_snippet), item.getSnippet());
		mapView.removeView(balloonView);
		// The balloon's bottom sits on the marker's top edge.
		mapView.addView(balloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), -getMarker().getBounds().top));
		return true;
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
	}
}
