/*
 * Holds a Mega cab booking's driver, cab, ETA and trip status, parsed by Gson from the keys named
 * in each @SerializedName and readable and writable through plain accessors. Unlike
 * JugnooCabBookingData, it carries no driver coordinates. It is Serializable so it can travel
 * between Android components.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MegaCabBookingData implements Serializable {
    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public String getTripStatusMsg() {
        return tripStatusMsg;
    }

    public void setTripStatusMsg(String tripStatusMsg) {
        this.tripStatusMsg = tripStatusMsg;
    }

    public void setEta(String eta) {
        this.eta = eta;
    }

    public void setDriverNumber(String driverNumber) {
        this.driverNumber = driverNumber;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setCabNumber(String cabNumber) {
        this.cabNumber = cabNumber;
    }

    @SerializedName("driverName")
    private String driverName;
    @SerializedName("bookingId")
    private String bookingId;
    @SerializedName("eta")
    private String eta;
    /**
     * Filled from the "driverMobileNo" key; every other annotated field uses a key equal to its
     * own name.
     */
    @SerializedName("driverMobileNo")
    private String driverNumber;
    @SerializedName("cabNumber")
    private String cabNumber;
    @SerializedName("tripStatus")
    private String tripStatus;
    @SerializedName("tripStatusMsg")
    private String tripStatusMsg;

    private String cabService;

    public String getDriverName() {
        return driverName;
    }

    public String getBookingId() {
        return bookingId;
    }

    public String getEta() {
        return eta;
    }

    public String getDriverNumber() {
        return driverNumber;
    }

    public String getCabNumber() {
        return cabNumber;
    }

    public void setCabService(String cabService) {
        this.cabService = cabService;
    }

    public String getCabService() {
        return cabService;
    }
}
