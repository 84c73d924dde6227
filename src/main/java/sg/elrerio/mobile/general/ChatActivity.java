/*
 * Chat screen for one ride between the user and a companion. onCreateView wires the send controls
 * and a header with the companion's name, destination and photo, then starts a Timer that calls
 * requestMessages every 5 seconds. Each poll replaces resultMessages with the server's full list,
 * and checkMessages appends only the entries beyond the count already shown before copying that
 * list into currentMessages. Sending posts text to the server and adds nothing locally; a sent
 * message shows up when a later poll returns it. The header's disclosure icon fetches two pictures
 * in sequence and then opens a StatusMapFragment.
 */
package sg.elrerio.mobile.general;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.elrerio.mobile.R;
import sg.elrerio.mobile.model.ConfirmDialog;
import sg.elrerio.mobile.model.CustomizeDialog;
import sg.elrerio.mobile.model.Message;
import sg.elrerio.mobile.model.RideGlobal;
import sg.elrerio.mobile.model.UserInfo;
import sg.elrerio.mobile.network.ElreRioClient;

/**
 * 
 * This Activity shows the chat history and lets users type new
 * messages as well as retrieve new messages from the server.
 *
 *
 */
public class ChatActivity extends Fragment {
			
	/* UI elements */
	private Timer myTimer;
	Button back;
	ListView listView;
	Button send;
	EditText textField;
	ChatAdapter adapter;
	CustomizeDialog customizeDialog;
	TextView name;
	ImageView photo;
	ImageView disclosure;
	TextView destination;
	FragmentManager statusFm;
		
	/* booking and user related variables */
	String rideId;
	String userId = "";
	String companionId = "";
	String companionPhoto = "";
	String pairName = "";
	
	/**
	 * Latest full message list from the server; it is replaced on every successful poll.
	 */
	ArrayList<Message> resultMessages;
	/**
	 * Messages already put into the adapter; their count tells checkMessages where new entries
	 * start.
	 */
	ArrayList<Message> currentMessages;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.activity_chat, container, false);
		
		customizeDialog = new CustomizeDialog(getActivity());
		resultMessages = new ArrayList<Message>();
		currentMessages = new ArrayList<Message>();
				
		// Status.fm is used further down to add the map fragment into R.id.tab_2.
		statusFm = Status.fm;
		
		//set a timer to request new messages every 5 seconds
		myTimer = new Timer();
        // Polls on the UI thread (loopj handlers need a looper), first at once and then every
        // 5000 ms. The back button below cancels it, and so does onDestroyView.
        myTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {   
                getActivity().runOnUiThread(new Runnable() { public void run() { requestMessages(); } });
            }
        }, 0, 5000);
        
		//cancel timer and go back to status activity
        back = (Button)v.findViewById(R.id.bt_cancel);
        back.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				myTimer.cancel();
				// The number of messages shown is stored in RideGlobal before the screen is popped
				// off the back stack.
				RideGlobal.getInstance().setChatCount(currentMessages.size());						
				getFragmentManager().popBackStack();
			}
		});
		
		if(getArguments()!=null){
			userId = getArguments().getString("userId");
			companionId = getArguments().getString("companionId");
			companionPhoto = getArguments().getString("image");
			pairName = getArguments().getString("pairName");
		}
		
		//to allow you to press enter to send message
		textField = (EditText)v.findViewById(R.id.et_message);
		// Any editor action sends the current text and clears the field, and returning true
		// consumes the event.
		textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String message = v.getText().toString();
				sendMessage(message);	
				textField.setText("");
				
				return true;
			}
		});
		
		//send message to server by clicking the button
		send = (Button)v.findViewById(R.id.btn_send);
		send.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				String message = textField.getText().toString();
				sendMessage(message);
				textField.setText("");				
			}
		});
		// rideId identifies the conversation for both polling and sending.
		rideId = getArguments().getString("rideId");
		listView = (ListView)v.findViewById(R.id.in);
		
		//make a header for the listview with the pair's photo,
		//  his/her name and destination
		View header = getActivity().getLayoutInflater().inflate(R.layout.chat_header, null, false);		
		name = (TextView)header.findViewById(R.id.pair_name);
		name.setText(getArguments().getString("pairName"));
		destination = (TextView)header.findViewById(R.id.pair_details);
		destination.setText(getArguments().getString("destination"));
		photo = (ImageView)header.findViewById(R.id.pair_pic);
		// The companion photo loads off the UI thread; when the download or decode fails, the
		// result is null and the ImageView keeps its layout image.
		new FetchImageTask(){
			@Override
			protected void onPostExecute(Bitmap result) {
		
				if (result != null) {
					photo.setImageBitmap(result);

				}
			}
		}.execute(companionPhoto);
		
	    //open the status map with both users' pictures
		disclosure = (ImageView)header.findViewById(R.id.detail_disclosure);
		// Opening the map needs two pictures. The user's small profile picture is fetched first,
		// then the companion's photo URL with "large" replaced by "small". The map fragment is
		// added only after both load; if either returns null, nothing opens.
		disclosure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Fragment mapFragment = new StatusMapFragment();
				// These argument keys (companionId, person1Pic, person2Pic, userId, pairName) are
				// the same keys ActivityHostFragment reads from its arguments.
				final Bundle data = new Bundle();
				data.putString("companionId", companionId);
				String temp = "http://graph.facebook.com/" + UserInfo.getInstance().getFbId() + "/picture?type=small";
				String img = companionPhoto.replace("large", "small");

				new FetchImageTask(){
					@Override
					protected void onPostExecute(Bitmap result) {
				
						if (result != null) {
							data.putParcelable("person1Pic", result);

							new FetchImageTask(){
								@Override
								protected void onPostExecute(Bitmap result) {
							
									if (result != null) {
										data.putParcelable("person2Pic", result);
										data.putString("userId", userId);
										data.putString("pairName",pairName);
										mapFragment.setArguments(data);
										FragmentTransaction ft = statusFm.beginTransaction();
										ft.add(R.id.tab_2, mapFragment, "StatusMapFragment");
										ft.commit();									    
									}
								}
							}.execute(img);
					

						} 
					}
				}.execute(temp);
				
			}
		});	
		// The header is passed as not selectable and is added before setAdapter, since platform
		// versions before 4.4 require headers to be added first.
		listView.addHeaderView(header, null, false);
		adapter = new ChatAdapter(getActivity());		
		listView.setAdapter(adapter);
		
		return v;
	}
	
	//request new messages from server
	private void requestMessages(){

		JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject jsonResponse) {

				// resultCode starts at 0, so a missing or unparsable "result" field falls through
				// to the server-error dialog.
				int resultCode = 0;
				JSONArray jsonArray = null;
			
				try {
					// extract response
					System.out.println(jsonResponse);
					resultCode = jsonResponse.getInt("result");
					jsonArray = jsonResponse.getJSONArray("items");									
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (resultCode == 1) {
															
					//get all current messages
					resultMessages = Message.toListOfMessages(jsonArray);
					// checkMessages compares the new list with currentMessages to decide what to
					// append.
					checkMessages();				   
				} 
				else {
					ConfirmDialog cd = new ConfirmDialog(getActivity(), null);
					cd.setContents("Server Error",
							"Server is not responding, please try again later.");
					cd.cdpositiveButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							cd.dismiss();	
						}
					});
					cd.show();
				}

			}
			
			@Override
			public void onFailure(Throwable error, JSONObject response) {
				customizeDialog.setTitle("Server Error");
				customizeDialog.setMessage("Server is not responding, please try again later.");
				customizeDialog.show();
			}
		};

		// Messages are requested for the current user's FbId and this ride.
		ElreRioClient.chat(UserInfo.getInstance().getFbId(), rideId, jsonHandler);

	}

	//display messages on the listview
	public void checkMessages(){
		if (getActivity() == null) {
			return; // left the chat while this poll was on its way
		}
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Messages with a null user are skipped. A message whose user matches the current
				// user id, ignoring case, is added with false; any other is added with true.
				if((currentMessages.isEmpty()) && (resultMessages.isEmpty() == false)){
					for(int x = 0; x < resultMessages.size(); x++){
						Message message = resultMessages.get(x);
						if(message.user != null){
							if(message.user.equalsIgnoreCase(UserInfo.getInstance().getUserId())){
								adapter.add(message.message, false);
							}else{
								adapter.add(message.message, true);
							}
						}					
					}					
				}
				else if(currentMessages.size() != resultMessages.size()){					
					for(int x = currentMessages.size(); x < resultMessages.size(); x++){
						Message message = resultMessages.get(x);
						if(message.user != null){
							if(message.user.equalsIgnoreCase(UserInfo.getInstance().getUserId())){
								adapter.add(message.message, false);
							}else{
								adapter.add(message.message, true);
							}
						}					
					}											
				}
				currentMessages.clear();
				// The clone is a separate list, so a later poll reassigning resultMessages does
				// not change what counts as shown.
				currentMessages = (ArrayList<Message>) resultMessages.clone();
			}
		});
		
	}

	public void sendMessage(String message) {
		// Empty or whitespace-only text is not sent.
		if (!message.trim().equals("")){				
			JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(JSONObject jsonResponse) {

					int resultCode = 0;

					try {
						// extract response
						System.out.println(jsonResponse);
						resultCode = jsonResponse.getInt("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// On success, only the current time is printed; the list is left for the next
					// poll to update.
					if (resultCode == 1) {
						//service called successfully
						Date dateNow = new Date();
						SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String now = dateformat.format(dateNow);
						System.out.println(now);										
					} else {
						// This default text is shown when the failed response has no "error"
						// field.
						String errorString = "Something went wrong. Please try again.";
						try {
							errorString = jsonResponse.getString("error");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						final ConfirmDialog cd = new ConfirmDialog(getActivity(), null);
						cd.setContents("Request Error", errorString);
						cd.cdpositiveButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								cd.dismiss();
							}
						});
						cd.show();
					}

				}
				
				@Override
				public void onFailure(Throwable error, JSONObject response) {
					
					customizeDialog.setTitle("Server Error");
					customizeDialog.setMessage("Server is not responding, please try again later.");
					customizeDialog.show();
				}
			};

			ElreRioClient.sendMessage(UserInfo.getInstance().getFbId(), rideId, message, jsonHandler);			
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d("ChatActivity","resume");
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.d("ChatActivity","pause");
		
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// left without the back button: the polling started in onCreateView stops here
		myTimer.cancel();
	}
	
	// retrieve a picture from its URL
	private class FetchImageTask extends AsyncTask<String, Integer, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Returns null when the URL is malformed, the download fails or the bytes do not
			// decode; each caller checks for null before using the bitmap.
			Bitmap b = null;
			try {
				InputStream in = (InputStream) new URL(urls[0]).getContent();
				b = BitmapFactory.decodeStream(in);
				in.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}    	    
			return b;
		}
	}
	
}
