// Stand-in for com.google.android.gms.maps.Projection (Google Maps Android API), which no registry serves.
// Works out the visible region from the camera and the map view's size with the Web Mercator projection
// (the world is 256dp wide at zoom 0 and doubles with each zoom level).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final float MIN_ZOOM = 2;
    static final float MAX_ZOOM = 21;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public VisibleRegion getVisibleRegion() {
        double world = 256 * density * Math.pow(2, camera.zoom);
        double cx = worldX(camera.target.longitude) * world;
        double cy = worldY(camera.target.latitude) * world;
        LatLng southwest = new LatLng(lat((cy + height / 2.0) / world), (cx - width / 2.0) / world * 360 - 180);
        LatLng northeast = new LatLng(lat((cy - height / 2.0) / world), (cx + width / 2.0) / world * 360 - 180);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /** The zoom at which bounds fit a width x height view less padding, or currentZoom if the view has no room. */
    static float zoomToFit(LatLngBounds bounds, int padding, int width, int height, float density, float currentZoom) {
        double w = width - 2 * padding;
        double h = height - 2 * padding;
        if (w <= 0 || h <= 0) {
            return currentZoom;
        }
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double dx = lngSpan / 360;
        double dy = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
        double zoom = Math.min(log2(w / (256 * density * dx)), log2(h / (256 * density * dy)));
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }

    private static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    private static double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double lat(double y) {
        y = Math.max(0, Math.min(1, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
