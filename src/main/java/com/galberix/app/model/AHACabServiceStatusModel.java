/*
 * Gson model for a status-check reply: the inherited status fields plus a message and a booking
 * status string such as "BNP".
 */
package com.galberix.app.model;

import com.google.gson.annotations.SerializedName;

public class AHACabServiceStatusModel extends ResponseMetaOye {

  @SerializedName("message")
  public String message;

  @SerializedName("bookingStatus")
  public String bookingStatus;

  public String getBookingStatus() {
    return bookingStatus;
  }

  public String getMessage() {
    return message;
  }
}
