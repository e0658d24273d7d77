/*
 * Gson response model that adds one "termsAndCondition" string, read through its getter, to the
 * fields inherited from ResponseMetaOye.
 */
package com.galberix.app.activity;

import com.google.gson.annotations.SerializedName;
import com.galberix.app.model.ResponseMetaOye;

public class TermsAndConditionModel extends ResponseMetaOye {

    @SerializedName("termsAndCondition")
    String termsAndCondition;

    public String getTermsAndCondition(){
        return termsAndCondition;
    }
}
