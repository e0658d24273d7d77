/*
 * Stores a clock time as hour and minute with an H:mm label, and orders times by hour, then
 * minute.
 */
package com.galberix.app.utils;

public class GalbeRixTime implements Comparable {

    int mHour = 0;
    int mMinute = 0;
    String mTime = null;

    public GalbeRixTime(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
        // Only the minute is zero-padded: hour 9, minute 5 gives 9:05, and hour 14, minute 30
        // gives 14:30.
        mTime = "" + mHour + ":" + (mMinute < 10 ? "0" + String.valueOf(mMinute) : String.valueOf(mMinute));
    }

    public String getmTime() {
        return mTime;
    }

    public int getmHour() {
        return mHour;
    }

    public int getmMinute() {
        return mMinute;
    }

    @Override
    public int compareTo(Object t) {
        GalbeRixTime tmpTime = (GalbeRixTime) t;
        // Hours decide first; minutes only break a tie on the hour
        if (this.getmHour() > tmpTime.getmHour()
                || (this.getmHour() == tmpTime.getmHour() && this.getmMinute() > tmpTime.getmMinute())) {
            return 1;
        } else if (this.getmHour() < tmpTime.getmHour() || this.getmMinute() < tmpTime.getmMinute()) {
            return -1;
        } else {
            return 0;
        }

    }

}
