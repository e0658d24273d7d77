/*
 * Drives the OTP layer of the new login screen in one of three modes, chosen by which trigger
 * method is called. Each trigger stores the mobile number in a field, and registration also stores
 * the credentials; the trigger then shows the verify layer with a click listener for that mode.
 * Registration first posts the details to the register URL and shows the layer only when the
 * server answers with status 1. VerifyOTPClickListener reports back through the registration or
 * edit-profile callbacks, which store the user or the new number and close the screen; the
 * forgot-password listener returns the typed OTP as the activity result instead. The editProfile
 * and forgotPassword flags also choose the URL used to resend the OTP.
 */
package com.galberix.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.activity.BookingConfirmActivityForEasy;
import com.galberix.app.activity.BookingConfirmActivityForJugnoo;
import com.galberix.app.activity.BookingConfirmActivityForMega;
import com.galberix.app.activity.LoginActivity;
import com.galberix.app.activity.LoginActivityNewFlow;
import com.galberix.app.activity.OutStationConfirmBookingAndPaymentActivity;
import com.galberix.app.application.AppController;
import com.galberix.app.model.ResponseRegistrationModel;
import com.galberix.app.ui.VerifyOTPClickListener;

import java.util.HashMap;
import java.util.Map;

/**
 * OTP layer of LoginActivityNewFlow, in one of three modes:
 * - registration: registers (which sends the OTP), verifies the OTP with the server, then logs the
 *   user in and goes on to the booking that asked for login, as a login does;
 * - edit profile: the profile screen has had an OTP sent to the new number; verifying it with the
 *   server changes the number, which is then stored locally;
 * - forgot password: the OTP is handed back to ForgotPasswordActivity as KEY_INTENT_OTP, and the
 *   server checks it there together with the new password.
 */
public class MobileVerificationNewFlow extends MobileVerification
        implements VerifyOTPClickListener.RegistrationCallback, VerifyOTPClickListener.EditProfileCallback {

    private static final String TAG = MobileVerificationNewFlow.class.getSimpleName();

    /**
     * Held with its concrete type so goOnToBooking can read the booking flags, booking URL and
     * extras that LoginActivityNewFlow carries.
     */
    private final LoginActivityNewFlow activityNewFlow;
    /**
     * Kept from triggerMobileVerificationRegistration and used twice: VerifyOTPClickListener gets
     * them for the OTP check, and Utils.loginUser stores them once the OTP is verified.
     */
    private String email, password, username;
    /**
     * Each flag is set by its trigger and read by getResendOTPUrl; with neither set, the resend
     * URL comes from the superclass, which is the registration case.
     */
    private boolean editProfile, forgotPassword;

    public MobileVerificationNewFlow(ViewGroup verifyLayer, LoginActivityNewFlow activity) {
        super(verifyLayer, activity);
        this.activityNewFlow = activity;
    }

    /**
     * VerifyOTPClickListener, with this as its EditProfileCallback, does the server check and
     * answers through onEditProfileSuccess or onEditProfileError.
     */
    public void triggerMobileVerificationEditProfile(String mobile) {
        this.mobile = mobile;
        editProfile = true;
        showVerifyLayer(new VerifyOTPClickListener(activity, getOtpView(), mobile, this));
    }

    public void triggerMobileVerificationForgotPassword(String mobile) {
        this.mobile = mobile;
        forgotPassword = true;
        // No server call happens in this mode: the listener only collects the OTP and hands it
        // back to the calling screen.
        showVerifyLayer(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp = getOtpView().getText().toString();
                // An empty box is ignored, so the layer stays open until something is typed.
                if (!otp.equals("")) {
                    stopMobileVerification();
                    // RESULT_OK carries the OTP under KEY_INTENT_OTP; finishing returns control to
                    // the activity that started this screen for a result.
                    activity.setResult(Activity.RESULT_OK, new Intent().putExtra(LoginActivityNewFlow.KEY_INTENT_OTP, otp));
                    activity.finish();
                }
            }
        });
    }

    /**
     * Posting these details makes the server send the OTP; the layer appears only later, from
     * registrationSuccessListener.
     */
    public void triggerMobileVerificationRegistration(String mobile, String email, String password, String username) {
        this.mobile = mobile;
        this.email = email;
        this.password = password;
        this.username = username;
        Utils.hideKeyboard(activity);
        // The progress dialog shown here is hidden again by both the success and the error
        // listener.
        activity.showProgressDialog();
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("email", email);
        params.put("password", password);
        params.put("username", username);
        GsonRequest<ResponseRegistrationModel> registrationRequest = new GsonRequest<>(Request.Method.POST,
                Constants.getRegisterUrl(activity.getApplicationContext()), params, ResponseRegistrationModel.class,
                null, registrationSuccessListener(), registrationErrorListener());
        // A 30 second first timeout and two retries make up to three attempts, with the timeout
        // growing by the 2.0 backoff multiplier on each retry.
        registrationRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(registrationRequest);
    }

    private Response.Listener<ResponseRegistrationModel> registrationSuccessListener() {
        return new Response.Listener<ResponseRegistrationModel>() {
            @Override
            public void onResponse(ResponseRegistrationModel response) {
                activity.hideProgressDialog();
                // The token lets VerifyOTPClickListener verify the OTP the server has just sent.
                if (response.getStatus() == 1) {
                    AndroidUtils.setSharedPreference(activity.getApplicationContext(), LoginActivity.SP_KEY_AUTH_TOKEN, response.getAuthToken());
                    showVerifyLayer(new VerifyOTPClickListener(activity, getOtpView(), MobileVerificationNewFlow.this, mobile, email, password, username));
                }
                // The toast runs whatever the status, so a refused registration still shows the
                // server's reason while the layer stays hidden.
                Toast.makeText(activity, response.getStatusMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    private Response.ErrorListener registrationErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server failure the dialog closes and the handled error text is
                // shown; the user stays on the form.
                activity.hideProgressDialog();
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(activity, AndroidUtils.errorExceptionHandling(error), Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Called by VerifyOTPClickListener after the server accepts the OTP; the auth token saved at
     * registration is read back so loginUser stores it with the other details.
     */
    @Override
    public void onRegistrationSuccess(String message) {
        stopMobileVerification();
        Utils.loginUser(activity.getApplicationContext(), mobile, email, password,
                AndroidUtils.getSharedPreference(activity, LoginActivity.SP_KEY_AUTH_TOKEN), username);
        goOnToBooking();
    }

    @Override
    public void onRegistrationError() {
        // The layer is not stopped, so the user can retype the OTP or resend it.
        setMessage("OTP not verified");
    }

    /**
     * The number is changed locally only after the server has verified the OTP, and finishing
     * returns to the profile screen.
     */
    @Override
    public void onEditProfileSuccess() {
        stopMobileVerification();
        Utils.updateUserMobile(activity, mobile);
        activity.finish();
    }

    @Override
    public void onEditProfileError() {
        setMessage("OTP not verified");
    }

    @Override
    protected String getResendOTPUrl() {
        // The mode decides the URL: edit profile sends the stored auth token of the logged-in
        // user, and forgot password asks for the reset OTP again.
        if (editProfile) {
            return Constants.getSendOTPEditProfileUrl(mobile, Utils.getUserAuthToken(activity.getApplicationContext()));
        } else if (forgotPassword) {
            return Constants.getForgotPasswordUrl(mobile);
        }
        return super.getResendOTPUrl();
    }

    /**
     * Same routing as after a login: the booking that sent the user here carries on.
     */
    private void goOnToBooking() {
        // next stays null on the auto-cab route, which opens a URL in another app, and when no
        // flag is set; in every case the login screen finishes at the end.
        Class<?> next = null;
        // The flags are tested in this order, so when several are true the first one wins.
        if (activityNewFlow.fromEasyCabClicking) {
            next = BookingConfirmActivityForEasy.class;
        } else if (activityNewFlow.fromAutoCabClicking) {
            String finalUrl = Constants.getAutoNCabUrl(activityNewFlow.getBookingUrl(), activity.getApplicationContext());
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
        } else if (activityNewFlow.fromOutstation) {
            next = OutStationConfirmBookingAndPaymentActivity.class;
        } else if (activityNewFlow.fromMegaCabClicking) {
            next = BookingConfirmActivityForMega.class;
        } else if (activityNewFlow.fromJugnooClicking) {
            next = BookingConfirmActivityForJugnoo.class;
        }
        if (next != null) {
            Intent intent = new Intent(activity, next);
            // The extras the login screen was started with go to the booking screen, so it gets
            // its booking details back.
            intent.putExtras(activityNewFlow.extras);
            activity.startActivity(intent);
            Utils.animateActivity(activity, "fadein");
        }
        activity.finish();
    }
}
