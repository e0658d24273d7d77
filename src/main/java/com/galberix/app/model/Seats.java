/*
 * Gson-mapped seat option. The keys fare and seats fill fields whose Java names differ from them,
 * while the other two keys match their field names exactly; all four values stay strings.
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Seats implements Serializable {
@SerializedName("olaShareDiscountString")
 public String olaShareDiscountString;

@SerializedName(value="fare")
 public String olaShareFare;

@SerializedName(value="olaShareActualFare")
 public String olaShareActualFare;

@SerializedName(value="seats")
 public String olaShareseats;


  public String getOlaShareDiscountString() {
    return olaShareDiscountString;
  }

  public String getOlaShareFare() {
    return olaShareFare;
  }

  public String getOlaShareActualFare() {
    return olaShareActualFare;
  }

  public String getOlaShareseats() {
    return olaShareseats;
  }
}
