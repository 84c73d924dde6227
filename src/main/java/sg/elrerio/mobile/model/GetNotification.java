/*
 * Parses a notification reply from the server into a result flag, a message and a list of ride
 * request items. Each item holds its requester, ride id, status and a nested ride info object. The
 * ride info turns "lat,lng" strings into GeoPoints in microdegrees. Parsing runs top-down: the
 * outer constructor builds each item, and each item builds its ride info. Absent keys get
 * defaults, so one missing field does not stop the rest from parsing.
 */
package sg.elrerio.mobile.model;

import com.google.android.maps.GeoPoint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotification {
	
	/**
	 * The nested classes are inner, not static, so an item can only be created with an enclosing
	 * GetNotification instance. Here that happens inside the outer constructor.
	 */
	public class GetNotificationItem {
		public class GetNotificationRideInfo {

			private static final String ARRIVAL = "arrival";
			private static final String DESTINATION_ADDRESS = "dest_add";
			private static final String DESTINATION_COORDINATES = "dest";
			private static final String ORIGIN_ADDRESS = "from_add";
			private static final String ORIGIN_COORDINATES = "from";
			private static final String OWNER_ID = "owner_id";
			private static final String OWNER_NAME = "owner_name";

			private String arrival;
			private String destinationAddress;
			private String originAddress;
			private int ownerId;
			private String ownerName;
			/**
			 * The origin and destination stay null when their keys are absent, so callers must
			 * check before placing them on a map.
			 */
			private GeoPoint destination;
			private GeoPoint origin;

			/**
			 * Coordinates are parsed as "lat,lng" and scaled by 1E6. For example,
			 * "1.3521,103.8198" gives 1352100 and 103819800. The cast to int cuts off any further
			 * decimals toward zero. A string without a comma throws
			 * ArrayIndexOutOfBoundsException, and a value that is not a number throws
			 * NumberFormatException. Neither of these is a JSONException, so both escape past
			 * callers that only catch that.
			 */
			public GetNotificationRideInfo(JSONObject getNotifcationRideInfoJsonObject) throws JSONException {
				this.arrival = getNotifcationRideInfoJsonObject.has(ARRIVAL) ? getNotifcationRideInfoJsonObject.getString(ARRIVAL) : "";
				if (getNotifcationRideInfoJsonObject.has(DESTINATION_COORDINATES)) {
					String destinationCoordinatesString = getNotifcationRideInfoJsonObject.getString(DESTINATION_COORDINATES);
					String[] destinationCoordinates = destinationCoordinatesString.split(",");
					int destinationLatitude = (int) (Double.parseDouble(destinationCoordinates[0]) * 1E6);
					int destinationLongitude = (int) (Double.parseDouble(destinationCoordinates[1]) * 1E6);
					this.destination = new GeoPoint(destinationLatitude, destinationLongitude);
				}
				this.destinationAddress = getNotifcationRideInfoJsonObject.has(DESTINATION_ADDRESS) ? getNotifcationRideInfoJsonObject.getString(DESTINATION_ADDRESS)
						: "";
				if (getNotifcationRideInfoJsonObject.has(ORIGIN_COORDINATES)) {
					String originCoordinatesString = getNotifcationRideInfoJsonObject.getString(ORIGIN_COORDINATES);
					String[] originCoordinates = originCoordinatesString.split(",");
					int originLatitude = (int) (Double.parseDouble(originCoordinates[0]) * 1E6);
					int originLongitude = (int) (Double.parseDouble(originCoordinates[1]) * 1E6);
					this.origin = new GeoPoint(originLatitude, originLongitude);
				}
				this.originAddress = getNotifcationRideInfoJsonObject.has(ORIGIN_ADDRESS) ? getNotifcationRideInfoJsonObject.getString(ORIGIN_ADDRESS) : "";
				this.ownerId = getNotifcationRideInfoJsonObject.has(OWNER_ID) ? getNotifcationRideInfoJsonObject.getInt(OWNER_ID) : 0;
				this.ownerName = getNotifcationRideInfoJsonObject.has(OWNER_NAME) ? getNotifcationRideInfoJsonObject.getString(OWNER_NAME) : "";
			}
			
			public String getArrival() {
				return this.arrival;
			}
			
			public String getDestinationAddress() {
				return this.destinationAddress;
			}
			
			public String getOriginAddress() {
				return this.originAddress;
			}
			
			public String getOwnerName() {
				return this.ownerName;
			}
			
			public GeoPoint getDestination() {
				return this.destination;
			}
			
			public GeoPoint getOrigin() {
				return this.origin;
			}
			
			public int getOwnerId() {
				return this.ownerId;
			}
		}

		private static final String REQUEST_FROM = "request_from";
		private static final String RIDE_ID = "ride_id";
		private static final String RIDE_INFO = "ride_info";
		private static final String RIDE_STATUS = "ride_status";

		/**
		 * The first name is not read from JSON. It stays null until setFirstName is called.
		 */
		private String firstName;
		private int requestorId;
		private int rideId;
		private GetNotificationRideInfo rideInfo;
		private String rideStatus;

		public GetNotificationItem(JSONObject getNotificationItemJsonObject) throws JSONException {
			this.requestorId = getNotificationItemJsonObject.has(REQUEST_FROM) ? getNotificationItemJsonObject.getInt(REQUEST_FROM) : 0;
			this.rideId = getNotificationItemJsonObject.has(RIDE_ID) ? getNotificationItemJsonObject.getInt(RIDE_ID) : 0;
			// When ride_info is absent, an empty object is parsed instead. rideInfo is therefore
			// never null, and all of its fields take their defaults: "" for text, 0 for the owner
			// id and null for the points.
			JSONObject getNotificationRideInfoJsonObject = getNotificationItemJsonObject.has(RIDE_INFO) ? getNotificationItemJsonObject.getJSONObject(RIDE_INFO) : new JSONObject();
			this.rideInfo = new GetNotificationRideInfo(getNotificationRideInfoJsonObject);
			// A missing status is treated as "declined", not as an empty string.
			this.rideStatus = getNotificationItemJsonObject.has(RIDE_STATUS) ? getNotificationItemJsonObject.getString(RIDE_STATUS) : "declined";
		}
		
		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}
		
		public String getFirstName() {
			return this.firstName;
		}
		
		public int getRequestorId() {
			return this.requestorId;
		}
		
		public int getRideId() {
			return this.rideId;
		}
		
		public GetNotificationRideInfo getRideInfo() {
			return this.rideInfo;
		}
		
		public String getRideStatus() {
			return this.rideStatus;
		}
	}

	public static final String ITEMS = "items";
	public static final String MESSAGE = "message";
	public static final String RESULT = "result";

	/**
	 * This list is null when the reply has no "items" key, and empty when that key holds an empty
	 * array. Callers must handle both cases.
	 */
	private ArrayList<GetNotificationItem> items;
	private String message;
	private boolean result;

	public GetNotification(JSONObject getNotificationJsonObject) throws JSONException {
		this.message = getNotificationJsonObject.has(MESSAGE) ? getNotificationJsonObject.getString(MESSAGE) : "";
		final JSONArray getNotificationItemsJsonArray = getNotificationJsonObject.has(ITEMS) ? getNotificationJsonObject.getJSONArray(ITEMS) : null;
		if (getNotificationItemsJsonArray != null) {
			this.items = new ArrayList<GetNotificationItem>();
			for (int i = 0, getNotificationItemsJsonArrayLength = getNotificationItemsJsonArray.length(); i < getNotificationItemsJsonArrayLength; i++) {
				JSONObject getNotificationItemJsonObject = getNotificationItemsJsonArray.getJSONObject(i);
				this.items.add(new GetNotificationItem(getNotificationItemJsonObject));
			}
		}

		// The result is false whenever the key is absent, just as when the server sends false.
		this.result = getNotificationJsonObject.has(RESULT) ? getNotificationJsonObject.getBoolean(RESULT) : false;
	}
	
	public boolean getResult() {
		return this.result;
	}
	
	public String getMessage() {
		return this.message;
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller change this object.
	 */
	public ArrayList<GetNotificationItem> getItems() {
		return this.items;
	}
}
