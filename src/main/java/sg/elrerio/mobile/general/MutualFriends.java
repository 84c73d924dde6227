/*
 * Reads the "fbId" extra, then asks the Facebook Graph API asynchronously for the mutual friends
 * with that id, requesting only the id and name fields. When the response arrives, the callback
 * copies each friend into two parallel arrays of names and ids and sets a MutualFriendsAdapter
 * built from them on the list; the back button just finishes the activity.
 */
package sg.elrerio.mobile.general;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;

/**
 * Lists the friends the user shares with the match whose Facebook id comes in the "fbId" extra,
 * with their names and pictures.
 */
public class MutualFriends extends Activity {

	ListView list;
	Button back;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which would otherwise throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mutual_friends);
		list = (ListView) findViewById(R.id.list);
		back = (Button) findViewById(R.id.btn_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String fbId = getIntent().getStringExtra("fbId");
		Bundle params = new Bundle();
		params.putString("fields", "id,name");
		// A missing extra makes fbId null, and the path then ends in the text "null".
		Request req = new Request(Session.getActiveSession(), "me/mutualfriends/" + fbId, params, HttpMethod.GET,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						// A response without a graph object, such as an error, leaves the list
						// with no adapter.
						if (response.getGraphObject() == null) {
							return;
						}
						try {
							JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
							String[] names = new String[data.length()];
							String[] ids = new String[data.length()];
							// names[i] and ids[i] belong to the same friend; a friend lacking
							// either field makes getString throw, and the catch then leaves the
							// list without an adapter.
							for (int i = 0; i < data.length(); i++) {
								JSONObject friend = data.getJSONObject(i);
								names[i] = friend.getString("name");
								ids[i] = friend.getString("id");
							}
							list.setAdapter(new MutualFriendsAdapter(MutualFriends.this, names, ids));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		req.executeAsync();
	}
}
