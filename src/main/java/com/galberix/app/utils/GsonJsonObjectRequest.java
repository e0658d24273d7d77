/*
 * Extends GsonRequest by overriding only the body and its content type: the JSON string is encoded
 * as UTF-8 bytes, while headers, Gson parsing of the reply and delivery to the listener all stay
 * in GsonRequest.
 */
package com.galberix.app.utils;

import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Sends jsonBody as an application/json body and parses the JSON reply with Gson into clazz.
 */
public class GsonJsonObjectRequest<T> extends GsonRequest<T> {

    private static final String PROTOCOL_CHARSET = "utf-8";

    private final String jsonBody;

    public GsonJsonObjectRequest(int method, String url, String jsonBody, Class<T> clazz, Map<String, String> headers,
                                 Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, listener, errorListener);
        this.jsonBody = jsonBody;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + PROTOCOL_CHARSET;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null jsonBody, or a failed encoding, yields a null body, so the request still goes
            // out, only without a body, instead of failing.
            return jsonBody == null ? null : jsonBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
