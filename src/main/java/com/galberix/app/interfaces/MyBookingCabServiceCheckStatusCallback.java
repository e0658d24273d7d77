/*
 * Notified with the booking once a cab status check has completed.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.MyBookingData;

public interface MyBookingCabServiceCheckStatusCallback {
	void onMyBookingCabServiceCheckStatusCompleted(MyBookingData myBooking);
}
