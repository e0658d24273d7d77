/*
 * Renders each outstation vehicle quote as one list row and turns a tap on the row's booking icon
 * into a phone call plus a tracking event. getView inflates the row layout only when no recycled
 * view is offered, caches the row's child views in a ViewHolder stored as the view's tag, then
 * fills cab name, fares, seats, tax flags and vendor logo from the model at that position. The row
 * index is written into the booking icon's tag so the one shared onClick handler can look the
 * model back up in mDataList. getCount and getView both read mDataList, which setmDataList can
 * replace after construction.
 */
package com.galberix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.activity.OutstationSearchResultsActivity;
import com.galberix.app.model.OutStationSearchResultsModel;
import com.galberix.app.utils.TrackGalbeRix;
import com.galberix.app.utils.Utils;

import java.util.List;

/**
 * The adapter is its own OnClickListener, so a single listener instance serves the booking icon of
 * every row.
 */
public class OutstationSearchResultsListAdapter extends ArrayAdapter<OutStationSearchResultsModel.OutstationVehicleModel> implements View.OnClickListener{
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Starts as the same list handed to the superclass; rows and counts are read from this field,
     * not from the superclass storage.
     */
    List<OutStationSearchResultsModel.OutstationVehicleModel> mDataList;
    /**
     * Compared with "Oneway" in getView to pick the label of the per-km fare.
     */
    private String mTravelType;

    public OutstationSearchResultsListAdapter(Context context, int textViewResourceId,
                                              List<OutStationSearchResultsModel.OutstationVehicleModel> objects,String travelType) {
        super(context, textViewResourceId, objects);
        mDataList = objects;
        mContext = context;
        mTravelType = travelType;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Counting from mDataList means a null list shows zero rows instead of failing.
     */
    public int getCount() {
        return mDataList != null ? mDataList.size() : 0;
    }

    /**
     * Only this field changes; the superclass keeps the list given to the constructor.
     */
    public void setmDataList(List<OutStationSearchResultsModel.OutstationVehicleModel> mDataList) {
        this.mDataList = mDataList;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Child views are looked up once per inflated row; recycled rows take the holder back from
        // the tag, which skips repeated findViewById calls.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.outstation_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cabModel = (TextView) convertView.findViewById(R.id.cabModel);
            viewHolder.totalPrice = (TextView) convertView.findViewById(R.id.totalFare);
            viewHolder.noOfSeats = (TextView) convertView.findViewById(R.id.noOfSeats);
            viewHolder.farePerKm = (TextView) convertView.findViewById(R.id.farePerKm);
            viewHolder.farePerKmKey = (TextView) convertView.findViewById(R.id.farePerKmKey);
            viewHolder.advance_fare = (TextView) convertView.findViewById(R.id.advance_fare);
            viewHolder.serviceTaxText = (TextView) convertView.findViewById(R.id.serviceTaxText);
            viewHolder.tollTaxText = (TextView) convertView.findViewById(R.id.tollTaxText);
            viewHolder.driverChargesText = (TextView) convertView.findViewById(R.id.driverChargesText);
            viewHolder.fareInclusive = (TextView) convertView.findViewById(R.id.fareInclusive);
            viewHolder.refundable = (TextView) convertView.findViewById(R.id.refundable);
            viewHolder.extra_charges_details = (ViewGroup) convertView.findViewById(R.id.extra_charges_details);
            viewHolder.vendorLogo = (ImageView) convertView.findViewById(R.id.vendor_logo);
            viewHolder.callButton = (ImageView)convertView.findViewById(R.id.btn_confirm_booking);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Records which position this holder was last bound to.
        viewHolder.pos = position;

        String cabType = mDataList.get(position).cabModel;

        // strip the category wrapper from the cab model name
        if( cabType != null ) {
            // Drops the category prefix and every closing parenthesis, so "Sedans-(X)" becomes
            // "X"; a ")" inside the name itself is removed too.
            String mCabTypeStr = cabType.replace("Sedans-(","").replace("Hatchback-(","").replace("SUV-(","").replace(")","");
            viewHolder.cabModel.setText( mCabTypeStr );
        } else {
            viewHolder.cabModel.setText( "" );
        }

        OutStationSearchResultsModel.OutstationVehicleModel vehicleModel = mDataList.get(position);
        // Exact, case-sensitive match; any other travel type gets the "Rate" label.
        if (mTravelType.equals("Oneway")) {
            viewHolder.farePerKmKey.setText("Extra Fare/km");
        } else {
            viewHolder.farePerKmKey.setText("Rate");
        }

        // The vendor name picks one of four logos; any name not matched falls back to the default
        // logo.
        if (vehicleModel.getVendorName().equals("AHA")) {
            viewHolder.vendorLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.aha));
        } else if (vehicleModel.getVendorName().equals("GMC")) {
            viewHolder.vendorLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.gmc));
        } else if (vehicleModel.getVendorName().equals("RODER")) {
            viewHolder.vendorLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.roder));
        } else if (vehicleModel.getVendorName().equals("BMS")) {
            viewHolder.vendorLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bms));
        } else {
            viewHolder.vendorLogo.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oye_logo));
        }

        // Currency and fare are joined by a space, e.g. currency "INR" with fare "1500" shows "INR
        // 1500"; a null fare shows "-".
        if (vehicleModel.getTotalFare() != null) {
            viewHolder.totalPrice.setText(vehicleModel.getCurrency() + " " + vehicleModel.getTotalFare());
        } else {
            viewHolder.totalPrice.setText("-");
        }

        viewHolder.serviceTaxText.setText(vehicleModel.getSerivceTaxIncludedText());
        viewHolder.tollTaxText.setText(vehicleModel.getTollTaxIncludedText());
        viewHolder.driverChargesText.setText(vehicleModel.getDriverChargesIncludedText());

        // Only the exact string "Y" gives the check icon; null, "N" or any other value gives the
        // cross. The toll and driver flags below follow the same rule.
        if (vehicleModel.getServiceTaxIncluded() != null && vehicleModel.getServiceTaxIncluded().equals("Y")) {
            viewHolder.serviceTaxText.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_check_icon),null,null,null);
        } else {
            viewHolder.serviceTaxText.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_cross_icon),null,null,null);
        }

        if (vehicleModel.getTollTaxIncluded() != null && vehicleModel.getTollTaxIncluded().equals("Y")) {
            viewHolder.tollTaxText.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_check_icon),null,null,null);
        } else {
            viewHolder.tollTaxText.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_cross_icon),null,null,null);
        }

        if (vehicleModel.getDriverChargesIncluded() != null && vehicleModel.getDriverChargesIncluded().equals("Y")) {
            viewHolder.driverChargesText.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_check_icon),null,null,null);
        } else {
            viewHolder.driverChargesText.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.ic_cross_icon),null,null,null);
        }

        // GONE, not INVISIBLE, so a non-refundable row takes no space for this label.
        if (vehicleModel.getRefundable() != null && vehicleModel.getRefundable().equals("Y")) {
            viewHolder.refundable.setVisibility(View.VISIBLE);
        } else {
            viewHolder.refundable.setVisibility(View.GONE);
        }

        // Both null and empty hide the seat count; a value of "4" shows "4 seats".
        if (vehicleModel.numOfSeats != null && !vehicleModel.numOfSeats.isEmpty()) {
            viewHolder.noOfSeats.setVisibility(View.VISIBLE);
            viewHolder.noOfSeats.setText(vehicleModel.numOfSeats + " seats");
        } else {
            viewHolder.noOfSeats.setVisibility(View.GONE);
        }

        // Builds currency, rate and unit, e.g. "INR", "12" and "km" give "INR 12/km"; a null or
        // empty rate shows "-".
        if (vehicleModel.farePerKm != null && !vehicleModel.farePerKm.equals("")) {
            viewHolder.farePerKm.setText(vehicleModel.getCurrency() +" "+ vehicleModel.farePerKm+"/"+ vehicleModel.getDistanceUnit());
        } else {
            viewHolder.farePerKm.setText("-");
        }

        if (vehicleModel.getAdvanceFare() != null) {
            viewHolder.advance_fare.setText(vehicleModel.getCurrency() + " " + vehicleModel.getAdvanceFare());
        } else {
            viewHolder.advance_fare.setText("-");
        }

        // The tag is rewritten on every bind because a recycled row may still carry the position
        // of the item it showed before.
        viewHolder.callButton.setTag(position);
        viewHolder.callButton.setOnClickListener(this);

        return convertView;
    }


    static class ViewHolder {
        private TextView cabModel;
        private TextView totalPrice;
        private TextView noOfSeats;
        private TextView farePerKm;
        private TextView advance_fare;
        public TextView serviceTaxText;
        public TextView tollTaxText;
        public TextView fareInclusive;
        private int pos;
        private Button btn_fare_details;
        public TextView farePerKmKey;
        private ImageView vendorLogo;
        public TextView driverChargesText;
        public TextView refundable;
        private ViewGroup extra_charges_details;
        public ImageView callButton;
    }
    /**
     * Acts only for the booking icon: it places the call first, then reads the row position from
     * the tag set in getView and sends a tracking event keyed by that row's cab model.
     */
    public void onClick(View view) {
        if(view.getId() == R.id.btn_confirm_booking) {
            // call the booking phone number
            Utils.callPhone(mContext, "+910000000000");
            int pos =(Integer)view.getTag();
            new TrackGalbeRix(mContext).sendOpenAppTrackingtoServer("MAND_BOOK_PICNTIC_TRACKING_"+
                            mDataList.get(pos).cabModel,
                    "outstation_picntic", 0.0, 0.0);

        }
    }

    /**
     * Runs only when the context is the search results activity; it sends a click event built from
     * vendor name and cab type when the item is non-null, then hands the item to the activity to
     * open the booking screen.
     */
    private void bookOutStatioCab(int position){
        if(mContext instanceof OutstationSearchResultsActivity){
            if(mDataList.get(position) != null)
                Utils.sendTrackingEvent("MAND_OUTSTATION_SEARCH","MAND_CLICK_TRACKING_"+mDataList.get(position).getVendorName()+"_"+mDataList.get(position).getCabType(),Utils.getDeviceId(mContext));
            ((OutstationSearchResultsActivity)mContext).startOutStationCabBookingActivity(mDataList.get(position));

        }
    }
}
