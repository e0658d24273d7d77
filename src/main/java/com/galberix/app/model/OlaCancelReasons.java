/*
 * Gson model exposing the parsed "cancel_reasons" object as a CancelReasons instance, beside
 * inherited ResponseMetaOla fields.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class OlaCancelReasons extends ResponseMetaOla{
    @SerializedName("cancel_reasons")
    private CancelReasons cancelReasons;

    public CancelReasons getCancelReasons() {
        return cancelReasons;
    }
}
