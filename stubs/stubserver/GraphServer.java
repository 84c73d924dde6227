// Stub server standing in for Facebook's Graph API (reached by the Facebook SDK stand-in, by picture
// downloads of graph.facebook.com/<id>/picture through the http proxy setting, and at the picture addresses
// the carpool stub hands out: photos and place icons): /me, /me/mutualfriends/<id> and /<id>/picture, from
// the seed users of stubs/data/graph_users.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer implements HttpHandler {
	private final JSONArray users = StubServers.data("graph_users.json");

	public static void register(HttpServer s) {
		s.createContext("/", new GraphServer());
	}

	public void handle(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		Map<String, String> q = StubServers.query(ex);
		try {
			if (path.length == 2 && path[1].equals("picture")) {
				int size = "large".equals(q.get("type")) ? 200 : 50;
				BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
				int rgb = new Color(path[0].hashCode() | 0x404040).getRGB();
				for (int y = 0; y < size; y++)
					for (int x = 0; x < size; x++)
						img.setRGB(x, y, rgb);
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img, "png", png);
				StubServers.send(ex, 200, "image/png", png.toByteArray());
				return;
			}
			boolean mutualFriends = path.length == 3 && path[1].equals("mutualfriends");
			if (!path[0].equals("me") || path.length != 1 && !mutualFriends) {
				StubServers.send(ex, 404, error("Unknown path " + ex.getRequestURI().getPath(), "GraphMethodException", 100));
				return;
			}
			JSONObject me = null;
			for (int i = 0; i < users.length(); i++)
				if (users.getJSONObject(i).getString("token").equals(q.get("access_token")))
					me = users.getJSONObject(i);
			if (me == null) {
				StubServers.send(ex, 400, error("Invalid OAuth access token.", "OAuthException", 190));
				return;
			}
			if (path.length == 1) {
				StubServers.send(ex, 200, new JSONObject().put("id", me.getString("id")).put("name", name(me)).put("first_name", me.getString("first_name"))
						.put("last_name", me.getString("last_name")).put("email", me.getString("email")).put("birthday", me.getString("birthday")));
				return;
			}
			JSONArray mutual = new JSONArray();
			JSONObject other = user(path[2]);
			JSONArray mine = me.getJSONArray("friends");
			for (int i = 0; other != null && i < mine.length(); i++) {
				JSONObject friend = user(mine.getString(i));
				if (friend != null && contains(other.getJSONArray("friends"), mine.getString(i)))
					mutual.put(new JSONObject().put("id", friend.getString("id")).put("name", name(friend)));
			}
			StubServers.send(ex, 200, new JSONObject().put("data", mutual));
		} catch (JSONException e) {
			StubServers.send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	private JSONObject user(String id) throws JSONException {
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("id").equals(id))
				return users.getJSONObject(i);
		return null;
	}

	private static boolean contains(JSONArray ids, String id) throws JSONException {
		for (int i = 0; i < ids.length(); i++)
			if (ids.getString(i).equals(id))
				return true;
		return false;
	}

	private static String name(JSONObject u) throws JSONException {
		return u.getString("first_name") + " " + u.getString("last_name");
	}

	private static JSONObject error(String message, String type, int code) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
	}
}
