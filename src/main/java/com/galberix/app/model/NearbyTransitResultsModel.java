/*
 * Gson model that reads the "results" JSON array into a list of NearbyResultsModel; the list stays
 * null when the key is absent and can be replaced through the setter.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class NearbyTransitResultsModel implements Serializable{

    @SerializedName("results")
    private ArrayList<NearbyResultsModel> nearbyResultsList;

    public ArrayList<NearbyResultsModel> getNearbyResultsList() {
        return nearbyResultsList;
    }

    public void setNearbyResultsList(ArrayList<NearbyResultsModel> nearbyResultsList) {
        this.nearbyResultsList = nearbyResultsList;
    }

}
