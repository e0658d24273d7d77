/*
 * Holds one Jugnoo cab booking's driver, position, cab, ETA and trip status, read by Gson from the
 * JSON keys named in each @SerializedName. Callers read and overwrite it through plain getters and
 * setters. It is Serializable, so it can be passed between Android components.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JugnooCabBookingData implements Serializable {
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

    /**
     * Each field takes the JSON key of its own name, except driverNumber, which is filled from the
     * "driverMobileNo" key.
     */
    @SerializedName("driverName")
    private String driverName;
    /**
     * These are boxed Double rather than double, so a reply without a driver position leaves them
     * null instead of 0.0; callers must check before unboxing.
     */
    @SerializedName("driverLat")
    private Double driverLat;
    @SerializedName("driverLon")
    private Double driverLon;
    @SerializedName("bookingId")
    private String bookingId;
    @SerializedName("eta")
    private String eta;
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

    public Double getDriverLat() {
        return driverLat;
    }

    public Double getDriverLon() {
        return driverLon;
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
