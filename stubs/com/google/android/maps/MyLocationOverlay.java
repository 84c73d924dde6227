// Stand-in for the Google Maps v1 add-on (com.google.android.maps): the own-position layer. The app
// never enables it, so it draws nothing.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}
}
