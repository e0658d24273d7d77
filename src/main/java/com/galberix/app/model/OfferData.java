/*
 * Gson model of a reply whose "data" array becomes a list of offers, each with description, title
 * and validity strings, beside inherited ResponseMetaOye fields.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OfferData extends ResponseMetaOye {

    @SerializedName("data")
    private ArrayList<Offers> data;

    public ArrayList<Offers> getData() {
        return data;
    }

    /**
     * Read-only inner class; validity is kept as raw text and never parsed as a date here.
     */
    public class Offers {
        @SerializedName("desc")
        private String desc;

        @SerializedName("title")
        private String title;

        @SerializedName("validity")
        private String validity;

        public String getDesc() {
            return desc;
        }

        public String getTitle() {
            return title;
        }

        public String getValidity() {
            return validity;
        }
    }
}
