/*
 * Holds two text views and a delete icon for one recent-place entry.
 */
package com.galberix.app.utils;

import android.widget.ImageView;
import android.widget.TextView;

public class RecentPlaceHolder {

    public TextView placeUpper;
    public TextView placeLower;
    public ImageView placeDeleteIcon;
}
