/*
 * Binds a list of intra-city cab bookings to card rows and groups them under date headers. getView
 * fills a recycled card from each MyBookingData: address, booking id, time, cab details, a service
 * icon, and actions that depend on the booking status. getHeaderView and getHeaderId take each
 * booking's header from the date part of its time string. The adapter is the click listener for
 * every tappable child, and each child carries its row position as a tag. onClick reads that tag
 * back to pick the booking, then calls the driver, shares, opens tracking, or passes the booking
 * to the injected status and cancel listeners.
 */
package com.galberix.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.activity.BookingPageActivity;
import com.galberix.app.activity.BookingPageActivityForJugnoo;
import com.galberix.app.interfaces.MyBookingCancelClickListener;
import com.galberix.app.interfaces.MyBookingStatusClickListener;
import com.galberix.app.model.BookingListHolder;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.utils.Share;
import com.galberix.app.utils.Utils;

import java.util.List;

public class MyBookingsAdapterIntraCity extends AbstractMyBookingsAdapter implements View.OnClickListener {

    /**
     * Count returned by getCount; stays 0 until a non-null list has been seen.
     */
    private int mSize = 0;

    private Context mCtx;

    /**
     * Shared across getView calls, so it only points at the row currently being bound.
     */
    private BookingListHolder mHolder;

    /**
     * Stays null when the list-free constructor is used, until setMyBookingsData supplies a list.
     */
    private List<MyBookingData> dataList;
    private String otp = "";

    public MyBookingStatusClickListener mStatusListener;
    public MyBookingCancelClickListener mCancelListener;

    private LayoutInflater mInflater;

    /**
     * Leaves dataList null, so getCount returns 0 and getView returns null until setMyBookingsData
     * is called.
     */
    public MyBookingsAdapterIntraCity(Context mCtx,MyBookingStatusClickListener mStatusListener,
                                      MyBookingCancelClickListener mCancelListener) {
        super(mCtx, R.layout.my_booking_card_layout);
        this.mCtx = mCtx;
        this.mStatusListener = mStatusListener;
        this.mCancelListener = mCancelListener;
        mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * The given list is kept as the adapter's own reference, not copied.
     */
    public MyBookingsAdapterIntraCity(Context activity, List<MyBookingData> dataList
            , MyBookingStatusClickListener mStatusListener,
                                      MyBookingCancelClickListener mCancelListener) {
        super(activity, R.layout.my_booking_card_layout);
        this.dataList = dataList;
        this.mCtx = activity;
        this.mStatusListener = mStatusListener;
        this.mCancelListener = mCancelListener;
        mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);



    }

    @Override
    public int getCount() {
        // When the list is null, the last cached size is returned instead.
        if(dataList != null){
            mSize = dataList.size();
        }
        return mSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (dataList == null) {
            return null;
        }
        View v = convertView;

        // The holder is built only when a fresh row is inflated, so findViewById runs once per row
        // view rather than once per bind.
        if (convertView == null) {
            // new View should be inflated
            v = mInflater.inflate(R.layout.my_booking_card_layout, parent, false);
            mHolder = new BookingListHolder();
            mHolder.mBookAddressView = (TextView)
                    v.findViewById(R.id.book_address);
            mHolder.mBookingIdView = (TextView)
                    v.findViewById(R.id.booking_id);
            mHolder.mBookTimeView = (TextView)
                    v.findViewById(R.id.book_time);
            mHolder.mToCityView = (TextView) v.findViewById(R.id.to_city);
            mHolder.mAmountView = (TextView) v.findViewById(R.id.amount);
            mHolder.mCabIconView = (ImageView)
                    v.findViewById(R.id.cab_icon);
            mHolder.mCabNameView = (TextView)
                    v.findViewById(R.id.cab_name);
            mHolder.mCabNumberView = (TextView)
                    v.findViewById(R.id.cab_number);

            mHolder.mBookingDriverDetailsView = (ViewGroup) v.findViewById(R.id.booking_actions);
            mHolder.mDriverNameView = (TextView) v.findViewById(R.id.driver_name);
            mHolder.mDriverNumberView = (TextView) v.findViewById(R.id.driver_number);
            mHolder.mCallIcon = (ImageView) v.findViewById(R.id.call_icon);
            mHolder.mTrackingIcon = (ImageView) v.findViewById(R.id.tracking_icon);
            mHolder.mShareIcon = (ImageView) v.findViewById(R.id.share_icon);

            mHolder.mCancelActionView = (TextView) v.findViewById(R.id.cancel_action);

            mHolder.mCheckStatusView = (ViewGroup) v.findViewById(R.id.check_status_section_view);
            mHolder.mDriverDetailsEasy = (TextView) v.findViewById(R.id.driver_details_status_button);
            mHolder.mBottomView = (ViewGroup) v.findViewById(R.id.bottom_view);



            // Recycled rows get their holder back from this tag in the else branch below.
            v.setTag(mHolder);
        } else {
            // view already defined, retrieve view holder
            mHolder = (BookingListHolder) v.getTag();
        }


        mHolder.mBookAddressView.setText(dataList.get(position).getSourceAddress());


        // The OTP is added to the booking id line only when it is present.
        if(dataList.get(position).getOtp() != null)
            mHolder.mBookingIdView.setText("Booking Id: "+ dataList.get(position).getBookingId() + " (OTP: "+ dataList.get(position).getOtp() +")");
        else
            mHolder.mBookingIdView.setText("Booking Id: "+ dataList.get(position).getBookingId());
        mHolder.mBookTimeView.setText(Utils.getTimeFormat(dataList.get(position).getTime()));

        // These two fields are hidden for every intra-city row.
        mHolder.mToCityView.setVisibility(View.GONE);
        mHolder.mAmountView.setVisibility(View.GONE);


        // A missing model uses INVISIBLE so the row keeps its space, while a missing cab number
        // below uses GONE and collapses.
        if(dataList.get(position).getCabModel() != null){
            mHolder.mCabNameView.setVisibility(View.VISIBLE);
            mHolder.mCabNameView.setText(dataList.get(position).getCabModel());
        }else{
            mHolder.mCabNameView.setVisibility(View.INVISIBLE);
        }



        if(dataList.get(position).getCabNumber() != null){
            mHolder.mCabNumberView.setVisibility(View.VISIBLE);
            mHolder.mCabNumberView.setText(dataList.get(position).getCabNumber());
        }else{
            mHolder.mCabNumberView.setVisibility(View.GONE);
        }
        // The position tag and listener are set only when the icon is shown; a hidden icon cannot
        // be tapped.
        if(dataList.get(position).isTrackingAvailable()){
            mHolder.mTrackingIcon.setVisibility(View.VISIBLE);
            mHolder.mTrackingIcon.setOnClickListener(this);
            mHolder.mTrackingIcon.setTag(position);
        }else{
            mHolder.mTrackingIcon.setVisibility(View.GONE);
        }

        // The first case-insensitive match picks the icon; a null or unmatched service falls
        // through to the default logo.
        if(dataList.get(position).getCabService() != null && dataList.get(position).getCabService().equalsIgnoreCase("ola")) {
            mHolder.mCabIconView.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.ola));
        }else if(dataList.get(position).getCabService() != null && dataList.get(position).getCabService().equalsIgnoreCase("easy")) {
            mHolder.mCabIconView.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.easycabs));

        }
        else if(dataList.get(position).getCabService() != null && dataList.get(position).getCabService().equalsIgnoreCase("jugnoo")) {

            mHolder.mCabIconView.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.jugnoo_new));
        }
        else if(dataList.get(position).getCabService() != null && dataList.get(position).getCabService().equalsIgnoreCase("mega")) {

            mHolder.mCabIconView.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.mega));
        }
        else{
            mHolder.mCabIconView.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.oye_logo));
        }


        // Each status branch sets visibility, text, background and clickability again, because a
        // recycled row still holds whatever the previous booking set.
        if(dataList.get(position).getBookingStatus() != null && dataList.get(position).getBookingStatus().equals("P")){
            mHolder.mBottomView.setVisibility(View.VISIBLE);
            mHolder.mCheckStatusView.setVisibility(View.VISIBLE);
            mHolder.mBookingDriverDetailsView.setVisibility(View.GONE);

            // Pending bookings show the check-status section instead of driver details and can
            // still be cancelled.
            mHolder.mCancelActionView.setBackgroundResource(R.drawable.tab_background_drawable);
            mHolder.mCancelActionView.setText("Cancel");
            mHolder.mCancelActionView.setClickable(true);
            mHolder.mCancelActionView.setOnClickListener(this);
            mHolder.mCancelActionView.setTag(position);

        }else if(dataList.get(position).getBookingStatus() != null && dataList.get(position).getBookingStatus().equals("B")){
            mHolder.mBottomView.setVisibility(View.VISIBLE);
            mHolder.mCheckStatusView.setVisibility(View.GONE);
            mHolder.mBookingDriverDetailsView.setVisibility(View.VISIBLE);

            mHolder.mCancelActionView.setBackgroundResource(R.drawable.tab_background_drawable);
            mHolder.mCancelActionView.setText("Cancel");
            mHolder.mCancelActionView.setClickable(true);
            mHolder.mCancelActionView.setOnClickListener(this);
            mHolder.mCancelActionView.setTag(position);

            // Driver name and number are filled only for status "B", the only branch that shows
            // the driver details section.
            mHolder.mDriverNameView.setText(dataList.get(position).getDriverName());
            mHolder.mDriverNumberView.setText(dataList.get(position).getDriverNumber());


        }else if(dataList.get(position).getBookingStatus() != null && dataList.get(position).getBookingStatus().equals("S")){
            // With the bottom section gone, the cancel view is reused as a plain status label.
            mHolder.mBottomView.setVisibility(View.GONE);

            mHolder.mCancelActionView.setText("Completed");
            // Resource id 0 removes the tab background, so the label no longer looks like a
            // button.
            mHolder.mCancelActionView.setBackgroundResource(0);
            mHolder.mCancelActionView.setClickable(false);

        }
        else if(dataList.get(position).getBookingStatus() !=null && dataList.get(position).getBookingStatus().equals("C")){
            // "C" differs from "S" only in its label text.
            mHolder.mBottomView.setVisibility(View.GONE);

            mHolder.mCancelActionView.setText("Cancelled");
            mHolder.mCancelActionView.setBackgroundResource(0);
            mHolder.mCancelActionView.setClickable(false);

        }
        else{
            // A null or unknown status is shown as completed.
            mHolder.mBottomView.setVisibility(View.GONE);

            mHolder.mCancelActionView.setText("Completed");
            mHolder.mCancelActionView.setBackgroundResource(0);
            mHolder.mCancelActionView.setClickable(false);

        }

        // These three listeners are attached on every bind, even when their section is hidden by
        // the status branch.
        mHolder.mCallIcon.setOnClickListener(this);
        mHolder.mCallIcon.setTag(position);

        mHolder.mShareIcon.setOnClickListener(this);
        mHolder.mShareIcon.setTag(position);

        mHolder.mDriverDetailsEasy.setOnClickListener(this);
        mHolder.mDriverDetailsEasy.setTag(position);

        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Reads back the Integer position stored with setTag in getView.
        int position = (Integer) v.getTag();
        switch (id) {
            case R.id.driver_details_status_button:
                mStatusListener.onClickMyBookingStatus(dataList.get(position));
                break;
            case R.id.call_icon:
                String number = dataList.get(position).getDriverNumber();
                // prefix local numbers with the country code
                if(number != null && !number.startsWith("0") && !number.startsWith("+91")){
                    // For example "12345" becomes "+9112345", while "0123" and "+9112" stay as
                    // they are; a null number reaches callPhone unchanged.
                    number = "+91"+number;
                }
                Utils.callPhone(mCtx, number);
                break;
            case R.id.share_icon:
                // A new Share is built for each tap, with the booking and its service string.
                new Share(mCtx,dataList.get(position)).onShareClick(dataList.get(position).getCabService());

                break;

            case R.id.cancel_action:
                // Unlike the icon selection, this is an exact, case-sensitive match; a matching
                // booking goes straight to its own listener method with no confirmation dialog.
                if ("ola".equals(dataList.get(position).getCabService())){
                    mCancelListener.onClickMyBookingCancelOla(dataList.get(position));
                }
                else {
                    final MyBookingData booking = dataList.get(position);
                    // Every other service asks for confirmation first, and only "Yes" reaches the
                    // cancel listener.
                    new AlertDialog.Builder(mCtx)
                            .setMessage("Cancel your Booking? ")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The booking is taken when the dialog opens, so a later
                                    // list change does not alter which booking is cancelled.
                                    mCancelListener.onClickMyBookingCancel(booking);
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismissing leaves the booking untouched.
                                    dialog.dismiss();

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
                break;

            case R.id.tracking_icon:
                // Only reachable for rows where isTrackingAvailable showed the icon.
                callTrackingPage(dataList.get(position),dataList.get(position).getCabService());
                break;

            default:
                break;
        }

    }

    /**
     * Opens the tracking screen that matches the service string, using exact matches. Any other
     * service, or null, starts nothing.
     */
    private void callTrackingPage(MyBookingData bookingData, String cab_service) {
        if ("ola".equals(cab_service)){
            Intent intent = new Intent(mCtx, BookingPageActivity.class);
            // Both screens receive the booking under the same extra key, so MyBookingData must be
            // Parcelable or Serializable for this to compile.
            intent.putExtra("MY_BOOKINGS_DATA", bookingData);
            mCtx.startActivity(intent);
        }else if ("jugnoo".equals(cab_service)){
            Intent intent = new Intent(mCtx, BookingPageActivityForJugnoo.class);
            intent.putExtra("MY_BOOKINGS_DATA", bookingData);
            mCtx.startActivity(intent);
        }

    }

    /**
     * Caches the header row's single TextView between header binds.
     */
    public class HeaderViewHolder {
        TextView text;
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        MyBookingsAdapterIntraCity.HeaderViewHolder holder;
        // Header rows are inflated once and then reused through their tag, the same way as booking
        // rows.
        if (convertView == null) {
            holder = new MyBookingsAdapterIntraCity.HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.lv_sticky_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.sticky_header_tv);
            convertView.setTag(holder);
        } else {
            holder = (MyBookingsAdapterIntraCity.HeaderViewHolder) convertView.getTag();
        }
        // header text is the booking date
        String headerText = Utils.getDisplayDateString(dataList.get(position).getTime().split(" ")[0]);
        holder.text.setText(headerText);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        if(dataList != null){
            // Takes the text before the first space in the time string as the date, so rows with
            // the same date part get the same id.
            return getHeaderDateId(dataList.get(position).getTime().split(" ")[0]);
        }
        return 0;
    }

    private long getHeaderDateId(String date){
        // Expects a date of three hyphen-separated parts and joins them into a number; for example
        // "0012-34-56" gives "00123456", which parses to 123456. Fewer than three parts throws
        // ArrayIndexOutOfBoundsException, and non-digit parts throw NumberFormatException.
        String[] dateArr = date.split("-");
        return Long.parseLong(dateArr[0]+dateArr[1]+dateArr[2]);
    }

    @Override
    public void setMyBookingsData(List<MyBookingData> data) {

        // Replaces the list reference and asks the list view to rebind every row.
        dataList = data;
        notifyDataSetChanged();
    }
}
