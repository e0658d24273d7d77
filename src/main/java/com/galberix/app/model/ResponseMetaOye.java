/*
 * Shared base of the Gson response models: upgrade flags, an integer status and a message from key
 * msg.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ResponseMetaOye implements Serializable
{
    @SerializedName("optionalUpgrade")
    public int optionalUpgrade;

    @SerializedName("forceUpgrade")
    public int forceUpgrade;

    public int getOptionalUpgrade() {
        return optionalUpgrade;
    }

    public void setOptionalUpgrade(int optionalUpgrade) {
        this.optionalUpgrade = optionalUpgrade;
    }

    public int getForceUpgrade() {
        return forceUpgrade;
    }

    public void setForceUpgrade(int forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }


    @SerializedName("status")
    public int status;

    public int getStatus() {
        return status;
    }


    @SerializedName("msg")
    public String statusMessage;

    /**
     * Replaces a null or empty message with a fixed error text and writes it back to the field, so
     * later direct reads of statusMessage see that text too; a msg of Done is returned as is.
     */
    public String getStatusMessage() {


        if (statusMessage == null || statusMessage.isEmpty())
        {
            statusMessage = "Some error happened . Please try again";
        }
        return statusMessage;
    }

    public void setStatusMessage(String val) {

        this.statusMessage = val;

    }

}
