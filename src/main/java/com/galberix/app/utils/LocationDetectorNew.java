package com.galberix.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.galberix.app.interfaces.LocationDetectorInterface;

/**
 * Finds the device's position with the framework LocationManager (GPS and network providers).
 * A last known fix is reported at once; otherwise the first update is. No fix within
 * LOCATION_TIMEOUT_MS gives onLocationDetectorTimeout. When location is off, this detector opens
 * the system location settings itself (request code 9999, which the host forwards to
 * onActivityResult) and reports onUserRefusalToChangeLocationSettings("LOCATION_DETECTOR_TYPE_NEW")
 * if location is still off on return. All callbacks come on the main thread.
 */
public class LocationDetectorNew implements LocationDetectorInterface {

    public static final String LOCATION_DETECTOR_TYPE_NEW = "LOCATION_DETECTOR_TYPE_NEW";
    public static final int REQUEST_CHECK_SETTINGS = 9999;
    public static final long LOCATION_TIMEOUT_MS = 30000;
    private static final long UPDATE_INTERVAL_MS = 5000;

    public interface LocationDetectorNewCallback {
        void onLocationDetected(Location location);

        void onUserRefusalToChangeLocationSettings(String locationDetectorType);

        void onLocationDetectorTimeout();
    }

    protected final Activity mActivity;
    protected final LocationDetectorNewCallback mCallback;
    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRequestingUpdates = false;
    private boolean mListening = false;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRequestingUpdates) {
                removeUpdates();
                mRequestingUpdates = false;
                mCallback.onLocationDetectorTimeout();
            }
        }
    };

    public LocationDetectorNew(Activity activity, LocationDetectorNewCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        this.mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void startUpdatesHandler() {
        mRequestingUpdates = true;
        if (!isLocationEnabled()) {
            onLocationSettingsOff();
            return;
        }
        requestUpdates();
    }

    @Override
    public void stopUpdatesHandler() {
        mRequestingUpdates = false;
        removeUpdates();
    }

    /**
     * Gets the result code of the settings screen opened with request code 9999. That screen
     * returns no useful code, so the providers are checked again instead.
     */
    @Override
    public void onActivityResult(int resultCode, Intent data) {
        if (isLocationEnabled()) {
            mRequestingUpdates = true;
            requestUpdates();
        } else {
            mRequestingUpdates = false;
            mCallback.onUserRefusalToChangeLocationSettings(getDetectorType());
        }
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityStop() {
    }

    /**
     * Updates pause with the host; a pending request starts again on resume.
     */
    @Override
    public void onActivityPause() {
        removeUpdates();
    }

    @Override
    public void onActivityResume() {
        if (mRequestingUpdates && !mListening && isLocationEnabled()) {
            requestUpdates();
        }
    }

    protected String getDetectorType() {
        return LOCATION_DETECTOR_TYPE_NEW;
    }

    /**
     * Location is off: ask the user to turn it on in the system settings.
     */
    protected void onLocationSettingsOff() {
        mActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS);
    }

    protected boolean isLocationEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @SuppressWarnings("MissingPermission")
    private void requestUpdates() {
        removeUpdates();
        Location lastKnown = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.isProviderEnabled(provider)) {
                if (lastKnown == null) lastKnown = mLocationManager.getLastKnownLocation(provider);
                mLocationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0, mLocationListener, Looper.getMainLooper());
            }
        }
        mListening = true;
        mHandler.postDelayed(mTimeoutRunnable, LOCATION_TIMEOUT_MS);
        if (lastKnown != null) {
            final Location location = lastKnown;
            // Posted, so the host's startUpdatesHandler call returns before the callback runs.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(location);
                }
            });
        }
    }

    private void removeUpdates() {
        mHandler.removeCallbacksAndMessages(null);
        if (mListening) {
            mLocationManager.removeUpdates(mLocationListener);
            mListening = false;
        }
    }

    private void deliver(Location location) {
        if (!mRequestingUpdates) return;
        // A fix has come, so no timeout follows, even for a host that keeps listening.
        mHandler.removeCallbacks(mTimeoutRunnable);
        mCallback.onLocationDetected(location);
    }
}
