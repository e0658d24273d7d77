package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An ETA given as a number plus its unit string. value is 0 when the key is absent.
 */
public class Eta implements Serializable {

	@SerializedName("value")
	private int value;
	@SerializedName("unit")
	private String unit;

	public int getValue() {
		return value;
	}

	public String getUnit() {
		return unit;
	}

}
