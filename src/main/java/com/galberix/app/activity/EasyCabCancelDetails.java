package com.galberix.app.activity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Cancel payload of an Easy Cabs cancellation ("data" of BookingCabCancelDetailsForEasy). Gson
 * fills msg and tripStatus from keys of the same name.
 */
public class EasyCabCancelDetails implements Serializable {

    @SerializedName("msg")
    public String msg;

    @SerializedName("tripStatus")
    public String tripStatus;

    public String getMsg() {
        return msg;
    }
}
