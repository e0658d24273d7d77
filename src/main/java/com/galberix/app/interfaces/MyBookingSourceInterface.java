/*
 * Single hook that hands an updated MyBookingData back to its source.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.MyBookingData;

public interface MyBookingSourceInterface {
	void updateDataForBookingId(MyBookingData myBookingData);

}
