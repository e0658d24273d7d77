/*
 * Shows saved places, each row with an upper and lower name line plus delete and edit icons. Icon
 * clicks are forwarded to a DeleteIconsClickCallback when one was given. Rows come from the list
 * passed to setData, not from ArrayAdapter storage, and getCount and getView read only that list.
 */
package com.galberix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.interfaces.DeleteIconsClickCallback;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.utils.FavouritePlaceHolder;

import java.util.List;

public class FavouritePlacesActivityAdapter extends ArrayAdapter<PlaceModel> {

    private final LayoutInflater mInflater;
    private Context mContext;
    private FavouritePlaceHolder mHolder;
    private List<PlaceModel> mDataList;
    private DeleteIconsClickCallback mDeleteIconClickCallback;

    /**
     * Without a callback, the icons get no click listeners.
     */
    public FavouritePlacesActivityAdapter(final Context ctx) {
        super(ctx, R.layout.favourite_places_activity_item);
        this.mContext = ctx;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public FavouritePlacesActivityAdapter(final Context ctx, final DeleteIconsClickCallback callback) {
        super(ctx, R.layout.favourite_places_activity_item);
        this.mContext = ctx;
        this.mDeleteIconClickCallback = callback;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // With no data, getCount is 0, so the list should not ask for a row.
        if (mDataList == null)
            return null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.favourite_places_activity_item, parent, false);

            mHolder = new FavouritePlaceHolder();
            mHolder.placeUpper = (TextView) convertView.findViewById(R.id.tv_recent);
            mHolder.placeLower = (TextView) convertView.findViewById(R.id.tv_parent_recent);
            mHolder.placeDeleteIcon = (ImageView) convertView.findViewById(R.id.ic_place_delete);
            mHolder.placeEditIcon = (ImageView) convertView.findViewById(R.id.ic_place_edit);
            convertView.setTag(mHolder);
        } else {
            mHolder = (FavouritePlaceHolder) convertView.getTag();
        }

        mHolder.placeUpper.setText(mDataList.get(position).getPlaceNameUpper());
        mHolder.placeLower.setText(mDataList.get(position).getPlaceNameLower());

        // Listeners are set again on every bind so a recycled row reports its current position.
        // Each click reads mDataList at click time.
        if (mDeleteIconClickCallback != null) {
            mHolder.placeDeleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteIconClickCallback.onDeleteIconClick(mDataList.get(position));
                }
            });
            mHolder.placeEditIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeleteIconClickCallback.onEditIconClick(mDataList.get(position));
                }
            });
        }


        return convertView;
    }

    @Override
    public int getCount() {
        if (mDataList != null)
            return mDataList.size();
        else
            return 0;
    }

    /**
     * The list is kept by reference and no notifyDataSetChanged is sent, so callers refresh the
     * view themselves after calling this.
     */
    public void setData(final List<PlaceModel> list) {
        this.mDataList = list;

    }
}
