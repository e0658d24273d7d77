package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Outstation booking confirmation reply: the base status fields plus the id, status and fares
 * (after any coupon) the server gave the booking.
 */
public class OutstationConfirmBookingModel extends ResponseMetaOye {

    @SerializedName("bookingId")
    private String bookingId;

    @SerializedName("bookingStatus")
    private String bookingStatus;

    @SerializedName("totalFare")
    private String totalFare;

    @SerializedName("advanceFare")
    private String advanceFare;

    public String getBookingId() {
        return bookingId;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public String getTotalFare() {
        return totalFare;
    }

    public String getAdvanceFare() {
        return advanceFare;
    }
}
