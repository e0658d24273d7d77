package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "duration" object of an Ola booking reply. toString prints the value, so callers can write
 * duration + " " + duration.getUnit().
 */
public class OlaDuration implements Serializable {

    @SerializedName("value")
    private int value;

    @SerializedName("unit")
    private String unit;

    public String getUnit() {
        return unit;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
