/*
 * Pairs a set of JSON key names with a plain holder for one booking's values. Nothing here reads
 * JSON; other code uses the keys to pull values from a reply and passes them in through the
 * setters. Every field is a String that starts null, so the fee, dates, times and ETA are kept
 * exactly as given, with no parsing or checks.
 */
package sg.elrerio.mobile.model;

/** 
 * Booking entity: JSON keys and fields describing a taxi booking.
 */
public class ApiListBook {
    
    public static String  key_address		  = "address";
    
    public static String  key_bookingdate	= "bookingdate";
    
    public static String  key_bookingfee	= "bookingfee";
    
    public static String  key_bookingtime	= "bookingtime";
    
    public static String  key_destination	= "destination";
    
    public static String  key_eta				  = "eta";
    
    public static String  key_jobno			  = "jobno";
    
    public static String  key_pickupdate		= "pickupdate";
    
    public static String  key_pickuplocation = "pickuplocation";
    
    public static String  key_pickuptime	  = "pickuptime";
    
    /**
     * The keys "result", "booking" and "schedule" name parts of a reply. Of these, only schedule
     * has a matching field in this class.
     */
    public static String  key_result			  = "result";
    
    public static String  key_booking			  = "booking";
    
    public static String  key_schedule		  = "schedule";
    
    public static String  key_status			  = "status";
    
    /**
     * This holds the same string as key_status, so both constants name one JSON field. Whether it
     * is read as the booking status or the taxi status depends only on which JSON object the
     * caller reads it from.
     */
    public static String  key_taxi_status   = "status";
    
    public static String  key_taxinumber	  = "taxinumber";
    
    /**
     * No field or accessor in this class uses this key.
     */
    public static String  key_statusProcess = "statusProcess";
    
    /**
     * The field name starts with a capital letter, so setStatus assigns it without this. It is
     * separate from taxiStatus, even though both are looked up with the key "status".
     */
    private String	      Status;
    private String				address;
    private String				bookingdate;
    private String				bookingfee;
    private String				bookingtime;
    private String				destination;
    private String				eta;
    private String				jobno;
    private String				pickupdate;
    private String				pickuplocation;
    private String				pickuptime;
    /**
     * Kept as raw text like every other field; a caller that needs a date, time or number must
     * parse it itself.
     */
    private String				schedule;
    private String	      taxiStatus;
    private String	      taxinumber;
    
    public String getStatus() {
        return Status;
    }
    
    public void setStatus(String status) {
        Status = status;
    }
    
    public String getAddress() {
        return address;
    }
    
    public void setAddress(String address) {
        this.address = address;
    }
    
    public String getBookingdate() {
        return bookingdate;
    }
    
    public void setBookingdate(String bookingdate) {
        this.bookingdate = bookingdate;
    }
    
    public String getBookingfee() {
        return bookingfee;
    }
    
    public void setBookingfee(String bookingfee) {
        this.bookingfee = bookingfee;
    }
    
    public String getBookingtime() {
        return bookingtime;
    }
    
    public void setBookingtime(String bookingtime) {
        this.bookingtime = bookingtime;
    }
    
    public String getDestination() {
        return destination;
    }
    
    public void setDestination(String destination) {
        this.destination = destination;
    }
    
    public String getEta() {
        return eta;
    }
    
    public void setEta(String eta) {
        this.eta = eta;
    }
    
    public String getJobno() {
        return jobno;
    }
    
    public void setJobno(String jobno) {
        this.jobno = jobno;
    }
    
    public String getPickupdate() {
        return pickupdate;
    }
    
    public void setPickupdate(String pickupdate) {
        this.pickupdate = pickupdate;
    }
    
    public String getPickuplocation() {
        return pickuplocation;
    }
    
    public void setPickuplocation(String pickuplocation) {
        this.pickuplocation = pickuplocation;
    }
    
    public String getPickuptime() {
        return pickuptime;
    }
    
    public void setPickuptime(String pickuptime) {
        this.pickuptime = pickuptime;
    }
    
    public String getSchedule() {
        return schedule;
    }
    
    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }
    
    public String getTaxiStatus() {
        return taxiStatus;
    }
    
    public void setTaxiStatus(String taxiStatus) {
        this.taxiStatus = taxiStatus;
    }
    
    public String getTaxinumber() {
        return taxinumber;
    }
    
    public void setTaxinumber(String taxinumber) {
        this.taxinumber = taxinumber;
    }
}
