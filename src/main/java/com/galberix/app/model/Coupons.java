/*
 * Gson-mapped coupon with a name and a message; both fields are public and also have read-only
 * getters.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Coupons implements Serializable {
	

	@SerializedName("name")
	public String name;
	
	@SerializedName("message")
	public String message;
	
	
	public String getMessage() {
		return message;
	}
	public String getName() {
		return name;
	}

	

}
