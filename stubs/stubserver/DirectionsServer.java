// Stub server standing in for Google's directions API (/maps/api/directions/xml, read by general/Map.getDirections):
// a route computed from the two points, each step and the overview as an encoded polyline.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;

public class DirectionsServer implements HttpHandler {
	static final int STEPS = 4;

	public static void register(HttpServer s) {
		s.createContext("/maps/", new DirectionsServer());
	}

	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/maps/api/directions/xml")) {
			StubServers.send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
			return;
		}
		Map<String, String> q = StubServers.query(ex);
		double[] from = StubServers.latLng(String.valueOf(q.get("origin"))), to = StubServers.latLng(String.valueOf(q.get("destination")));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
		if (from == null || to == null) {
			xml.append(" <status>INVALID_REQUEST</status>\n");
		} else {
			// the route runs along the latitude first, then the longitude, in STEPS legs of equal share
			double[][] points = new double[STEPS + 1][];
			for (int i = 0; i <= STEPS; i++) {
				double t = (double) i / STEPS;
				points[i] = t <= 0.5 ? new double[] { from[0] + (to[0] - from[0]) * 2 * t, from[1] }
						: new double[] { to[0], from[1] + (to[1] - from[1]) * (2 * t - 1) };
			}
			xml.append(" <status>OK</status>\n <route>\n  <summary>Stub route</summary>\n  <leg>\n");
			for (int i = 0; i < STEPS; i++) {
				long metres = Math.round(StubServers.km(points[i], points[i + 1]) * 1000);
				xml.append("   <step>\n    <travel_mode>DRIVING</travel_mode>\n")
						.append("    <start_location><lat>").append(points[i][0]).append("</lat><lng>").append(points[i][1]).append("</lng></start_location>\n")
						.append("    <end_location><lat>").append(points[i + 1][0]).append("</lat><lng>").append(points[i + 1][1]).append("</lng></end_location>\n")
						.append("    <polyline><points>").append(escape(encode(points, i, i + 1))).append("</points></polyline>\n")
						.append("    <distance><value>").append(metres).append("</value><text>").append(metres / 1000.0).append(" km</text></distance>\n")
						.append("   </step>\n");
			}
			xml.append("  </leg>\n  <overview_polyline><points>").append(escape(encode(points, 0, STEPS))).append("</points></overview_polyline>\n </route>\n");
		}
		xml.append("</DirectionsResponse>\n");
		StubServers.send(ex, 200, "application/xml; charset=UTF-8", xml.toString().getBytes("UTF-8"));
	}

	/** The standard polyline encoding of points[first..last]. */
	static String encode(double[][] points, int first, int last) {
		StringBuilder out = new StringBuilder();
		long lat = 0, lng = 0;
		for (int i = first; i <= last; i++) {
			long la = Math.round(points[i][0] * 1e5), ln = Math.round(points[i][1] * 1e5);
			value(out, la - lat);
			value(out, ln - lng);
			lat = la;
			lng = ln;
		}
		return out.toString();
	}

	private static void value(StringBuilder out, long v) {
		v = v < 0 ? ~(v << 1) : v << 1;
		while (v >= 0x20) {
			out.append((char) ((0x20 | (v & 0x1f)) + 63));
			v >>= 5;
		}
		out.append((char) (v + 63));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
