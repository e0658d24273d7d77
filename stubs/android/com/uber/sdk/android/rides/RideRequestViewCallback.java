// Stand-in for com.uber.sdk.android.rides.RideRequestViewCallback (Uber rides-android SDK 0.3.x), which no
// registry serves. RideRequestView reports its errors to it.
package com.uber.sdk.android.rides;

public interface RideRequestViewCallback {
    void onErrorReceived(RideRequestViewError error);
}
