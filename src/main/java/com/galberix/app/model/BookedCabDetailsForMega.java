/*
 * Gson wrapper that adds a MegaCabBookingData payload, read from the "data" key, to the inherited
 * ResponseMetaOye fields.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class BookedCabDetailsForMega extends ResponseMetaOye {
	
	@SerializedName("data")
	public MegaCabBookingData data;

	public MegaCabBookingData getData() {
		return data;
	}

	public void setData(MegaCabBookingData data) {
		this.data = data;
	}

}
