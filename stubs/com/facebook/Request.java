// Stand-in for the Facebook Android SDK 3 (com.facebook): a Graph API request. executeAsync does a
// real HTTP GET of <facebook.graph>/<path>?<params>&access_token=<token> on a background thread and
// hands the Response to the callback on the main thread. Without an open session it fails without
// going to the network.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class Request {
	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	/**
	 * The httpMethod argument is ignored and every request goes out as a GET, whereas the SDK's
	 * Request sends the method it is given.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		}).executeAsync();
	}

	public void executeAsync() {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final Response response = new Response(get());
				main.post(new Runnable() {
					public void run() {
						if (callback != null) {
							callback.onCompleted(response);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * A non-200 answer or any exception gives null here, so the status and error body the SDK
	 * would report are dropped.
	 */
	private JSONObject get() {
		if (session == null || !session.isOpened()) {
			return null;
		}
		try {
			StringBuilder query = new StringBuilder();
			if (parameters != null) {
				for (String key : parameters.keySet()) {
					query.append(URLEncoder.encode(key, "UTF-8")).append('=')
							.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8")).append('&');
				}
			}
			query.append("access_token=").append(URLEncoder.encode(session.getAccessToken(), "UTF-8"));
			String base = System.getProperty("facebook.graph", "https://graph.facebook.com");
			HttpURLConnection conn = (HttpURLConnection) new URL(base + "/" + graphPath + "?" + query).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				return new JSONObject(out.toString("UTF-8"));
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			return null;
		}
	}
}
