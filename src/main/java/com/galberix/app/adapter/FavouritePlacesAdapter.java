/*
 * Shows favourite places as two-line rows, with an icon that becomes a delete button and a visible
 * edit icon only when a DeleteIconsClickCallback is supplied. The list comes from the constructor
 * or setData and is read directly by getCount, getView and getClickedObject.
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

public class FavouritePlacesAdapter extends ArrayAdapter<PlaceModel> {

    private final LayoutInflater mInflater;
    private Context mContext;
    private FavouritePlaceHolder mHolder;
    private DeleteIconsClickCallback mDeleteIconClickCallback;
    private List<PlaceModel> mDataList;

    public FavouritePlacesAdapter(final Context ctx) {
        super(ctx, R.layout.favourite_places_item);
        this.mContext = ctx;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list goes to both ArrayAdapter and mDataList, so changes made through either are seen by
     * both.
     */
    public FavouritePlacesAdapter(final Context ctx, final List<PlaceModel> list) {
        super(ctx, R.layout.favourite_places_item, list);
        this.mContext = ctx;
        this.mDataList = list;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * This is the only constructor that enables the delete and edit icons.
     */
    public FavouritePlacesAdapter(final Context ctx, final DeleteIconsClickCallback deleteIconsClickCallback) {
        super(ctx, R.layout.favourite_places_item);
        this.mContext = ctx;
        this.mDeleteIconClickCallback = deleteIconsClickCallback;
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (mDataList == null)
            return null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.favourite_places_item, parent, false);

            mHolder = new FavouritePlaceHolder();
            mHolder.placeUpper = (TextView) convertView.findViewById(R.id.tv_recent);
            mHolder.placeLower = (TextView) convertView.findViewById(R.id.tv_parent_recent);
            // The R.id.place_favourite_ic view is held as placeDeleteIcon because callback mode
            // reuses it as the delete button.
            mHolder.placeDeleteIcon = (ImageView) convertView.findViewById(R.id.place_favourite_ic);
            mHolder.placeEditIcon = (ImageView) convertView.findViewById(R.id.ic_place_edit);

            // The icon swap happens only on inflation. The callback is fixed per adapter, so
            // recycled rows already carry the right look.
            if (mDeleteIconClickCallback != null) {
                mHolder.placeEditIcon.setVisibility(View.VISIBLE);
                mHolder.placeDeleteIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_delete_grey));
            }

            convertView.setTag(mHolder);
        } else {
            mHolder = (FavouritePlaceHolder) convertView.getTag();
        }

        mHolder.placeUpper.setText(mDataList.get(position).getPlaceNameUpper());
        mHolder.placeLower.setText(mDataList.get(position).getPlaceNameLower());

        // Listeners are rebound on each call so a recycled row acts on its current position's
        // place.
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
     * The list is stored by reference without notifyDataSetChanged, so the caller must refresh the
     * view.
     */
    public void setData(final List<PlaceModel> list) {
        this.mDataList = list;

    }

    /**
     * Returns null when no data is set. A position outside the list still throws.
     */
    public PlaceModel getClickedObject(final int position) {
        if (mDataList != null)
            return mDataList.get(position);
        else
            return null;
    }
}
