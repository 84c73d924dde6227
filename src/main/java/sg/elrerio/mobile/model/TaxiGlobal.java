/*
 * Holds one shared set of booking values (msisdn, pickup point, job and taxi numbers, taxiEta,
 * postal code, an int API status and a phone-enabled flag) plus a TaxiAPI reference behind a
 * static instance. initInstance or setInstance must run before getInstance, which otherwise
 * returns null. Every other member is a plain getter or setter on that shared object.
 */
package sg.elrerio.mobile.model;

import java.io.Serializable;

public class TaxiGlobal implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until initInstance or setInstance assigns it; setInstance can also replace an
	 * existing object or clear it with null.
	 */
	private static TaxiGlobal instance;
	private TaxiAPI objTaxiApi;
	private String msisdn;
	private String pickupPoint;
	private String jobNo;
	private String taxiNo;
	private String taxiEta;
	private String postalcode;
	private int taxiApiStatus=0;
	private boolean phoneEnabled;
	
	/**
	 * Starts every String field as "" so getters return empty text, not null, until a setter
	 * passes null.
	 */
	private TaxiGlobal(){
		msisdn="";
		pickupPoint="";
		jobNo="";
		taxiNo="";
		taxiEta="";
		postalcode="";
		taxiApiStatus=0;
		phoneEnabled=false;
		
		
	}
	
	/**
	 * Creates the object only on the first call; later calls keep the existing values.
	 */
	public static void initInstance() {
		if (instance == null)
			instance = new TaxiGlobal();
	}
	
	public static void setInstance(TaxiGlobal global){
		instance=global;
	}
	
	public TaxiAPI getobjTaxiApi(){
		return this.objTaxiApi;
	}
	
	public void setobjTaxiApi(TaxiAPI ta){
		this.objTaxiApi=ta;
	}
	
	public static TaxiGlobal getInstance() {
		return instance;
	}

	public String getJobNo() {
		return jobNo;
	}

	public void setJobNo(String jobNo) {
		this.jobNo = jobNo;
	}

	public String getTaxiNo() {
		return taxiNo;
	}

	public void setTaxiNo(String taxiNo) {
		this.taxiNo = taxiNo;
	}

	public String getTaxiEta() {
		return taxiEta;
	}

	public void setTaxiEta(String taxiEta) {
		this.taxiEta = taxiEta;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getPickupPoint() {
		return pickupPoint;
	}

	public void setPickupPoint(String pickupPoint) {
		this.pickupPoint = pickupPoint;
	}

	public int getTaxiApiStatus() {
		return taxiApiStatus;
	}

	public void setTaxiApiStatus(int taxiApiStatus) {
		this.taxiApiStatus = taxiApiStatus;
	}

	public boolean isPhoneEnabled() {
		return phoneEnabled;
	}

	public void setPhoneEnabled(boolean phoneEnabled) {
		this.phoneEnabled = phoneEnabled;
	}

	public String getPostalcode() {
		return postalcode;
	}

	public void setPostalcode(String postalcode) {
		this.postalcode = postalcode;
	}

}
