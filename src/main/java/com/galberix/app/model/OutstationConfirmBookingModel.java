package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Outstation booking confirmation reply: the base status fields plus the id and status the
 * server gave the booking.
 */
public class OutstationConfirmBookingModel extends ResponseMetaOye {

    @SerializedName("bookingId")
    private String bookingId;

    @SerializedName("bookingStatus")
    private String bookingStatus;

    public String getBookingId() {
        return bookingId;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }
}
