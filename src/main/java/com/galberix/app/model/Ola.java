/*
 * Gson model of a reply listing cabs and cab categories: a "cabs" list of positioned cabs and a
 * "cab_categories" list giving each category's name, duration and ride-now flag. Both lists are
 * read-only after parsing and null when their key is absent.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Ola {

    @SerializedName("cabs")
    private ArrayList<Cabs> cabs;

    @SerializedName("cab_categories")
    private ArrayList<CabCategories> cabCategories;

    public ArrayList<Ola.CabCategories> getCabCategories() {
        return cabCategories;
    }

    public ArrayList<Ola.Cabs> getCabs() {
        return cabs;
    }

    /**
     * A single cab: category_id is kept as a raw string, and lat and lng are primitives, so a
     * missing coordinate reads as 0.0 rather than null.
     */
    public class Cabs {

        @SerializedName("category_id")
        private String categoryId;

        @SerializedName("lat")
        private double lat;

        @SerializedName("lng")
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public String getCategoryId() {
            return categoryId;
        }
    }

    public class CabCategories {

        @SerializedName("id")
        private String id;

        @SerializedName("display_name")
        private String displayName;

        @SerializedName("duration")
        private Duration duration;

        /**
         * Mapped from "ride_now_enable"; false when the key is missing.
         */
        @SerializedName("ride_now_enable")
        private boolean available;

        public String getDisplayName() {
            return displayName;
        }

        public Duration getDuration() {
            return duration;
        }

        public boolean isAvailable() {
            return available;
        }

        /**
         * value is an int with its unit given separately as text, so the number is only meaningful
         * together with getUnit.
         */
        public class Duration {

            @SerializedName("value")
            private int value;

            @SerializedName("unit")
            private String unit;

            public int getValue() {
                return value;
            }

            public String getUnit() {
                return unit;
            }
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
