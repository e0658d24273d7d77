/*
 * Gson target for a Jugnoo cancellation reply, exposing the "msg" text and the "tripStatus" code
 * through getters as well as public fields.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JugnooCabCancelDetails implements Serializable {
    public String getMsg() {
        return msg;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    @SerializedName("msg")
    public String msg;
    @SerializedName("tripStatus")
    public String tripStatus;
}
