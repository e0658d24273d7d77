/*
 * Holds the parsed reply of a cab-listing request, mapped from JSON by Gson through the
 * @SerializedName keys. The top level carries city-wide values: the city name, a TokenId,
 * per-provider message strings, "N"-defaulted flag strings, an int booking switch and a driving
 * distance, alongside the status fields inherited from ResponseMetaOye. Its data list holds one
 * CabsData per offered service. Each CabsData in turn lists CabDetail entries with their own
 * coordinates, estimate time and fare. Nearly every value, including fares, rates and coordinates,
 * stays a string, so callers parse numbers themselves.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TaxiListResponse extends ResponseMetaOye {

    @SerializedName("city")
    public String cityName;
    /**
     * The plural key "tokens" fills this TokenId object, while the separate singular key "token"
     * below fills the plain string uberToken, so a change to either key in the payload affects a
     * different field.
     */
    @SerializedName("tokens")
    public TokenId token;
    @SerializedName("data")
    public ArrayList<CabsData> data;
    @SerializedName("msgOla")
    public String msgOla;
    @SerializedName("msgUber")
    public String msgUber;
    /**
     * Starts as "N", and a "showMessageDialog" key in the JSON replaces it. The same pattern holds
     * for the fallback flags below.
     */
    @SerializedName("showMessageDialog")
    public String showMessageDialog = "N";
    @SerializedName("defaultCancelReasonOla")
    public String defaultCancelReasonOla;
    /**
     * Read from the key "fallbackOla" although the field is named fallback, and exposed through
     * getFallbackola.
     */
    @SerializedName("fallbackOla")
    public String fallback = "N";
    @SerializedName("fallbackJugnoo")
    public String fallbackJugnoo = "N";
    /**
     * Filled from the key "isCityFareAvailable" and kept as a string. setFareAvailable lets code
     * overwrite what the server sent.
     */
    @SerializedName("isCityFareAvailable")
    public String fareAvailable;
    /**
     * Unlike the neighbouring flags, this is an int, and it starts at 1. A "uberBookingAllowed"
     * value in the JSON replaces it.
     */
    @SerializedName("uberBookingAllowed")
    public int uberBookingAllowed = 1;
    @SerializedName("drivingDistance")
    public String drivingDistance;
    @SerializedName("token")
    public String uberToken;

    public ArrayList<CabsData> getData() {
        return data;
    }

    /**
     * Replaces the list reference outright; the previous list is not merged with the new one.
     */
    public void setData(ArrayList<CabsData> data) {
        this.data = data;
    }

    public String getCityName() {
        return cityName;
    }

    public String getShowMessageDialog() {
        return showMessageDialog;
    }

    public String getDefaultCancelReasonOla() {
        return defaultCancelReasonOla;
    }

    public String getMsgOla() {
        return msgOla;
    }

    public String getMsgUber() {
        return msgUber;
    }

    public String getFallbackola() {
        return fallback;
    }

    public String getFallbackJugnoo() {
        return fallbackJugnoo;
    }

    public int getUberBookingAllowed() {
        return uberBookingAllowed;
    }

    public String getDrivingDistance() {
        return drivingDistance;
    }

    public String getUberToken() {
        return uberToken;
    }

    public TokenId getToken() {
        return token;
    }

    public String getFareAvailable() {
        return fareAvailable;
    }

    public void setFareAvailable(String fareAvailable) {
        this.fareAvailable = fareAvailable;
    }

    /**
     * Prints only the inherited status and statusMessage plus the data list, whose elements appear
     * through CabsData.toString. The city, tokens, messages and flags are left out.
     */
    @Override
    public String toString() {
        return "TaxiListResponse{" +
                "status=" + status +
                ", statusMessage='" + statusMessage + '\'' +
                ", data=" + data +
                '}';
    }

    /**
     * Describes one offered cab service with its fares, rates, category, seats, coupons and
     * individual cabs. As a non-static inner class, each instance keeps a reference to the
     * TaxiListResponse that encloses it.
     */
    public class CabsData implements Serializable {

        @SerializedName("cabServiceDisplayName")
        public String cabServiceDisplayName;
        @SerializedName("cabServicePackage")
        public String cabServicePackage;
        @SerializedName("cabService")
        public String cabService;
        @SerializedName("displayName")
        public String displayName;
        @SerializedName("userDisplayName")
        public String userDisplayName;
        @SerializedName("estimateTime")
        public String estimateTime;
        /**
         * The JSON key "productId" lands in cabId, which getCabId and setCabId expose.
         */
        @SerializedName("productId")
        public String cabId;
        @SerializedName("baseFare")
        public String baseFare;
        @SerializedName("baseDistance")
        public String baseDistance;
        @SerializedName("perMinCharge")
        public String perMinCharge;
        /**
         * Filled from the key "surgeMultiplier", starts as "1.0", and is read through
         * getSurgeValue rather than a getSurge method.
         */
        @SerializedName("surgeMultiplier")
        public String surge ="1.0";
        @SerializedName("ratePerKm")
        public String ratePerKm;
        @SerializedName("waitingCharges")
        public String waitingCharges;
        @SerializedName("fare")
        public String fare;
        /**
         * Private, unlike its neighbours, so it is read only through getCurrency, which
         * substitutes "Rs" for a missing or blank value.
         */
        @SerializedName("currency")
        private String currency = "Rs";
        /**
         * The field names differ from the keys here. "oyeCategory" fills category, "galbeRixType"
         * fills transportCategory, and "oyeRelevance" fills relevance.
         */
        @SerializedName("oyeCategory")
        public String category;
        @SerializedName("galbeRixType")
        public String transportCategory;
        @SerializedName("oyeRelevance")
        public String relevance;
        /**
         * Read only through getSeats, with no setter. The list is null when the key is absent.
         */
        @SerializedName("seats")
        public ArrayList<Seats> seats;
        @SerializedName("cabs")
        public ArrayList<CabDetail> cabs;
        @SerializedName("olaShareFareText")
        public String olaShareFareText;
        @SerializedName("olaSharePromotionalText")
        public String olaSharePromotionalText;
        /**
         * A string separate from the "coupons" array below, so the two are filled independently
         * and either can be present without the other.
         */
        @SerializedName("couponsAvailable")
        public String couponAvailable;

        @SerializedName("coupons")
        public ArrayList<Coupons> couponDesc;
        /**
         * The easyCityId, zone and subZone values come straight from the JSON and have getters
         * only.
         */
        @SerializedName("easyCityId")
        public String easyCityId;
        @SerializedName("zone")
        public String zone;
        @SerializedName("subZone")
        public String subZone;

        public String getTransportCategory() {
            return transportCategory;
        }

        public void setTransportCategory(String transportCategory) {
            this.transportCategory = transportCategory;
        }

        public String getOlaSharePromotionalText() {
            return olaSharePromotionalText;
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

        public String getCouponAvailable() {
            return couponAvailable;
        }

        public ArrayList<Coupons> getCouponDesc() {
            return couponDesc;
        }

        public String getEasyCityId() {
            return easyCityId;
        }

        public String getZone() {
            return zone;
        }

        public String getSubZone() {
            return subZone;
        }

        /**
         * Lists only a subset of the fields. userDisplayName, relevance, transportCategory,
         * currency, seats, coupons, share texts and zones are omitted. Each cabs element prints
         * with Object's default toString because CabDetail defines none.
         */
        @Override
        public String toString() {
            return "CabsData{" +
                    "cabServiceDisplayName='" + cabServiceDisplayName + '\'' +
                    ", cabServicePackage='" + cabServicePackage + '\'' +
                    ", cabService='" + cabService + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", estimateTime='" + estimateTime + '\'' +
                    ", cabId='" + cabId + '\'' +
                    ", baseFare='" + baseFare + '\'' +
                    ", baseDistance='" + baseDistance + '\'' +
                    ", perMinCharge='" + perMinCharge + '\'' +
                    ", surge='" + surge + '\'' +
                    ", ratePerKm='" + ratePerKm + '\'' +
                    ", waitingCharges='" + waitingCharges + '\'' +
                    ", fare='" + fare + '\'' +
                    ", category='" + category + '\'' +
                    ", cabs=" + cabs +
                    '}';
        }

        public String getCabId() {
            return cabId;
        }

        public void setCabId(String cabId) {
            this.cabId = cabId;
        }

        /**
         * Returns "Rs" when currency is null or empty. A JSON value of "" or a missing key both
         * give "Rs", while a value such as "USD" is returned as is.
         */
        public String getCurrency() {
            if(currency != null && !currency.isEmpty()){
                return currency;
            }else{
                return "Rs";
            }
        }

        public String getBaseDistance() {
            return baseDistance;
        }

        /**
         * Returns the field filled from "surgeMultiplier" exactly as received, with no numeric
         * parsing.
         */
        public String getSurgeValue() {
            return surge;
        }

        public void setSurge(String surge) {
            this.surge = surge;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public String getRelevance() {
            return relevance;
        }

        public String getFare() {
            return fare;
        }

        public void setFare(String fare) {
            this.fare = fare;
        }

        public String getRatePerKm() {
            return ratePerKm;
        }

        public void setRatePerKm(String ratePerKm) {
            this.ratePerKm = ratePerKm;
        }

        public String getBaseFare() {
            return baseFare;
        }

        public void setBaseFare(String baseFare) {
            this.baseFare = baseFare;
        }

        public String getPerMinCharge() {
            return perMinCharge;
        }

        public void setPerMinCharge(String perMinCharge) {
            this.perMinCharge = perMinCharge;
        }

        public String getWaitingCharges() {
            return waitingCharges;
        }

        public void setWaitingCharges(String waitingCharges) {
            this.waitingCharges = waitingCharges;
        }

        public String getCabServiceDisplayName() {
            return cabServiceDisplayName;
        }

        public void setCabServiceDisplayName(String cabServiceDisplayName) {
            this.cabServiceDisplayName = cabServiceDisplayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getEstimateTime() {
            return estimateTime;
        }

        public void setEstimateTime(String estimateTime) {
            this.estimateTime = estimateTime;
        }

        public String getCabServicePackage() {
            return cabServicePackage;
        }

        public void setCabServicePackage(String cabServicePackage) {
            this.cabServicePackage = cabServicePackage;
        }

        public String getCabService() {
            return cabService;
        }

        public void setCabService(String cabService) {
            this.cabService = cabService;
        }

        public ArrayList<CabDetail> getCabs() {
            return cabs;
        }

        public void setCabs(ArrayList<CabDetail> cabs) {
            this.cabs = cabs;
        }


        /**
         * Describes one vehicle within a service. Its coordinates come from the keys "lat" and
         * "long" and are kept as strings, alongside its own display name, estimate time and fare.
         * As an inner class of CabsData, each instance holds a reference to its enclosing
         * CabsData.
         */
        public class CabDetail implements Serializable {
            @SerializedName("lat")
            public String latitude;
            @SerializedName("long")
            public String longitude;
            @SerializedName("displayName")
            public String displayName;
            @SerializedName("estimateTime")
            public String estimateTime;
            @SerializedName("fare")
            public String fare;

            public String getDisplayName() {
                return displayName;
            }

            public void setDisplayName(String displayName) {
                this.displayName = displayName;
            }

            /**
             * Appends " min" to the raw value, so "4" becomes "4 min". A null field gives "null
             * min". setEstimateTime stores the value without the suffix, so passing the getter's
             * result back would double it.
             */
            public String getEstimateTime() {
                return estimateTime + " min";
            }

            public void setEstimateTime(String estimateTime) {
                this.estimateTime = estimateTime;
            }

            public String getLatitude() {
                return latitude;
            }

            public void setLatitude(String latitude) {
                this.latitude = latitude;
            }

            public String getLongitude() {
                return longitude;
            }

            public void setLongitude(String longitude) {
                this.longitude = longitude;
            }

            public String getFare() {
                return fare;
            }

            public void setFare(String fare) {
                this.fare = fare;
            }
        }
    }


}
