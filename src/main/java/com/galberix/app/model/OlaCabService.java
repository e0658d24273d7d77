/*
 * Drives one booking shown in the bookings screen: polling its trip status, opening the cancel
 * dialog, and writing the outcome back through MyBookingSourceInterface. A status poll sends an
 * authenticated GET whose parsed OlaCabBookingData is matched by substring to a dialog message
 * and, for some states, to a booking status letter saved via updateDataForBookingId.
 * setCancelDialog hands this object to OlaCancelDialog as its CancelOlaCallBack, and onCancelOla
 * and onCancelFailureOla act on the stored booking and dialog. The cancel path relies on fields
 * set by the four-argument constructor, while the poll path uses only its parameters.
 */
package com.galberix.app.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.activity.MyBookingsActivity;
import com.galberix.app.application.AppController;
import com.galberix.app.interfaces.CabService;
import com.galberix.app.interfaces.CancelOlaCallBack;
import com.galberix.app.interfaces.MyBookingCabServiceCheckStatusCallback;
import com.galberix.app.interfaces.MyBookingSourceInterface;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.ui.OlaCancelDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

import java.util.HashMap;

public class OlaCabService implements CabService,CancelOlaCallBack{

    /**
     * Set only by the four-argument constructor; with the no-argument constructor all four stay
     * null, so setCancelDialog and onCancelOla need that constructor.
     */
    Activity mCtx;
    MyBookingSourceInterface mMyBookingSource;
    MyBookingData mBookingDataToSave;
    /**
     * Reason recorded with any "C" status; it starts empty and changes only when onCancelOla gets
     * a SUCCESS, so a cancellation found by polling saves whatever reason this instance last
     * stored.
     */
    private String mCancelReason = "";
    LoadingDialog mLoadingDialog;

    public OlaCabService() {

    }

    public OlaCabService(MyBookingsActivity myBookingsActivity, MyBookingSourceInterface sourceInterface, MyBookingData bookingDataToSave, LoadingDialog dialog) {
        mCtx = myBookingsActivity;
        mBookingDataToSave = bookingDataToSave;
        mLoadingDialog = dialog;
        mMyBookingSource = sourceInterface;
    }

    /**
     * Reads the access token from shared preferences and opens OlaCancelDialog for the stored
     * booking's id, cab type and pickup point, passing this object as the CancelOlaCallBack along
     * with the shared LoadingDialog.
     */
    public void setCancelDialog() {
        String olaToken = AndroidUtils.getSharedPreference(mCtx, "ACCESS_TOKEN_VALUE");
        new OlaCancelDialog(mCtx, this, olaToken, mBookingDataToSave.getBookingId(), mBookingDataToSave.getCabType(), mLoadingDialog,mBookingDataToSave.getPickupLat(),mBookingDataToSave.getPickupLng()).show();
    }

    @Override
    public void makeCabBookingStatusServerRequest(Context context, MyBookingSourceInterface mbsi, MyBookingData myBookingData, LoadingDialog loadingDialog, MyBookingCabServiceCheckStatusCallback statusCallback) {
        // The tracking call carries two headers from shared preferences: the app token as
        // X-APP-TOKEN and the access token as a Bearer Authorization value.
        HashMap<String, String> headerMapOla = new HashMap<>();
        headerMapOla.put("X-APP-TOKEN", AndroidUtils.getSharedPreference(context, "OLA_TOKEN"));
        headerMapOla.put("Authorization", "Bearer " + AndroidUtils.getSharedPreference(context, "ACCESS_TOKEN_VALUE"));
        // Gson parses the reply into OlaCabBookingData; both listeners close over the booking,
        // source and dialog passed in, not the instance fields.
        GsonRequest<OlaCabBookingData> trackingDataRequest = new GsonRequest<OlaCabBookingData>(Request.Method.GET, Constants.getCabsTrackingUrl(myBookingData.getBookingId()), OlaCabBookingData.class, headerMapOla, getBookingStatusReqSuccessListener(myBookingData, mbsi, loadingDialog), getBookingStatusReqErrorListener(loadingDialog));
        // Volley retry policy: 30000 ms first timeout, up to 2 retries, backoff 2.0;
        // DefaultRetryPolicy grows the timeout by itself times the multiplier, so attempts wait 30
        // s, 90 s, then 270 s.
        trackingDataRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0F));
        AppController.getInstance().addToRequestQueue(trackingDataRequest);
    }

    @Override
    public void makeCancellationServerRequest(Context context, MyBookingSourceInterface mbsi, MyBookingData myBookingData, LoadingDialog loadingDialog) {

    }

    /**
     * On an error only the dialog message changes, and only while it is showing; the booking
     * record is left untouched.
     */
    private Response.ErrorListener getBookingStatusReqErrorListener(LoadingDialog loadingDialog) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(loadingDialog != null) {
                    if(loadingDialog.isShowing()){
                        loadingDialog.setStatusData(AndroidUtils.errorExceptionHandling(error));
                    }
                }
            }
        };
    }

    /**
     * Acts only when the reply is non-null, its status equals "SUCCESS" exactly (case-sensitive,
     * unlike onCancelOla) and the trip status is non-null; anything else is silently ignored.
     */
    private Response.Listener<OlaCabBookingData> getBookingStatusReqSuccessListener(final MyBookingData myBooking, final MyBookingSourceInterface myBookingSource, final LoadingDialog loadingDialog) {
        return new Response.Listener<OlaCabBookingData>() {
            @Override
            public void onResponse(OlaCabBookingData response) {
                if (response != null) {
                    if (response.getStatus() != null && response.getStatus().equals("SUCCESS")){
                        if (response.getStatus() != null && response.getTripStatus() != null) {
                            // Branches test contains, not equals, in this order, and the first
                            // match wins; a trip status matching none leaves both dialog and
                            // booking unchanged.
                            if (response.getTripStatus().contains("CALL_DRIVER")){
                                // Dialog text is updated only when the dialog exists and is
                                // showing, but the booking changes below run either way.
                                if(loadingDialog != null) {
                                    if(loadingDialog.isShowing()){
                                        loadingDialog.setStatusData("Driver Assigned");
                                    }
                                }
                                // Driver name, number and the reply's vehicle number, stored as
                                // the cab number, are copied onto the booking before it is saved
                                // with status B.
                                myBooking.setDriverName(response.getDriverName());
                                myBooking.setDriverNumber(response.getDriverNumber());
                                myBooking.setCabNumber(response.getVehicleNumber());
                                savetoMyBookingsDbAfterAllotment(myBooking, myBookingSource);
                            }else if (response.getTripStatus().contains("PENDING")){
                                // Pending only changes the message, as do IN_PROGRESS and
                                // ALLOTMENT_RETRYING below; in all three the booking keeps its
                                // stored status.
                                if(loadingDialog != null) {
                                    if(loadingDialog.isShowing()){
                                        loadingDialog.setStatusData("Allotment Pending");
                                    }
                                }
                            } else if (response.getTripStatus().contains("IN_PROGRESS")){
                                if(loadingDialog != null) {
                                    if(loadingDialog.isShowing()){
                                        loadingDialog.setStatusData("Trip in Progress");
                                    }
                                }
                            }
                            else if (response.getTripStatus().contains("PENDING")){
                                if(loadingDialog != null) {
                                    if(loadingDialog.isShowing()){
                                        loadingDialog.setStatusData("Allotment Pending");
                                    }
                                }
                            }
                            else if (response.getTripStatus().contains("ALLOTMENT_RETRYING")){
                                if(loadingDialog != null) {
                                    if(loadingDialog.isShowing()){
                                        loadingDialog.setStatusData("Retrying your allotment. Keep checking this section.");
                                    }
                                }
                            }
                            else if (response.getTripStatus().contains("ALLOTMENT_FAILED")){
                                if(loadingDialog != null) {
                                    if(loadingDialog.isShowing()){
                                        loadingDialog.setStatusData("Allotment Failed. Please book your Ola Auto again.");
                                    }
                                }
                                // Failed allotment is saved like a cancellation: status C with the
                                // current mCancelReason.
                                updateMyBookingsListAfterCancellation(myBooking, myBookingSource);
                            }
                            else if (response.getTripStatus().contains("CANCELLED")){
                                if(loadingDialog != null) {
                                    if(loadingDialog.isShowing()){
                                        loadingDialog.setStatusData("Trip Cancelled. Please book again.");
                                    }
                                }
                                updateMyBookingsListAfterCancellation(myBooking, myBookingSource);
                            }
                            else if (response.getTripStatus().contains("COMPLETED")  || response.getTripStatus().contains("INVOICE")){
                                if(loadingDialog != null) {
                                    if(loadingDialog.isShowing()){
                                        loadingDialog.setStatusData("Trip Already Completed");
                                    }
                                }
                                // Either COMPLETED or INVOICE marks the booking with status S.
                                updateMyBookingsListAfterCompletion(myBooking, myBookingSource);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * The three update helpers write a status letter into the passed booking in place and then
     * persist it via updateDataForBookingId, so the caller's object already reflects the new
     * status.
     */
    private void updateMyBookingsListAfterCompletion(MyBookingData myBooking, MyBookingSourceInterface myBookingSource) {
        myBooking.setBookingStatus("S");
        myBookingSource.updateDataForBookingId(myBooking);
    }

    private void savetoMyBookingsDbAfterAllotment(MyBookingData myBooking, MyBookingSourceInterface myBookingSource) {
        myBooking.setBookingStatus("B");
        myBookingSource.updateDataForBookingId(myBooking);
    }

    private void updateMyBookingsListAfterCancellation(MyBookingData myBooking, MyBookingSourceInterface myBookingSource) {
        myBooking.setBookingStatus("C");
        // Reads the field rather than a parameter, which is why onCancelOla must set mCancelReason
        // before calling this.
        myBooking.setCancelReason(mCancelReason);
        myBookingSource.updateDataForBookingId(myBooking);
    }

    /**
     * Starts RegistrationService with request type 3, the booking id and an update URL built from
     * this device's id; nothing waits for its result here.
     */
    private void sendDataToGalbeRixServerAfterCancellation(Context context, MyBookingData myBooking) {
        Intent sendDataToGalbeRixAfterCancellation = new Intent(context, RegistrationService.class);
        sendDataToGalbeRixAfterCancellation.putExtra("REQUEST_TYPE", 3);
        sendDataToGalbeRixAfterCancellation.putExtra("BOOKING_ID_SENT", myBooking.getBookingId());
        sendDataToGalbeRixAfterCancellation.putExtra("url", Constants.getCabsUpdateBookingUrlForOyeServer(Utils.getDeviceId(context)));
        context.startService(sendDataToGalbeRixAfterCancellation);
    }

    @Override
    public void onCancelOla(OlaCabCancelDetails response, LoadingDialog dialog, String reason) {
        if (response != null && response.getStatus() != null) {
            // Success is matched case-insensitively here; the reason is stored first so
            // updateMyBookingsListAfterCancellation saves it, then the dialog shows the reply text
            // with true.
            if(response.getStatus().equalsIgnoreCase("SUCCESS")){
                mCancelReason = reason;
                updateMyBookingsListAfterCancellation(mBookingDataToSave, mMyBookingSource);
                if (dialog != null) {
                    if(dialog.isShowing()){
                        dialog.setData(response.getText(), true);
                    }
                }
            }else{
                // On a refused cancellation the reply's reason can still show the trip already
                // ended or was cancelled, and the booking is updated to S or C to match; the
                // passed reason is not stored on this path.
                if (response.getReason() != null){
                    if (response.getReason().contains("COMPLETED")) {
                        updateMyBookingsListAfterCompletion(mBookingDataToSave, mMyBookingSource);
                    } else if (response.getReason().contains("CANCELLED")) {
                        updateMyBookingsListAfterCancellation(mBookingDataToSave, mMyBookingSource);
                    }
                }
                if (dialog != null) {
                    // Message fallback: the reply's text, else its message, else this default,
                    // shown with false.
                    String message = "For some reason, cancellation was unsuccessful. Please try again or cancel from my booking section.";
                    if (response.getText() != null) {
                        message = response.getText();
                    } else if (response.getMessage() != null) {
                        message = response.getMessage();
                    }
                    if(dialog.isShowing()){
                        dialog.setData(message, false);
                    }
                }
            }
        } else {
            // A null reply or missing status reaches the dialog as null text with false, the same
            // as onCancelFailureOla.
            if (dialog != null) {
                if(dialog.isShowing()){
                    dialog.setData(null, false);
                }
            }
        }
    }

    @Override
    public void onCancelFailureOla(LoadingDialog dialog) {
        // Failure callback: the booking is left unchanged and only a showing dialog gets null text
        // with false.
        if (dialog != null) {
            if(dialog.isShowing()){
                dialog.setData(null, false);
            }
        }
    }
}
