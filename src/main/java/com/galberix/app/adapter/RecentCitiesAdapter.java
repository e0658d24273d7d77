/*
 * Lists recently used cities, one row each with an upper and a lower name line, and maps a tapped
 * position back to its CityModel through getClickedObject. The list lives in this adapter's own
 * field; the superclass receives only the layout, so getCount, getView and getClickedObject all
 * read mRecentPlacesList. A null list yields zero rows and a null result from getClickedObject.
 */
package com.galberix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.model.CityModel;
import com.galberix.app.utils.RecentPlaceHolder;

import java.util.List;

public class RecentCitiesAdapter extends ArrayAdapter<CityModel> {

    private final LayoutInflater mInflater;
    private List<CityModel> mRecentPlacesList;
    /**
     * Shared across calls and overwritten by every getView, so it holds only the holder of the row
     * bound last.
     */
    private RecentPlaceHolder mHolder;
    private Context mCtx;

    public RecentCitiesAdapter(Context ctx, List<CityModel> list) {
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
        // The row id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns no view when there is no list; getCount already reports zero in that case.
        if (mRecentPlacesList == null) {
            return null;
        }
        // A fresh row is inflated and its two labels cached in the tag; recycled rows reuse that
        // holder.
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

    public CityModel getClickedObject(int position) {
        if (mRecentPlacesList != null) {
            // The position must lie within the list, as List.get throws otherwise.
            return mRecentPlacesList.get(position);
        }
        return null;
    }
}
