/*
 * Wraps one ride-tracking reply: the "ride" object parsed into JugnooRideDetails and a "flag"
 * string, both private and read through getters only.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TrackingJugnooRide implements Serializable {


    @SerializedName("ride")
    private JugnooRideDetails rideDetails;
    @SerializedName("flag")
    private String flag;


    public JugnooRideDetails getRideDetails() {
        return rideDetails;
    }


    public String getFlag() {
        return flag;
    }
}
