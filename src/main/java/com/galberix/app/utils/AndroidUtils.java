/*
 * Wraps reads and writes of one private SharedPreferences file named by PREF_FILE_NAME, checks the
 * SDK level, and maps Volley errors to user-facing messages. The typed setters write with apply(),
 * while deleteSharedPreference writes with commit(). The long, int and boolean getters return 0 or
 * false both for a missing key and for a null context. The string getter returns null for a
 * missing key and does not guard the context.
 */
package com.galberix.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class AndroidUtils {

    /**
     * Public and not final, so assigning it redirects every helper here to a different preferences
     * file.
     */
    public static String PREF_FILE_NAME = "com.galberix.app";

    public static void setSharedPreference(Context context, String lKey, String lValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(lKey, lValue);
        // apply() updates the in-memory map at once, so a read right after sees the new value, but
        // the disk write happens in the background.
        editor.apply();
    }

    public static boolean doesPreferenceExist(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        return sharedPreferences.contains(key);
    }

    public static void setBooleanSharedPreference(Context context, String lKey, boolean lValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(lKey, lValue);
        editor.apply();
    }

    public static void setIntSharedPreference(Context context, String lKey, int lValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(lKey, lValue);
        editor.apply();
    }
    public static void setLongSharedPreference(Context context, String lKey, long lValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(lKey, lValue);
        editor.apply();
    }

    public static long getLongSharedPreference(Context context, String lKey) {
        // A stored 0 and a missing key both come back as 0; use doesPreferenceExist when the
        // difference matters.
        if (context == null) return 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        return sharedPreferences.getLong(lKey, 0);
    }

    public static int getIntSharedPreference(Context context, String lKey) {
        if (context == null) return 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt(lKey, 0);
    }

    public static boolean getBooleanSharedPreference(Context context, String lKey) {
        if (context == null) return false;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(lKey, false);
    }

    public static String getSharedPreference(Context context, String lKey) {
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        // contains() runs first so a missing key gives null rather than the "" default; a key
        // stored by a non-string setter makes getString throw ClassCastException.
        if (pref.contains(lKey))
            return pref.getString(lKey, "");
        else
            return null;
    }

    public static boolean isVersionPostLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void deleteSharedPreference(Context context, String lKey) {
        // Mode 0 is the value of Context.MODE_PRIVATE, so this opens the same file as the other
        // helpers.
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, 0);
        SharedPreferences.Editor editor = pref.edit();
        if (pref.contains(lKey)) {
            editor.remove(lKey);
            // commit() writes synchronously on the calling thread; its success result is ignored.
            editor.commit();
        }
    }

    public static String errorExceptionHandling(VolleyError error) {
        // Each test is tried in order. Any other VolleyError subtype, and also null because
        // instanceof is false for null, falls to the final server-error message.
        if (error instanceof TimeoutError)
            return "Connection Timeout. Please try again";
        else if (error instanceof ServerError)
            return  "Server Error. Please Try Again after some time";
        else if (error instanceof NetworkError || error instanceof NoConnectionError)
            return "Please check your internet connection and try again";
        else if (error instanceof ParseError)
            return "Application Error. Please Try Again";
        else
            return "Server Error. Please Try Again after some time";
    }

    /**
     * True only for the five listed types, so a plain VolleyError or null gives false.
     */
    public static boolean checkIfVolleyError(VolleyError error) {
        return (error instanceof TimeoutError || error instanceof ServerError
                || error instanceof NetworkError || error instanceof NoConnectionError
                || error instanceof ParseError);
    }
}
