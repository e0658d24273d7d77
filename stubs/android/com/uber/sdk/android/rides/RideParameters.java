// Stand-in for com.uber.sdk.android.rides.RideParameters (Uber rides-android SDK 0.3.x), which no registry
// serves: the product, pickup and dropoff a ride request widget is opened with.
package com.uber.sdk.android.rides;

public class RideParameters {
    private final String productId;
    private final boolean pickupMyLocation;
    private final Double pickupLatitude;
    private final Double pickupLongitude;
    private final String pickupNickname;
    private final String pickupAddress;
    private final Double dropoffLatitude;
    private final Double dropoffLongitude;
    private final String dropoffNickname;
    private final String dropoffAddress;

    private RideParameters(Builder b) {
        productId = b.productId;
        pickupMyLocation = b.pickupMyLocation || b.pickupLatitude == null;
        pickupLatitude = b.pickupLatitude;
        pickupLongitude = b.pickupLongitude;
        pickupNickname = b.pickupNickname;
        pickupAddress = b.pickupAddress;
        dropoffLatitude = b.dropoffLatitude;
        dropoffLongitude = b.dropoffLongitude;
        dropoffNickname = b.dropoffNickname;
        dropoffAddress = b.dropoffAddress;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isPickupMyLocation() {
        return pickupMyLocation;
    }

    public Double getPickupLatitude() {
        return pickupLatitude;
    }

    public Double getPickupLongitude() {
        return pickupLongitude;
    }

    public String getPickupNickname() {
        return pickupNickname;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public Double getDropoffLatitude() {
        return dropoffLatitude;
    }

    public Double getDropoffLongitude() {
        return dropoffLongitude;
    }

    public String getDropoffNickname() {
        return dropoffNickname;
    }

    public String getDropoffAddress() {
        return dropoffAddress;
    }

    public static class Builder {
        private String productId;
        private boolean pickupMyLocation;
        private Double pickupLatitude;
        private Double pickupLongitude;
        private String pickupNickname;
        private String pickupAddress;
        private Double dropoffLatitude;
        private Double dropoffLongitude;
        private String dropoffNickname;
        private String dropoffAddress;

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setPickupToMyLocation() {
            pickupMyLocation = true;
            pickupLatitude = null;
            pickupLongitude = null;
            pickupNickname = null;
            pickupAddress = null;
            return this;
        }

        public Builder setPickupLocation(Double latitude, Double longitude, String nickname, String address) {
            pickupMyLocation = false;
            pickupLatitude = latitude;
            pickupLongitude = longitude;
            pickupNickname = nickname;
            pickupAddress = address;
            return this;
        }

        public Builder setDropoffLocation(Double latitude, Double longitude, String nickname, String address) {
            dropoffLatitude = latitude;
            dropoffLongitude = longitude;
            dropoffNickname = nickname;
            dropoffAddress = address;
            return this;
        }

        public RideParameters build() {
            return new RideParameters(this);
        }
    }
}
