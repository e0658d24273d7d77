package com.galberix.app.utils;

import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Slides a marker to a new position, frame by frame on the main thread's Handler (this way works on
 * every API level, Gingerbread included).
 */
public class MarkerAnimation {

    public static void animateMarkerToGB(final Marker marker, final LatLng finalPosition,
                                         final LatLngInterpolator latLngInterpolator, final long durationInMs) {
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                float t = (float) (SystemClock.uptimeMillis() - start) / durationInMs;
                if (t > 1) t = 1;
                float v = interpolator.getInterpolation(t);
                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));
                // Repeat about every 16 ms (60 frames a second) until the end is reached.
                if (t < 1) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
