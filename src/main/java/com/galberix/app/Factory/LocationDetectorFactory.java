/*
 * Picks a location detector by platform level: API 21 and above gets LocationDetectorNew, and
 * older devices get LocationDetectorLowerVersions, both built from the same activity and callback.
 */
package com.galberix.app.Factory;

import android.app.Activity;
import android.os.Build;

import com.galberix.app.interfaces.LocationDetectorInterface;
import com.galberix.app.utils.LocationDetectorLowerVersions;
import com.galberix.app.utils.LocationDetectorNew;

public class LocationDetectorFactory {


    public static LocationDetectorInterface getLocationDetector(Activity context, LocationDetectorNew.LocationDetectorNewCallback listener) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new LocationDetectorNew(context, listener);
        } else {
            return new LocationDetectorLowerVersions(context, listener);
        }

    }

}
