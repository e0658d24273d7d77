/*
 * Gson wrapper that adds an EasyCabCancelDetails payload, read from the "data" key, to the
 * inherited ResponseMetaOye fields; the payload class comes from the activity package.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;
import com.galberix.app.activity.EasyCabCancelDetails;

public class BookingCabCancelDetailsForEasy extends ResponseMetaOye {
	
	@SerializedName("data")
	public EasyCabCancelDetails data;

	public EasyCabCancelDetails getData() {
		return data;
	}

	public void setData(EasyCabCancelDetails data) {
		this.data = data;
	}

}
