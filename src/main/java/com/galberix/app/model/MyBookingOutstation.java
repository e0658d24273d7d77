/*
 * Holds one outstation cab booking, filled by Gson from the annotated JSON keys or by callers
 * through setters, and moved between Android components as a Parcelable. getCabService supplies
 * the provider-specific CabServiceOutstation: an explicitly set one wins, and otherwise one is
 * chosen from vendorName. The Parcel constructor and writeToParcel must handle the same fields in
 * the same order, because a Parcel is read back strictly in the order it was written.
 */
package com.galberix.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.galberix.app.interfaces.CabServiceOutstation;

public class MyBookingOutstation implements Parcelable {

    /**
     * Android uses CREATOR to rebuild instances from a Parcel and to allocate typed arrays.
     * createFromParcel delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<MyBookingOutstation> CREATOR = new Parcelable.Creator<MyBookingOutstation>() {
        @Override
        public MyBookingOutstation createFromParcel(Parcel source) {
            return new MyBookingOutstation(source);
        }

        @Override
        public MyBookingOutstation[] newArray(int size) {
            return new MyBookingOutstation[size];
        }
    };
    @SerializedName("bookingId")
    private String bookingId;
    @SerializedName("cabType")
    private String cabType;
    @SerializedName("cabModel")
    private String cabModel;
    @SerializedName("pickUpAddr")
    private String pickUpAddr;
    @SerializedName("fromCity")
    private String fromCity;
    @SerializedName("destinationCity")
    private String destinationCity;
    @SerializedName("bookingStatus")
    private String bookingStatus;
    @SerializedName("vendorName")
    private String vendorName;
    @SerializedName("pickUpTime")
    private String pickUpTime;
    @SerializedName("bookingTime")
    private String bookingTime;
    @SerializedName("startDate")
    private String startDate;
    @SerializedName("endDate")
    private String endDate;
    @SerializedName("advanceFare")
    private String advanceFare;
    @SerializedName("currency")
    private String currency;
    @SerializedName("country")
    private String country;
    @SerializedName("totalFare")
    private String totalFare;
    @SerializedName("driverName")
    private String driverName;
    /**
     * Filled from the "driverMobile" key, not "driverMobileNo" as in the cab booking data classes.
     */
    @SerializedName("driverMobile")
    private String driverNumber;
    @SerializedName("cabNumber")
    private String cabNumber;
    @SerializedName("inventoryId")
    private String inventoryId;
    @SerializedName("travelType")
    private String travelType;
    /**
     * extraParams and helplineNumber are public and have no setters, and bookingTime has no setter
     * either. These values come only from Gson, the Parcel constructor or, for the two public
     * ones, direct field access.
     */
    @SerializedName("extraParams")
    public String extraParams;
    @SerializedName("helplineNumber")
    public String helplineNumber;

    private CabServiceOutstation cabService;

    /**
     * Needed because declaring the Parcel constructor removes Java's implicit no-arg constructor;
     * callers and Gson build empty instances with it.
     */
    public MyBookingOutstation(){}

    public String getHelplineNumber() {
        return helplineNumber;
    }

    public String getBookingTime() {
        return bookingTime;
    }


    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public void setCabType(String cabType) {
        this.cabType = cabType;
    }

    public void setPickUpAddr(String pickUpAddr) {
        this.pickUpAddr = pickUpAddr;
    }

    public void setCabModel(String cabModel) {
        this.cabModel = cabModel;
    }

    public void setFromCity(String fromCity) {
        this.fromCity = fromCity;
    }

    public void setDestinationCity(String destinationCity) {
        this.destinationCity = destinationCity;
    }

    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public void setPickUpTime(String pickUpTime) {
        this.pickUpTime = pickUpTime;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setAdvanceFare(String advanceFare) {
        this.advanceFare = advanceFare;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTotalFare(String totalFare) {
        this.totalFare = totalFare;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setDriverNumber(String driverNumber) {
        this.driverNumber = driverNumber;
    }

    public void setCabNumber(String cabNumber) {
        this.cabNumber = cabNumber;
    }

    public void setInventoryId(String inventoryId) {
        this.inventoryId = inventoryId;
    }

    public void setTravelType(String travelType) {
        this.travelType = travelType;
    }

    public void setCabService(CabServiceOutstation cabService) {
        this.cabService = cabService;
    }

    public String getTravelType() {
        return travelType;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverNumber() {
        return driverNumber;
    }

    public String getCabNumber() {
        return cabNumber;
    }

    public String getInventoryId() {
        return inventoryId;
    }

    public String getBookingId() {
        return bookingId;
    }

    public String getCabType() {
        return cabType;
    }

    public String getCabModel() {
        return cabModel;
    }

    public String getPickUpAddr() {
        return pickUpAddr;
    }

    public String getFromCity() {
        return fromCity;
    }

    public String getDestinationCity() {
        return destinationCity;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getPickUpTime() {
        return pickUpTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getAdvanceFare() {
        return advanceFare;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCountry() {
        return country;
    }

    public String getTotalFare() {
        return totalFare;
    }

    /**
     * Returns the stored service if one was set. Otherwise it matches vendorName against four
     * codes and returns a new service for the match. The result is not stored, so each call
     * without a set service creates a fresh object, and an unmatched vendor gives null, which
     * callers must handle.
     */
    public CabServiceOutstation getCabService() {
        if (cabService != null)
            return cabService;
        switch (vendorName) {
            case "GMC":
                return new GetMeCabService();
            case "BMS":
                return new BMSCabService();
            case "AHA":
                return new AHACabService();
            case "RODER":
                return new RoderCabService();
        }
        return null;
    }

    /**
     * Reads the 23 strings in exactly the order writeToParcel writes them, then the service.
     * Swapping any two reads here, or any two writes there, would put values into the wrong
     * fields.
     */
    protected MyBookingOutstation(Parcel in) {
        this.bookingId = in.readString();
        this.cabType = in.readString();
        this.cabModel = in.readString();
        this.pickUpAddr = in.readString();
        this.fromCity = in.readString();
        this.destinationCity = in.readString();
        this.bookingStatus = in.readString();
        this.vendorName = in.readString();
        this.pickUpTime = in.readString();
        this.bookingTime = in.readString();
        this.startDate = in.readString();
        this.endDate = in.readString();
        this.advanceFare = in.readString();
        this.currency = in.readString();
        this.country = in.readString();
        this.totalFare = in.readString();
        this.driverName = in.readString();
        this.driverNumber = in.readString();
        this.cabNumber = in.readString();
        this.inventoryId = in.readString();
        this.travelType = in.readString();
        this.extraParams = in.readString();
        this.helplineNumber = in.readString();
        // readValue needs a class loader to rebuild the service object; a null written by
        // writeValue comes back as null.
        this.cabService = (CabServiceOutstation) in.readValue(CabServiceOutstation.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bookingId);
        dest.writeString(this.cabType);
        dest.writeString(this.cabModel);
        dest.writeString(this.pickUpAddr);
        dest.writeString(this.fromCity);
        dest.writeString(this.destinationCity);
        dest.writeString(this.bookingStatus);
        dest.writeString(this.vendorName);
        dest.writeString(this.pickUpTime);
        dest.writeString(this.bookingTime);
        dest.writeString(this.startDate);
        dest.writeString(this.endDate);
        dest.writeString(this.advanceFare);
        dest.writeString(this.currency);
        dest.writeString(this.country);
        dest.writeString(this.totalFare);
        dest.writeString(this.driverName);
        dest.writeString(this.driverNumber);
        dest.writeString(this.cabNumber);
        dest.writeString(this.inventoryId);
        dest.writeString(this.travelType);
        dest.writeString(this.extraParams);
        dest.writeString(this.helplineNumber);
        // Parcel.writeValue accepts null but throws for a type it cannot marshal, so any service
        // stored here must be null or a type Parcel supports, such as Parcelable or Serializable.
        dest.writeValue(this.cabService);
    }
}
