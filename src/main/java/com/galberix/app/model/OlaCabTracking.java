/*
 * Gson model of a tracking reply with crn, booking status and a nested trip_info object whose
 * amount is kept as a string.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class OlaCabTracking extends ResponseMetaOla {

    @SerializedName("crn")
    private String crn;

    /**
     * Here the "booking_status" key maps to bookingStatus, whereas OlaCabBookingData puts that key
     * in tripStatus.
     */
    @SerializedName("booking_status")
    private String bookingStatus;

    @SerializedName("trip_info")
    private TripInfo tripInfo;

    public TripInfo getTripInfo() {
        return tripInfo;
    }

    public void setTripInfo(TripInfo tripInfo) {
        this.tripInfo = tripInfo;
    }

    public String getCrn() {
        return crn;
    }

    public void setCrn(String crn) {
        this.crn = crn;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public class TripInfo {

        /**
         * Kept as raw text and never parsed as a number here; null when trip_info lacks it.
         */
        @SerializedName("amount")
        private String amount;

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }
    }
}
