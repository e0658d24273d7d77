// Stand-in for com.uber.sdk.android.rides.auth.Scope (Uber rides-android SDK 0.3.x), which no registry
// serves: the permissions a login asks for.
package com.uber.sdk.android.rides.auth;

public enum Scope {
    PROFILE,
    RIDE_WIDGETS
}
