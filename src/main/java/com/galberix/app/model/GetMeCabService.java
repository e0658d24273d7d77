/*
 * Checks and cancels outstation bookings against a remote service, shows progress in a
 * LoadingDialog and reports back through a callback interface. Each public method first retitles,
 * resets and shows the dialog, then queues a GET GsonRequest whose URL carries the user's auth
 * token from Utils. The success listeners copy the server's booking status into the
 * MyBookingOutstation and hand it to the callback. For a booking awaiting payment, the dialog's OK
 * button becomes a way to reach the payment screen, or the login screen when the user is signed
 * out.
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
import com.android.volley.Response.ErrorListener;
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

public class GetMeCabService implements CabServiceOutstation {

	@Override
	public void makeCabBookingStatusServerRequest(Activity activity, final MyBookingOutstation myBooking, final LoadingDialog loadingDialog, MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCheckStatusCallback) {


		loadingDialog.setTitle("Booking Status");
		// The dialog is shown before the request is queued because every listener writes to it
		// only while isShowing returns true.
		loadingDialog.resetDialog();
		loadingDialog.show();

		GsonRequest<GetMeCabServiceStatusModel> bookingStatus = new GsonRequest<GetMeCabServiceStatusModel>(Request.Method.GET, Constants.getCabsBookingStatusUrlForGMC(myBooking.getBookingId(), Utils.getUserAuthToken(activity.getApplicationContext())), GetMeCabServiceStatusModel.class, null, getBookingStatusReqSuccessListener(activity, myBooking, loadingDialog, myBookingCabServiceCheckStatusCallback), getBookingStatusReqErrorListener(loadingDialog));
		bookingStatus.setTag("Cancel");
		// Same timing as the other status request: 30 s first, at most two retries, with the
		// timeout tripling each time, so 30, 90 and then 270 s.
		bookingStatus.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 2 /*maxNumRetries*/, 2.0f));
		AppController.getInstance().addToRequestQueue(bookingStatus);


	}

	private ErrorListener getBookingStatusReqErrorListener(final LoadingDialog loadingDialog) {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Errors become display text through AndroidUtils and are shown only while the
				// dialog is open; the callback is not called on error.
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.setStatusData(AndroidUtils.errorExceptionHandling(error));
			}
		};
	}

	private Response.Listener<GetMeCabServiceStatusModel> getBookingStatusReqSuccessListener(final Activity activity, final MyBookingOutstation myBooking, final LoadingDialog loadingDialog, final MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCheckStatusCallback) {
		return new Response.Listener<GetMeCabServiceStatusModel>() {

			@Override
			public void onResponse(GetMeCabServiceStatusModel response) {

				if (response == null)
					return;

				// On status 0 only the server message is shown; the booking and the callback are
				// left untouched.
				if (response.getStatus() == 0) {

					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.setStatusData(response.getStatusMessage());

				}

				// On status 1 the server's booking status replaces the local one before any
				// branch, so the callback below always sees the new value.
				if (response.getStatus() == 1) {

					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.setStatusData(response.getStatusMessage());

					myBooking.setBookingStatus(response.getBookingStatus());

					// BDD also copies the driver's name and contact into the booking.
					if (response.getBookingStatus().equals("BDD")) {
						myBooking.setDriverName(response.getDriverName());
						myBooking.setDriverNumber(response.getDriverContact());
					} else if (response.getBookingStatus().equals("BNP")) {
						// For BNP the OK button is relabelled and rewired so that a tap opens the
						// payment flow and then cancels the dialog; any other code keeps the
						// existing button.
						loadingDialog.setOkButtonText("Make Payment");
						loadingDialog.setOkButtonClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startActivityOutstationCabBookingAndConfirmationActivity(activity, myBooking);
								loadingDialog.cancel();
							}
						});
					}

					// The callback runs for every status-1 response, after the booking has been
					// updated.
					myBookingCabServiceCheckStatusCallback.onMyBookingCabServiceCheckStatusCompleted(myBooking);

				}


			}

		};
	}

	@Override
	public void makeCancellationServerRequest(Context context, MyBookingOutstation data, LoadingDialog loadingDialog, MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCancelCallback) {
		loadingDialog.setTitle("Cancel Booking");
		loadingDialog.resetDialog();
		loadingDialog.show();
		// The cancel URL takes the auth token, booking id and vendor name in that argument order,
		// and the request keeps Volley's default retry policy.
		GsonRequest<OutstationCancelModel> bookingCancel = new GsonRequest<OutstationCancelModel>(Request.Method.GET, Constants.getCabsBookingCancelUrlOutstation(Utils.getUserAuthToken(context.getApplicationContext()), data.getBookingId(), data.getVendorName()), OutstationCancelModel.class, null, getBookingCancelReqSuccessListener(data, loadingDialog, myBookingCabServiceCancelCallback), getBookingCancelReqErrorListener(loadingDialog));
		bookingCancel.setTag("Cancel");
		AppController.getInstance().addToRequestQueue(bookingCancel);
	}

	private ErrorListener getBookingCancelReqErrorListener(final LoadingDialog loadingDialog) {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// A failed cancel shows a null message with false and does not call the callback,
				// so the booking keeps its status.
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.setData(null, false);

			}
		};
	}

	private Response.Listener<OutstationCancelModel> getBookingCancelReqSuccessListener(final MyBookingOutstation myBooking, final LoadingDialog loadingDialog, final MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCancelCallback) {
		return new Response.Listener<OutstationCancelModel>() {

			@Override
			public void onResponse(OutstationCancelModel response) {

				// The server message is shown with false whatever the outcome, then the callback
				// receives the booking and the server's booking status to apply.
				if (loadingDialog != null && loadingDialog.isShowing())

					loadingDialog.setData(response.getStatusMessage(), false);

				myBookingCabServiceCancelCallback.onMyBookingCabServiceCancel(myBooking, response.getBookingStatus());

			}
		};
	}

	private void startActivityOutstationCabBookingAndConfirmationActivity(Activity activity, MyBookingOutstation myBooking) {


		// Both destinations get the same bundle, which flags an outstation booking and carries the
		// booking as a Parcelable.
		Bundle bundle = new Bundle();
		bundle.putBoolean("KEY_OUTSTATION_BOOKING", true);
		bundle.putParcelable("KEY_OUTSTATION_MY_BOOKING_MODEL", myBooking);
		// Signed-out users go to the login screen; signed-in users go straight to confirmation and
		// payment with a fade-in transition.
		if (!Utils.isUserLoggedIn(activity)) {
			Intent intent = new Intent(activity, LoginActivityNewFlow.class);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		} else

		{
			Intent intent = new Intent(activity, OutStationConfirmBookingAndPaymentActivity.class);
			intent.putExtras(bundle);
			activity.startActivity(intent);
			Utils.animateActivity(activity, "fadein");
		}

	}
}
