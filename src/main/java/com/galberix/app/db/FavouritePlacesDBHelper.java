/*
 * Stores favourite places in a SQLite table, with each row holding one PlaceModel serialized by
 * Utils and its place ID, and both columns UNIQUE. Most public operations open the shared database
 * through the base helper, run one statement and close it in a finally block, printing any
 * exception instead of throwing it. Reads turn the stored string back into a PlaceModel. Updates
 * and deletes find a row by comparing the whole serialized string, so a model has to serialize
 * exactly as it did when it was stored. Inserts replace on conflict, so saving a place that is
 * already stored gives it a fresh timestamp, and fetchCompleteData sorts on that timestamp.
 */
package com.galberix.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.galberix.app.model.PlaceModel;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FavouritePlacesDBHelper extends SingletonDBHelper implements BaseColumns {
    
    private final static String DB_NAME = "FAVOURITE_PLACES_LOG";
    private final static String TABLE_NAME = "FAVOURITE_PLACES_LOG_TABLE";
    private final static String JSON_OBJECT_PLACE_STRING =
        "JSON_OBJECT_PLACE_STRING";
    private final static String TIMESTAMP = "timestamp";
    private final static String PLACE_ID = "PLACE_ID";
    private static int DB_VERSION = 2;

    public FavouritePlacesDBHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The timestamp defaults to local time as text of the form 'YYYY-MM-DD HH:MM:SS', so
        // sorting it as text also sorts it by time. Insert and update conflicts are detected on
        // the two UNIQUE columns.
        String query = "CREATE TABLE " + TABLE_NAME + " ( " + _ID +
                " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                JSON_OBJECT_PLACE_STRING + " TEXT NOT NULL UNIQUE, " +
            PLACE_ID + " TEXT NOT NULL UNIQUE, " +
                TIMESTAMP + " DATE DEFAULT (datetime('now','localtime')) " + ") ";

        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Upgrading drops and recreates the table, so every saved favourite is lost whenever
        // DB_VERSION rises.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);

    }

    public void insertData(PlaceModel placeModel) {
        String jsonSerializedString =
            Utils.getSerializedDataForPlaces(placeModel);

        ContentValues cv = new ContentValues();
        cv.put(JSON_OBJECT_PLACE_STRING, jsonSerializedString);
        cv.put(PLACE_ID, placeModel.getPlaceID());
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            // With CONFLICT_REPLACE, if the JSON or the place ID already exists, SQLite deletes
            // that row and inserts this one, which gets a new _ID and the current timestamp.
            db.insertWithOnConflict(TABLE_NAME, null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeDatabase();
        }
    }
    public void changePlaceNameUpper(PlaceModel placeModel,
        String placeUpperName) {
      String jsonSerializedString =Utils.getSerializedDataForPlaces(placeModel);
        // The caller's model is renamed in place before the write, so it keeps the new name even
        // if the update matches no row or fails.
        placeModel.setPlaceNameUpper(placeUpperName);
        String jsonSerializedString1 =
            Utils.getSerializedDataForPlaces(placeModel);

        ContentValues cv = new ContentValues();
        cv.put(JSON_OBJECT_PLACE_STRING, jsonSerializedString1);
        cv.put(PLACE_ID, placeModel.getPlaceID());
        SQLiteDatabase db = null;
        try {
            // If no stored string equals the pre-rename serialization, no row changes. If the new
            // string or place ID equals another row's, CONFLICT_REPLACE removes that other row.
            db = openDatabase();
            // the row is matched by its serialized content before the rename
            db.updateWithOnConflict(TABLE_NAME, cv,
                JSON_OBJECT_PLACE_STRING + "=?", new String[] { jsonSerializedString },
                SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeDatabase();
        }
    }
    public void removeData(PlaceModel model) {
        String jsonSerializedString = Utils.getSerializedDataForPlaces(model);
        SQLiteDatabase db = null;
        try {
            db = openDatabase();
            // Matching is on the full serialized string, not the place ID, so a model whose fields
            // changed since it was stored deletes nothing, and the logged count is then 0.
            int noRowsAffected = db.delete(TABLE_NAME,
                JSON_OBJECT_PLACE_STRING + " = ?", new String[] { jsonSerializedString });
            Log.e("DB", "NOR affected = " + noRowsAffected);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeDatabase();
        }
    }
    /**
     * PLACE_ID is UNIQUE, so the query yields at most one row. The method returns null both when
     * no row matches and when an exception is caught.
     */
    public PlaceModel getPlaceObject( String placeID) {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {
            String[] args = {
                placeID
            };
            String[] columns = {
                JSON_OBJECT_PLACE_STRING, PLACE_ID
            };
            String where = PLACE_ID + "=?";
            db = openDatabase();
            cursor = db.query(TABLE_NAME, columns, where, args, null, null, null);
            // The returned object is built before finally runs, so closing the cursor there does
            // not affect it.
            return getObjectFromCursor(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return null;
    }
    /**
     * Counts rows by fetching every row. The caller supplies an already open database, and this
     * method neither opens nor closes it. It returns -1 only if rawQuery gives a null cursor.
     */
    public int getNoOfRows(SQLiteDatabase db) {
        String query = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int rowCount = cursor.getCount();
            cursor.close();
            Log.v("recent","db size ::"+ rowCount);
            return rowCount;
        }
        return -1;
    }
    /**
     * Logs each stored place ID at error level under the tag "fav". It returns nothing and changes
     * no data.
     */
    public void printExistingPlaceIDs(){
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {

            String[] columns = {PLACE_ID};
            db = openDatabase();
            cursor = db.query(TABLE_NAME, columns, null,null, null, null, null);
            printPlaceIDsFromCursor(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
    }
    /**
     * Places come back newest first, by timestamp descending. An empty table gives an empty list,
     * while a caught exception gives null.
     */
    public List<PlaceModel> fetchCompleteData() {
        Cursor cursor = null;
        SQLiteDatabase db = null;

        try {

            String[] columns = {
                JSON_OBJECT_PLACE_STRING
            };
            db = openDatabase();
            cursor = db.query(TABLE_NAME, columns, null,
                null, null, null, TIMESTAMP + " DESC");
            return getObjectListFromCursor(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            closeCursor(cursor);
            closeDatabase();
        }
        return null;
    }

    /**
     * The pattern "#.000" with RoundingMode.DOWN truncates to three decimals, so 12.34567 becomes
     * "12.345".
     */
    private DecimalFormat getDecimalFormat() {
        DecimalFormat decimalFormat = new DecimalFormat("#.000");
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        return decimalFormat;
    }
    /**
     * Only the first row is read. An empty cursor stays after the last position, so the method
     * returns null.
     */
    private PlaceModel getObjectFromCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                String string =
                    cursor.getString(cursor.getColumnIndex(JSON_OBJECT_PLACE_STRING));
                return Utils.getPlaceModelFromSerializedString(string);
            }
        }
        return null;
    }

    /**
     * Walks the rows in cursor order, so the list keeps the query's sort, and adds whatever Utils
     * parses from each string.
     */
    private List<PlaceModel> getObjectListFromCursor(Cursor cursor) {
        List<PlaceModel> myObjects = new ArrayList<>();

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String string =
                    cursor.getString(cursor.getColumnIndex(JSON_OBJECT_PLACE_STRING));
                PlaceModel myObject =
                    Utils.getPlaceModelFromSerializedString(string);
                myObjects.add(myObject);
                cursor.moveToNext();
            }
        }
        return myObjects;
    }
    private void printPlaceIDsFromCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String string1 =
                    cursor.getString(cursor.getColumnIndex(PLACE_ID));
                Log.e("fav", "placeID = "+string1);
                cursor.moveToNext();
            }
        }
    }

    /**
     * The null check is needed because the finally blocks call this even when the query threw
     * before a cursor was assigned.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }
}
