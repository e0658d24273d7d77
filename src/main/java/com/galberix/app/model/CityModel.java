/*
 * Carries a place id plus lower- and upper-case place names and moves them between Android
 * components as a Parcelable; the parcel constructor must read the three strings in exactly the
 * order writeToParcel writes them.
 */
package com.galberix.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CityModel implements Parcelable {

    private String placeID, placeNameLower, placeNameUpper;


    public CityModel() {

    }

    public String getPlaceNameLower() {
        return placeNameLower;
    }

    public void setPlaceNameLower(String placeNameLower) {
        this.placeNameLower = placeNameLower;
    }

    public String getPlaceID() {
        return placeID;
    }

    public void setPlaceID(String placeID) {
        this.placeID = placeID;
    }

    public String getPlaceNameUpper() {
        return placeNameUpper;
    }

    public void setPlaceNameUpper(String placeNameUpper) {
        this.placeNameUpper = placeNameUpper;
    }

    /**
     * Returns true only when all three fields equal the empty string; a null field fails its
     * equals check, so an instance from the no-arg constructor, with all fields null, reports
     * false.
     */
    public boolean isEmpty() {
        if ("".equals(placeNameUpper) && "".equals(placeNameLower) && "".equals(placeID))
            return true;
        else
            return false;
    }


    /**
     * Reads upper name, lower name, then id; a Parcel carries no field names, so any change here
     * must be mirrored in writeToParcel.
     */
    protected CityModel(Parcel in) {
        placeNameUpper = in.readString();
        placeNameLower = in.readString();
        placeID = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(placeNameUpper);
        dest.writeString(placeNameLower);
        dest.writeString(placeID);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android calls this CREATOR to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<CityModel> CREATOR = new Creator<CityModel>() {
        @Override
        public CityModel createFromParcel(Parcel in) {
            return new CityModel(in);
        }

        @Override
        public CityModel[] newArray(int size) {
            return new CityModel[size];
        }
    };


}
