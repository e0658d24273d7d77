/*
 * Delivers the loaded list of bookings to a listener once available.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.MyBookingData;

import java.util.List;

public interface MyBookingsDataAvailableListener {
  void myBookingsDataAvailable(List<MyBookingData> myBooking);
}
