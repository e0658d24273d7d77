/*
 * Adds an auth token, read from JSON key authToken, to the shared ResponseMetaOye fields.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class ResponseOtpModel extends ResponseMetaOye {

    @SerializedName("authToken")
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }
}
