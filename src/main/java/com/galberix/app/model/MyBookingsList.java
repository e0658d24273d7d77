/*
 * Holds a Gson-parsed reply whose JSON "data" array fills a list of MyBookingData, next to the
 * inherited ResponseMetaOye fields.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class MyBookingsList extends ResponseMetaOye {
    @SerializedName("data")
    public ArrayList<MyBookingData> myBookingsData;

    public ArrayList<MyBookingData> getMyBookingsData() {
        return myBookingsData;
    }
}
