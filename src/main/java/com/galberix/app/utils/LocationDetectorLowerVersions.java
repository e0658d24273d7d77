package com.galberix.app.utils;

import android.app.Activity;

/**
 * The detector for devices below API 21. It finds the position the same way as
 * LocationDetectorNew, but when location is off it tells the host at once, with type
 * LOCATION_DETECTOR_TYPE_LOWER_VERSIONS, and the host offers the system settings itself (request
 * code 9999, forwarded back to onActivityResult).
 */
public class LocationDetectorLowerVersions extends LocationDetectorNew {

    public static final String LOCATION_DETECTOR_TYPE_LOWER_VERSIONS = "LOCATION_DETECTOR_TYPE_LOWER_VERSIONS";

    public LocationDetectorLowerVersions(Activity activity, LocationDetectorNewCallback callback) {
        super(activity, callback);
    }

    @Override
    protected String getDetectorType() {
        return LOCATION_DETECTOR_TYPE_LOWER_VERSIONS;
    }

    @Override
    protected void onLocationSettingsOff() {
        mCallback.onUserRefusalToChangeLocationSettings(getDetectorType());
    }
}
