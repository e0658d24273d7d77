/*
 * Gson wrapper that adds an EasyCabBookingData payload, read from the "data" key, to the inherited
 * ResponseMetaOye fields.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class BookedCabDetailsForEasy extends ResponseMetaOye {
	
	@SerializedName("data")
	public EasyCabBookingData data;

	public EasyCabBookingData getData() {
		return data;
	}

	public void setData(EasyCabBookingData data) {
		this.data = data;
	}

}
