/*
 * Result sink for outstation requests: called with the updated booking after a status check, or
 * with the booking and returned status after a cancellation.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.MyBookingOutstation;

public interface MyBookingCabServiceCheckStatusOrCancelCallbackOutstation {
	void onMyBookingCabServiceCheckStatusCompleted(MyBookingOutstation myBookingOutstation);
	void onMyBookingCabServiceCancel(MyBookingOutstation myBookingOutstation, String status);
}
