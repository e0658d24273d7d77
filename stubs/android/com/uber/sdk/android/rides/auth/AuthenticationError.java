// Stand-in for com.uber.sdk.android.rides.auth.AuthenticationError (Uber rides-android SDK 0.3.x), which no
// registry serves: why a login failed.
package com.uber.sdk.android.rides.auth;

public enum AuthenticationError {
    ACCESS_DENIED,
    INVALID_RESPONSE,
    SERVER_ERROR,
    UNKNOWN
}
