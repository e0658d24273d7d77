/*
 * Sends a Jugnoo booking cancellation as a Volley GET and, when the reply arrives, rewrites the
 * booking's status code and reports the outcome through the LoadingDialog.
 * makeCancellationServerRequest builds the request with success and error listeners that capture
 * the booking, source and dialog, and Volley later calls one of them. Status checks do nothing for
 * this provider, so the booking object passed in is the state being changed.
 */
package com.galberix.app.model;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.application.AppController;
import com.galberix.app.interfaces.CabService;
import com.galberix.app.interfaces.MyBookingCabServiceCheckStatusCallback;
import com.galberix.app.interfaces.MyBookingSourceInterface;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;

public class JugnooCabService implements CabService{

    @Override
    public void makeCancellationServerRequest(Context context, MyBookingSourceInterface myBookingSource, final MyBookingData myBooking, final LoadingDialog loadingDialog) {
        // The URL is built from the booking id alone, and Gson parses the reply into
        // BookingCabCancelDetailsForJugnoo.
        GsonRequest<BookingCabCancelDetailsForJugnoo> bookingCancelRequest = new GsonRequest<BookingCabCancelDetailsForJugnoo>(Request.Method.GET,
                Constants.getCabsBookingCancelUrlForJugnoo(myBooking.getBookingId(), context.getApplicationContext()), BookingCabCancelDetailsForJugnoo.class, null,
                getBookingCancelReqSuccessListener(myBooking, myBookingSource, loadingDialog), getBookingCancelReqErrorListener(loadingDialog));
        // Volley's RequestQueue can cancel all requests with a given tag at once; MegaCabService
        // uses the same "Cancel" tag, including for its status checks.
        bookingCancelRequest.setTag("Cancel");
        AppController.getInstance().addToRequestQueue(bookingCancelRequest);
    }

    @Override
    public void makeCabBookingStatusServerRequest(Context context, MyBookingSourceInterface myBookingSource, MyBookingData myBooking, LoadingDialog loadingDialog, MyBookingCabServiceCheckStatusCallback cb) {
        // Status checks are not made for Jugnoo bookings.
    }

    private Response.ErrorListener getBookingCancelReqErrorListener(final LoadingDialog loadingDialog) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The guard leaves a dialog that is absent or already dismissed untouched; on
                // error the dialog gets no message and false.
                if (loadingDialog!= null && loadingDialog.isShowing()){
                    loadingDialog.setData(null,false);
                }
            }
        };
    }

    private Response.Listener<BookingCabCancelDetailsForJugnoo> getBookingCancelReqSuccessListener(final MyBookingData myBooking, final MyBookingSourceInterface myBookingSource, final LoadingDialog loadingDialog) {
        return new Response.Listener<BookingCabCancelDetailsForJugnoo>() {
            @Override
            public void onResponse(BookingCabCancelDetailsForJugnoo response) {
                // Status 0 means the server answered with a message instead of cancelling. The
                // text is searched for "Completed" before "Cancelled", so a message containing
                // both marks the booking "S"; any other text only reaches the dialog.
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
                        if (response.getData()!= null){
                            msg = response.getData().getMsg();
                        }
                        loadingDialog.setData(msg,true);
                    }
                }
            }
        };
    }

    /**
     * Marks the booking completed by setting code "S" on the shared object. MegaCabService sets
     * the same code when a status reply reports "S".
     */
    private void updateMyBookingsListAfterCompletion(MyBookingSourceInterface myBookingSource, MyBookingData myBooking) {
        myBooking.setBookingStatus("S");
    }

    /**
     * Sets code "C", the same code MegaCabService uses for a cancelled trip.
     */
    private void updateMyBookingsListAfterCancellation(MyBookingSourceInterface myBookingSource,MyBookingData myBooking){
        myBooking.setBookingStatus("C");
    }
}
