/*
 * Holds one pickup address result together with the JSON key names used to find its parts in a
 * server reply. The object does no parsing of its own: its fields start null and are filled only
 * through the setters.
 */
package sg.elrerio.mobile.model;

public class ApiFindPickupAddress {
	
	/**
	 * These key constants are public and not final, so a change made anywhere is seen by every
	 * reader.
	 */
	public static String	key_status					= "status";
	
	public static String	key_result					= "result";
	
	public static String	key_address					= "address";
	
	public static String	key_addressreference	= "addressreference";
	
	public static String	key_block						= "block";
	
	public static String	key_buildingname		= "buildingname";
	
	public static String	key_postalcode			= "postalcode";
	
	/**
	 * The JSON key is "roadname", while the field is called road. The field is reached through
	 * getRoadname and setRoadname.
	 */
	public static String	key_road						= "roadname";
	
	private String				addressreference;
	private String				block;
	private String				buildingname;
	private String				postalcode;
	private String				road;
	
	public String getAddressreference() {
		return addressreference;
	}
	public void setAddressreference(String addressreference) {
		this.addressreference = addressreference;
	}
	public String getBlock() {
		return block;
	}
	public void setBlock(String block) {
		this.block = block;
	}
	public String getBuildingname() {
		return buildingname;
	}
	public void setBuildingname(String buildingname) {
		this.buildingname = buildingname;
	}
	public String getPostalcode() {
		return postalcode;
	}
	public void setPostalcode(String postalcode) {
		this.postalcode = postalcode;
	}
	public String getRoadname() {
		return road;
	}
	public void setRoadname(String roadname) {
		this.road = roadname;
	}
}
