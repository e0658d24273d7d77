/*
 * Describes one step of a transit route as read from JSON: distance, duration, instructions, mode,
 * line short name, stop count, agency, and the departure and arrival stops and times. Every value
 * is a string except the integer stop count. getDepartureTime alone passes through
 * getNullCheckedVal, so it returns "" where the other getters can return null.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TransitSteps implements Serializable {
    @SerializedName("distance")
    private String distance;
    @SerializedName("duration")
    private String duration;
    @SerializedName("instructions")
    private String instructions;
    /**
     * The JSON key "type" fills transitMode.
     */
    @SerializedName("type")
    private String transitMode;
    @SerializedName("shortName")
    private String shortName;
    /**
     * Read from "numStops"; as a primitive int it stays 0 when the key is absent.
     */
    @SerializedName("numStops")
    private int stops;
    @SerializedName("agency")
    private String agency;
    @SerializedName("arrivalTime")
    private String arrivalTime;
    @SerializedName("arrivalStop")
    private String arrivalStop;
    @SerializedName("departureStop")
    private String departureStop;
    @SerializedName("departureTime")
    private String departureTime;

    public String getDepartureTime() {
        return getNullCheckedVal(departureTime);

    }


    public String getTransitMode() {
        return transitMode;
    }

    public String getDistance() {
        return distance;
    }

    public String getDuration() {
        return duration;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getDepartureStop() {
        return departureStop;
    }

    public String getArrivalStop() {
        return arrivalStop;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public String getAgency() {
        return agency;
    }

    public int getStops() {
        return stops;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Returns the given string unchanged, or "" for null, so an empty input and a null input both
     * come back as "".
     */
    public String getNullCheckedVal(String text) {
        if (text != null) {
            return text;
        } else {
            return "";
        }
    }

}
