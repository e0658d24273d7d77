/*
 * Gson wrapper that adds a JugnooCabBookingData payload, read from the "data" key, to the
 * inherited ResponseMetaOye fields.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class BookedCabDetailsForJugnoo extends ResponseMetaOye {
	
	@SerializedName("data")
	public JugnooCabBookingData data;

	public JugnooCabBookingData getData() {
		return data;
	}

	public void setData(JugnooCabBookingData data) {
		this.data = data;
	}

}
