/*
 * Maps one nearby-search result to its name and a nested geometry-to-location pair. The two nested
 * classes mirror the JSON nesting so Gson can fill them. All three classes are Serializable, so a
 * result can be stored or passed whole.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of a Google Places Nearby Search "results" array: the place "name" and its
 * "geometry" → "location" → "lat"/"lng".
 */
public class NearbyResultsModel implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("geometry")
    private Geometry geometry;

    public String getName() {
        return name;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public static class Geometry implements Serializable {

        @SerializedName("location")
        private Location location;

        public Location getLocation() {
            return location;
        }
    }

    public static class Location implements Serializable {

        /**
         * Primitive, so it stays 0.0 if the key is missing.
         */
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
    }
}
