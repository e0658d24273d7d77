/*
 * Gson wrapper that adds a MegaCabCancelDetails payload, read from the "data" key, to the
 * inherited ResponseMetaOye fields.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class BookingCabCancelDetailsForMega extends ResponseMetaOye {
	
	@SerializedName("data")
	public MegaCabCancelDetails data;

	public MegaCabCancelDetails getData() {
		return data;
	}

	public void setData(MegaCabCancelDetails data) {
		this.data = data;
	}

}
