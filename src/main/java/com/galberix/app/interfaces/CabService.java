/*
 * Declares the two server requests, status check and cancellation, that a cab provider handler
 * runs for one MyBookingData booking.
 */
package com.galberix.app.interfaces;

import android.content.Context;

import com.galberix.app.model.MyBookingData;
import com.galberix.app.ui.LoadingDialog;

public interface CabService {
  /**
   * Only the status request takes a completion callback; cancellation gets just the source
   * interface and the dialog.
   */
  void makeCabBookingStatusServerRequest(Context mContext, MyBookingSourceInterface myBookingSourceInterface, MyBookingData myBooking, LoadingDialog loadingDialog, MyBookingCabServiceCheckStatusCallback myBookingCabServiceCheckStatusCallback);
  void makeCancellationServerRequest(Context context, MyBookingSourceInterface myBookingSourceInterface, MyBookingData myBooking, LoadingDialog loadingDialog);
}
