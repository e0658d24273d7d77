/*
 * Click listener that sends the code typed in a text view, with the mobile number and a stored
 * auth token, to a verification URL and reports the outcome. Each of the three constructors stores
 * one kind of callback: plain OTP check, registration or profile edit. A click with empty text
 * sends nothing. Otherwise a GET goes onto the shared Volley queue, and both its success and error
 * listeners show a toast and call notifyCallback, which routes the result to the stored callback.
 */
package com.galberix.app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.application.AppController;
import com.galberix.app.model.ResponseOtpModel;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Log;

import java.util.HashMap;

public class VerifyOTPClickListener implements View.OnClickListener {

    private static String TAG = VerifyOTPClickListener.class.getSimpleName();

    private Activity activity;

    /**
     * Each constructor sets just one of these three, and notifyCallback checks them in the order
     * registration, edit profile, then OTP verification.
     */
    private OTPVerificationCallback otpVerificationCallback;
    private RegistrationCallback registrationCallback;
    private EditProfileCallback editProfileCallback;
    private TextView verifyOTPTv;
    /**
     * Only the registration constructor sets email, password and username.
     */
    private String email, password, mobile, username;


    public interface RegistrationCallback {
        void onRegistrationSuccess(String message);

        void onRegistrationError();

    }

    public interface OTPVerificationCallback {
        void onOTPVerificationSuccess(String message, String mobileNumber);

        void onOTPVerificationFailure(String message, String mobileNumber);
    }

    public interface EditProfileCallback {
        void onEditProfileSuccess();

        void onEditProfileError();


    }

    public VerifyOTPClickListener(Activity activity, TextView verifyOTP_tv, OTPVerificationCallback otpVerificationCallback, String mobileNumber) {
        this.activity = activity;
        this.verifyOTPTv = verifyOTP_tv;
        this.otpVerificationCallback = otpVerificationCallback;
        this.mobile = mobileNumber;
    }

    public VerifyOTPClickListener(Activity activity, TextView verifyOTP_tv, RegistrationCallback registrationCallback,
                                  String mobileNumber, String email, String password, String username) {
        this.activity = activity;
        this.verifyOTPTv = verifyOTP_tv;
        this.registrationCallback = registrationCallback;
        this.mobile = mobileNumber;
        this.email = email;
        this.password = password;
        this.username = username;
    }

    public VerifyOTPClickListener(Activity activity, TextView verifyOTP_tv, String mobileNumber, EditProfileCallback editProfileCallback) {
        this.activity = activity;
        this.verifyOTPTv = verifyOTP_tv;
        this.editProfileCallback = editProfileCallback;
        this.mobile = mobileNumber;
    }

    @Override
    public void onClick(View v) {
        String verificationText = verifyOTPTv.getText().toString();
        // Only an exactly empty string is skipped; whitespace is still sent.
        if (!(verificationText.equals(""))) {
            makeOTPVerificationServerCall(verificationText);
        }
    }

    private void makeOTPVerificationServerCall(String verificationText) {
        // The code and mobile number travel in the URL with the token from shared preferences; no
        // extra headers are sent.
        GsonRequest<ResponseOtpModel> verifyOTPRequest = new GsonRequest<>(Request.Method.GET,
                Constants.getVerificationUrl(mobile, verificationText, AndroidUtils.getSharedPreference(activity, "SP_KEY_AUTH_TOKEN")),
                ResponseOtpModel.class, new HashMap<String, String>(), otpVerificationSuccessListener(), otpVerificationErrorListener());
        // Same retry policy as the other requests: 30 s for the first try, then up to two retries
        // with timeouts of 90 s and 270 s.
        verifyOTPRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2f));
        AppController.getInstance().addToRequestQueue(verifyOTPRequest);
    }

    private Response.Listener<ResponseOtpModel> otpVerificationSuccessListener() {
        return new Response.Listener<ResponseOtpModel>() {
            @Override
            public void onResponse(ResponseOtpModel responseModel) {
                Log.d(TAG, responseModel.toString());
                Toast.makeText(activity.getApplicationContext(), responseModel.getStatusMessage(), Toast.LENGTH_LONG).show();
                // Status 1 counts as verified; any other status, for example 0, is reported as a
                // failure with the server's message.
                notifyCallback(responseModel.getStatus() == 1, responseModel.getStatusMessage());
            }
        };
    }

    private Response.ErrorListener otpVerificationErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(activity.getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                // An error always counts as unverified and passes Volley's message on.
                notifyCallback(false, error.getMessage());
            }
        };
    }

    // Tells the outcome to whichever callback the constructor stored.
    private void notifyCallback(boolean verified, String message) {
        // Example: built with a registration callback and given a status of 0, this calls
        // onRegistrationError, which takes no message; only the OTP callback also receives the
        // mobile number.
        if (registrationCallback != null) {
            if (verified) registrationCallback.onRegistrationSuccess(message); else registrationCallback.onRegistrationError();
        } else if (editProfileCallback != null) {
            if (verified) editProfileCallback.onEditProfileSuccess(); else editProfileCallback.onEditProfileError();
        } else if (verified) {
            otpVerificationCallback.onOTPVerificationSuccess(message, mobile);
        } else {
            otpVerificationCallback.onOTPVerificationFailure(message, mobile);
        }
    }

}
