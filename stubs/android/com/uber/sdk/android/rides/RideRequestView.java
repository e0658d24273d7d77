// Stand-in for com.uber.sdk.android.rides.RideRequestView (Uber rides-android SDK 0.3.x), which no registry
// serves. Uber's own ride widget is not shown: load() puts the ride parameters it was given into this
// TextView as lines "Product: ...", "Pickup: ..." and "Dropoff: ...", or, with no access token, reports
// NO_ACCESS_TOKEN to the callback. With no pickup set, pickup is the device's location. A test raises any
// other error with reportError (e.g. UNAUTHORIZED).
package com.uber.sdk.android.rides;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.uber.sdk.android.rides.auth.AccessToken;

public class RideRequestView extends TextView {
    private AccessToken accessToken;
    private RideParameters rideParameters;
    private RideRequestViewCallback callback;

    public RideRequestView(Context context) {
        super(context);
    }

    public RideRequestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RideRequestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAccessToken(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void setRideParameters(RideParameters rideParameters) {
        this.rideParameters = rideParameters;
    }

    public RideParameters getRideParameters() {
        return rideParameters;
    }

    public void setRideRequestViewCallback(RideRequestViewCallback callback) {
        this.callback = callback;
    }

    public void load() {
        if (accessToken == null) {
            reportError(RideRequestViewError.NO_ACCESS_TOKEN);
            return;
        }
        RideParameters p = rideParameters != null ? rideParameters : new RideParameters.Builder().build();
        StringBuilder text = new StringBuilder();
        if (p.getProductId() != null) {
            text.append("Product: ").append(p.getProductId()).append('\n');
        }
        text.append("Pickup: ").append(p.isPickupMyLocation() ? "my location"
                : place(p.getPickupNickname(), p.getPickupLatitude(), p.getPickupLongitude()));
        if (p.getDropoffLatitude() != null) {
            text.append("\nDropoff: ").append(place(p.getDropoffNickname(), p.getDropoffLatitude(), p.getDropoffLongitude()));
        }
        setText(text);
    }

    /** Reports error to the callback as the widget would. */
    public void reportError(RideRequestViewError error) {
        if (callback != null) {
            callback.onErrorReceived(error);
        }
    }

    private static String place(String nickname, Double latitude, Double longitude) {
        return (nickname != null ? nickname + " " : "") + "(" + latitude + ", " + longitude + ")";
    }
}
