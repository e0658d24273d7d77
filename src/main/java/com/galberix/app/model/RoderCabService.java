/*
 * Sends outstation booking cancel and status-check requests through the app's Volley queue and
 * reports the results through a dialog and a callback. Each public method first resets and shows
 * the given LoadingDialog, then queues a GET GsonRequest whose listeners come from the private
 * factory methods; those listeners later write the outcome into that same dialog. A status check
 * that returns BNP turns the dialog's OK button into a path to the payment screen.
 */
package com.galberix.app.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.galberix.app.activity.LoginActivityNewFlow;
import com.galberix.app.activity.OutStationConfirmBookingAndPaymentActivity;
import com.galberix.app.application.AppController;
import com.galberix.app.interfaces.CabServiceOutstation;
import com.galberix.app.interfaces.MyBookingCabServiceCheckStatusOrCancelCallbackOutstation;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

public class RoderCabService implements CabServiceOutstation {
    @Override
    public void makeCancellationServerRequest(Context activity, final MyBookingOutstation myBooking, final LoadingDialog loadingDialog, final MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCancelCallback) {
        // Show the dialog before queuing, because both listeners write into it only while
        // isShowing() is true.
        loadingDialog.setTitle("Cancel Booking");
        loadingDialog.resetDialog();
        loadingDialog.show();
        // Parsed into OutstationCancelModel with no headers. The URL builder here takes token,
        // booking id, vendor name, while the status URL builder below takes booking id first, then
        // token.
        GsonRequest<OutstationCancelModel> jsObjRequest = new GsonRequest<OutstationCancelModel>(
                Request.Method.GET,
                Constants.getCabsBookingCancelUrlOutstation(Utils.getUserAuthToken(activity.getApplicationContext()),
                        myBooking.getBookingId(),
                        myBooking.getVendorName()
                ),
                OutstationCancelModel.class, null,
                getBookingCancelReqSuccessListener(myBooking, loadingDialog, myBookingCabServiceCancelCallback),
                getBookingCancelReqErrorListener(loadingDialog));

        // The status request below uses the same tag, so cancelAll on Cancel through the queue
        // stops either kind of request.
        jsObjRequest.setTag("Cancel");

        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }

    @Override
    public void makeCabBookingStatusServerRequest(final Activity activity,
                                                  final MyBookingOutstation myBooking,
                                                  final LoadingDialog loadingDialog, final MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCheckStatusCallback) {
        loadingDialog.setTitle("Booking Status");
        loadingDialog.resetDialog();
        loadingDialog.show();
        GsonRequest<AHACabServiceStatusModel> jsObjRequest = new GsonRequest<AHACabServiceStatusModel>(
                Request.Method.GET,
               Constants.getCabsBookingStatusUrlForRoder(myBooking.getBookingId(), Utils.getUserAuthToken(activity.getApplicationContext())),
                AHACabServiceStatusModel.class, null,
                getBookingStatusReqSuccessListener(activity, myBooking, loadingDialog, myBookingCabServiceCheckStatusCallback),
                getBookingStatusReqErrorListener(loadingDialog));

        jsObjRequest.setTag("Cancel");
        // Volley's DefaultRetryPolicy: 30000 ms first timeout, up to 2 retries, backoff multiplier
        // 2, so the attempts time out after 30 s, 90 s and 270 s.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2));
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }


    private com.android.volley.Response.ErrorListener getBookingStatusReqErrorListener(final LoadingDialog loadingDialog) {
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Shows the message derived from the Volley error only while the dialog is open;
                // on failure no callback runs.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.setStatusData(AndroidUtils.errorExceptionHandling(error));
                }

            }
        };
    }

    private com.android.volley.Response.Listener<AHACabServiceStatusModel> getBookingStatusReqSuccessListener(final Activity activity, final MyBookingOutstation myBooking, final LoadingDialog loadingDialog, final MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCheckStatusCallback) {
        return new com.android.volley.Response.Listener<AHACabServiceStatusModel>() {
            @Override
            public void onResponse(AHACabServiceStatusModel response) {


                // A null parse result leaves the dialog in its reset state and skips the callback.
                if (response == null) {
                    return;
                }

                // Status 0 only shows the server message; the booking and the callback are left
                // alone.
                if (response.getStatus() == 0) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.setStatusData(response.getStatusMessage());
                    }
                }


                // Only status 1 updates the booking and notifies the callback; values other than 0
                // and 1 change nothing.
                if (response.getStatus() == 1) {

                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.setStatusData(response.getStatusMessage());
                    }
                    myBooking.setBookingStatus(response.getBookingStatus());

                    //BNP Make Payment

                    if (response.getBookingStatus().equals("BNP")) {

                        // Relabels and rewires the OK button; a click opens the login or payment
                        // flow and then cancels the dialog.
                        loadingDialog.setOkButtonText("Make Payment");

                        loadingDialog.setOkButtonClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startActivityOutstationCabBookingAndConfirmationActivity(activity, myBooking);
                                loadingDialog.cancel();
                            }
                        });
                    }

                    // Runs for each status-1 response after the booking status is updated, whether
                    // or not the payment button was set.
                    myBookingCabServiceCheckStatusCallback.onMyBookingCabServiceCheckStatusCompleted(myBooking);

                }
            }
        };
    }

    private com.android.volley.Response.ErrorListener getBookingCancelReqErrorListener(final LoadingDialog loadingDialog) {

        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    // On any Volley error, the cancel flow passes a null message to the dialog and
                    // never calls the cancel callback.
                    loadingDialog.setData(null, false);
                }

            }
        };
    }

    private com.android.volley.Response.Listener<OutstationCancelModel> getBookingCancelReqSuccessListener(final MyBookingOutstation myBooking,
                                                                                        final LoadingDialog loadingDialog,
                                                                                        final MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCancelCallback) {

        return new com.android.volley.Response.Listener<OutstationCancelModel>() {
            @Override
            public void onResponse(OutstationCancelModel response) {

                // A null response is handled like a failure: the dialog gets a null message and
                // the callback is skipped.
                if (response == null) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.setData(null, false);
                    }
                    return;
                }

                if (loadingDialog != null && loadingDialog.isShowing()) {
                    // getStatusMessage supplies fallback text when msg is empty, so the dialog
                    // always gets non-empty text here.
                    loadingDialog.setData(response.getStatusMessage(), false);
                }
                // Runs for any non-null response, passing whatever bookingStatus the server sent,
                // without checking the status code.
                myBookingCabServiceCancelCallback.onMyBookingCabServiceCancel(myBooking, response.getBookingStatus());
            }
        };
    }


    /**
     * Both branches pass the same bundle of outstation flag, booking and source marker myBookings;
     * users who are not logged in get the login screen with those extras instead of the payment
     * screen, and only the logged-in branch applies the fadein transition.
     */
    private void startActivityOutstationCabBookingAndConfirmationActivity(Activity ma, MyBookingOutstation myBookingModel)
    {
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_OUTSTATION_BOOKING", true);
        bundle.putParcelable("KEY_OUTSTATION_MY_BOOKING_MODEL", myBookingModel);
        bundle.putString("KEY_OUTSTATION_BOOKING_CONFIRMATION_PAGE_SOURCE", "myBookings");

        if (!Utils.isUserLoggedIn(ma)) {
            Intent i = new Intent(ma, LoginActivityNewFlow.class);
            i.putExtras(bundle);
            ma.startActivity(i);
        } else {
            Intent i = new Intent(ma, OutStationConfirmBookingAndPaymentActivity.class);
            i.putExtras(bundle);
            ma.startActivity(i);
            Utils.animateActivity(ma, "fadein");

        }
    }
}
