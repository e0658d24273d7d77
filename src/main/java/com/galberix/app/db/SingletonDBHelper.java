/*
 * Shares one writable SQLite connection among callers by counting opens. The first openDatabase
 * obtains the connection, later calls reuse it, and the closeDatabase that brings the count back
 * to zero closes it. Each open must therefore be paired with exactly one close.
 */
package com.galberix.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

abstract public class SingletonDBHelper extends SQLiteOpenHelper {

    private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDB;

    public SingletonDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Synchronized so that the counter change and the assignment of mDB happen together for
     * concurrent callers.
     */
    protected synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter.incrementAndGet() == 1) {
            mDB = getWritableDatabase();
        }
        return mDB;
    }

    protected synchronized void closeDatabase () {
        if (mOpenCounter.decrementAndGet() == 0) {
            mDB.close();
        }
    }
}
