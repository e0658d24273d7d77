/*
 * Sends a JSON object through Volley with the header map given to the constructor in place of
 * Volley's default headers.
 */
package com.galberix.app.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.Map;

/**
 * A JsonObjectRequest that sends the given headers (the Ola token and authorization).
 */
public class OlaCancelJsonObjectRequest extends JsonObjectRequest {

    private final Map<String, String> headers;

    public OlaCancelJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener,
                                      Map<String, String> headers) {
        super(method, url, jsonRequest, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map falls back to the default headers; a non-null map is the caller's own
        // reference, so changes the caller makes to it before sending show up in the request.
        return headers != null ? headers : super.getHeaders();
    }
}
