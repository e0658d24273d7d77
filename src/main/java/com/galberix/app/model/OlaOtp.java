package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "otp" object of an Ola reply; "start_trip" holds the code the rider gives the driver.
 */
public class OlaOtp implements Serializable {

    @SerializedName("start_trip")
    private StartOlaTrip startOlaTrip;

    public StartOlaTrip getStartOlaTrip() {
        return startOlaTrip;
    }

    public static class StartOlaTrip implements Serializable {

        @SerializedName("value")
        private String value;

        public String getValue() {
            return value;
        }
    }
}
