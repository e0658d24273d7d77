/*
 * Gson model of a cancellation reply; OlaCabService.onCancelOla checks reason for COMPLETED or
 * CANCELLED when status is not SUCCESS.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class OlaCabCancelDetails extends ResponseMetaOla {

    @SerializedName("reason")
    private String reason;

    @SerializedName("request_type")
    private String requestType;

    public String getRequestType() {
        return requestType;
    }

    public String getReason() {
        return reason;
    }
}
