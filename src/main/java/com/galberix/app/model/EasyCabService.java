/*
 * Asks a remote service for a booking's status or for its cancellation, then writes the outcome
 * into the caller's MyBookingData and an open LoadingDialog. Each public method builds a GET
 * GsonRequest whose URL comes from Constants using the booking id and source city, pairs it with
 * success and error listeners made by private factory methods, and adds it to the app-wide Volley
 * queue. The listeners run later, when the response arrives, so the booking and dialog are
 * captured as final parameters and changed only then. Completion and cancellation both end in a
 * helper that sets the booking's status letter to S or C.
 */
package com.galberix.app.model;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.galberix.app.application.AppController;
import com.galberix.app.interfaces.CabService;
import com.galberix.app.interfaces.MyBookingCabServiceCheckStatusCallback;
import com.galberix.app.interfaces.MyBookingSourceInterface;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;

public class EasyCabService implements CabService {

	@Override
	public void makeCabBookingStatusServerRequest(Context context, MyBookingSourceInterface myBookingSource, MyBookingData myBooking, LoadingDialog loadingDialog, MyBookingCabServiceCheckStatusCallback myBookingCabServiceCheckStatusCallback) {

		// The URL is built with the application context rather than the caller's context, and the
		// parsed body is turned into a BookedCabDetailsForEasy object.
		GsonRequest<BookedCabDetailsForEasy> bookedCabDetailsForEasy = new GsonRequest<BookedCabDetailsForEasy>(Request.Method.GET, Constants.getCabsBookingStatusUrlForEasy(myBooking.getBookingId(), myBooking.getSourceCity(), context.getApplicationContext()), BookedCabDetailsForEasy.class, null, getBookingStatusReqSuccessListener(myBooking, myBookingSource, loadingDialog), getBookingStatusReqErrorListener(loadingDialog));
		// Status and cancel requests share the tag Cancel, so cancelling the queue by that tag
		// drops both kinds.
		bookedCabDetailsForEasy.setTag("Cancel");
		// Volley waits 30 s at first and retries at most twice, adding twice the current timeout
		// each time: 30 s, then 90 s, then 270 s.
		bookedCabDetailsForEasy.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 2 /*maxNumRetries*/, 2.0f));
		AppController.getInstance().addToRequestQueue(bookedCabDetailsForEasy);

	}

	private ErrorListener getBookingStatusReqErrorListener(final LoadingDialog loadingDialog) {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The dialog is written only while it is still showing, so an error that arrives
				// after it was dismissed is dropped and the booking stays unchanged.
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.setStatusData(AndroidUtils.errorExceptionHandling(error));
			}
		};
	}

	private Response.Listener<BookedCabDetailsForEasy> getBookingStatusReqSuccessListener(final MyBookingData myBooking, final MyBookingSourceInterface myBookingSource, final LoadingDialog loadingDialog) {
		return new Response.Listener<BookedCabDetailsForEasy>() {

			@Override
			public void onResponse(BookedCabDetailsForEasy response) {

				// A null response ends handling without touching the dialog or the booking.
				if (response == null)
					return;

				// On status 0 the server's message is shown and the booking is left as it was.
				if (response.getStatus() == 0) {

					if (loadingDialog != null && loadingDialog.isShowing())
						loadingDialog.setStatusData(response.getStatusMessage());

				}

				// Status 1 with data branches on the one-letter trip status; any other letter, or
				// any status other than 0 and 1, changes nothing.
				if (response.getStatus() == 1 && response.getData() != null) {

					// B shows the server message, copies the driver's name and number into the
					// booking and sets its status to B.
					if (response.getData().getTripStatus().equals("B")) {
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.setStatusData(response.getData().getTripStatusMsg());

						myBooking.setDriverName(response.getData().getDriverName());
						myBooking.setDriverNumber(response.getData().getDriverNumber());
						myBooking.setBookingStatus("B");

					}

					else if (response.getData().getTripStatus().equals("P")) {
						// P only shows the server message; the booking status is not changed.
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.setStatusData(response.getData().getTripStatusMsg());
					}

					else if (response.getData().getTripStatus().equals("C")) {
						// C shows a fixed text instead of the server message and marks the booking
						// cancelled.
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.setStatusData(
									"Trip Cancelled. Please book again.");
						updateMyBookingListAfterCancellation(myBookingSource, myBooking);



					}

					else if (response.getData().getTripStatus().equals("S")) {
						// S shows the server message and marks the booking completed.
						if (loadingDialog != null && loadingDialog.isShowing())
							loadingDialog.setStatusData(response.getData().getTripStatusMsg());
						updateMyBookingListAfterCompletion(myBookingSource, myBooking);

					}

				}

			}

		};
	}

	@Override
	public void makeCancellationServerRequest(Context context, MyBookingSourceInterface myBookingSource, MyBookingData myBooking, LoadingDialog loadingDialog) {
		// Unlike the status request, this one keeps Volley's default retry policy.
		GsonRequest<BookingCabCancelDetailsForEasy> bookedCabCancelDetailsForEasy = new GsonRequest<BookingCabCancelDetailsForEasy>(Request.Method.GET, Constants.getCabsBookingCancelUrlForEasy(myBooking.getBookingId(), myBooking.getSourceCity(), context.getApplicationContext()), BookingCabCancelDetailsForEasy.class, null, getBookingCancelReqSuccessListener(myBooking, myBookingSource, loadingDialog), getBookingCancelReqErrorListener(loadingDialog));
		bookedCabCancelDetailsForEasy.setTag("Cancel");
		AppController.getInstance().addToRequestQueue(bookedCabCancelDetailsForEasy);

	}

	private ErrorListener getBookingCancelReqErrorListener(final LoadingDialog loadingDialog) {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// A failed cancellation passes a null message and false to the dialog, the same
				// flag used for a status 0 reply below.
				if (loadingDialog != null && loadingDialog.isShowing())
					loadingDialog.setData(null, false);

			}
		};
	}

	private Response.Listener<BookingCabCancelDetailsForEasy> getBookingCancelReqSuccessListener(final MyBookingData myBooking, final MyBookingSourceInterface myBookingSource, final LoadingDialog loadingDialog) {
		return new Response.Listener<BookingCabCancelDetailsForEasy>() {

			@Override
			public void onResponse(BookingCabCancelDetailsForEasy response) {

				// Status 0 can still settle the booking: a message containing Completed marks it
				// S, one containing Cancelled marks it C, and either way the message is shown with
				// false before returning.
				if (response != null && response.getStatus() == 0) {

					if (response.getStatusMessage().contains("Completed")) {
						updateMyBookingListAfterCompletion(myBookingSource, myBooking);
					} else if (response.getStatusMessage().contains("Cancelled")) {
						updateMyBookingListAfterCancellation(myBookingSource, myBooking);
					}

					if (loadingDialog != null && loadingDialog.isShowing())

						loadingDialog.setData(response.getStatusMessage(), false);

					return;
				}

				// Status 1 always marks the booking C; the dialog gets the data's msg, or null
				// when data is absent, together with true.
				if (response != null && response.getStatus() == 1) {

					updateMyBookingListAfterCancellation(myBookingSource, myBooking);

					if (loadingDialog != null && loadingDialog.isShowing()) {

						String message = null;
						if (response.getData() != null) {
							message = response.getData().getMsg();
						}
						loadingDialog.setData(message, true);

					}
				}
			}
		};
	}

	/**
	 * Marks the booking completed with status S; this and the cancellation helper change only the
	 * status letter.
	 */
	private void updateMyBookingListAfterCompletion(MyBookingSourceInterface myBookingSource, final MyBookingData myBooking) {
		myBooking.setBookingStatus("S");
	}

	private void updateMyBookingListAfterCancellation(MyBookingSourceInterface myBookingSource, final MyBookingData myBooking) {
		myBooking.setBookingStatus("C");
	}
}
