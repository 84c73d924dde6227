// Stub server standing in for the carpool service the app calls through ElreRioClient and NetworkUtil
// (/mobile/..., /chat, /coordinate.php): users, rides, matching, pair requests, chat, ratings, taxi status,
// coordinates and place look-ups over stubs/data/places.json, all kept in memory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles each request under the instance lock: answer drops one trailing slash from the path and
 * dispatches on it, fail records the HTTP status that handle reads before sending, and a
 * JSONException becomes a 500 body holding the exception text. A user's open ride is the latest
 * open ride they own. Adding a ride closes that user's earlier unpaired open ride, and closing any
 * ride declines pending requests to or from it. Accepting a request links both rides, takes one
 * credit from each owner, gives both one shared chat array and declines other pending requests
 * touching either ride.
 */
public class CarpoolServer implements HttpHandler {
	static final int START_CREDITS = 5;
	static final double PLACE_REACH_KM = 2, MATCH_REACH_KM = 3;

	static class User {
		int id, ageRange, gender, wallet = START_CREDITS, taxiStatus;
		String fbId, fname, lname, email, bday, devtoken = "", profession = "", interest = "";
		List<Double> ratings = new ArrayList<Double>();
		User lastCompanion;
	}

	static class Ride {
		int id;
		User owner;
		String start, startAdd, dest, destAdd, dt;
		boolean open = true;
		Ride pair;
		JSONArray chat;
	}

	static class Request {
		Ride from, to;
		String status = "pending";
	}

	private final List<User> users = new ArrayList<User>();
	private final List<Ride> rides = new ArrayList<Ride>();
	private final List<Request> requests = new ArrayList<Request>();
	private final Map<String, double[]> coordinates = new HashMap<String, double[]>();
	private final JSONArray places = StubServers.data("places.json");
	private int httpStatus;

	public static void register(HttpServer s) {
		CarpoolServer c = new CarpoolServer();
		s.createContext("/mobile", c);
		s.createContext("/chat", c);
		s.createContext("/coordinate.php", c);
	}

	public void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServers.query(ex);
		Object out;
		int code;
		synchronized (this) {
			httpStatus = 200;
			try {
				out = answer(ex.getRequestURI().getPath(), q);
			} catch (JSONException e) {
				httpStatus = 500;
				out = "{\"result\":0,\"error\":" + JSONObject.quote(e.toString()) + "}";
			}
			code = httpStatus;
		}
		StubServers.send(ex, code, out);
	}

	private JSONObject answer(String path, Map<String, String> q) throws JSONException {
		User u = byFb(q.get("fb_id"));
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		if (p.equals("/mobile"))
			return u == null ? fail(404, "result", false, "User not found") : account(u, q.get("devtoken"));
		if (p.equals("/mobile/adduser"))
			return addUser(u, q);
		if (p.equals("/mobile/userprofile"))
			return userProfile(q.get("user_id"));
		if (p.equals("/mobile/geolocator"))
			return geolocator(q.get("lat_lng"));
		if (p.equals("/mobile/geosearch"))
			return geosearch(q.get("lat_lng"), value(q, "keyword", ""));
		if (p.equals("/coordinate.php"))
			return coordinate(q.get("content"));
		if (p.equals("/chat") || p.equals("/chat/send_message"))
			return chat(u, q.get("ride_id"), p.endsWith("send_message") ? q.get("message") : null);
		if (!p.startsWith("/mobile/"))
			return fail(404, "result", 0, "Unknown path " + path);
		String op = p.substring(8);
		if (u == null)
			return op.matches("pairing|ridelist|getnotification") ? fail(200, "result", false, "User not found")
					: fail(op.equals("editprofile") ? 404 : 200, "result", 0, "User not found");
		if (op.equals("editprofile"))
			return editProfile(u, q);
		if (op.equals("addride"))
			return addRide(u, q);
		if (op.equals("cancelride"))
			return cancelRide(u);
		if (op.equals("pairing"))
			return pairing(u, q);
		if (op.equals("requestpair"))
			return requestPair(u, q.get("pair_id"), q.get("ride_id"));
		if (op.equals("cancelrequestpair"))
			return cancelRequestPair(u);
		if (op.equals("acceptpair") || op.equals("cancelpair"))
			return answerRequest(u, q.get("pair_id"), q.get("ride_id"), op.equals("acceptpair"));
		if (op.equals("getnotification"))
			return notification(u);
		if (op.equals("ridelist"))
			return rideList(u);
		if (op.equals("finishRide"))
			return finishRide(u, q.get("ride_id"));
		if (op.equals("addRating"))
			return addRating(u, q);
		if (op.equals("addTaxiStatus") || op.equals("deleteTaxiStatus")) {
			u.taxiStatus = op.equals("addTaxiStatus") ? toInt(q.get("taxi_status"), 0) : 0;
			return new JSONObject().put("result", 1);
		}
		return fail(404, "result", 0, "Unknown path " + path);
	}

	private JSONObject fail(int code, String key, Object value, String error) throws JSONException {
		httpStatus = code;
		return new JSONObject().put(key, value).put("error", error);
	}

	// ---- users

	private User byFb(String fbId) {
		for (User u : users)
			if (u.fbId.equals(fbId))
				return u;
		return null;
	}

	private JSONObject info(User u) throws JSONException {
		return new JSONObject().put("id", String.valueOf(u.id)).put("fname", u.fname).put("lname", u.lname)
				.put("age_range", u.ageRange).put("gender", u.gender).put("profession", u.profession).put("wallet", u.wallet);
	}

	private JSONObject account(User u, String devtoken) throws JSONException {
		if (devtoken != null)
			u.devtoken = devtoken;
		return new JSONObject().put("result", true).put("info", info(u));
	}

	private JSONObject addUser(User u, Map<String, String> q) throws JSONException {
		String fbId = q.get("fb_id");
		if (fbId == null || fbId.trim().length() == 0)
			return fail(400, "result", false, "fb_id is required");
		if (u == null) {
			u = new User();
			u.id = users.size() + 1;
			u.fbId = fbId;
			users.add(u);
		}
		u.fname = value(q, "fname", u.fname);
		u.lname = value(q, "lname", u.lname);
		u.email = value(q, "email", u.email);
		u.bday = value(q, "bday", u.bday);
		return account(u, null);
	}

	private JSONObject userProfile(String userId) throws JSONException {
		for (User u : users)
			if (String.valueOf(u.id).equals(userId))
				return new JSONObject().put("item", new JSONObject().put("info", info(u).put("interest", u.interest)));
		return fail(404, "result", 0, "User not found");
	}

	private JSONObject editProfile(User u, Map<String, String> q) throws JSONException {
		String name = q.get("name");
		if (name != null) {
			String[] n = name.split(",", 2);
			u.fname = n[0];
			u.lname = n.length > 1 ? n[1] : "";
		}
		u.profession = value(q, "prof", u.profession);
		u.interest = value(q, "int", u.interest);
		u.ageRange = toInt(q.get("age_range"), u.ageRange);
		u.gender = toInt(q.get("gender"), u.gender);
		return new JSONObject().put("result", 1);
	}

	private double rating(User u) {
		double sum = 0;
		for (double r : u.ratings)
			sum += r;
		return u.ratings.isEmpty() ? 0 : Math.round(sum / u.ratings.size() * 10) / 10.0;
	}

	/** A picture of the Graph stub that these stub servers run, so every loader reaches it. */
	private static String photo(String id, String type) {
		return System.getProperty("stubs.started") + "/" + id + "/picture?type=" + type;
	}

	// ---- places

	private List<JSONObject> placesByDistance(final double[] at) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < places.length(); i++)
			list.add(places.getJSONObject(i));
		Collections.sort(list, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(km(at, a), km(at, b));
			}
		});
		return list;
	}

	private static double km(double[] at, JSONObject place) {
		return StubServers.km(at, new double[] { place.optDouble("lat"), place.optDouble("lng") });
	}

	private JSONObject geolocator(String latLng) throws JSONException {
		double[] at = StubServers.latLng(String.valueOf(latLng));
		if (at != null) {
			JSONObject p = placesByDistance(at).get(0);
			if (km(at, p) <= PLACE_REACH_KM)
				return new JSONObject().put("result", 1).put("data", new JSONObject().put("formatted_address", p.getString("address"))
						.put("lat", String.valueOf(p.getDouble("lat"))).put("lng", String.valueOf(p.getDouble("lng"))).put("type", p.getString("type")));
		}
		return new JSONObject().put("result", 0);
	}

	private JSONObject geosearch(String latLng, String keyword) throws JSONException {
		double[] at = StubServers.latLng(String.valueOf(latLng));
		if (at == null)
			return new JSONObject().put("resultResponse", 0).put("error", "Invalid location.");
		JSONArray result = new JSONArray();
		for (JSONObject p : placesByDistance(at)) {
			String text = (p.getString("name") + " " + p.getString("address") + " " + p.getString("type").replace('_', ' ')).toLowerCase(Locale.ENGLISH);
			boolean all = true;
			for (String word : keyword.toLowerCase(Locale.ENGLISH).trim().split("\\s+"))
				all &= text.contains(word);
			if (all)
				result.put(new JSONObject().put("name", p.getString("name")).put("vicinity", p.getString("address")).put("icon", photo(p.getString("type"), "small"))
						.put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")))));
		}
		return new JSONObject().put("resultResponse", 1).put("result", result);
	}

	// ---- rides

	private Ride openRide(User u) {
		for (int i = rides.size() - 1; i >= 0; i--)
			if (rides.get(i).owner == u && rides.get(i).open)
				return rides.get(i);
		return null;
	}

	private Ride rideById(String id) {
		for (Ride r : rides)
			if (String.valueOf(r.id).equals(id))
				return r;
		return null;
	}

	/** Closes a ride; pending requests to or from it are declined. */
	private void close(Ride r) {
		r.open = false;
		for (Request req : requests)
			if ((req.from == r || req.to == r) && req.status.equals("pending"))
				req.status = "declined";
	}

	private JSONObject addRide(User u, Map<String, String> q) throws JSONException {
		Ride mine = openRide(u);
		if (StubServers.latLng(String.valueOf(q.get("start"))) == null || StubServers.latLng(String.valueOf(q.get("dest"))) == null)
			return new JSONObject().put("result", 0).put("message", "Start and destination are required.");
		if (u.wallet < 1 || mine != null && mine.pair != null)
			return new JSONObject().put("result", 0).put("message", u.wallet < 1 ? "Insufficient Fund" : "Already paired");
		if (mine != null)
			close(mine);
		Ride r = new Ride();
		r.id = rides.size() + 1;
		r.owner = u;
		r.start = q.get("start");
		r.dest = q.get("dest");
		r.startAdd = value(q, "start_add", "");
		r.destAdd = value(q, "dest_add", "");
		r.dt = value(q, "dt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		rides.add(r);
		return new JSONObject().put("result", 1);
	}

	private JSONObject cancelRide(User u) throws JSONException {
		Ride mine = openRide(u);
		if (mine == null || mine.pair != null)
			return new JSONObject().put("result", 0);
		close(mine);
		return new JSONObject().put("result", 1);
	}

	private JSONObject pairing(User u, Map<String, String> q) throws JSONException {
		Ride mine = openRide(u);
		final double[] start = StubServers.latLng(value(q, "start", mine == null ? "" : mine.start));
		final double[] dest = StubServers.latLng(value(q, "dest", mine == null ? "" : mine.dest));
		List<Ride> found = new ArrayList<Ride>();
		for (Ride r : rides)
			if (start != null && dest != null && r.open && r.pair == null && r.owner != u
					&& StubServers.km(start, StubServers.latLng(r.start)) <= MATCH_REACH_KM && StubServers.km(dest, StubServers.latLng(r.dest)) <= MATCH_REACH_KM)
				found.add(r);
		Collections.sort(found, new Comparator<Ride>() {
			public int compare(Ride a, Ride b) {
				return Double.compare(off(a), off(b));
			}

			double off(Ride r) {
				return StubServers.km(start, StubServers.latLng(r.start)) + StubServers.km(dest, StubServers.latLng(r.dest));
			}
		});
		JSONArray items = new JSONArray();
		for (Ride r : found) {
			String[] dt = r.dt.split(" ", 2);
			items.put(new JSONObject().put("ride_id", String.valueOf(r.id)).put("user_id", String.valueOf(r.owner.id)).put("pair_Id", "")
					.put("fb_id", r.owner.fbId).put("fname", r.owner.fname).put("lname", r.owner.lname).put("from_address", r.startAdd)
					.put("dest_address", r.destAdd).put("age_range", r.owner.ageRange).put("profession", r.owner.profession)
					// as the list reads it: "0" male, "1" female, "null" not specified (profile codes 1, 2, 0)
					.put("gender", r.owner.gender == 0 ? "null" : String.valueOf(r.owner.gender - 1))
					.put("arrival_time", new JSONObject().put("arrival", new JSONObject().put("date", dt[0]).put("time", dt.length > 1 ? dt[1] : "")))
					.put("rating", rating(r.owner)).put("photo", photo(r.owner.fbId, "large")).put("taxi_status", r.owner.taxiStatus).put("from", r.start).put("dest", r.dest));
		}
		JSONArray incoming = new JSONArray();
		for (Request req : requests)
			if (mine != null && req.to == mine && req.status.equals("pending"))
				incoming.put(new JSONObject().put("pair_id", String.valueOf(req.from.owner.id)).put("ride_id", String.valueOf(req.from.id))
						.put("name", req.from.owner.fname + " " + req.from.owner.lname));
		return new JSONObject().put("result", true).put("items", items)
				.put("notifications", new JSONObject().put("result", incoming.length() > 0).put("message", incoming));
	}

	private Request lastRequestFrom(User u) {
		for (int i = requests.size() - 1; i >= 0; i--)
			if (requests.get(i).from.owner == u)
				return requests.get(i);
		return null;
	}

	private JSONObject requestPair(User u, String pairId, String rideId) throws JSONException {
		Ride mine = openRide(u), target = rideById(rideId);
		if (mine == null || mine.pair != null || target == null || !target.open || target.pair != null || target.owner == u
				|| !String.valueOf(target.owner.id).equals(pairId))
			return new JSONObject().put("status", 0);
		Request earlier = lastRequestFrom(u);
		if (earlier != null && earlier.status.equals("pending"))
			requests.remove(earlier);
		Request req = new Request();
		req.from = mine;
		req.to = target;
		requests.add(req);
		return new JSONObject().put("status", 1);
	}

	private JSONObject cancelRequestPair(User u) throws JSONException {
		Request req = lastRequestFrom(u);
		if (req == null)
			return new JSONObject().put("result", 0).put("message", "No Request");
		if (req.status.equals("accepted"))
			return new JSONObject().put("result", 1).put("message", "Already Paired");
		requests.remove(req);
		return new JSONObject().put("result", 1).put("message", "Request Deleted");
	}

	/** acceptpair / cancelpair: the ride owner answers a pending request of the user pair_id. */
	private JSONObject answerRequest(User u, String pairId, String rideId, boolean accept) throws JSONException {
		Ride mine = openRide(u);
		for (Request req : requests)
			if (mine != null && req.to == mine && req.status.equals("pending") && String.valueOf(req.from.owner.id).equals(pairId)
					&& (rideId == null || rideId.equals(String.valueOf(req.from.id)) || rideId.equals(String.valueOf(mine.id)))) {
				if (!accept) {
					req.status = "declined";
					return new JSONObject().put("result", 1);
				}
				if (mine.pair != null || req.from.pair != null || u.wallet < 1 || req.from.owner.wallet < 1)
					return new JSONObject().put("result", 0).put("message", mine.pair != null || req.from.pair != null ? "Already Paired" : "Insufficient Fund");
				mine.pair = req.from;
				req.from.pair = mine;
				mine.chat = req.from.chat = new JSONArray();
				u.wallet--;
				req.from.owner.wallet--;
				u.lastCompanion = req.from.owner;
				req.from.owner.lastCompanion = u;
				req.status = "accepted";
				for (Request other : requests)
					if (other.status.equals("pending") && (other.from == mine || other.to == mine || other.from == req.from || other.to == req.from))
						other.status = "declined";
				return new JSONObject().put("result", 1);
			}
		return new JSONObject().put("result", 0).put("message", "Request not found");
	}

	private JSONObject notification(User u) throws JSONException {
		JSONArray items = new JSONArray();
		Request req = lastRequestFrom(u);
		if (req != null)
			items.put(new JSONObject().put("request_from", req.from.owner.id).put("ride_id", req.to.id).put("ride_status", req.status)
					.put("ride_info", new JSONObject().put("arrival", req.to.dt).put("dest", req.to.dest).put("dest_add", req.to.destAdd)
							.put("from", req.to.start).put("from_add", req.to.startAdd).put("owner_id", req.to.owner.id)
							.put("owner_name", req.to.owner.fname + " " + req.to.owner.lname)));
		return new JSONObject().put("result", true).put("items", items);
	}

	private JSONObject rideList(User u) throws JSONException {
		Ride mine = openRide(u);
		JSONObject userRide = new JSONObject().put("rides", mine == null ? 0 : 1);
		if (mine != null)
			userRide.put("arrival", mine.dt).put("from", mine.start).put("dest", mine.dest).put("from_address", mine.startAdd).put("dest_address", mine.destAdd);
		JSONObject paired = new JSONObject().put("rides", mine != null && mine.pair != null ? 1 : 0);
		if (mine != null && mine.pair != null) {
			Ride other = mine.pair;
			String arrival;
			try {
				arrival = new SimpleDateFormat("MMMM dd, yyyy hh:mm a", Locale.ENGLISH).format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(other.dt));
			} catch (java.text.ParseException e) {
				arrival = other.dt;
			}
			paired.put("companion", new JSONObject()
					.put("companion_info", new JSONObject().put("pair_id", String.valueOf(other.owner.id)).put("name", other.owner.fname + " " + other.owner.lname)
							.put("rating", String.valueOf(rating(other.owner))).put("photo", photo(other.owner.fbId, "large")).put("ride_owner", String.valueOf(u.id)))
					.put("ride_info", new JSONObject().put("ride_id", String.valueOf(other.id)).put("arrival", arrival).put("from", other.start)
							.put("dest", other.dest).put("dest_address", other.destAdd)));
		}
		return new JSONObject().put("result", true).put("Current Ride", new JSONArray().put(new JSONObject().put("User_Ride", userRide)))
				.put("Paired Ride", new JSONArray().put(paired));
	}

	private JSONObject finishRide(User u, String rideId) throws JSONException {
		Ride mine = openRide(u);
		if (mine == null || mine.pair == null || !(String.valueOf(mine.id).equals(rideId) || String.valueOf(mine.pair.id).equals(rideId)))
			return new JSONObject().put("result", 0).put("message", "No paired ride to finish.");
		close(mine);
		return new JSONObject().put("result", 1).put("message", "Your ride with " + mine.pair.owner.fname + " is completed.");
	}

	private JSONObject addRating(User u, Map<String, String> q) throws JSONException {
		User c = u.lastCompanion;
		double r;
		try {
			r = Double.parseDouble(value(q, "rating", "").replace(',', '.'));
		} catch (NumberFormatException e) {
			return new JSONObject().put("result", 0).put("message", "Invalid rating.");
		}
		if (c == null || !String.valueOf(u.id).equals(q.get("user_id")))
			return new JSONObject().put("result", 0).put("message", "No companion to rate.");
		c.ratings.add(r);
		u.lastCompanion = null;
		return new JSONObject().put("result", 1).put("message", "Thank you for rating " + c.fname + ".");
	}

	// ---- chat and coordinates

	private JSONObject chat(User u, String rideId, String message) throws JSONException {
		Ride r = rideById(rideId);
		if (u == null || r == null || r.pair == null || (r.owner != u && r.pair.owner != u))
			return new JSONObject().put("result", 0).put("error", rideId == null || rideId.trim().length() == 0 ? "Ride id is missing." : "No paired ride " + rideId + ".");
		if (message != null) {
			if (message.trim().length() == 0)
				return new JSONObject().put("result", 0).put("error", "Message is empty.");
			r.chat.put(new JSONObject().put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("user", String.valueOf(u.id)).put("message", message));
		}
		return new JSONObject().put("result", 1).put("items", r.chat);
	}

	private JSONObject coordinate(String content) throws JSONException {
		String[] c = String.valueOf(content).split(",", 2);
		if (c.length == 2) {
			double[] at = StubServers.latLng(c[1]);
			if (at == null)
				return new JSONObject().put("result", 0);
			coordinates.put(c[0], at);
			return new JSONObject().put("result", 1);
		}
		double[] at = coordinates.get(c[0]);
		return at == null ? new JSONObject().put("result", 0) : new JSONObject().put("lat", at[0]).put("lon", at[1]);
	}

	private static String value(Map<String, String> q, String key, String otherwise) {
		return q.containsKey(key) ? q.get(key) : otherwise;
	}

	private static int toInt(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}
}
