// Stand-in for the Facebook Android SDK 3 (com.facebook): a Graph API answer. When the request
// failed the graph object is null.
package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Response {
	private final GraphUser graphObject;

	Response(final JSONObject json) {
		if (json == null) {
			graphObject = null;
		} else {
			graphObject = new GraphUser() {
				public JSONObject getInnerJSONObject() {
					return json;
				}
			};
		}
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
