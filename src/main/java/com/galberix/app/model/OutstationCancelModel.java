/*
 * Cancel response: the shared ResponseMetaOye fields plus a booking status string from JSON key
 * bookingStatus.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class OutstationCancelModel extends ResponseMetaOye {

    @SerializedName("bookingStatus")
    private String bookingStatus;

    public String getBookingStatus() {
        return bookingStatus;
    }
}
