// Stand-in for com.uber.sdk.android.rides.auth.AccessToken (Uber rides-android SDK 0.3.x), which no registry
// serves: the token a login hands back.
package com.uber.sdk.android.rides.auth;

public class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
