/*
 * Carries three string identifiers read from JSON keys id_1, id_2 and id_3, exposed through
 * getters only; the explicit no-argument constructor gives Gson a constructor to call.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TokenId implements Serializable {

    @SerializedName("id_1")
    public String idFirst;

    @SerializedName("id_2")
    public String idSecond;

    @SerializedName("id_3")
    public String idThird;

    public String getIdThird() {
        return idThird;
    }

    public String getIdFirst() {
        return idFirst;
    }

    public String getIdSecond() {
        return idSecond;
    }

    public TokenId() {
    }

}
