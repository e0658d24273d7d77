/*
 * Gson target for a Jugnoo ride's live details: the driver's current coordinates, a status string
 * and an ETA. The status is the only field callers can overwrite.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JugnooRideDetails implements Serializable {

    public double getDriverLat() {
        return driverLat;
    }

    public double getDriverLon() {
        return driverLon;
    }

    /**
     * These are primitive doubles initialised to 0.0, so a reply missing the coordinates reads as
     * 0.0 rather than null.
     */
    @SerializedName("driver_current_latitude")

    private  double driverLat = 0.0;

    @SerializedName("driver_current_longitude")
    private double driverLon = 0.0;

    @SerializedName("status")
    private String status;

    @SerializedName("eta")
    private String eta;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEta() {
        return eta;
    }
}
