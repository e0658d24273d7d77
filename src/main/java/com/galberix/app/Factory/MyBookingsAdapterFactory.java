/*
 * Maps an adapter-type string to a bookings list adapter wired to the given status and cancel
 * click listeners.
 */
package com.galberix.app.Factory;

import android.content.Context;

import com.galberix.app.adapter.AbstractMyBookingsAdapter;
import com.galberix.app.adapter.MyBookingsAdapterIntraCity;
import com.galberix.app.interfaces.MyBookingCancelClickListener;
import com.galberix.app.interfaces.MyBookingStatusClickListener;

public class MyBookingsAdapterFactory {
    public static final String KEY_ADAPTER="KEY_ADAPTER";

    public static final String MY_BOOKINGS_ADAPTER_OUTSTATION="MY_BOOKINGS_ADAPTER_OUTSTATION";
    public static final String MY_BOOKINGS_ADAPTER_INTRA_CITY="MY_BOOKINGS_ADAPTER_INTRA_CITY";

    public static AbstractMyBookingsAdapter getMyBookingsAdapter(Context context, MyBookingStatusClickListener myBookingStatusClickListener, MyBookingCancelClickListener myBookingCancelClickListener, String myBookingAdapter) {
        // A switch on a String throws NullPointerException when the key is null.
        switch (myBookingAdapter) {
            case MY_BOOKINGS_ADAPTER_INTRA_CITY:
                return new MyBookingsAdapterIntraCity(context,  myBookingStatusClickListener, myBookingCancelClickListener);

        }
        // The outstation key and any unmatched string reach this point, so callers get null rather
        // than an adapter.
        return null;
    }
}
