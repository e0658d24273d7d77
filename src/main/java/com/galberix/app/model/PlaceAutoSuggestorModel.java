/*
 * Plain holder for one suggestion entry, filled only through its setters, with no Gson mapping.
 * Each value stays null until its setter runs.
 */
package com.galberix.app.model;

/**
 * One place suggestion row: main name, parent (secondary) line, display name and Google place id.
 */
public class PlaceAutoSuggestorModel {

    private String placeName;
    private String mPlaceNameParent;
    private String mDisplayPlaceName;
    private String placeId;

    public PlaceAutoSuggestorModel() {
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    /**
     * The accessor names keep the m prefix of the fields, as in getmPlaceNameParent, so callers
     * must use these exact names.
     */
    public String getmPlaceNameParent() {
        return mPlaceNameParent;
    }

    public void setmPlaceNameParent(String mPlaceNameParent) {
        this.mPlaceNameParent = mPlaceNameParent;
    }

    public String getmDisplayPlaceName() {
        return mDisplayPlaceName;
    }

    public void setmDisplayPlaceName(String mDisplayPlaceName) {
        this.mDisplayPlaceName = mDisplayPlaceName;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }
}
