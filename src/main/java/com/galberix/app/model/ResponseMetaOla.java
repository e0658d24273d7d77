package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Common part of Ola API replies: "status" ("SUCCESS" or "FAILURE"), "message", the error "code"
 * and a user-facing "text".
 */
public class ResponseMetaOla implements Serializable {

    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("code")
    private String code;

    @SerializedName("text")
    private String text;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
