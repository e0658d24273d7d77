// Stand-in for com.uber.sdk.android.rides.RideRequestViewError (Uber rides-android SDK 0.3.x), which no
// registry serves: what went wrong in the ride request widget.
package com.uber.sdk.android.rides;

public enum RideRequestViewError {
    CONNECTIVITY_ISSUE,
    NO_ACCESS_TOKEN,
    UNAUTHORIZED,
    UNKNOWN
}
