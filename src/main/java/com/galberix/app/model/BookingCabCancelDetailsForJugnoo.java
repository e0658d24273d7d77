/*
 * Gson wrapper that adds a JugnooCabCancelDetails payload, read from the "data" key, to the
 * inherited ResponseMetaOye fields.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class BookingCabCancelDetailsForJugnoo extends ResponseMetaOye {
	
	@SerializedName("data")
	public JugnooCabCancelDetails data;

	public JugnooCabCancelDetails getData() {
		return data;
	}

	public void setData(JugnooCabCancelDetails data) {
		this.data = data;
	}

}
