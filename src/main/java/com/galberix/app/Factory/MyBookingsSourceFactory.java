/*
 * Maps a source-type string to a bookings data source; only the database key yields an object, a
 * MyBookingsDb on the given context, and any other string yields null.
 */
package com.galberix.app.Factory;

import android.content.Context;

import com.galberix.app.db.MyBookingsDb;
import com.galberix.app.interfaces.MyBookingSourceInterface;

public class MyBookingsSourceFactory {
    public static final String KEY_SOURCE="KEY_SOURCE";

    public static final String MY_BOOKING_SOURCE_SERVER="MY_BOOKING_SOURCE_SERVER";
    public static final String MY_BOOKING_SOURCE_DB="MY_BOOKING_SOURCE_DB";

    public static MyBookingSourceInterface getMyBookingSource(Context context, String myBookingSource) {
        // A null key throws NullPointerException here.
        switch (myBookingSource) {
            case MY_BOOKING_SOURCE_DB:
                return new MyBookingsDb(context);
        }
        return null;
    }
}
