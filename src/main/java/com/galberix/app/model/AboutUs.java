package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

/**
 * About-us reply: the base status plus the "aboutUs" HTML text.
 */
public class AboutUs extends ResponseMetaOye {

    @SerializedName("aboutUs")
    private String aboutUs;

    public String getAboutUs() {
        return aboutUs;
    }
}
