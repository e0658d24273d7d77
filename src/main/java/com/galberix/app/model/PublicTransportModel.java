/*
 * Gson-mapped transport response that adds a route list and a token to the shared status fields of
 * ResponseMetaOye. Each Routes entry carries display text, fare, timing, coupon and surge values
 * as strings, plus nested transit steps and seat options. Some getters put defaults in place of
 * null: distance, duration and departure time become an empty string and surge becomes 1.0, while
 * the other getters return null when a key is missing.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PublicTransportModel extends ResponseMetaOye {

    /**
     * Filled from JSON key route, in the singular; null when that key is absent.
     */
    @SerializedName("route")
    private ArrayList<Routes> routes;

    /**
     * Key tokens maps to a single TokenId object, not to a list.
     */
    @SerializedName("tokens")
    public TokenId token;

    public com.galberix.app.model.TokenId getToken() {
        return token;
    }

    public ArrayList<Routes> getRoutes() {
        return routes;
    }

    public class Routes {

        @SerializedName("displayName")
        public String displayName;

        @SerializedName("currency")
        public String currency;

        @SerializedName(value = "olaShareFareText")
        public String olaShareFareText;

        @SerializedName(value = "olaSharePromotionalText")
        public String olaSharePromotionalText;

        @SerializedName("userDisplayName")
        public String userDisplayName;


        @SerializedName("couponsAvailable")
        public String couponAvailable;

        @SerializedName("coupons")
        public ArrayList<Coupons> couponDesc;

        @SerializedName(value = "cabServicePackage")
        public String cabServicePackage;


        /**
         * Starts at 1.0, but a JSON null overwrites it, so read it through getSurge, which puts
         * 1.0 back.
         */
        @SerializedName(value = "surgeMultiplier")
        public String surge = "1.0";

        @SerializedName(value = "estimateTime")
        public String estimateTime;

        /**
         * Filled from JSON key cardInfoText, not walkTimeInfo; the key must keep that name.
         */
        @SerializedName("cardInfoText")
        private String walkTimeInfo;

        @SerializedName("arrivalTime")
        private String arrivalTime;

        /**
         * Key mode carries the list of transit steps.
         */
        @SerializedName("mode")
        public ArrayList<TransitSteps> transitStep;

        @SerializedName("fare")
        private String fare;

        @SerializedName("routeType")
        private String routeType;

        @SerializedName("departureTime")
        private String departureTime;

        @SerializedName("duration")
        private String duration;

        @SerializedName("distance")
        private String distance;

        @SerializedName(value = "seats")
        public ArrayList<Seats> seats;

        public String getRouteType() {
            return routeType;
        }

        public String getFare() {
            return fare;
        }

        public String getDistance() {
            return getNullCheckedVal(distance);
        }

        public String getDuration() {
            return getNullCheckedVal(duration);
        }

        public String getDepartureTime() {
            return getNullCheckedVal(departureTime);
        }

        public ArrayList<TransitSteps> getTransitStep() {
            return transitStep;
        }

        public String getWalkTimeInfo() {
            return walkTimeInfo;
        }

        public String getArrivalTime() {
            return arrivalTime;
        }


        public String getCouponAvailable() {
            return couponAvailable;
        }

        public ArrayList<Coupons> getCouponDesc() {
            return couponDesc;
        }

        public String getCabServicePackage() {
            return cabServicePackage;
        }

        public String getEstimateTime() {
            return estimateTime;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getCurrency() {
            return currency;
        }


        /**
         * Example: a surgeMultiplier of null yields 1.0, while 1.5 comes back as 1.5.
         */
        public String getSurge() {
            return surge == null ? "1.0" : surge;
        }

        public ArrayList<Seats> getSeats() {
            return seats;
        }

        public String getOlaShareFareText() {
            return olaShareFareText;
        }

        public String getUserDisplayName() {
            return userDisplayName;
        }

        public String getOlaSharePromotionalText() {
            return olaSharePromotionalText;
        }

        /**
         * Maps null to an empty string and passes every other value through, so getDistance,
         * getDuration and getDepartureTime give an empty string rather than null when their key
         * was missing.
         */
        public String getNullCheckedVal(String val) {
            if (val != null) {
                return val;
            }
            return "";
        }
    }
}
