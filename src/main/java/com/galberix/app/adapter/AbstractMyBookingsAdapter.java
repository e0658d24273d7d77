/*
 * Base for adapters that show MyBookingData rows in a sticky-header list: an ArrayAdapter that
 * also implements StickyListHeadersAdapter, with subclasses required to accept a replacement
 * booking list through setMyBookingsData.
 */
package com.galberix.app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.galberix.app.model.MyBookingData;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public abstract class AbstractMyBookingsAdapter extends ArrayAdapter<MyBookingData> implements StickyListHeadersAdapter
{

	public AbstractMyBookingsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
	public abstract void setMyBookingsData(List<MyBookingData> data);
}
