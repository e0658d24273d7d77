package com.galberix.app.utils;

/**
 * Thrown by RestClient for a non-200 status, or with the codes 1000 (network) and 1001 (protocol).
 */
public class GalbeRixHttpException extends Exception {

    private int statusCode;

    public GalbeRixHttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
