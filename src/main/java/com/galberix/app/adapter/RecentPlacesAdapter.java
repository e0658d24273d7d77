/*
 * Shows recently used places as rows with an upper and a lower name line, and getClickedObject
 * returns the PlaceModel at a tapped position. Items are kept in this adapter's own field rather
 * than the superclass, which gets only the layout, so counting, binding and lookup all read
 * mRecentPlacesList. With a null list the adapter reports zero rows and getClickedObject returns
 * null.
 */
package com.galberix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.utils.RecentPlaceHolder;

import java.util.List;

public class RecentPlacesAdapter extends ArrayAdapter<PlaceModel> {

    private final LayoutInflater mInflater;
    private List<PlaceModel> mRecentPlacesList;
    /**
     * Overwritten on each getView call; it refers only to the holder of the most recently bound
     * row.
     */
    private RecentPlaceHolder mHolder;
    private Context mCtx;

    public RecentPlacesAdapter(Context ctx, List<PlaceModel> list) {
        super(ctx, R.layout.recent_list_item);
        this.mRecentPlacesList = list;
        this.mCtx = ctx;
        mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mRecentPlacesList != null ? mRecentPlacesList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as row ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No list means no view; getCount reports zero then, so this path is not reached in normal
        // binding.
        if (mRecentPlacesList == null) {
            return null;
        }
        // Inflate and cache both labels on first use; a recycled row brings its holder back
        // through the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recent_list_item, parent, false);
            mHolder = new RecentPlaceHolder();
            mHolder.placeUpper = (TextView) convertView.findViewById(R.id.tv_recent);
            mHolder.placeLower = (TextView) convertView.findViewById(R.id.tv_parent_recent);
            convertView.setTag(mHolder);

        } else {
            mHolder = (RecentPlaceHolder) convertView.getTag();
        }

        mHolder.placeUpper.setText(mRecentPlacesList.get(position).getPlaceNameUpper());
        mHolder.placeLower.setText(mRecentPlacesList.get(position).getPlaceNameLower());
        return convertView;
    }

    public PlaceModel getClickedObject(int position) {
        if (mRecentPlacesList != null) {
            // List.get throws for a position outside the list, so callers pass a position the list
            // view reported.
            return mRecentPlacesList.get(position);
        }
        return null;
    }
}
