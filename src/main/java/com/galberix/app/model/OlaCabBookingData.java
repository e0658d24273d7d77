/*
 * Holds one booking's tracking reply parsed by Gson, plus fields the app fills in itself.
 * Annotated fields map snake_case JSON keys such as "booking_status" or "car_model"; the rest
 * carry no @SerializedName and are otherwise set through setters.
 * OlaCabService.makeCabBookingStatusServerRequest parses its tracking GET into this class and
 * reads getStatus, getTripStatus, getDriverName, getDriverNumber and getVehicleNumber from it.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class OlaCabBookingData extends ResponseMetaOla {

    @SerializedName("booking_id")
    private String bookingId;

    @SerializedName("cab_type")
    private String cabType;

    @SerializedName("crn")
    private String crn;

    @SerializedName("driver_name")
    private String driverName;

    @SerializedName("driver_number")
    private String driverNumber;

    @SerializedName("cab_number")
    private String cabNumber;

    /**
     * Filled from the "car_model" key, not "cab_model"; setCabModel can also overwrite it locally.
     */
    @SerializedName("car_model")
    private String cabModel;

    /**
     * Primitive int, so a reply without "eta" reads as 0, indistinguishable from a real zero.
     */
    @SerializedName("eta")
    private int eta;

    /**
     * Primitive doubles: missing driver coordinates read as 0.0, not null.
     */
    @SerializedName("driver_lat")
    private double driverLatitude;

    @SerializedName("driver_lng")
    private double driverLongitude;

    /**
     * This field, not bookingStatus, carries the "booking_status" JSON key; OlaCabService matches
     * substrings such as CALL_DRIVER, PENDING, CANCELLED or COMPLETED in it.
     */
    @SerializedName("booking_status")     // TO CHECK IF ALLOTED OR NOT
    private String tripStatus;

    @SerializedName("share_ride_url")
    private String shareRideUrl;

    @SerializedName("vehicle_type")
    private String vehicleType;

    /**
     * OlaCabService copies this value, not cabNumber, into the booking's cab number once a driver
     * is assigned.
     */
    @SerializedName("vehicle_number")
    private String vehicleNumber;

    @SerializedName("txn_id")
    private String txnId;

    /**
     * Nested "cab_details", "duration" and "otp" objects are parsed into their own model types;
     * each stays null when its key is absent.
     */
    @SerializedName("cab_details")
    private OlaCabDetails olaCabDetails;

    @SerializedName("duration")
    private OlaDuration olaDuration;

    /**
     * Read through getOtp with no setter, while the separate otpKey below has a setter but no
     * getter.
     */
    @SerializedName("otp")
    private OlaOtp otp;

    private String otpKey;

    private String cabService;

    /**
     * Pickup and destination coordinates are primitive doubles, so unset values read as 0.0.
     */
    private double pickUpLong;

    private double pickUpLat;

    private double destLat;

    private double destLong;

    private String destinationName;

    private String deviceId;

    private String email;

    /**
     * Separate from tripStatus: this one matches a JSON key literally named bookingStatus, so the
     * "booking_status" value never lands here.
     */
    private String bookingStatus;

    private String sourceAddress;

    private String sourceCity;

    private String time;

    public OlaCabDetails getOlaCabDetails() {
        return olaCabDetails;
    }

    public void setOlaCabDetails(OlaCabDetails olaCabDetails) {
        this.olaCabDetails = olaCabDetails;
    }

    public OlaDuration getOlaDuration() {
        return olaDuration;
    }

    public void setOlaDuration(OlaDuration olaDuration) {
        this.olaDuration = olaDuration;
    }

    public OlaOtp getOtp() {
        return otp;
    }

    public void setOtpKey(String otpKey) {
        this.otpKey = otpKey;
    }

    public void setCabModel(String cabModel) {
        this.cabModel = cabModel;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public String getShareRideUrl() {
        return shareRideUrl;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getCabService() {
        return cabService;
    }

    public void setCabService(String cabService) {
        this.cabService = cabService;
    }

    public double getPickUpLong() {
        return pickUpLong;
    }

    public void setPickUpLong(double pickUpLong) {
        this.pickUpLong = pickUpLong;
    }

    public double getPickUpLat() {
        return pickUpLat;
    }

    public void setPickUpLat(double pickUpLat) {
        this.pickUpLat = pickUpLat;
    }

    public double getDestLat() {
        return destLat;
    }

    public void setDestLat(double destLat) {
        this.destLat = destLat;
    }

    public double getDestLong() {
        return destLong;
    }

    public void setDestLong(double destLong) {
        this.destLong = destLong;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public String getTripStatus() {
        return tripStatus;
    }

    public void setTripStatus(String tripStatus) {
        this.tripStatus = tripStatus;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    /**
     * Starts with the label OlaCabDetails and lists only the ten fields crn through
     * driverLongitude, leaving out status, location, OTP and the locally set fields.
     */
    @Override
    public String toString() {
        return "OlaCabDetails{" +
                "crn='" + crn + '\'' +
                ", bookingId='" + bookingId + '\'' +
                ", driverName='" + driverName + '\'' +
                ", driverNumber='" + driverNumber + '\'' +
                ", cabType='" + cabType + '\'' +
                ", cabNumber='" + cabNumber + '\'' +
                ", cabModel='" + cabModel + '\'' +
                ", eta=" + eta +
                ", driverLatitude=" + driverLatitude +
                ", driverLongitude=" + driverLongitude +
                '}';
    }

    public void setCrn(String crn) {
        this.crn = crn;
    }

    public String getCrn() {
        return crn;
    }

    public String getBookingId() {
        return bookingId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverNumber() {
        return driverNumber;
    }

    public void setCabType(String cabType) {
        this.cabType = cabType;
    }

    public String getCabType() {
        return cabType;
    }

    public String getCabNumber() {
        return cabNumber;
    }

    public String getCabModel() {
        return cabModel;
    }

    public int getEta() {
        return eta;
    }

    public double getDriverLatitude() {
        return driverLatitude;
    }

    public double getDriverLongitude() {
        return driverLongitude;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
