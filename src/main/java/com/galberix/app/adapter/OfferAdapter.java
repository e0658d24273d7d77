/*
 * Lists offers from the list handed to the constructor, one row each with title, description and
 * validity text. Count and rows come from that list rather than from ArrayAdapter's own storage.
 * Each row keeps its three TextViews in an OfferHolder tag, so a recycled row skips the lookups.
 */
package com.galberix.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.model.OfferData;
import com.galberix.app.model.OfferHolder;

import java.util.ArrayList;

public class OfferAdapter extends ArrayAdapter<OfferData> {
	private Context mCtx;
	private LayoutInflater mInflater;
	/**
	 * Last size seen by getCount; it stays 0 while the list is null.
	 */
	private int mSize = 0;
	private ArrayList<OfferData.Offers> dataList;
	private OfferHolder mHolder;

	public OfferAdapter(Context ctx, ArrayList<OfferData.Offers> dataObjects) {
		super(ctx, R.layout.offer_layout);
		mCtx = ctx;
		mInflater = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataList = dataObjects;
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

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (dataList == null) {
			return null;
		}
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.offer_layout, parent, false);
			mHolder = new OfferHolder();
			mHolder.mOfferTitle = (TextView) convertView.findViewById(R.id.offer_title);
			mHolder.mOfferDesc = (TextView) convertView.findViewById(R.id.offer_desc);
			mHolder.mOfferDate = (TextView) convertView.findViewById(R.id.offer_date);
			convertView.setTag(mHolder);
		} else {
			// A recycled row still shows an earlier offer until the three texts below overwrite it
			// for this position.
			mHolder = (OfferHolder) convertView.getTag();
		}
		
		mHolder.mOfferTitle.setText(dataList.get(position).getTitle());
		mHolder.mOfferDesc.setText(dataList.get(position).getDesc());
		mHolder.mOfferDate.setText(dataList.get(position).getValidity());
		
		return convertView;
	}
	
}
