/*
 * Registration response: the shared ResponseMetaOye fields plus an auth token read from JSON key
 * authToken.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class ResponseRegistrationModel extends ResponseMetaOye {
    @SerializedName("authToken")
    private String authToken;

    public String getAuthToken() {
        return authToken;
    }
}
