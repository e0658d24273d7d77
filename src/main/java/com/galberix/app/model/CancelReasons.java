/*
 * Gson target for a JSON object whose five keys each hold a list of strings; the class is
 * Java-Serializable, and every list is reachable both as a public field and through a getter and
 * setter.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class CancelReasons implements Serializable {
	
	
	/**
	 * Each SerializedName value matches its field name, so renaming a field in Java keeps the JSON
	 * key unchanged; a key missing from the JSON leaves that list null, not empty.
	 */
	@SerializedName("micro")
	public ArrayList<String> micro;
	
	@SerializedName("mini")
	public ArrayList<String> mini;
	
	@SerializedName("sedan")
	public ArrayList<String> sedan;
	
	@SerializedName("prime")
	public ArrayList<String> prime;
	
	@SerializedName("auto")
	public ArrayList<String> auto;
	
	
	public ArrayList<String> getSedan() {
		return sedan;
	}
	public ArrayList<String> getMicro() {
		return micro;
	}
	public ArrayList<String> getMini() {
		return mini;
	}
	public void setMicro(ArrayList<String> micro) {
		this.micro = micro;
	}
	public void setMini(ArrayList<String> mini) {
		this.mini = mini;
	}
	public void setSedan(ArrayList<String> sedan) {
		this.sedan = sedan;
	}
	public void setPrime(ArrayList<String> prime) {
		this.prime = prime;
	}
	public void setAuto(ArrayList<String> auto) {
		this.auto = auto;
	}
	public ArrayList<String> getPrime() {
		return prime;
	}
	public ArrayList<String> getAuto() {
		return auto;
	}
	
	
}
