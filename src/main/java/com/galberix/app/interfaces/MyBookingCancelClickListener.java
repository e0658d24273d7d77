/*
 * Cancel-tap listener for a booking, with a separate entry point for Ola bookings.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.MyBookingData;

public interface MyBookingCancelClickListener {
	void onClickMyBookingCancel(MyBookingData myBookingData);
	void onClickMyBookingCancelOla(MyBookingData myBookingData);
}
