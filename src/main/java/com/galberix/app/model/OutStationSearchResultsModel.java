/*
 * Gson-mapped search result for outstation cabs, grouping the offered vehicles into four lists
 * keyed by the JSON names Hatchback, Sedan, Suv and Tempo. Each list holds OutstationVehicleModel
 * entries whose fare, tax, coupon and cancellation details are all kept as strings, exactly as
 * they arrive. Both classes are Serializable, so a whole result can go into an Intent or Bundle,
 * but only while every nested type, Coupons included, stays serializable too.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class OutStationSearchResultsModel implements Serializable {


    /**
     * Any of the four lists is null when its key is absent from the JSON, so check before
     * iterating; each getter hands back the stored list itself, so changes through it reach this
     * object.
     */
    @SerializedName("Hatchback")
    private ArrayList<OutstationVehicleModel> mHatchback;

    @SerializedName("Sedan")
    private ArrayList<OutstationVehicleModel> mSedan;

    @SerializedName("Suv")
    private ArrayList<OutstationVehicleModel> mSuv;

    @SerializedName("Tempo")
    private ArrayList<OutstationVehicleModel> mTempo;

    public ArrayList<OutstationVehicleModel> getmHatchback() {
        return mHatchback;
    }

    public void setmHatchback(ArrayList<OutstationVehicleModel> mHatchback) {
        this.mHatchback = mHatchback;
    }

    public ArrayList<OutstationVehicleModel> getmSedan() {
        return mSedan;
    }

    public void setmSedan(ArrayList<OutstationVehicleModel> mSedan) {
        this.mSedan = mSedan;
    }

    public ArrayList<OutstationVehicleModel> getmSuv() {
        return mSuv;
    }

    public void setmSuv(ArrayList<OutstationVehicleModel> mSuv) {
        this.mSuv = mSuv;
    }

    public ArrayList<OutstationVehicleModel> getmTempo() {
        return mTempo;
    }

    public void setmTempo(ArrayList<OutstationVehicleModel> mTempo) {
        this.mTempo = mTempo;
    }


    /**
     * A non-static inner class, so building one by hand needs an enclosing instance, written as
     * outer.new OutstationVehicleModel(). Fields are public and also exposed by getters, so both
     * routes read the same value.
     */
    public class OutstationVehicleModel implements Serializable {

        @SerializedName("bookingId")
        public String bookingId;

        @SerializedName("distanceUnit")
        public String distanceUnit;
        @SerializedName("currency")
        public String currency;

        @SerializedName("cabType")
        public String cabType;

        @SerializedName("vendorName")
        public String vendorName;

        @SerializedName("advanceFare")
        public String advanceFare;

        @SerializedName("inventoryId")
        public String inventoryId;

        @SerializedName("cabModel")
        public String cabModel;
        @SerializedName("numOfSeats")
        public String numOfSeats;
        @SerializedName("ac")
        public String ac;
        @SerializedName("totalFare")
        public String totalFare;
        @SerializedName("minKmDay")
        public String minKmDay;
        @SerializedName("farePerKm")
        public String farePerKm;

        @SerializedName("extraCharges")
        public String extraCharges;

        @SerializedName("driverChargesIncluded")
        public String driverChargesIncluded;
        @SerializedName("serviceTaxIncluded")
        public String serviceTaxIncluded;
        @SerializedName("tollTaxIncluded")
        public String tollTaxIncluded;
        /**
         * The JSON key starts with a capital M, unlike its neighbours; the key must keep that
         * spelling or the field stays null.
         */
        @SerializedName("MinDistance")
        public String MinDistance;
        @SerializedName("extraParams")
        public String extraParams;

        @SerializedName("driverChargesIncludedText")
        public String driverChargesIncludedText;

        /**
         * Key and field both keep the spelling serivce; renaming either one breaks the mapping
         * from the response or breaks callers of getSerivceTaxIncludedText.
         */
        @SerializedName("serivceTaxIncludedText")
        public String serivceTaxIncludedText;

        @SerializedName("tollTaxIncludedText")
        public String tollTaxIncludedText;


        /**
         * From here on, Java names differ from the JSON keys: couponsAvailable, coupons,
         * calltobook and cancellationUrl fill couponAvailable, couponDesc, callToBook and
         * cancelUrl.
         */
        @SerializedName("couponsAvailable")
        public String couponAvailable;

        /**
         * Null when the response has no coupons key.
         */
        @SerializedName("coupons")
        public ArrayList<Coupons> couponDesc;

        @SerializedName("calltobook")
        public String callToBook;

        @SerializedName("cancellationUrl")
        public String cancelUrl;

        /**
         * Starts as Y, but Gson overwrites it with null when the JSON sends refundable as null;
         * the getter covers that case.
         */
        @SerializedName("refundable")
        public String refundable = "Y";


        /**
         * The call, coupon, tax and cancellation fields have getters only; changing them means
         * writing the public fields directly.
         */
        public String getCallToBook() {
            return callToBook;
        }


        public String getCouponAvailable() {
            return couponAvailable;
        }

        public ArrayList<Coupons> getCouponDesc() {
            return couponDesc;
        }

        public String getTollTaxIncluded() {
            return tollTaxIncluded;
        }

        public String getDriverChargesIncluded() {
            return driverChargesIncluded;
        }

        public String getServiceTaxIncluded() {
            return serviceTaxIncluded;
        }

        public String getTollTaxIncludedText() {
            return tollTaxIncludedText;
        }

        public String getDriverChargesIncludedText() {
            return driverChargesIncludedText;
        }

        public String getSerivceTaxIncludedText() {
            return serivceTaxIncludedText;
        }

        /**
         * Returns Y whenever the field is null, so callers never see null here; any non-null
         * value, even an empty string, passes through unchanged.
         */
        public String getRefundable() {
            return refundable == null ? "Y" : refundable;
        }

        public String getCancelUrl() {
            return cancelUrl;
        }

        public String getBookingId() {
            return bookingId;
        }

        public void setBookingId(String bookingId) {
            this.bookingId = bookingId;
        }

        public String getDistanceUnit() {
            return distanceUnit;
        }

        public void setDistanceUnit(String distanceUnit) {
            this.distanceUnit = distanceUnit;
        }

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public String getCabType() {
            return cabType;
        }

        public void setCabType(String cabType) {
            this.cabType = cabType;
        }

        public String getVendorName() {
            return vendorName;
        }

        public void setVendorName(String vendorName) {
            this.vendorName = vendorName;
        }

        public String getAdvanceFare() {
            return advanceFare;
        }

        public void setAdvanceFare(String advanceFare) {
            this.advanceFare = advanceFare;
        }

        public String getInventoryId() {
            return inventoryId;
        }

        public void setInventoryId(String inventoryId) {
            this.inventoryId = inventoryId;
        }

        public String getCabModel() {
            return cabModel;
        }

        public void setCabModel(String cabModel) {
            this.cabModel = cabModel;
        }

        public String getNumOfSeats() {
            return numOfSeats;
        }

        public void setNumOfSeats(String numOfSeats) {
            this.numOfSeats = numOfSeats;
        }

        public String getAc() {
            return ac;
        }

        public void setAc(String ac) {
            this.ac = ac;
        }

        public String getTotalFare() {
            return totalFare;
        }

        public void setTotalFare(String totalFare) {
            this.totalFare = totalFare;
        }

        public String getMinKmDay() {
            return minKmDay;
        }

        public void setMinKmDay(String minKmDay) {
            this.minKmDay = minKmDay;
        }

        public String getFarePerKm() {
            return farePerKm;
        }

        public void setFarePerKm(String farePerKm) {
            this.farePerKm = farePerKm;
        }

        public String getExtraCharges() {
            return extraCharges;
        }

        public void setExtraCharges(String extraCharges) {
            this.extraCharges = extraCharges;
        }

        /**
         * Reads and writes the capitalised MinDistance field; the setter's lowercase parameter
         * keeps it apart from the field, so no this. prefix is needed.
         */
        public String getMinDistance() {
            return MinDistance;
        }

        public void setMinDistance(String minDistance) {
            MinDistance = minDistance;
        }
    }
}
