/*
 * Reports a map click with a list of cab entries and an int type.
 */
package com.galberix.app.interfaces;

import com.galberix.app.model.TaxiListResponse;

import java.util.ArrayList;

public interface MapViewClick {
	void onMapClick(ArrayList<TaxiListResponse.CabsData> listItems, int type);
}
