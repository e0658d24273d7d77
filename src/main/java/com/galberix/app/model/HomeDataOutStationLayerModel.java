/*
 * Gson model for a response holding a list of outstation cards on top of the shared
 * ResponseMetaOye fields. Each card carries heading texts, an image URL, source and destination
 * cities, a country, a travel type, a cab type, an offer flag and a day count, all read through
 * getters with no setters.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class HomeDataOutStationLayerModel extends ResponseMetaOye {

    /**
     * Stays null when the JSON has no data key, so callers get null rather than an empty list.
     */
    @SerializedName("data")
    ArrayList<HomeCardOutStationData> data;

    public ArrayList<HomeCardOutStationData> getData() {
        return data;
    }

    public static class HomeCardOutStationData {

        @SerializedName("headingText")
        private String headingText;
        @SerializedName("subHeadingText")
        private String subHeadingText;


        @SerializedName("travelType")
        private String travelType;

        /**
         * Gson builds each card through its implicit no-arg constructor, so this initializer runs
         * first: a card whose JSON lacks noOfDays keeps 2, while any value sent, even 0,
         * overwrites it.
         */
        @SerializedName("noOfDays")
        private int noOfDays = 2;

        @SerializedName("cabType")
        private String cabType;

        @SerializedName("country")
        private String country;

        @SerializedName("imgUrl")
        private String imgUrl;

        @SerializedName("srcCity")
        private String srcCity;

        @SerializedName("destCity")
        private String destCity;

        @SerializedName("offerFlag")
        private String offerFlag;

        @SerializedName("extraText")
        private String extraText;

        public String getSubHeadingText() {
            return subHeadingText;
        }

        public String getHeadingText() {
            return headingText;
        }


        public String getExtraText() {
            return extraText;
        }

        public String getOfferFlag() {
            return offerFlag;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getSrcCity() {
            return srcCity;
        }

        public String getDestCity() {
            return destCity;
        }

        public String getCountry() {
            return country;
        }

        public String getTravelType() {
            return travelType;
        }

        public int getNoOfDays() {
            return noOfDays;
        }

        public String getCabType() {
            return cabType;
        }
    }
}
