package com.galberix.app.model;

import java.io.Serializable;

/**
 * Body of an Ola share-ride booking request: the booking fields plus the seat count and the retry
 * flag. Unset boxed values stay null, so Gson leaves them out.
 */
public class OlaBookingShareParams implements Serializable {

    private Double pickup_lat;

    private Double pickup_lng;

    private Double drop_lat;

    private Double drop_lng;

    private String category;

    private String pickup_mode;

    private String coupon_code;

    private Integer seats;

    private Boolean retry;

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

    public void setCoupon_code(String coupon_code) {
        this.coupon_code = coupon_code;
    }

    public void setSeats(Integer seats) {
        this.seats = seats;
    }

    public void setRetry(Boolean retry) {
        this.retry = retry;
    }
}
