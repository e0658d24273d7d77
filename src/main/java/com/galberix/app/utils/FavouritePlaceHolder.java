/*
 * Adds one public ImageView field, placeEditIcon, to RecentPlaceHolder.
 */
package com.galberix.app.utils;

import android.widget.ImageView;

public class FavouritePlaceHolder extends RecentPlaceHolder{
    public ImageView placeEditIcon;
    public FavouritePlaceHolder() {
        super();
    }
}
