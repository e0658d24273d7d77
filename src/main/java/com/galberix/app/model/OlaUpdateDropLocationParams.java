/*
 * Serializable parameter holder whose fields carry no @SerializedName, so Gson uses the names
 * booking_id, drop_lat and drop_lng as they stand. Boxed Doubles stay null until set, and Gson
 * leaves null fields out of its JSON by default.
 */
package com.galberix.app.model;

import java.io.Serializable;

public class OlaUpdateDropLocationParams implements Serializable {

    private String booking_id;

    private Double drop_lat;

    private Double drop_lng;

    public Double getDrop_lat() {
        return drop_lat;
    }

    public void setDrop_lat(Double drop_lat) {
        this.drop_lat = drop_lat;
    }

    public Double getDrop_lng() {
        return drop_lng;
    }

    public void setDrop_lng(Double drop_lng) {
        this.drop_lng = drop_lng;
    }

    public String getBooking_id() {
        return booking_id;
    }

    public void setBooking_id(String booking_id) {
        this.booking_id = booking_id;
    }
}
