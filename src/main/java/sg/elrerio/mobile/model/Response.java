/*
 * Holds a JSON reply's integer result and message, read once in the constructor and afterwards
 * only read back.
 */
package sg.elrerio.mobile.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	
	@Key
	private int result;
	private String message;
	
	private static final String RESULT = "result";
	private static final String MESSAGE = "message";
	
	public Response(JSONObject responseJsonObject) throws JSONException {
		// Absent keys leave the defaults: result 0, message null.
		if (responseJsonObject.has(RESULT)) {
			result = responseJsonObject.getInt(RESULT);
		}
		if (responseJsonObject.has(MESSAGE)) {
			message = responseJsonObject.getString(MESSAGE);
		}
	}
	
	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

}
