// Stand-in for com.uber.sdk.android.rides.auth.AccessTokenManager (Uber rides-android SDK 0.3.x), which no
// registry serves. Keeps the signed-in user's token in the app's SharedPreferences file
// "uberSdkAccessTokenManager".
package com.uber.sdk.android.rides.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class AccessTokenManager {
    private static final String PREFS_NAME = "uberSdkAccessTokenManager";
    private static final String KEY_TOKEN = "token";

    private final SharedPreferences prefs;

    public AccessTokenManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The stored token, or null when nobody is signed in. */
    public AccessToken getAccessToken() {
        String token = prefs.getString(KEY_TOKEN, null);
        return token != null ? new AccessToken(token) : null;
    }

    public void setAccessToken(AccessToken accessToken) {
        prefs.edit().putString(KEY_TOKEN, accessToken.getToken()).commit();
    }

    public void removeAccessToken() {
        prefs.edit().remove(KEY_TOKEN).commit();
    }
}
