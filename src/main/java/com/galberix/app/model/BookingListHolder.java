/*
 * Plain holder for the views of one booking row: address and destination, timing, cab, driver,
 * amount and action icons. Every field is public and starts null, so the code that inflates the
 * row must assign each one before use.
 */
package com.galberix.app.model;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class BookingListHolder {

  public TextView mBookAddressView;
  public TextView mToCityView;
  public TextView mCancelActionView;
  public ViewGroup mCheckStatusView;

  public ViewGroup mBottomView;
  public TextView mBookTimeView;
  public TextView mCabNameView;
  public TextView mCabNumberView;
  public TextView mBookingIdView;

  public ViewGroup mBookingDriverDetailsView;
  public TextView mDriverNameView;
  public TextView mDriverNumberView;
  public ImageView mShareIcon;
  public TextView mDriverDetailsEasy;

  public ImageView mCabIconView;
  public ImageView mCallIcon;
  public ImageView mTrackingIcon;
  public TextView mAmountView;
  public ImageView mCustomerCare;

}
