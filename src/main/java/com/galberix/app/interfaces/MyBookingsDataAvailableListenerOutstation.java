/*
 * Delivers outstation bookings as the whole response model together with a list of
 * MyBookingOutstation entries.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.MyBookingOutstation;
import com.galberix.app.model.MyBookingsModelOutstation;

import java.util.List;

public interface MyBookingsDataAvailableListenerOutstation {
	void myBookingsDataAvailable(MyBookingsModelOutstation myBookingsModel, List<MyBookingOutstation> list);
}
