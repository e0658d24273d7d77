/*
 * Holds one ride-tracking reply on top of the fields of ResponseMetaOla: an Eta duration, the
 * driver's coordinates, rating and image URL, an OlaOtp and a booking-status string, all read
 * through getters only.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class TrackingOlaRide extends ResponseMetaOla {
    @SerializedName("duration")
    private Eta duration;
    /**
     * When the key is absent this stays 0.0, as do driverLon and driverRating, so callers get 0.0
     * rather than null for a missing value.
     */
    @SerializedName("driver_lat")
    private double driverLat=0.0;
    @SerializedName("driver_lng")
    private double driverLon=0.0;
    @SerializedName("otp")
    private OlaOtp otp;
    @SerializedName("driver_image_url")
    private String driverImageUrl;
    @SerializedName("driver_rating")
    private double driverRating;
    @SerializedName("booking_status")
    private String bookingStatus;

    public Eta getDuration() {
        return duration;
    }

    public OlaOtp getOtp() {
        return otp;
    }

    public String getDriverImageUrl() {
        return driverImageUrl;
    }

    public double getDriverRating() {
        return driverRating;
    }

    public double getDriverLat() {
        return driverLat;
    }

    public double getDriverLon() {
        return driverLon;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }
}
