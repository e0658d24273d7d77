/*
 * Holds a calendar date as day, month and year plus a yyyy-MM-dd string built once in the
 * constructor; ordering parses those strings back into dates and compares them.
 */
package com.galberix.app.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GalbeRixDate implements Comparable {

    int mDay = 0;
    int mMonth = 0;
    int mYear = 0;
    String mDate = null;

    public GalbeRixDate(int day, int month, int year) {
        mDay = day;
        mMonth = month;
        mYear = year;
        mDate = getDateInFormat(mYear, mMonth, mDay);
    }

    public int getmDay() {
        return mDay;
    }

    public int getmMonth() {
        return mMonth;
    }

    public int getmYear() {
        return mYear;
    }

    public String getmDate() {
        return mDate;
    }

    /**
     * The month goes straight into java.util.Date, which counts months from 0, so new
     * GalbeRixDate(5, 0, 2020) formats as 2020-01-05; out-of-range days or months roll over into
     * the next unit.
     */
    private String getDateInFormat(int year, int month, int day) {
        Date date1 = new Date(year - 1900, month, day);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return (df.format(date1));
    }

    @Override
    public int compareTo(Object t) {
        // Any other argument type throws ClassCastException, and if either string fails to parse
        // the result is -1 whatever the order.
        GalbeRixDate tmpDate = (GalbeRixDate) t;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        java.util.Date date1 = null;
        java.util.Date date2 = null;
        try {
            date1 = sdf.parse(this.getmDate());
            date2 = sdf.parse(tmpDate.getmDate());
        } catch (ParseException e1) {
            e1.printStackTrace();
            return (-1);
        }
        if (date1.after(date2)) {
            return 1;
        } else if (date1.before(date2)) {
            return -1;
        } else {
            return 0;
        }

    }
}
