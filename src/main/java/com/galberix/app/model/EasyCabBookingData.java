/*
 * Gson target for a booking status payload: the JSON keys fill private string fields, and after
 * parsing only bookingId can be changed, through its setter.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EasyCabBookingData implements Serializable {

	@SerializedName("bookingId")
	private String bookingId;
	@SerializedName("eta")
	private String eta;
	@SerializedName("driverName")
	private String driverName;
	/**
	 * Filled from the JSON key driverMobileNo, so getDriverNumber returns that value.
	 */
	@SerializedName("driverMobileNo")
	private String driverNumber;
	@SerializedName("callId")
	private String callId;
	@SerializedName("cabNumber")
	private String cabNumber;
	/**
	 * The status listener in the service class compares this against the one-letter codes B, P, C
	 * and S.
	 */
	@SerializedName("tripStatus")
	private String tripStatus;
	@SerializedName("tripStatusMsg")
	private String tripStatusMsg;

	public void setBookingId(String bookingId) {
		this.bookingId = bookingId;
	}

	public String getBookingId() {
		return bookingId;
	}

	public String getEta() {
		return eta;
	}

	public String getCallId() {
		return callId;
	}

	public String getDriverNumber() {
		return driverNumber;
	}

	public String getCabNumber() {
		return cabNumber;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getTripStatus() {
		return tripStatus;
	}

	public String getTripStatusMsg() {
		return tripStatusMsg;
	}

}
