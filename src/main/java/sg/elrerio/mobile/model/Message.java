package sg.elrerio.mobile.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	
	private static final String	KEY_MESSAGE	= "message";
	private static final String	KEY_DATE	= "date";
	private static final String	KEY_USER	= "user";
	
	public String				user;
	public String				message;
	public String				date;

	/** 
	 * Creates a message from the given sender and text, stamped with the current date and time.
	 */
	public Message(String who,String what){
	 Date date_now= new Date( );
	 // Formatted in the device's default time zone, for example as "yyyy-MM-dd HH:mm:ss" with a
	 // 24-hour clock.
	 SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //get the current date time
		date= dateformat.format(date_now); //save current date and time.
		user= who; //who is the one sending the message, what is the message
		message= what;
	}

	public Message(JSONObject object) {
		// Keys are read in the order date, user, message. A missing key stops there: earlier
		// fields keep their values and the rest stay null, and nothing is thrown.
		try{
			date = object.getString(KEY_DATE);
			user = object.getString(KEY_USER);
			message = object.getString(KEY_MESSAGE);
		} catch (JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns a JSON array of message objects into a list of messages.
	 */
	
	public static ArrayList<Message> toListOfMessages(JSONArray resultArray){
		ArrayList<Message> messags = new ArrayList<Message>();
		
		// Entries that are not JSON objects are skipped. Always returns a list, which is empty for
		// an empty array.
		for(int x = 0; x < resultArray.length(); x++){
			try {
				JSONObject thisObject = resultArray.getJSONObject(x);
				messags.add(new Message(thisObject));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return messags;
	}
	
}
