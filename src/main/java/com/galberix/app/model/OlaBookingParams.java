package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of an Ola booking request. Boxed Doubles and Strings stay null when unset, so Gson leaves
 * them out (a booking without drop coordinates has no destination).
 */
public class OlaBookingParams implements Serializable {

    private Double pickup_lat;

    private Double pickup_lng;

    private Double drop_lat;

    private Double drop_lng;

    private String category;

    private String pickup_mode;

    @SerializedName("payment_instrument")
    private String paymentInstrument;

    private String coupon_code;

    public void setPickup_lat(Double pickup_lat) {
        this.pickup_lat = pickup_lat;
    }

    public void setPickup_lng(Double pickup_lng) {
        this.pickup_lng = pickup_lng;
    }

    public void setDrop_lat(Double drop_lat) {
        this.drop_lat = drop_lat;
    }

    public void setDrop_lng(Double drop_lng) {
        this.drop_lng = drop_lng;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPickup_mode(String pickup_mode) {
        this.pickup_mode = pickup_mode;
    }

    public void setPaymentInstrument(String paymentInstrument) {
        this.paymentInstrument = paymentInstrument;
    }

    public void setCoupon_code(String coupon_code) {
        this.coupon_code = coupon_code;
    }
}
