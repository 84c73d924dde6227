/*
 * Shows a map between an origin and a destination taken from the launching intent, with a route
 * line built by downloading a directions XML document over HTTP and decoding its encoded polylines
 * into GeoPoints. onCreate calls setorigin, which sets origin before centerLocation and
 * getDirections read it; centerLocation then builds the pin, my-location and Road overlays that
 * later refreshes reuse. On each resume a shared static timer runs pairingTask while the booking
 * is at most 15 minutes old. Each pairingTask calls PossibleMatchesFragmentActivity.callPairing in
 * the background, then rebuilds the overlay list on the UI thread with a current-position pin, the
 * saved overlays and one photo marker per match result.
 */
package sg.elrerio.mobile.general;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.SimpleItemizedOverlay;
import sg.elrerio.mobile.model.SimpleItemizedOverlay2;
import sg.elrerio.mobile.network.GPSTracker;

public class Map extends MapActivity {

	public MapView myMapView;
	private MapController myMapController;
	/**
	 * Created in centerLocation and added again on every pairing refresh after the overlay list is
	 * cleared.
	 */
	private MyLocationOverlay me = null;

	/**
	 * Holds the list returned by myMapView.getOverlays(), so adding through this field or through
	 * getOverlays() fills the same list.
	 */
	List<Overlay> mapOverlays;
	private GeoPoint origin;
	private Overlay routeOverlay;
	GPSTracker gps;
	public static Timer pairingTimer;
	SimpleItemizedOverlay2 originOverlay;
	SimpleItemizedOverlay2 destinationOverlay;

	/**
	 * Loop index for match markers; each FetchImageTask receives its current value as a string
	 * when it starts, so later changes to i do not reach that task.
	 */
	int i;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView, so this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The route is fetched on this thread (as PossibleList allows it); the search screen's map
		// can open before any PossibleList did.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		setContentView(R.layout.maps);
		gps = new GPSTracker(this);
		setorigin();

		Log.d("Map", "onCreate");

	}

	/**
	 * MapActivity requires this method; the route here is drawn by the app's own Road overlay.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void setorigin() {
		myMapView = (MapView) findViewById(R.id.mapview);
		myMapView.setTraffic(true);
		mapOverlays = myMapView.getOverlays();

		myMapController = myMapView.getController();

		myMapController.setZoom(16);

		Intent intent = getIntent();
		// A missing extra defaults to 0, which puts that point at latitude 0, longitude 0.
		double originLatitude = intent.getDoubleExtra("originLatitude", 0);
		double originLongitude = intent.getDoubleExtra("originLongitude", 0);
		double destinationLatitude = intent.getDoubleExtra("destinationLatitude", 0);
		double destinationLongitude = intent.getDoubleExtra("destinationLongitude", 0);

		Log.d("coordinates", originLatitude + "-" + originLongitude + " , " + destinationLatitude + "-"
				+ destinationLongitude);
		// Degrees become integer microdegrees, truncated toward zero; for example 1.3521 becomes
		// 1352100.
		int lastLocLat = (int) (originLatitude * 1E6);
		int lastLocLong = (int) (originLongitude * 1E6);
		origin = new GeoPoint(lastLocLat, lastLocLong);

		int longitude = (int) (destinationLongitude * 1E6);
		int latitude = (int) (destinationLatitude * 1E6);

		GeoPoint destinationPoint = new GeoPoint(latitude, longitude);

		// The destination is passed in, while centerLocation animates the map to origin.
		centerLocation(destinationPoint);
	}

	private void centerLocation(GeoPoint centerGeoPoint) {
		// Clearing first means a repeated call does not leave a second set of overlays behind.
		myMapView.getOverlays().clear();
		myMapController.animateTo(origin);

		int latitude = centerGeoPoint.getLatitudeE6();
		int longitude = centerGeoPoint.getLongitudeE6();

		Drawable marker = getResources().getDrawable(R.drawable.push_pin_red);
		Drawable marker2 = getResources().getDrawable(R.drawable.push_pin_green);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		marker2.setBounds(0, 0, marker2.getIntrinsicWidth(), marker2.getIntrinsicHeight());

		int lat = origin.getLatitudeE6();
		int lon = origin.getLongitudeE6();

		// Converted back to degrees because the directions URL takes decimal coordinates.
		double lat2 = centerGeoPoint.getLatitudeE6() / 1E6;
		double lon2 = centerGeoPoint.getLongitudeE6() / 1E6;

		// Blocking network call on this thread; on any failure it returns an empty list and Road
		// draws no line.
		ArrayList<GeoPoint> all_geo_points = getDirections(lat2, lon2);

		// Add points to overlay
		originOverlay = new SimpleItemizedOverlay2(marker, myMapView);
		destinationOverlay = new SimpleItemizedOverlay2(marker2, myMapView);

		GeoPoint point = new GeoPoint(lat, lon);
		// Pin titles are empty; the snippets come from the origin and destination texts held in
		// RideGlobal.
		OverlayItem overlayItem = new OverlayItem(point, "", RideGlobal.getInstance().getOriginText());
		originOverlay.addOverlay(overlayItem);

		point = new GeoPoint(latitude, longitude);
		overlayItem = new OverlayItem(point, "", RideGlobal.getInstance().getDestinationText());
		destinationOverlay.addOverlay(overlayItem);

		mapOverlays.add(originOverlay);
		mapOverlays.add(destinationOverlay);

		me = new MyLocationOverlay(this, myMapView);
		myMapView.getOverlays().add(me);

		// Road copies the points into its own list, so this list can be discarded.
		routeOverlay = new Road(all_geo_points);
		myMapView.getOverlays().add(routeOverlay);
	}

	/**
	 * The timer is static, so PossibleMatchesFragmentActivity.cancelPairingTimers can stop it, as onPause
	 * does. The null check stops a resume from scheduling a second timer. It fires at once
	 * and then every 5000 ms on the timer thread.
	 */
	private void startPairingTimer() {
		if (pairingTimer == null) {
			pairingTimer = new Timer();
			pairingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer keeps firing after 15 minutes, but from then on each tick does
					// nothing.
					if (getTimeDifference() <= 15) {
						new pairingTask().execute();
						Log.d("Map", "pairing timer running");
					}

				}
			}, 0, 5000L);
		}
	}

	/**
	 * Returns the whole minutes since booking_time, days and hours included. For example, 75
	 * minutes elapsed gives 75. If booking_time is missing, it counts from the epoch.
	 */
	int getTimeDifference() {
		Date bookingDate = new Date(ElrerioApplication.preferences.getLong("booking_time", 0));
		Date currentTime = new Date(System.currentTimeMillis());

		long difference = currentTime.getTime() - bookingDate.getTime();
		// 1000 * 60 * 60 * 24 is 86400000, which still fits in an int.
		int days = (int) (difference / (1000 * 60 * 60 * 24));
		int hours = (int) ((difference - (1000L * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
		// Days and hours are turned back into minutes and added to the leftover minutes; for
		// 90060000 ms, days is 1, hours is 1 and the rest is 1 minute, giving (24 + 1) * 60 + 1 =
		// 1501.
		int min = (days * 24 + hours) * 60 + (int) (difference - (1000L * 60 * 60 * 24 * days) - (1000L * 60 * 60 * hours)) / (1000 * 60);
		System.out.println(min);
		return min;
	}

	// Decodes an encoded polyline string and appends its points to the given list
	private List<GeoPoint> decodePoints(String encoded_points, List<GeoPoint> points) {
		// lat and lng hold running totals, because each encoded pair is a delta from the previous
		// point.
		int index = 0;
		int lat = 0, lng = 0;

		try {
			while (index < encoded_points.length()) {
				int b, shift = 0, result = 0;

				do {
					// Each character minus 63 gives a 6-bit chunk: the low 5 bits are data, least
					// significant first, and bit 0x20 means another chunk follows.
					b = encoded_points.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// An odd result marks a negative value; for example result 3 gives ~1 = -2, and
				// result 4 gives 2.
				lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				shift = result = 0;

				do {
					b = encoded_points.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				// Polyline values are in 1e-5 degrees, so multiplying by 10 gives the microdegrees
				// that GeoPoint expects.
				points.add(new GeoPoint(lat * 10, lng * 10));
			}

		} catch (Exception e) {
			// A truncated string makes charAt throw; the points decoded before that stay in the
			// list.
			e.printStackTrace();
		}
		return points;
	}

	@SuppressLint({ "NewApi", "NewApi" })
	public ArrayList<GeoPoint> getDirections(double lat2, double lon2) {

		// The base address can be replaced with the directions.server system property; both
		// coordinates go in as degrees.
		String url = System.getProperty("directions.server", "http://maps.googleapis.com") + "/maps/api/directions/xml?origin=" + origin.getLatitudeE6() / 1e6 + ","
				+ origin.getLongitudeE6() / 1e6 + "&destination=" + lat2 + "," + lon2
				+ "&sensor=false&units=metric";
		Log.d("urla", url);
		InputStream in = null;
		ArrayList<GeoPoint> list_of_geopoints = new ArrayList<GeoPoint>();

		try {

			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);
			in = httpClient.execute(httpPost, localContext).getEntity().getContent();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// Turns off DOCTYPE declarations where the parser supports the feature; otherwise
				// the catch keeps the parser defaults.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the parser does not support this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			// The connection manager is shut down only after parse has read the response stream.
			httpClient.getConnectionManager().shutdown();
			if (doc != null) {
				NodeList nl1;

				nl1 = doc.getElementsByTagName("points");
				if (nl1.getLength() > 0) {
					// Decoded points are appended in document order into one list; the loop bound
					// leaves out the last points element.
					for (int i = 0; i < nl1.getLength() - 1; i++) {
						Node node1 = nl1.item(i);
						list_of_geopoints = (ArrayList<GeoPoint>) decodePoints(node1.getTextContent(),
								list_of_geopoints);
					}
				}

			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return list_of_geopoints;
	}

	/**
	 * params[0] must hold latitude then longitude, and applicationContext must be set before
	 * execute because the Geocoder is built from it.
	 */
	public class ReverseGeocodeLookupTask extends AsyncTask<ArrayList<Double>, Void, String> {
		protected Context applicationContext;
		protected Context activityContext;

		@Override
		protected String doInBackground(ArrayList<Double>... params) {
			String foundAddress = "";
			ArrayList<Double> passed = params[0];
			double lat = passed.get(0);
			double lon = passed.get(1);

			try {
				Geocoder geocoder = new Geocoder(applicationContext, Locale.getDefault());
				List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
				if (addresses.size() > 0) {
					String addressLine = "";
					// Joins every address line of the first result with ", "; with no result or on
					// an error, the task returns an empty string, which is still shown as a toast.
					for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++) {
						if (!addressLine.equals("")) {
							addressLine += ", ";
						}
						addressLine += addresses.get(0).getAddressLine(i);
					}
					if (addressLine != "") {
						foundAddress += addressLine;
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return foundAddress;

		}

		@Override
		protected void onPostExecute(String result) {
			showToast(result);
		}
	}

	public void showToast(String message) {

		Context context = getApplicationContext();
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, message, duration);
		toast.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("Map", "resume");
		startPairingTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("Map", "pause");
		// onResume starts it again, for this instance.
		PossibleMatchesFragmentActivity.cancelPairingTimers();
	}

	/**
	 * Returns a two-element list: the decoded bitmap, or null if the download failed, followed by
	 * args[1]; callers read them by index 0 and 1.
	 */
	private class FetchImageTask extends AsyncTask<String, Integer, ArrayList<Object>> {

		ArrayList<Object> arr = new ArrayList<Object>();

		@Override
		protected ArrayList<Object> doInBackground(String... args) {

			Bitmap b = null;
			try {
				b = BitmapFactory.decodeStream((InputStream) new URL(args[0]).getContent());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			arr.add(b);
			arr.add(args[1]);
			return arr;
		}
	}

	private class Road extends Overlay {
		private ArrayList<GeoPoint> list = new ArrayList<GeoPoint>();
		private Paint paint;

		public Road(ArrayList<GeoPoint> list) {
			this.list.addAll(list);
			paint = new Paint();
			paint.setColor(Color.MAGENTA);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			drawPath(mapView, canvas);
		}

		private void drawPath(MapView mv, Canvas canvas) {
			int x1 = -1, y1 = -1;
			Point point = new Point();
			int size = list.size();
			// sub is only logged.
			double sub = size * 0.40;
			Log.d("minus", size + " - " + sub);
			// Points are projected again on every draw, so the line follows panning and zooming;
			// each point after the first draws a segment from the previous one, so fewer than two
			// points draws nothing.
			for (int i = 0; i < size; i++) {
				mv.getProjection().toPixels(list.get(i), point);
				int x2 = point.x;
				int y2 = point.y;

				if (i > 0) {
					canvas.drawLine(x1, y1, x2, y2, paint);
				}
				x1 = x2;
				y1 = y2;
			}
		}
	}

	class pairingTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			PossibleMatchesFragmentActivity.callPairing();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.d("Map", "Map refresh running");
			// Clearing and re-adding keeps one copy of each saved overlay and rebuilds the match
			// markers on every refresh.
			myMapView.getOverlays().clear();
			Location loc = gps.getLocation();
			if (loc != null) {
				int lat = (int) (loc.getLatitude() * 1E6);
				int lon = (int) (loc.getLongitude() * 1E6);
				GeoPoint point = new GeoPoint(lat, lon);
				OverlayItem overlayItem = new OverlayItem(point, "You Are Here", "");

				Drawable gpsPin = getResources().getDrawable(R.drawable.gps_pin);
				SimpleItemizedOverlay2 itemizedOverlay2 = new SimpleItemizedOverlay2(gpsPin, myMapView);
				itemizedOverlay2.addOverlay(overlayItem);
				mapOverlays.add(itemizedOverlay2);
			}

			// These overlays come from centerLocation, which must have run before this refresh.
			mapOverlays.add(originOverlay);
			mapOverlays.add(destinationOverlay);
			myMapView.getOverlays().add(me);
			myMapView.getOverlays().add(routeOverlay);

			for (i = 0; i < PossibleMatchesFragmentActivity.matchResults.size(); i++) {
				final int lat2 = PossibleMatchesFragmentActivity.matchResults.get(i).getFrom().getLatitudeE6();
				final int lon2 = PossibleMatchesFragmentActivity.matchResults.get(i).getFrom().getLongitudeE6();
				final String name = PossibleMatchesFragmentActivity.matchResults.get(i).getFname() + " "
						+ PossibleMatchesFragmentActivity.matchResults.get(i).getLname();
				final String dateTime = PossibleMatchesFragmentActivity.matchResults.get(i).getArrivalDate() + " "
						+ PossibleMatchesFragmentActivity.matchResults.get(i).getArrivalTime();

				String photo = PossibleMatchesFragmentActivity.matchResults.get(i).getPhoto();
				// Swaps the last five characters for "small", so "pic_large" becomes "pic_small";
				// a photo string shorter than five characters makes substring throw.
				photo = photo.substring(0, photo.length() - 5) + "small";

				// Each marker is added only after its image arrives; the index travels as a string
				// and is parsed back for SimpleItemizedOverlay, and postInvalidate redraws the map
				// with the new marker.
				new FetchImageTask() {
					@Override
					protected void onPostExecute(ArrayList<Object> result) {
						if (result.get(0) != null) {
							Drawable marker3 = new BitmapDrawable(getResources(), (Bitmap) result.get(0));
							SimpleItemizedOverlay itemizedOverlay2 = new SimpleItemizedOverlay(marker3, myMapView,
									Integer.parseInt(result.get(1).toString()));
							GeoPoint point2 = new GeoPoint(lat2, lon2);
							OverlayItem overlayItem2 = new OverlayItem(point2, name, dateTime);
							itemizedOverlay2.addOverlay(overlayItem2);
							mapOverlays.add(itemizedOverlay2);
							myMapView.postInvalidate();
						}
					}
				}.execute(photo, String.valueOf(i));
			}
		}
	}
}
