/*
 * Plain holder of two public TextView references; it assigns neither, so its creator must.
 */
package com.galberix.app.model;

import android.widget.TextView;

public class PlacesListHolder {
    public TextView placeName;
    public TextView placeNameParent;
}
