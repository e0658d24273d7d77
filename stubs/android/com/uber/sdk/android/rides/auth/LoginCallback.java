// Stand-in for com.uber.sdk.android.rides.auth.LoginCallback (Uber rides-android SDK 0.3.x), which no
// registry serves. LoginManager.onActivityResult reports the login's outcome to it.
package com.uber.sdk.android.rides.auth;

public interface LoginCallback {
    void onLoginCancel();

    void onLoginError(AuthenticationError error);

    void onLoginSuccess(AccessToken accessToken);
}
