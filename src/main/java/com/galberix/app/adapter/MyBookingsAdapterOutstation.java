/*
 * Shows a list of outstation bookings as cards under sticky date headers, and routes taps on each
 * card's buttons to phone calls, sharing, a cancel confirmation or the status listener. getView
 * binds one booking per row through a BookingListHolder kept in the row's tag, and stores the row
 * position as the tag of each clickable child. onClick reads that tag back to find the booking in
 * dataList. getHeaderId and getHeaderView both read the date part of the booking time, so
 * consecutive rows with the same date share one header. The list can be given at construction or
 * later through setMyBookingsData, which redraws the list.
 */
package com.galberix.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.interfaces.MyBookingCancelClickListenerOutstation;
import com.galberix.app.interfaces.MyBookingStatusClickListenerOutstation;
import com.galberix.app.model.BookingListHolder;
import com.galberix.app.model.MyBookingOutstation;
import com.galberix.app.utils.ShareOutstation;
import com.galberix.app.utils.Utils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class MyBookingsAdapterOutstation extends ArrayAdapter<MyBookingOutstation> implements View.OnClickListener, StickyListHeadersAdapter {
	private Context mCtx;
	
	/**
	 * Called with the tapped booking when the status button of a row is pressed.
	 */
	public MyBookingStatusClickListenerOutstation mStatusListener;

	/**
	 * Called only after the user confirms with Yes in the dialog opened by the cancel button.
	 */
	public MyBookingCancelClickListenerOutstation mCancelListener;

	private LayoutInflater mInflater;
	/**
	 * Last size read by getCount; it is returned unchanged when dataList is null, which means 0
	 * until a list has been set.
	 */
	private int mSize = 0;
	private List<MyBookingOutstation> dataList;
	/**
	 * Holder of the row bound most recently; it is reassigned on every getView call, so it only
	 * refers to the current row inside that call.
	 */
	private BookingListHolder mHolder;

	/**
	 * Leaves dataList null, so the list shows no rows until setMyBookingsData supplies data.
	 */
	public MyBookingsAdapterOutstation(Context ctx, MyBookingStatusClickListenerOutstation listener, MyBookingCancelClickListenerOutstation cancelListener) {
		super(ctx, R.layout.my_booking_card_layout_oustation);
		mCtx = ctx;
		mStatusListener = listener;
		mCancelListener = cancelListener;
		mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public MyBookingsAdapterOutstation(Context ctx, List<MyBookingOutstation> myBookingData, MyBookingStatusClickListenerOutstation listener, MyBookingCancelClickListenerOutstation cancelListener) {
		super(ctx, R.layout.my_booking_card_layout_oustation);
		dataList = myBookingData;
		mCtx = ctx;
		mStatusListener = listener;
		mCancelListener = cancelListener;
		mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if (dataList!= null) {
			mSize = dataList.size();
		}
		
		return mSize;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Each branch below sets text, visibility and clickability explicitly, because a recycled
	 * convertView still carries the state of whatever booking it showed before.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (dataList == null) {
			return null;
		}

		// A new row looks up its child views once and keeps them in the tag; a recycled row reuses
		// them from the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.my_booking_card_layout_oustation, parent, false);
			mHolder = new BookingListHolder();
			mHolder.mBookAddressView = (TextView) convertView.findViewById(R.id.book_address);
			mHolder.mBookingIdView = (TextView) convertView.findViewById(R.id.booking_id);
			mHolder.mBookTimeView = (TextView) convertView.findViewById(R.id.book_time);
			mHolder.mToCityView = (TextView) convertView.findViewById(R.id.to_city);
			mHolder.mAmountView = (TextView) convertView.findViewById(R.id.amount);
			mHolder.mCabIconView = (ImageView) convertView.findViewById(R.id.cab_icon);
			mHolder.mCabNameView = (TextView) convertView.findViewById(R.id.cab_name);
			mHolder.mCabNumberView = (TextView) convertView.findViewById(R.id.cab_number);
			mHolder.mBookingDriverDetailsView = (ViewGroup) convertView.findViewById(R.id.booking_actions);
			mHolder.mDriverNameView = (TextView) convertView.findViewById(R.id.driver_name);
			mHolder.mDriverNumberView = (TextView) convertView.findViewById(R.id.driver_number);
			mHolder.mCallIcon = (ImageView) convertView.findViewById(R.id.call_icon);
			mHolder.mShareIcon = (ImageView) convertView.findViewById(R.id.share_icon);
			mHolder.mCancelActionView = (TextView) convertView.findViewById(R.id.cancel_action);
			mHolder.mCheckStatusView = (ViewGroup) convertView.findViewById(R.id.check_status_section_view);
			mHolder.mDriverDetailsEasy = (TextView) convertView.findViewById(R.id.driver_details_status_button);
			mHolder.mCustomerCare = (ImageView) convertView.findViewById(R.id.customer_care_call);
			mHolder.mBottomView = (ViewGroup) convertView.findViewById(R.id.bottom_view);
			convertView.setTag(mHolder);
		} else {
			mHolder = (BookingListHolder) convertView.getTag();
		}

		mHolder.mBookingIdView.setText("Booking Id: " + dataList.get(position).getBookingId());

		mHolder.mBookTimeView.setText(dataList.get(position).getBookingTime());
		// Four known vendor names get their own icon; any other name, including one that differs
		// only in case, falls back to the default logo.
		if(dataList.get(position).getVendorName().equals("AHA")){
			mHolder.mCabIconView.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.aha));
		}else if(dataList.get(position).getVendorName().equals("GMC")){
			mHolder.mCabIconView.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.gmc));
		}	
		else if(dataList.get(position).getVendorName().equals("RODER")){
			mHolder.mCabIconView.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.roder));
		}
		else if(dataList.get(position).getVendorName().equals("BMS")){
			mHolder.mCabIconView.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.bms));
		}else{
			mHolder.mCabIconView.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.oye_logo));

		}
		mHolder.mBookAddressView.setText(dataList.get(position).getFromCity() + " to " + dataList.get(position).getDestinationCity());
		// An empty or null fare hides the amount view entirely.
		String fare = dataList.get(position).getAdvanceFare();
		if (!TextUtils.isEmpty(fare)) {
			mHolder.mAmountView.setVisibility(View.VISIBLE);
			String currency = dataList.get(position).getCurrency();
			// Status BP shows only currency and fare, e.g. currency X with fare 500 gives "X 500";
			// any other status gives "Advance Fare X 500".
			if(dataList.get(position).getBookingStatus() != null && dataList.get(position).getBookingStatus().equals("BP")){
				mHolder.mAmountView.setText(currency + " " + fare);
			}else{
			mHolder.mAmountView.setText("Advance Fare " + currency + " " + fare);
			}
		} else {
			mHolder.mAmountView.setVisibility(View.GONE);
		}
		// Cab model and number are hidden only when null; an empty string still shows the view,
		// blank.
		if (dataList.get(position).getCabModel() != null) {
			mHolder.mCabNameView.setVisibility(View.VISIBLE);
			mHolder.mCabNameView.setText(dataList.get(position).getCabModel());
		} else {
			mHolder.mCabNameView.setVisibility(View.GONE);
		}
		if (dataList.get(position).getCabNumber() != null) {
			mHolder.mCabNumberView.setVisibility(View.VISIBLE);
			mHolder.mCabNumberView.setText(dataList.get(position).getCabNumber());
		} else {
			mHolder.mCabNumberView.setVisibility(View.GONE);
		}

		// For BCA and BCO the cancel view becomes a plain label reading Cancelled or Completed,
		// and the bottom section is hidden.
		if(dataList.get(position).getBookingStatus() != null && dataList.get(position).getBookingStatus().equals("BCA")){
			mHolder.mCancelActionView.setText("Cancelled");
			// Resource id 0 removes the background, so the label no longer looks like a button.
			mHolder.mCancelActionView.setBackgroundResource(0);
			// Turning clickability off stops a click listener left from an earlier binding of this
			// recycled row from firing.
			mHolder.mCancelActionView.setClickable(false);
			mHolder.mBottomView.setVisibility(View.GONE);
		}else if(dataList.get(position).getBookingStatus() != null && dataList.get(position).getBookingStatus().equals("BCO")){
			mHolder.mCancelActionView.setText("Completed");
			mHolder.mCancelActionView.setBackgroundResource(0);
			mHolder.mCancelActionView.setClickable(false);
			mHolder.mBottomView.setVisibility(View.GONE);
		}else{
			// Any other status, including null, restores the button look, the bottom section and
			// the listener that the end-state branches removed.
			mHolder.mCancelActionView.setBackgroundResource(R.drawable.tab_background_drawable);
			mHolder.mCancelActionView.setText("Cancel");
			mHolder.mBottomView.setVisibility(View.VISIBLE);
			mHolder.mCancelActionView.setClickable(true);
			mHolder.mCancelActionView.setOnClickListener(this);
			// onClick uses this position tag to find the booking to cancel.
			mHolder.mCancelActionView.setTag(position);
			// Status BDD hides the status section and shows the driver name and number instead.
			if (dataList.get(position).getBookingStatus() != null && dataList.get(position).getBookingStatus().equals("BDD")) {
					mHolder.mCheckStatusView.setVisibility(View.GONE);
					mHolder.mBookingDriverDetailsView.setVisibility(View.VISIBLE);
					mHolder.mDriverNameView.setText(dataList.get(position).getDriverName());
					mHolder.mDriverNumberView.setText(dataList.get(position).getDriverNumber());
		
			} else {
				// Otherwise the status button reads Advance Paid for BP and Pay Advance for every
				// other status.
				if(dataList.get(position).getBookingStatus() != null && dataList.get(position).getBookingStatus().equals("BP")){
					mHolder.mDriverDetailsEasy.setText("Advance Paid");
				}else{
					mHolder.mDriverDetailsEasy.setText("Pay Advance");
				}
				
					mHolder.mCheckStatusView.setVisibility(View.VISIBLE);
					mHolder.mBookingDriverDetailsView.setVisibility(View.GONE);
					mHolder.mCheckStatusView.setTag(position);
			}
		
		}
		// These four listeners are attached on every row whatever its status, each tagged with the
		// current position.
		mHolder.mCallIcon.setOnClickListener(this);
		mHolder.mCallIcon.setTag(position);
		mHolder.mCustomerCare.setOnClickListener(this);
		mHolder.mCustomerCare.setTag(position);
		mHolder.mShareIcon.setOnClickListener(this);
		mHolder.mShareIcon.setTag(position);
		mHolder.mDriverDetailsEasy.setOnClickListener(this);
		mHolder.mDriverDetailsEasy.setTag(position);
		return convertView;
	}




	@Override
	public void onClick(View v) {
		// Each view that uses this listener had its row position set as an Integer tag in getView,
		// so the tag selects the booking in dataList.
		final  int pos = (Integer) v.getTag();
		switch (v.getId()) {
		case R.id.customer_care_call:
			String helplineNumber = dataList.get(pos).getHelplineNumber();
			Utils.callPhone(mCtx, helplineNumber);
			break;
		case R.id.call_icon:
			String driverNumberRaw = dataList.get(pos).getDriverNumber();
			// A null driver number is passed on to the call unchanged.
			String driverNumber =  driverNumberRaw;
			// Numbers without a leading zero or +91 get the country code
			if (driverNumberRaw != null && !driverNumberRaw.startsWith("0") && !driverNumberRaw.startsWith("+91")) {
				// For example "12345" becomes "+9112345".
				driverNumber =  "+91"+driverNumberRaw;
			}
			Utils.callPhone(mCtx, driverNumber);
			break;
		case R.id.share_icon:
			// Sharing sends the driver's name and number, with the vendor name passed to the share
			// action.
			new ShareOutstation(mCtx, dataList.get(pos).getDriverName(), dataList.get(pos).getDriverNumber()).onShareClick(dataList.get(pos).getVendorName());
			break;
		case R.id.driver_details_status_button:
			mStatusListener.onClickMyBookingStatus(dataList.get(pos));
			break;
		case R.id.cancel_action:
			final MyBookingOutstation booking = dataList.get(pos);
			// Only Yes reaches mCancelListener; No just closes the dialog and nothing is
			// cancelled.
			AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
			builder.setMessage("Cancel your Booking? ").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The booking is taken when the dialog opens, so a later list change does not
					// alter which booking is cancelled.
					mCancelListener.onClickMyBookingCancel(booking);
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).setIcon(android.R.drawable.ic_dialog_alert).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Header rows are recycled the same way as cards, with their TextView kept in a
	 * HeaderViewHolder tag.
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		HeaderViewHolder headerViewHolder;
		if (convertView == null) {
			headerViewHolder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.lv_sticky_header, parent, false);
			headerViewHolder.text = (TextView) convertView.findViewById(R.id.sticky_header_tv);
			convertView.setTag(headerViewHolder);
		} else {
			headerViewHolder = (HeaderViewHolder) convertView.getTag();
		}
		// The text of the booking time before the first space is taken as the date and formatted
		// by Utils for display.
		String headerDate = dataList.get(position).getBookingTime().split(" ")[0];
		String actualDate = Utils.getDisplayDateString(headerDate);
		headerViewHolder.text.setText(actualDate);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Returns 0 when no list is set; otherwise the date part is turned into a number, so rows
		// with equal dates get equal ids and one shared header.
		if (dataList != null) {
			return getHeaderDateId(dataList.get(position).getBookingTime().split(" ")[0]);
		}
		return 0;
	}
	
	/**
	 * Turns a date of the form a-b-c into the number abc.
	 */
	private long getHeaderDateId(String dateString) {
		// For example "3-04-05" becomes the text "30405" and then the number 30405; zeros inside a
		// part keep that part's width. Text with fewer than three parts throws on the index
		// access.
		String[] divisions = dateString.split("-");
		return Long.parseLong(divisions[0] + divisions[1] + divisions[2]);
	}
	
	/**
	 * Holds the header's TextView so a recycled header skips findViewById.
	 */
	public class HeaderViewHolder {

		TextView text;

	}

	/**
	 * Keeps the given list reference itself, without copying, and makes the list call getCount and
	 * getView again.
	 */
	public void setMyBookingsData(List<MyBookingOutstation> data) {
		dataList = data;
		notifyDataSetChanged();
	}

}
