/*
 * Keeps a capped log of cab bookings in SQLite, with each row holding a serialized booking plus
 * its service type, booking ID and status as separate columns. insertData stores a JSON string
 * that the caller provides, and updateDataForBookingId later rewrites a row with a Gson
 * serialization, matching on the booking ID. After each insert the row count is read through
 * getNoOfRows on the same open database, and the oldest rows are deleted once the count exceeds
 * MAX_ROWS_ALLOWED. Each operation closes the database in finally and prints exceptions rather
 * than rethrowing them.
 */
package com.galberix.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.provider.BaseColumns;

import com.google.gson.Gson;
import com.galberix.app.interfaces.MyBookingSourceInterface;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyBookingsDb extends SingletonDBHelper implements BaseColumns, MyBookingSourceInterface {

    private static final String DB_NAME = "MY_BOOKINGS_LOG";
    private static final String TABLE_NAME = "MY_BOOKINGS_TABLE";
    private static final String JSON_OBJECT_BOOKED_CABS_STRING =
            "JSON_OBJECT_BOOKED_CABS_STRING";
    private static final String TIMESTAMP = "timestamp";
    private final static String CAB_SERVICE_TYPE = "CAB_SEVICE_TYPE";
    private final static String CAB_BOOKING_ID = "CAB_BOOKING_ID";
    private final static String CAB_BOOKING_STATUS = "CAB_BOOKING_STATUS";
    private static int DB_VERSION = 1;
    /**
     * This limit is checked after each insert: when an insert brings the count to 41, the row or
     * rows with the earliest timestamp are deleted.
     */
    private static final int MAX_ROWS_ALLOWED = 40;
    private Context context;
    public MyBookingsDb(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
        this.context=ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both the JSON column and CAB_BOOKING_ID are UNIQUE, so inserting a booking ID that is
        // already stored replaces its old row.
        String query = "CREATE TABLE " + TABLE_NAME + " ( " + _ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                JSON_OBJECT_BOOKED_CABS_STRING + " TEXT NOT NULL UNIQUE, " +
                CAB_SERVICE_TYPE+" TEXT NOT NULL, "+CAB_BOOKING_ID+" TEXT NOT NULL UNIQUE, "+CAB_BOOKING_STATUS+" TEXT NOT NULL, "+
                TIMESTAMP + " DATE DEFAULT (datetime('now','localtime')) " + ") ";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards all stored bookings by recreating the table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertData(String jsonSeriallizedString, MyBookingData myBookingData) {

        ContentValues cv = new ContentValues();
        cv.put(JSON_OBJECT_BOOKED_CABS_STRING, jsonSeriallizedString);
        cv.put(CAB_SERVICE_TYPE,myBookingData.getCabService());
        cv.put(CAB_BOOKING_ID,myBookingData.getBookingId());
        cv.put(CAB_BOOKING_STATUS,myBookingData.getBookingStatus());
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            // Replace-on-conflict deletes any row that shares this JSON or booking ID before
            // inserting. The new row gets a fresh timestamp and so counts as the newest.
            db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // drop the oldest booking once the table grows past its limit
            if (getNoOfRows(db) > MAX_ROWS_ALLOWED) {
                Log.v("booking","::: entered");
                // Deletes every row whose timestamp equals the minimum. Timestamps have one-second
                // resolution, so rows inserted in the same second as the oldest row are removed as
                // well.
                db.delete(TABLE_NAME, "timestamp" + " = (SELECT Min(timestamp) FROM "
                    + TABLE_NAME + ")", null);
            }
        } catch (Exception ex) {
            Log.v("recent","::: entered exception"+ex.getMessage());
            ex.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    public int getNoOfRows(SQLiteDatabase db) {
        String query = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int rowCount = cursor.getCount();
            cursor.close();
            Log.v("recent", "db size ::"+ rowCount);
            return rowCount;
        }
        return -1;
    }
    /**
     * CAB_BOOKING_ID is UNIQUE, so the list holds zero or one booking. Null is returned only after
     * a caught exception.
     */
    public List<MyBookingData> fetchDataForBookingId(String bookingId) {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {

            String[] columns = {JSON_OBJECT_BOOKED_CABS_STRING};
            db = openDatabase();
            cursor = db.query(TABLE_NAME, columns, CAB_BOOKING_ID + "=?",
                    new String[] { bookingId }, null, null, TIMESTAMP + " DESC");
            return getObjectListFromCursor(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return null;
    }
    @Override
    public void updateDataForBookingId(MyBookingData myBookingData) {

       // The booking is serialized here with Gson, while insertData stores a string the caller
       // built and reads parse through Utils.
       String jsonSeriallizedString=new Gson().toJson(myBookingData);
        ContentValues cv = new ContentValues();
        cv.put(JSON_OBJECT_BOOKED_CABS_STRING, jsonSeriallizedString);
        cv.put(CAB_BOOKING_STATUS,myBookingData.getBookingStatus());
        SQLiteDatabase db = null;
        try {
           db = openDatabase();
            // Only the JSON and status columns change. CAB_SERVICE_TYPE keeps its inserted value,
            // and the timestamp default applies only on insert, so an update does not change the
            // eviction order.
            db.update(TABLE_NAME, cv, CAB_BOOKING_ID + " = ?",
                    new String[] { String.valueOf(myBookingData.getBookingId()) });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    /**
     * Parses each row's JSON through Utils in cursor order, so the timestamp DESC ordering of the
     * query carries into the list.
     */
    private List<MyBookingData> getObjectListFromCursor(Cursor cursor) {
        List<MyBookingData> myObjects = new ArrayList<>();

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String string =
                    cursor.getString(cursor.getColumnIndex(JSON_OBJECT_BOOKED_CABS_STRING));
                MyBookingData myObject =
                    Utils.getSeriallizedDataForBookedCabs(string);
                myObjects.add(myObject);
                cursor.moveToNext();
            }
        }
        return myObjects;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    /**
     * Reads two values from the parcel in order. The first becomes the context passed to the
     * superclass, and the second is stored in the context field.
     */
    protected MyBookingsDb(Parcel in) {
        super((Context) in.readValue(Context.class.getClassLoader()),DB_NAME,null,DB_VERSION );
        this.context = (Context)in.readValue(Context.class.getClassLoader());
    }
}
