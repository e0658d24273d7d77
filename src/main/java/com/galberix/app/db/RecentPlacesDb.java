/*
 * Keeps a short most-recent list of places in a local SQLite table, each place stored as one
 * serialized text string. insertData serializes a PlaceModel and writes it with
 * replace-on-conflict, so a repeated place moves to a new row. It then trims the table back toward
 * four rows by deleting the entries with the oldest timestamp. fetchCompleteData reads the strings
 * back newest first and deserializes them. Every database access goes through the inherited
 * openDatabase/closeDatabase pair, which share one reference-counted connection.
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

import java.util.ArrayList;
import java.util.List;

public class RecentPlacesDb extends SingletonDBHelper implements BaseColumns {

    private static final String DB_NAME = "RECENT_PLACES_LOG";
    /**
     * Raising this number makes onUpgrade drop and rebuild the table, discarding every stored
     * place.
     */
    private static int DB_VERSION = 2;

    private static final int MAX_ROWS_ALLOWED = 4;

    private static final String JSON_OBJECT_PLACE_STRING = "JSON_OBJECT_PLACE_STRING";

    private static final String TABLE_NAME = "RECENT_PLACES_LOG_TABLE";

    private static final String TIMESTAMP = "timestamp";

    public RecentPlacesDb(Context context){
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint on the serialized text lets a conflict-replace insert treat an
        // identical place as a duplicate. SQLite fills timestamp with local time, to the second,
        // whenever a row is inserted.
        String CREATE_RECORDS_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                JSON_OBJECT_PLACE_STRING + " TEXT NOT NULL UNIQUE, " +
                TIMESTAMP + " DATE DEFAULT (datetime('now','localtime')) ) ";

        db.execSQL(CREATE_RECORDS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Stored entries are not migrated: the table is dropped and recreated empty.
        String CREATE_RECORDS_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME ;
        sqLiteDatabase.execSQL(CREATE_RECORDS_TABLE);
        onCreate(sqLiteDatabase);
    }

    public void insertData(PlaceModel placeModel){
        String serializedJsonString = Utils.getSerializedDataForPlaces(placeModel);

        ContentValues values = new ContentValues();
        values.put(JSON_OBJECT_PLACE_STRING, serializedJsonString);

        try {
            SQLiteDatabase db = this.openDatabase();

            // Same value as SQLiteDatabase.CONFLICT_REPLACE. An insert whose text matches an
            // existing row deletes that row and inserts a fresh one, so the place gets a new _ID
            // and a current timestamp.
            final int CONFLICT_REPLACE = 5;
            db.insertWithOnConflict(TABLE_NAME, null, values, CONFLICT_REPLACE);

            // Example: with four rows stored, inserting a fifth new place gives a count of 5,
            // which exceeds MAX_ROWS_ALLOWED, so rows holding the smallest timestamp are removed.
            // Re-inserting an existing place keeps the count at 4 and deletes nothing.
            int dbSize = getNoOfRows(db, placeModel.getPlaceType());

            if (dbSize > MAX_ROWS_ALLOWED) {
                Log.v("recent", "::: entered") ;
                db.delete(TABLE_NAME, "timestamp = (SELECT Min(" + TIMESTAMP + ") FROM " + TABLE_NAME + ")", null);
            }

        }catch (Exception e){
            Log.v("recent", "::: entered exception" + e.getMessage()) ;
            e.printStackTrace();
        }finally {
            // Runs even after a failure, so the open count taken in openDatabase is always
            // released.
            this.closeDatabase();
        }
    }

    public int getNoOfRows(SQLiteDatabase db, String placeType) {
        // Counts every row in the table by selecting them all and reading the cursor size. Returns
        // -1 only when rawQuery yields no cursor.
        String countQuery = "SELECT  * FROM " + TABLE_NAME ;

        Cursor cursor = db.rawQuery(countQuery, null);
        if(cursor != null) {
            cursor.moveToFirst();
            int cnt = cursor.getCount();
            cursor.close();
            Log.v("recent", "db size ::"+cnt) ;
            return cnt;
        }else
            return -1;
    }

    /**
     * Returns the places newest first. If opening or reading throws, the exception is printed and
     * null is returned instead of a list.
     */
    public List<PlaceModel> fetchCompleteData(){
        List<PlaceModel> pickUpLocationModels = null;
        String[] selectedColumns = { JSON_OBJECT_PLACE_STRING };
        Cursor cursor = null;
        try {
            cursor = this.openDatabase().query(TABLE_NAME, selectedColumns, null, null, null, null, TIMESTAMP + " DESC");
            pickUpLocationModels = getObjectListFromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed before the connection is released, both even on failure.
            this.closeCursor(cursor);
            this.closeDatabase();
        }
        return pickUpLocationModels;
    }

    /**
     * Walks the cursor from the first row to past the last, deserializing each stored string in
     * row order. A null cursor or an empty result yields an empty list.
     */
    private List<PlaceModel> getObjectListFromCursor(Cursor cursor) {
        List<PlaceModel> pickUpLocationModels = new ArrayList<>();

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int idx1 = cursor.getColumnIndex(JSON_OBJECT_PLACE_STRING);
                String jsonObjStr = cursor.getString(idx1);
                PlaceModel pickUpLocationModel = Utils.getPlaceModelFromSerializedString(jsonObjStr);
                pickUpLocationModels.add(pickUpLocationModel);
                cursor.moveToNext();
            }
        }

        return pickUpLocationModels;
    }

    private void closeCursor(Cursor cursor) {
        if(cursor != null){
            cursor.close();
        }
    }
}
