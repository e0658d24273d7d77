/*
 * Declares the cancellation and status-check requests for an outstation booking; AHACabService and
 * BMSCabService implement both here.
 */
package com.galberix.app.interfaces;

import android.app.Activity;
import android.content.Context;

import com.galberix.app.model.MyBookingOutstation;
import com.galberix.app.ui.LoadingDialog;

public interface CabServiceOutstation {
	void makeCancellationServerRequest(Context context, MyBookingOutstation myBooking, LoadingDialog loadingDialog, MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCheckStatusCancelCallback);
	/**
	 * Takes an Activity rather than a Context because the implementations can start the payment or
	 * login screen from the response.
	 */
	void makeCabBookingStatusServerRequest(Activity mActivity, MyBookingOutstation myBooking, LoadingDialog loadingDialog, MyBookingCabServiceCheckStatusOrCancelCallbackOutstation myBookingCabServiceCheckStatusCancelCallback);
}
