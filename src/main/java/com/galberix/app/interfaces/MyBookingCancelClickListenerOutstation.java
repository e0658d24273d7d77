/*
 * Cancel-tap listener for a single outstation booking entry.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.MyBookingOutstation;

public interface MyBookingCancelClickListenerOutstation {
	void onClickMyBookingCancel(MyBookingOutstation myBookingOutstation);
}
