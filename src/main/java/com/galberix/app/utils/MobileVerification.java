package com.galberix.app.utils;

import android.content.IntentFilter;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.activity.LoginActivity;
import com.galberix.app.application.AppController;
import com.galberix.app.model.ResponseMetaOye;
import com.galberix.app.receiver.OTPSMSReceiver;
import com.galberix.app.ui.ResendOTPClickListener;
import com.galberix.app.ui.VerifyOTPClickListener;

import java.util.HashMap;

/**
 * OTP layer of the login screen. It is shown over the forms inside verifyLayer; while it waits it
 * listens for the OTP SMS (OTPSMSReceiver fills the field and verifies), and it stops listening
 * when it closes or the activity stops. The old flow uses it after registration: the register call
 * has stored the auth token and mobile, the OTP is verified with the server, and the user is then
 * logged in.
 */
public class MobileVerification implements OTPSMSReceiver.OTPReceiverCallback, VerifyOTPClickListener.OTPVerificationCallback {

    private static final String TAG = MobileVerification.class.getSimpleName();

    protected final ViewGroup verifyLayer;
    protected final LoginActivity activity;
    protected String mobile;

    public MobileVerification(ViewGroup verifyLayer, LoginActivity activity) {
        this.verifyLayer = verifyLayer;
        this.activity = activity;
    }

    public void triggerMobileVerificationAfterRegistration() {
        mobile = AndroidUtils.getSharedPreference(activity, LoginActivity.SP_KEY_USER_MOBILE);
        showVerifyLayer(new VerifyOTPClickListener(activity, getOtpView(), this, mobile));
    }

    /**
     * The layer is inflated once into verifyLayer and shared by every helper of the screen.
     */
    protected EditText getOtpView() {
        if (verifyLayer.findViewById(R.id.mobile_verification_layer_root) == null) {
            LayoutInflater.from(activity).inflate(R.layout.mobile_verification_otp_layer, verifyLayer, true);
        }
        return (EditText) verifyLayer.findViewById(R.id.mobile_verification_otp_et);
    }

    protected void showVerifyLayer(View.OnClickListener verifyClickListener) {
        getOtpView().setText("");
        ((TextView) verifyLayer.findViewById(R.id.mobile_verification_info_tv)).setText("Enter the OTP sent to " + mobile);
        setMessage("");
        verifyLayer.findViewById(R.id.mobile_verification_verify_btn).setOnClickListener(verifyClickListener);
        verifyLayer.findViewById(R.id.mobile_verification_resend_btn).setOnClickListener(new ResendOTPClickListener() {
            @Override
            public void onClick(View v) {
                makeResendOTPServerCall();
            }
        });
        verifyLayer.setVisibility(View.VISIBLE);
        verifyLayer.findViewById(R.id.mobile_verification_layer_root).setVisibility(View.VISIBLE);
        Utils.hideKeyboard(activity);
        registerOTPReceiver();
    }

    protected void setMessage(String message) {
        ((TextView) verifyLayer.findViewById(R.id.mobile_verification_message_tv)).setText(message);
    }

    public boolean isVisible() {
        View layer = verifyLayer.findViewById(R.id.mobile_verification_layer_root);
        return layer != null && layer.getVisibility() == View.VISIBLE;
    }

    public void stopMobileVerification() {
        if (isVisible()) {
            verifyLayer.findViewById(R.id.mobile_verification_layer_root).setVisibility(View.GONE);
        }
        unregisterOTPReceiver();
    }

    public void onActivityStop() {
        unregisterOTPReceiver();
    }

    // The receiver is kept as verifyLayer's tag, so the helper whose onActivityStop the activity
    // calls also ends the listening of another helper sharing the layer.
    private void registerOTPReceiver() {
        if (verifyLayer.getTag() == null) {
            OTPSMSReceiver otpSmsReceiver = new OTPSMSReceiver(this);
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            activity.registerReceiver(otpSmsReceiver, filter);
            verifyLayer.setTag(otpSmsReceiver);
        }
    }

    private void unregisterOTPReceiver() {
        if (verifyLayer.getTag() != null) {
            activity.unregisterReceiver((OTPSMSReceiver) verifyLayer.getTag());
            verifyLayer.setTag(null);
        }
    }

    @Override
    public void onOtpReceived(String otp) {
        // The OTP from the SMS is verified as if it had been typed.
        getOtpView().setText(otp);
        verifyLayer.findViewById(R.id.mobile_verification_verify_btn).performClick();
    }

    @Override
    public void onOTPVerificationSuccess(String message, String mobileNumber) {
        stopMobileVerification();
        // The register form is still behind the layer: its password and username complete the
        // profile that the register call stored.
        String password = ((TextView) activity.findViewById(R.id.etPass)).getText().toString();
        String username = ((TextInputLayout) activity.findViewById(R.id.input_layout_username)).getEditText().getText().toString();
        Utils.loginUser(activity.getApplicationContext(), mobileNumber, AndroidUtils.getSharedPreference(activity, LoginActivity.SP_KEY_USER_EMAIL),
                password, AndroidUtils.getSharedPreference(activity, LoginActivity.SP_KEY_AUTH_TOKEN), username);
        activity.finish();
    }

    @Override
    public void onOTPVerificationFailure(String message, String mobileNumber) {
        setMessage(message);
    }

    /**
     * URL that sends the OTP again; each flow asks the endpoint that sent its first OTP.
     */
    protected String getResendOTPUrl() {
        return Constants.getResendOTPUrl(mobile, AndroidUtils.getSharedPreference(activity, LoginActivity.SP_KEY_AUTH_TOKEN));
    }

    private void makeResendOTPServerCall() {
        activity.showProgressDialog();
        GsonRequest<ResponseMetaOye> resendOTPRequest = new GsonRequest<>(Request.Method.GET, getResendOTPUrl(),
                ResponseMetaOye.class, new HashMap<String, String>(), resendOTPSuccessListener(), resendOTPErrorListener());
        resendOTPRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(resendOTPRequest);
    }

    private Response.Listener<ResponseMetaOye> resendOTPSuccessListener() {
        return new Response.Listener<ResponseMetaOye>() {
            @Override
            public void onResponse(ResponseMetaOye response) {
                activity.hideProgressDialog();
                setMessage(response.getStatus() == 1 ? "" : response.getStatusMessage());
                Toast.makeText(activity, response.getStatusMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    private Response.ErrorListener resendOTPErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activity.hideProgressDialog();
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(activity, AndroidUtils.errorExceptionHandling(error), Toast.LENGTH_SHORT).show();
            }
        };
    }
}
