/*
 * Lists public transit route options, one row per route, showing departure time with distance,
 * journey duration, walking info and a strip of step icons. Routes are read from the ArrayList
 * kept in this adapter, not from the superclass, which receives only the layout. getView caches
 * the row's views in a TransitListHolder set as the view's tag and hands the route's transit steps
 * to the supplied ViewUtils, which fills the image container for each bound row.
 */
package com.galberix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.model.PublicTransportModel;
import com.galberix.app.utils.TransitListHolder;
import com.galberix.app.utils.ViewUtils;

import java.util.ArrayList;

public class TransitRoutesListAdapter extends ArrayAdapter<PublicTransportModel.Routes> {

    private final LayoutInflater mInflater;
    private final Context mCtx;
    private final ArrayList<PublicTransportModel.Routes> mTransitDataListArray;
    private TransitListHolder mHolder;
    /**
     * Holds the last computed count; since the list field is final, a list that was null at
     * construction leaves this at 0.
     */
    private int mSize = 0;
    /**
     * Supplied by the caller and used in getView to build the step icons.
     */
    ViewUtils mVu;

    public TransitRoutesListAdapter(Context ctx, ArrayList<PublicTransportModel.Routes> mItems,
                                    ViewUtils vu) {
        super(ctx, R.layout.transit_route_listitem);
        this.mTransitDataListArray = mItems;
        this.mCtx = ctx;
        this.mVu = vu;
        mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        // Refreshes the cached size on each call, so items added to the same list later are
        // counted.
        if (mTransitDataListArray != null) {
            mSize = mTransitDataListArray.size();
        }
        return mSize;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no list there is nothing to bind, and getCount reports zero in that case.
        if (mTransitDataListArray == null) {
            return null;
        }
        // First use of a row inflates it and caches its three texts and two containers; recycled
        // rows take the holder from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.transit_route_listitem, parent, false);
            mHolder = new TransitListHolder();
            mHolder.transitWalkInfoText = (TextView) convertView.findViewById(R.id.list_walk_info_text);
            mHolder.transitTripInfoTextFirst = (TextView) convertView.findViewById(R.id.list_trip_info_text_first);
            mHolder.transitTripInfoTextSecond = (TextView) convertView.findViewById(R.id.list_trip_info_text_second);
            mHolder.transitNearbyPublicOption = (ViewGroup) convertView.findViewById(R.id.list_nearby_public_option);
            mHolder.transitImageLayout = (ViewGroup) convertView.findViewById(R.id.list_transit_image_layout);
            convertView.setTag(mHolder);
        } else {
            mHolder = (TransitListHolder) convertView.getTag();
        }

        // Joins departure time and distance, e.g. departure "10:15" with distance "5 km" shows
        // "10:15 Departure (5 km)".
        mHolder.transitTripInfoTextFirst.setText(mTransitDataListArray.get(position).getDepartureTime() +" Departure"+
                " ("+mTransitDataListArray.get(position).getDistance()+")");
        // Appends " journey " after the duration, e.g. "40 mins" shows "40 mins journey ".
        mHolder.transitTripInfoTextSecond.setText(mTransitDataListArray.get(position).getDuration() + " journey ");
        mHolder.transitWalkInfoText.setText(mTransitDataListArray.get(position).getWalkTimeInfo());

        // Passes the step count, the step list and the row's image container; this runs on every
        // bind, including recycled rows.
        mVu.addTransitImages(mCtx, mTransitDataListArray.get(position).getTransitStep().size(),
                mTransitDataListArray.get(position).getTransitStep(), mHolder.transitImageLayout);
        return convertView;
    }
}
