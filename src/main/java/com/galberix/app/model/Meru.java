/*
 * Gson target for a Meru reply listing cabs. The "Cablist" array becomes a list of CabList
 * entries, each holding a brand, an ETA taken from "trafficETA", and coordinates.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Meru {

    @SerializedName("Cablist")
    ArrayList<CabList> cabList;

    public ArrayList<CabList> getCabList() {
        return cabList;
    }

    /**
     * Coordinates stay as the strings from the JSON, so callers must parse them before using them
     * as numbers.
     */
    public class CabList{
        @SerializedName("Lat")
        String latitude;
        @SerializedName("trafficETA")
        String eta;
        @SerializedName("Lng")
        String longitude;
        @SerializedName("Brand")
        String brand;

        public String getLatitude() {
            return latitude;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getBrand() {
            return brand;
        }

        public String getEta() {
            return eta;
        }

    }
}
