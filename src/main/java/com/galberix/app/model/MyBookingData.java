/*
 * Holds one cab booking as plain fields that Gson fills by JSON name and that the Parcel
 * constructor and writeToParcel copy one by one in a fixed order. getActualCabService turns the
 * stored vendor code into a new vendor service object. isTrackingAvailable combines status and
 * vendor into one yes/no answer. compareTo lets a list of bookings be sorted by its time text.
 * Only some fields have setters: the destination, the four coordinates, the ETA and the OTP can be
 * set only through Gson or a Parcel.
 */
package com.galberix.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.galberix.app.interfaces.CabService;

/**
 * One intra-city booking, as saved in MyBookingsDb (Gson JSON), listed by the server ("data"[] of
 * MyBookingsList) and passed to the booking pages as a Parcelable. The natural order is by
 * booking time ("yyyy-MM-dd HH:mm:ss" compares as text), oldest first.
 */
public class MyBookingData implements Parcelable, Comparable<MyBookingData> {

    @SerializedName("bookingId")
    private String bookingId;
    @SerializedName("cabService")
    private String cabService;
    /** "P" pending, "B" booked, "S" completed, "C" cancelled. */
    @SerializedName("bookingStatus")
    private String bookingStatus;
    @SerializedName("sourceAddress")
    private String sourceAddress;
    @SerializedName("sourceCity")
    private String sourceCity;
    @SerializedName("destinationName")
    private String destinationName;
    /**
     * The coordinates are primitives, so when the JSON lacks a key Gson leaves the value at 0.0,
     * and a missing point reads as 0,0 rather than null.
     */
    @SerializedName("pickupLat")
    private double pickupLat;
    @SerializedName("pickupLng")
    private double pickupLng;
    @SerializedName("destLat")
    private double destLat;
    @SerializedName("destLong")
    private double destLong;
    @SerializedName("driverName")
    private String driverName;
    @SerializedName("driverNumber")
    private String driverNumber;
    @SerializedName("cabModel")
    private String cabModel;
    @SerializedName("cabType")
    private String cabType;
    @SerializedName("cabNumber")
    private String cabNumber;
    @SerializedName("eta")
    private String eta;
    /** Null when the booking has no OTP. */
    @SerializedName("otp")
    private String otp;
    /**
     * compareTo compares this as plain text, so sorting follows time order only while every
     * booking uses the same fixed-width pattern.
     */
    @SerializedName("time")
    private String time;
    @SerializedName("cancelReason")
    private String cancelReason;

    /**
     * Gson calls this no-argument constructor to create an instance, then sets the fields by
     * reflection.
     */
    public MyBookingData() {
    }

    /**
     * Picks the vendor service from cabService ("ola", "easy", "jugnoo", "mega", any case). An
     * unknown or null service returns null.
     */
    public CabService getActualCabService() {
        // Each call builds a new service object. Matching ignores case, so "OLA" and "Ola" both
        // give the Ola service.
        if ("ola".equalsIgnoreCase(cabService))
            return new OlaCabService();
        if ("easy".equalsIgnoreCase(cabService))
            return new EasyCabService();
        if ("jugnoo".equalsIgnoreCase(cabService))
            return new JugnooCabService();
        if ("mega".equalsIgnoreCase(cabService))
            return new MegaCabService();
        // Also reached when cabService is null, since equalsIgnoreCase(null) is false for every
        // code.
        return null;
    }

    /**
     * Only booked ("B") Ola and Jugnoo rides have a tracking page.
     */
    public boolean isTrackingAvailable() {
        // Compares case-sensitively, so cabService must be exactly "ola" or "jugnoo". A status
        // other than "B", or a null status or service, gives false.
        return "B".equals(bookingStatus) && ("ola".equals(cabService) || "jugnoo".equals(cabService));
    }

    @Override
    public int compareTo(MyBookingData other) {
        // A missing time counts as the empty string, which sorts before every non-empty time. For
        // example, a booking with null time against one with any time gives a negative result, so
        // it comes first. Two bookings without a time compare as 0 instead of throwing.
        String mine = time == null ? "" : time;
        String theirs = other.time == null ? "" : other.time;
        return mine.compareTo(theirs);
    }

    public String getBookingId() {
        return bookingId;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }

    public String getCabService() {
        return cabService;
    }

    public void setCabService(String cabService) {
        this.cabService = cabService;
    }

    public String getBookingStatus() {
        return bookingStatus;
    }

    public void setBookingStatus(String bookingStatus) {
        this.bookingStatus = bookingStatus;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public void setSourceAddress(String sourceAddress) {
        this.sourceAddress = sourceAddress;
    }

    public String getSourceCity() {
        return sourceCity;
    }

    public void setSourceCity(String sourceCity) {
        this.sourceCity = sourceCity;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public double getPickupLat() {
        return pickupLat;
    }

    public double getPickupLng() {
        return pickupLng;
    }

    public double getDestLat() {
        return destLat;
    }

    public double getDestLong() {
        return destLong;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverNumber() {
        return driverNumber;
    }

    public void setDriverNumber(String driverNumber) {
        this.driverNumber = driverNumber;
    }

    public String getCabModel() {
        return cabModel;
    }

    public void setCabModel(String cabModel) {
        this.cabModel = cabModel;
    }

    public String getCabType() {
        return cabType;
    }

    public void setCabType(String cabType) {
        this.cabType = cabType;
    }

    public String getCabNumber() {
        return cabNumber;
    }

    public void setCabNumber(String cabNumber) {
        this.cabNumber = cabNumber;
    }

    public String getEta() {
        return eta;
    }

    public String getOtp() {
        return otp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(String cancelReason) {
        this.cancelReason = cancelReason;
    }

    /**
     * Reads in the same order writeToParcel writes.
     */
    protected MyBookingData(Parcel in) {
        // Each read must match the type and position of its write in writeToParcel. Adding a field
        // on one side only shifts every later value; for example, the four doubles would then be
        // read from string slots.
        bookingId = in.readString();
        cabService = in.readString();
        bookingStatus = in.readString();
        sourceAddress = in.readString();
        sourceCity = in.readString();
        destinationName = in.readString();
        pickupLat = in.readDouble();
        pickupLng = in.readDouble();
        destLat = in.readDouble();
        destLong = in.readDouble();
        driverName = in.readString();
        driverNumber = in.readString();
        cabModel = in.readString();
        cabType = in.readString();
        cabNumber = in.readString();
        eta = in.readString();
        otp = in.readString();
        time = in.readString();
        cancelReason = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null and the matching read returns null, so optional fields
        // such as otp survive the round trip.
        dest.writeString(bookingId);
        dest.writeString(cabService);
        dest.writeString(bookingStatus);
        dest.writeString(sourceAddress);
        dest.writeString(sourceCity);
        dest.writeString(destinationName);
        dest.writeDouble(pickupLat);
        dest.writeDouble(pickupLng);
        dest.writeDouble(destLat);
        dest.writeDouble(destLong);
        dest.writeString(driverName);
        dest.writeString(driverNumber);
        dest.writeString(cabModel);
        dest.writeString(cabType);
        dest.writeString(cabNumber);
        dest.writeString(eta);
        dest.writeString(otp);
        dest.writeString(time);
        dest.writeString(cancelReason);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild a booking from a Parcel. Its name and type
     * must stay as declared.
     */
    public static final Creator<MyBookingData> CREATOR = new Creator<MyBookingData>() {
        @Override
        public MyBookingData createFromParcel(Parcel in) {
            return new MyBookingData(in);
        }

        @Override
        public MyBookingData[] newArray(int size) {
            // Array factory used for Parcelable arrays; the slots start as null.
            return new MyBookingData[size];
        }
    };
}
