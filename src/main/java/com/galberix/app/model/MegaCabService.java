/*
 * Talks to the Mega cab backend for two operations on one booking, a status check and a
 * cancellation, each sent as a Volley GET whose reply Gson parses into a response type. Each
 * make*ServerRequest method builds its request with a success listener and an error listener that
 * capture the booking and the LoadingDialog. Volley calls one of them later, and that listener
 * rewrites the booking's status code and shows text in the dialog. Status replies go to
 * setStatusData, while cancellation replies go to setData with a flag.
 */
package com.galberix.app.model;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.application.AppController;
import com.galberix.app.interfaces.CabService;
import com.galberix.app.interfaces.MyBookingCabServiceCheckStatusCallback;
import com.galberix.app.interfaces.MyBookingSourceInterface;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;

public class MegaCabService implements CabService{

    @Override
    public void makeCabBookingStatusServerRequest(Context context, MyBookingSourceInterface myBookingSource, final MyBookingData myBooking, final LoadingDialog loadingDialog, MyBookingCabServiceCheckStatusCallback cb) {
        // The URL is built from the booking id, and Gson parses the reply into
        // BookedCabDetailsForMega.
        GsonRequest<BookedCabDetailsForMega> bookingCancelRequest = new GsonRequest<BookedCabDetailsForMega>(Request.Method.GET,
                Constants.getCabsBookingStatusUrlForMega(myBooking.getBookingId(),context.getApplicationContext()),
                BookedCabDetailsForMega.class, null,
                getBookingStatusReqSuccessListener(myBooking, myBookingSource, loadingDialog), getBookingStatusReqErrorListener(loadingDialog));
        // Shares the "Cancel" tag with the cancellation requests, so cancelling that tag on the
        // queue also drops pending status checks.
        bookingCancelRequest.setTag("Cancel");
        // Volley's DefaultRetryPolicy uses a 30000 ms timeout, 2 retries and a backoff of 2. Each
        // retry adds the current timeout times 2, so the attempts wait 30 s, then 90 s, then 270
        // s, for at most three tries.
        bookingCancelRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2f));
        AppController.getInstance().addToRequestQueue(bookingCancelRequest);
    }

    private Response.ErrorListener getBookingStatusReqErrorListener(final LoadingDialog loadingDialog) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (loadingDialog!= null && loadingDialog.isShowing()){
                    // AndroidUtils.errorExceptionHandling turns the Volley error into the text the
                    // dialog shows.
                    loadingDialog.setStatusData(AndroidUtils.errorExceptionHandling(error));
                }
            }
        };
    }

    private Response.Listener<BookedCabDetailsForMega> getBookingStatusReqSuccessListener(final MyBookingData myBooking, final MyBookingSourceInterface myBookingSource, final LoadingDialog loadingDialog) {
        return new Response.Listener<BookedCabDetailsForMega>() {
            @Override
            public void onResponse(BookedCabDetailsForMega response) {
                // A null parse result is dropped without any dialog update.
                if (response == null){
                    return;
                }
                // Status 0 only shows the server's message and leaves the booking unchanged.
                if (response.getStatus() == 0 && loadingDialog!=null && loadingDialog.isShowing()){
                    loadingDialog.setStatusData(response.getStatusMessage());
                }
                // Status 1 carries trip data whose one-letter trip status decides the update. A
                // null data block ends the handler without any update.
                if (response.getStatus() == 1){
                    if (response.getData() == null){
                        return;
                    }
                    // "B" is the only code that copies the driver's name and number onto the
                    // booking. It then sets code "B" after showing the server's message.
                    if (response.getData().getTripStatus().equals("B")){
                        if (loadingDialog != null && loadingDialog.isShowing()){
                            loadingDialog.setStatusData(response.getData().getTripStatusMsg());
                        }
                        myBooking.setDriverName(response.getData().getDriverName());
                        myBooking.setDriverNumber(response.getData().getDriverNumber());
                        myBooking.setBookingStatus("B");
                    } else if (response.getData().getTripStatus().equals("P")){
                        if (loadingDialog != null && loadingDialog.isShowing()){
                            loadingDialog.setStatusData(response.getData().getTripStatusMsg());
                        }
                    } else if (response.getData().getTripStatus().equals("C")){
                        if (loadingDialog != null && loadingDialog.isShowing()){
                            loadingDialog.setStatusData("Trip Cancelled. Please book again.");
                        }
                        updateMyBookingsListAfterCancellation(myBookingSource, myBooking);
                    } else if (response.getData().getTripStatus().equals("S")){
                        if (loadingDialog != null && loadingDialog.isShowing()){
                            loadingDialog.setStatusData(response.getData().getTripStatusMsg());
                        }
                        updateMyBookingsListAfterCompletion(myBookingSource, myBooking);
                    }
                }
            }
        };
    }

    /**
     * Cancellation mirrors JugnooCabService step for step, differing only in the URL builder and
     * the response type, and it sets no custom retry policy.
     */
    @Override
    public void makeCancellationServerRequest(Context context, MyBookingSourceInterface myBookingSource, final MyBookingData myBooking, final LoadingDialog loadingDialog) {
        GsonRequest<BookingCabCancelDetailsForMega> bookingCancelRequest = new GsonRequest<>(Request.Method.GET,
                Constants.getCabsBookingCancelUrlForMega(myBooking.getBookingId(), context.getApplicationContext()),
                BookingCabCancelDetailsForMega.class, null, getBookingCancelReqSuccessListener(myBooking, myBookingSource, loadingDialog),
                getBookingCancelReqErrorListener(loadingDialog));
        bookingCancelRequest.setTag("Cancel");
        AppController.getInstance().addToRequestQueue(bookingCancelRequest);
    }

    private Response.ErrorListener getBookingCancelReqErrorListener(final LoadingDialog loadingDialog) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the dialog gets null and false, not the error text the status check
                // shows.
                if (loadingDialog!= null && loadingDialog.isShowing()){
                    loadingDialog.setData(null,false);
                }
            }
        };
    }

    private Response.Listener<BookingCabCancelDetailsForMega> getBookingCancelReqSuccessListener(final MyBookingData myBooking, final MyBookingSourceInterface myBookingSource, final LoadingDialog loadingDialog) {
        return new Response.Listener<BookingCabCancelDetailsForMega>() {
            @Override
            public void onResponse(BookingCabCancelDetailsForMega response) {
                // Status 0 means the server answered with a message. The text is searched for
                // "Completed" before "Cancelled", so a message such as "Trip Completed" sets "S";
                // any other text only reaches the dialog.
                if (response !=null && response.getStatus() == 0){
                    if (response.getStatusMessage().contains("Completed")){
                        updateMyBookingsListAfterCompletion(myBookingSource, myBooking);
                    }else if (response.getStatusMessage().contains("Cancelled")){
                        updateMyBookingsListAfterCancellation(myBookingSource,myBooking);
                    }
                    if (loadingDialog!= null && loadingDialog.isShowing()){
                        loadingDialog.setData(response.getStatusMessage(),false);
                    }
                }else if (response != null && response.getStatus() == 1){
                    updateMyBookingsListAfterCancellation(myBookingSource, myBooking);
                    if (loadingDialog!= null && loadingDialog.isShowing()){
                        String msg = null;
                        if (response.getData() != null){
                            msg = response.getData().getMsg();
                        }
                        loadingDialog.setData(msg,true);
                    }
                }
            }
        };
    }

    /**
     * Sets "S", the same code the status listener applies when a trip reports "S".
     */
    private void updateMyBookingsListAfterCompletion(MyBookingSourceInterface myBookingSource, MyBookingData myBooking) {
        myBooking.setBookingStatus("S");
    }

    /**
     * Sets "C", matching what the status listener applies for a cancelled trip.
     */
    private void updateMyBookingsListAfterCancellation(MyBookingSourceInterface myBookingSource,MyBookingData myBooking){
        myBooking.setBookingStatus("C");
    }
}
