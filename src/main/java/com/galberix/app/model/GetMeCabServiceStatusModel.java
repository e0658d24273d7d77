package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * GetMeCab status reply: the base status plus the booking status code and, once a driver is
 * assigned ("BDD"), the driver's name and contact number.
 */
public class GetMeCabServiceStatusModel extends ResponseMetaOye {

    @SerializedName("bookingStatus")
    private String bookingStatus;

    @SerializedName("driverName")
    private String driverName;

    @SerializedName("driverContact")
    private String driverContact;

    public String getBookingStatus() {
        return bookingStatus;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverContact() {
        return driverContact;
    }
}
