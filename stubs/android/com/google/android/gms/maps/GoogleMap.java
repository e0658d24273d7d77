// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps Android API, play-services-maps 8.x), which
// no registry serves. Nothing is drawn: the map keeps the markers, polylines, camera, padding, settings and
// listeners the app gives it, and runs the app's listeners the way the real map does:
//  - map-loaded: once, posted to the main looper after setOnMapLoadedCallback;
//  - camera-change: posted to the main looper after each moveCamera/animateCamera (the animateCamera
//    callback's onFinish runs then too), and at once from moveCameraByUser.
// Public methods a test can use to act as the user: clickMarker, clickInfoWindow, moveCameraByUser; and to
// read back: getMarkers, getPolylines, getCameraPosition, getInfoWindowMarker, getInfoWindowView, getPadding.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), Projection.MIN_ZOOM, 0, 0);
    private View view;

    private OnMapLoadedCallback mapLoadedCallback;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap() {
    }

    void setView(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        showInfoWindow(null);
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
        postCameraChange(null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        apply(update);
        postCameraChange(callback);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, view != null ? view.getWidth() : 0,
                view != null ? view.getHeight() : 0, density());
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mapLoadedCallback == callback) {
                        mapLoadedCallback = null;
                        callback.onMapLoaded();
                    }
                }
            });
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // ---- acting as the user (for tests) ----

    /**
     * A tap on the marker. Runs the marker-click listener; unless it returns true, the default follows: the
     * camera centres on the marker and, if it has a title or there is an adapter, its info window opens.
     */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        if (marker.getTitle() != null || infoWindowAdapter != null) {
            marker.showInfoWindow();
        }
        animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
        return false;
    }

    /** A tap on the marker's info window: runs the info-window-click listener. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A drag or pinch that leaves the camera at position: runs the camera-change listener at once. */
    public void moveCameraByUser(CameraPosition position) {
        cameraPosition = position;
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(position);
        }
    }

    // ---- reading back (for tests) ----

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<Polyline>(polylines));
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the InfoWindowAdapter gave for the open info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /** left, top, right, bottom as last given to setPadding. */
    public int[] getPadding() {
        return padding.clone();
    }

    // ---- called by Marker and Polyline ----

    /** Opens marker's info window (closing any other), asking the InfoWindowAdapter for its view; null closes it. */
    public void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        infoWindowView = null;
        if (marker != null && infoWindowAdapter != null) {
            infoWindowView = infoWindowAdapter.getInfoWindow(marker);
            if (infoWindowView == null) {
                infoWindowView = infoWindowAdapter.getInfoContents(marker);
            }
        }
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            showInfoWindow(null);
        }
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            int width = view != null ? view.getWidth() : 0;
            int height = view != null ? view.getHeight() : 0;
            float zoom = Projection.zoomToFit(update.bounds, update.padding, width, height, density(), cameraPosition.zoom);
            cameraPosition = new CameraPosition(update.bounds.getCenter(), zoom, 0, 0);
        } else {
            cameraPosition = update.position;
        }
    }

    private float density() {
        return view != null ? view.getResources().getDisplayMetrics().density : 1;
    }

    private void postCameraChange(final CancelableCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(cameraPosition);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }
}
