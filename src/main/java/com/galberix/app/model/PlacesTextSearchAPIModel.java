/*
 * Gson maps a text search reply into a status and a list of results, each with a formatted
 * address, name and place id. The status tells whether the list holds matches.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Google Places Text Search reply: "status" ("OK" on success) and the "results" array.
 */
public class PlacesTextSearchAPIModel {

    @SerializedName("status")
    private String status;

    /**
     * Null when the reply has no "results" key, so reading it needs a null check as well as the
     * status check.
     */
    @SerializedName("results")
    private List<Result> resultArr;

    public String getStatus() {
        return status;
    }

    public List<Result> getResultArr() {
        return resultArr;
    }

    public static class Result {

        @SerializedName("formatted_address")
        private String formattedAddress;

        @SerializedName("name")
        private String name;

        @SerializedName("place_id")
        private String placeId;

        public String getFormattedAddress() {
            return formattedAddress;
        }

        public String getName() {
            return name;
        }

        public String getPlaceId() {
            return placeId;
        }
    }
}
