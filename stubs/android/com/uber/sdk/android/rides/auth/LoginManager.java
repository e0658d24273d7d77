// Stand-in for com.uber.sdk.android.rides.auth.LoginManager (Uber rides-android SDK 0.3.x), which no registry
// serves. It cannot sign anyone in. loginWithScopes starts, for result REQUEST_CODE, an Intent with action
// ACTION_LOGIN (scope names in EXTRA_SCOPES); no activity answers it (on a device the start is only logged),
// so the outcome comes back as a result delivered to the calling activity, which passes it to
// onActivityResult. A test delivers it, e.g. with Robolectric:
//   Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
//   shadowOf(activity).receiveResult(login, Activity.RESULT_OK, LoginManager.successResult("token"));
// RESULT_OK with successResult(token): the token is stored in the AccessTokenManager, then onLoginSuccess.
// RESULT_CANCELED with errorResult(error): onLoginError. RESULT_CANCELED with no data: onLoginCancel.
package com.uber.sdk.android.rides.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 1001;
    public static final String ACTION_LOGIN = "com.uber.sdk.android.rides.auth.LOGIN";
    public static final String EXTRA_SCOPES = "SCOPES";
    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String EXTRA_ERROR = "ERROR";

    private final AccessTokenManager accessTokenManager;

    public LoginManager(AccessTokenManager accessTokenManager) {
        this.accessTokenManager = accessTokenManager;
    }

    public void loginWithScopes(Activity activity, Collection<Scope> scopes) {
        ArrayList<String> names = new ArrayList<String>();
        for (Scope scope : scopes) {
            names.add(scope.name());
        }
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra(EXTRA_SCOPES, names);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.w("LoginManager", "No Uber login screen in this build", e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, LoginCallback callback) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
            if (token == null) {
                callback.onLoginError(AuthenticationError.INVALID_RESPONSE);
                return;
            }
            AccessToken accessToken = new AccessToken(token);
            accessTokenManager.setAccessToken(accessToken);
            callback.onLoginSuccess(accessToken);
        } else if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
            callback.onLoginError(AuthenticationError.valueOf(data.getStringExtra(EXTRA_ERROR)));
        } else {
            callback.onLoginCancel();
        }
    }

    /** The result data of a login that signed the user in with token. */
    public static Intent successResult(String token) {
        return new Intent().putExtra(EXTRA_ACCESS_TOKEN, token);
    }

    /** The result data of a login that failed with error (deliver with RESULT_CANCELED). */
    public static Intent errorResult(AuthenticationError error) {
        return new Intent().putExtra(EXTRA_ERROR, error.name());
    }
}
