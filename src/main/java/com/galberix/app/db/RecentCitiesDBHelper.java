/*
 * Keeps at most five recently chosen cities in SQLite, each row holding one CityModel serialized
 * by Utils. Inserting a city that is already stored replaces its row, which resets its timestamp.
 * When the count then exceeds MAX_ROWS_ALLOWED, the row or rows with the earliest timestamp are
 * deleted. fetchCompleteData returns the cities newest first, parsed back through Utils, and each
 * operation closes the database in finally and prints exceptions.
 */
package com.galberix.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.galberix.app.model.CityModel;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RecentCitiesDBHelper extends SingletonDBHelper implements BaseColumns {
    private static final String DB_NAME = "RECENT_CITIES_DB";
    private static final String TABLE_NAME = "RECENT_CITIES_TABLE";
    private static final String JSON_OBJECT_PLACE_STRING =
            "JSON_OBJECT_PLACE_STRING";
    private static final String TIMESTAMP = "timestamp";
    private static int DB_VERSION = 1;
    /**
     * This limit is checked after each insert. For example, with 5 rows stored, a new city makes
     * 6, which is greater than 5, so the oldest is deleted.
     */
    private static final int MAX_ROWS_ALLOWED = 5;

    public RecentCitiesDBHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The JSON column is UNIQUE, so a city that serializes identically can never be stored
        // twice.
        String query = "CREATE TABLE " + TABLE_NAME + " ( " + _ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                JSON_OBJECT_PLACE_STRING + " TEXT NOT NULL UNIQUE, " +
                TIMESTAMP + " DATE DEFAULT (datetime('now','localtime')) " + ") ";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertData(CityModel cityModel) {
        String jsonSeriallizedString = Utils.getSerializedDataForCity(cityModel);
        ContentValues cv = new ContentValues();
        cv.put(JSON_OBJECT_PLACE_STRING, jsonSeriallizedString);
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            // CONFLICT_REPLACE removes an identical existing row first, so choosing a city again
            // moves it to the top of the list without growing the count.
            db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            // drop the oldest city once the table grows past its limit
            if (getNoOfRows(db) > MAX_ROWS_ALLOWED) {
                Log.v("recent","::: entered");
                // All rows tied at the minimum timestamp are deleted, so the count can drop below
                // five when several cities were inserted in the same second.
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

    /**
     * Counts rows on the database the caller already opened, leaving opening and closing to
     * insertData. A result of -1 means rawQuery returned null.
     */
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
     * Cities come back newest first. An empty table gives an empty list, while a caught exception
     * gives null.
     */
    public List<CityModel> fetchCompleteData() {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {

            String[] columns = {JSON_OBJECT_PLACE_STRING};
            db = openDatabase();
            cursor = db.query(TABLE_NAME, columns, null, null, null, null, TIMESTAMP + " DESC");
            return getObjectListFromCursor(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return null;
    }

    private List<CityModel> getObjectListFromCursor(Cursor cursor) {
        List<CityModel> myObjects = new ArrayList<>();

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String string =
                    cursor.getString(cursor.getColumnIndex(JSON_OBJECT_PLACE_STRING));
                CityModel myObject =
                    Utils.getCityModelFromSerializedString(string);
                myObjects.add(myObject);
                cursor.moveToNext();
            }
        }
        return myObjects;
    }

    /**
     * Accepts null because the finally block runs even when the query failed before the cursor was
     * assigned.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }
}
