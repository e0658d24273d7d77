/*
 * Sends outstation cancel and status-check GET requests through Volley and shows each outcome in a
 * LoadingDialog the caller supplies. Both public methods set a title on the dialog, reset it and
 * show it, then build a GsonRequest whose URL carries the user's auth token and the booking id,
 * and add it to the AppController queue. Success listeners update the dialog and then pass the
 * booking to the caller's callback; error listeners touch only the dialog. A status-check result
 * of "BNP" turns the dialog's OK button into a route to the payment screen, through login first
 * when the user is signed out.
 */
package com.galberix.app.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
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

public class AHACabService implements CabServiceOutstation {
  @Override
  public void makeCancellationServerRequest(Context context, MyBookingOutstation myBooking,
                                            LoadingDialog loadingDialog, MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCheckStatusCancelCallback) {
    loadingDialog.setTitle("Cancel Booking");
    loadingDialog.resetDialog();
    // The dialog must be showing before a response arrives, because every listener below writes to
    // it only while isShowing() is true.
    loadingDialog.show();
    // The cancel URL takes the token, booking id and vendor name; the response body is parsed into
    // OutstationCancelModel.
    GsonRequest<OutstationCancelModel> request = new GsonRequest<>(Request.Method.GET,
        Constants.getCabsBookingCancelUrlOutstation(Utils.getUserAuthToken(context.getApplicationContext()), myBooking.getBookingId(), myBooking.getVendorName()),
        OutstationCancelModel.class, null, getBookingCancelReqSuccessListener
        (myBooking, loadingDialog, myBookingCabServiceCheckStatusCancelCallback),
        getBookingCancelReqErrorListener(loadingDialog));
    // Both requests in this class share the tag "Cancel", so a Volley cancelAll on that tag would
    // also stop status checks.
    request.setTag("Cancel");
    AppController.getInstance().addToRequestQueue(request);
  }

  @Override
  public void makeCabBookingStatusServerRequest(Activity activity,
                                                MyBookingOutstation myBooking,
                                                LoadingDialog loadingDialog,
                                                MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCheckStatusCancelCallback) {
    loadingDialog.setTitle("Booking Status");
    loadingDialog.resetDialog();
    loadingDialog.show();
    // The argument order here is booking id then token, the reverse of the cancel URL builder.
    GsonRequest<AHACabServiceStatusModel> request = new GsonRequest<>(Request.Method.GET,
        Constants.getCabsBookingStatusUrlForAHA(myBooking.getBookingId(), Utils.getUserAuthToken(activity.getApplicationContext())),
        AHACabServiceStatusModel.class, null, getBookingStatusReqSuccessListener
        (activity, myBooking, loadingDialog, myBookingCabServiceCheckStatusCancelCallback),
        getBookingStatusReqErrorListener(loadingDialog));
    request.setTag("Cancel");
    // Volley grows the timeout by the 2.0 backoff after each failure, giving 30 s, then 90 s, then
    // 270 s across the first try and two retries; the cancel request keeps Volley's default
    // policy.
    request.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
    AppController.getInstance().addToRequestQueue(request);
  }


  /**
   * Shows text derived from the VolleyError; no callback runs, so the caller's booking keeps its
   * previous status.
   */
  private Response.ErrorListener getBookingStatusReqErrorListener(LoadingDialog loadingDialog) {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
          loadingDialog.setStatusData(AndroidUtils.errorExceptionHandling(volleyError));
        }
      }
    };
  }
  private Response.Listener<AHACabServiceStatusModel> getBookingStatusReqSuccessListener(
      final Activity activity,
      final MyBookingOutstation myBooking, final LoadingDialog loadingDialog,
      final MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCheckStatusCallback) {
    return new Response.Listener<AHACabServiceStatusModel>() {
      @Override
      public void onResponse(AHACabServiceStatusModel AHACabServiceStatusModel) {
        // A null body ends here and leaves the dialog as it was.
        if (AHACabServiceStatusModel == null) {
          return;
        }
        // Status 0 only shows the server message and leaves the booking and callback alone; a
        // status other than 0 or 1 does nothing.
        if (AHACabServiceStatusModel.getStatus() == 0
            && loadingDialog != null && loadingDialog.isShowing()) {
          loadingDialog.setStatusData(AHACabServiceStatusModel.getStatusMessage());
        }
        if (AHACabServiceStatusModel.getStatus() == 1) {
          if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.setStatusData(AHACabServiceStatusModel.getStatusMessage());
          }
          // Written to the caller's object in place, so the callback below sees the new status.
          myBooking.setBookingStatus(AHACabServiceStatusModel.getBookingStatus());
          // "BNP": booked but not paid, so offer the payment screen
          if(AHACabServiceStatusModel.getBookingStatus().equals("BNP")) {
            // Only BNP changes the OK button; its click opens the next screen and then cancels the
            // dialog.
            loadingDialog.setOkButtonText("Make Payment");
            loadingDialog.setOkButtonClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                startActivityOutstationCabBookingAndConfirmationActivity(activity, myBooking);
                loadingDialog.cancel();
              }
            });
          }
          // Fires for every status-1 response, BNP or not, after the dialog and booking are
          // updated.
          myBookingCabServiceCheckStatusCallback.onMyBookingCabServiceCheckStatusCompleted(myBooking);
        }
      }
    };
  }
  private Response.Listener<OutstationCancelModel> getBookingCancelReqSuccessListener(
      final MyBookingOutstation myBooking, final LoadingDialog loadingDialog,
      final MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCheckStatusCancelCallback) {
    return new Response.Listener<OutstationCancelModel>() {
      @Override
      public void onResponse(OutstationCancelModel AHACabCancelModel) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
          loadingDialog.setData(AHACabCancelModel.getStatusMessage(), false);
        }
        // The callback gets the status string from the cancel response; this path never changes
        // the booking's own status field.
        myBookingCabServiceCheckStatusCancelCallback.onMyBookingCabServiceCancel(myBooking, AHACabCancelModel.getBookingStatus());
      }
    };
  }
  private Response.ErrorListener getBookingCancelReqErrorListener(LoadingDialog loadingDialog) {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
          // On failure the dialog gets null in place of a message, and no callback runs.
          loadingDialog.setData(null, false);
        }
      }
    };
  }

  /**
   * Builds one bundle, a flag plus the parcelable booking. A signed-out user goes to
   * LoginActivityNewFlow with it; a signed-in user goes straight to
   * OutStationConfirmBookingAndPaymentActivity with a fade-in.
   */
  private void startActivityOutstationCabBookingAndConfirmationActivity(Activity activity, MyBookingOutstation myBooking) {
    Bundle bundle = new Bundle();
    bundle.putBoolean("KEY_OUTSTATION_BOOKING", true);
    bundle.putParcelable("KEY_OUTSTATION_MY_BOOKING_MODEL", myBooking);
    if (!Utils.isUserLoggedIn(activity)) {
      Intent intent = new Intent(activity, LoginActivityNewFlow.class);
      intent.putExtras(bundle);
      activity.startActivity(intent);
    } else {
      Intent intent = new Intent(activity, OutStationConfirmBookingAndPaymentActivity.class);
      intent.putExtras(bundle);
      activity.startActivity(intent);
      Utils.animateActivity(activity, "fadein");
    }
  }
}
