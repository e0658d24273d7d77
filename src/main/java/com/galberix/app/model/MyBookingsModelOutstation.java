/*
 * Gson model that reads the "myBookings" JSON array into a list of MyBookingOutstation; the getter
 * returns null if the key was absent.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyBookingsModelOutstation extends ResponseMetaOye {

    @SerializedName("myBookings")
    private List<MyBookingOutstation> myBookingOutstationList;

    public List<MyBookingOutstation> getMyBookingOutstationList() {
        return myBookingOutstationList;
    }
}
