/*
 * Gson model adding three things to the shared ResponseMetaOye fields: a list of cab cards, an int
 * flag and a token object. Each HomeCardData maps one card's service, product id, type, display
 * texts, rate text, estimate time, image, currency, colour, destination flag, coupon and seat
 * lists and a promotional text. Most card fields are private with getters, while the coupon, seat
 * and promotional fields are also public.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HomeDataTopLayerModel extends ResponseMetaOye {
    /**
     * Stays null when the JSON has no data key.
     */
    @SerializedName("data")
    ArrayList<HomeCardData> data;

    /**
     * Starts at 0 and stays 0 when the key is missing from the JSON.
     */
    @SerializedName("uberBookingAllowed")
    public int uberBookingAllowed = 0;

    public int getUberBookingAllowed() {
        return uberBookingAllowed;
    }

    public TokenId getToken() {
        return token;
    }

    /**
     * The JSON key is tokens, plural, yet it maps to a single TokenId object that getToken
     * returns.
     */
    @SerializedName("tokens")
    public TokenId token;

    public ArrayList<HomeCardData> getData() {
        return data;
    }

    /**
     * Non-static inner class, so building a card in code needs an enclosing model instance.
     */
    public class HomeCardData {

        @SerializedName("cabService")
        private String cabService;

        /**
         * Filled from the JSON key productId, not cabId, so getCabId returns the server's product
         * id.
         */
        @SerializedName("productId")
        private String cabId;

        @SerializedName("cabType")
        private String cabType;

        @SerializedName("cabUserDisplayName")
        private String cabUserDisplayName;

        @SerializedName("cardCategory")
        private String cardCategory;

        @SerializedName("cardType")
        private String cardType;

        @SerializedName("rateText")
        private String rateText;

        @SerializedName("mainDisplayText")
        private String mainDisplayText;

        @SerializedName("mainDisplaySubText")
        private String mainDisplaySubText;

        @SerializedName("estimateTime")
        private String estimateTime;

        @SerializedName("imgUrl")
        private String imgUrl;

        @SerializedName("currency")
        private String currency;

        @SerializedName("colorCode")
        private String colorCode;

        /**
         * Kept as the raw string from the server; the getter does no conversion to a boolean.
         */
        @SerializedName("isDestinationRequired")
        private String isDestinationRequired;

        /**
         * couponAvailable comes from couponsAvailable and couponDesc from coupons; either stays
         * null when its key is absent.
         */
        @SerializedName("couponsAvailable")
        public String couponAvailable;

        @SerializedName("coupons")
        public ArrayList<Coupons> couponDesc;

        /**
         * Each element is parsed as a Seats object; the list stays null when the JSON has no seats
         * key.
         */
        @SerializedName("seats")
        public ArrayList<Seats> seats;

        @SerializedName("olaSharePromotionalText")
        public String olaSharePromotionalText;

        public String getCabId() {
            return cabId;
        }

        public String getCardType() {
            return cardType;
        }

        public String getCardCategory() {
            return cardCategory;
        }

        public String getCabService() {
            return cabService;
        }

        public String getCabType() {
            return cabType;
        }

        public String getCabUserDisplayName() {
            return cabUserDisplayName;
        }

        public String getMainDisplayText() {
            return mainDisplayText;
        }

        public String getRateText() {
            return rateText;
        }

        public String getColorCode() {
            return colorCode;
        }

        public String getCouponAvailable() {
            return couponAvailable;
        }

        public ArrayList<Coupons> getCouponDesc() {
            return couponDesc;
        }

        public String getMainDisplaySubText() {
            return mainDisplaySubText;
        }

        public String getIsDestinationRequired() {
            return isDestinationRequired;
        }

        public String getEstimateTime() {
            return estimateTime;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getCurrency() {
            return currency;
        }

        public ArrayList<Seats> getSeats() {
            return seats;
        }

        public String getOlaSharePromotionalText() {
            return olaSharePromotionalText;
        }
    }
}
