/*
 * Listener fired when the status action is tapped for a booking.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.MyBookingData;

public interface MyBookingStatusClickListener {
	void onClickMyBookingStatus(MyBookingData myBookingData);
}
