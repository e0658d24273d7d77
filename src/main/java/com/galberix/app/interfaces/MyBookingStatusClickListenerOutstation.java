/*
 * Same status-tap listener, taking an outstation booking instead.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.MyBookingOutstation;

public interface MyBookingStatusClickListenerOutstation {
	public void onClickMyBookingStatus(MyBookingOutstation myBookingOutstation);
}
