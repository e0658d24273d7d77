/*
 * Carries one place between screens and storage. Gson copies the fields by name when the place is
 * saved as JSON. The Parcel constructor and writeToParcel copy them in one fixed order when the
 * place is passed as a Parcelable. Every field except placeType has a setter, so placeType is set
 * only by Gson or by reading a Parcel.
 */
package com.galberix.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chosen place: upper (main) and lower (secondary) name lines, Google place id, coordinates,
 * city and country. Passed as the "placeObject" Parcelable and stored as Gson JSON in the
 * favourite and recent place databases.
 */
public class PlaceModel implements Parcelable {

    /**
     * The six strings start as null. Their order in a Parcel is set by writeToParcel, not by the
     * order on this line.
     */
    private String placeID, placeNameUpper, placeNameLower, city, country, placeType;
    /**
     * Primitive, so a place never given coordinates reads 0.0, 0.0.
     */
    private double latitude, longitude;

    public PlaceModel() {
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

    public String getPlaceNameLower() {
        return placeNameLower;
    }

    public void setPlaceNameLower(String placeNameLower) {
        this.placeNameLower = placeNameLower;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPlaceType() {
        return placeType;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    protected PlaceModel(Parcel in) {
        // Reads must follow writeToParcel exactly: six strings, then two doubles. Changing one
        // side alone misreads every later field.
        placeID = in.readString();
        placeNameUpper = in.readString();
        placeNameLower = in.readString();
        city = in.readString();
        country = in.readString();
        placeType = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as null markers and read back as null.
        dest.writeString(placeID);
        dest.writeString(placeNameUpper);
        dest.writeString(placeNameLower);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(placeType);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild a PlaceModel, or an array of them, from a
     * Parcel.
     */
    public static final Creator<PlaceModel> CREATOR = new Creator<PlaceModel>() {
        @Override
        public PlaceModel createFromParcel(Parcel in) {
            return new PlaceModel(in);
        }

        @Override
        public PlaceModel[] newArray(int size) {
            return new PlaceModel[size];
        }
    };
}
