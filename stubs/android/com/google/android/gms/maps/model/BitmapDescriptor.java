// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API), which no
// registry serves. It only wraps what BitmapDescriptorFactory was given: a drawable resource id, a Bitmap,
// or a default-marker hue.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** The drawable resource id given to fromResource, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** The Bitmap given to fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The hue given to defaultMarker, or -1 when this is not a default marker. */
    public float getHue() {
        return hue;
    }
}
