/*
 * Gson reads the cab's type, registration number, model and colour from the reply into this
 * Serializable holder, which offers getters only.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "cab_details" object of an Ola booking or tracking reply.
 */
public class OlaCabDetails implements Serializable {

    @SerializedName("cab_type")
    private String cabType;

    @SerializedName("cab_number")
    private String cabNumber;

    /**
     * Field names differ from the JSON keys: cabModel reads "car_model" and cabColor reads
     * "car_color".
     */
    @SerializedName("car_model")
    private String cabModel;

    @SerializedName("car_color")
    private String cabColor;

    public String getCabType() {
        return cabType;
    }

    public String getCabNumber() {
        return cabNumber;
    }

    public String getCabModel() {
        return cabModel;
    }

    public String getCabColor() {
        return cabColor;
    }
}
