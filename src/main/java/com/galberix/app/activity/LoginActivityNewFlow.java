/*
 * Variant of the login screen that sends registration through MobileVerificationNewFlow instead of
 * a direct server call, and reads its setup from the launching intent. onCreate runs the base
 * setup, builds the new-flow helper on the same verify_layer, replaces extras with the intent's
 * Bundle, may start edit-profile or forgot-password verification, and copies the booking flags
 * that the inherited login success handler checks. The getters expose booking values from that
 * Bundle, and Back closes an open verification step instead of leaving, except in the edit-profile
 * flow.
 */
package com.galberix.app.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.ViewGroup;

import com.galberix.app.R;
import com.galberix.app.utils.MobileVerificationNewFlow;

public class LoginActivityNewFlow extends LoginActivity {

    MobileVerificationNewFlow mobileVerificationNewFlow;

    public static final String KEY_INTENT_FORGOT_PASSWORD = "KEY_INTENT_FORGOT_PASSWORD";
    public static final String KEY_INTENT_EDIT_PROFILE = "KEY_INTENT_EDIT_PROFILE";
    public static final String KEY_INTENT_MOBILE = "KEY_INTENT_MOBILE";
    public static final String KEY_INTENT_OTP = "KEY_INTENT_OTP";
    public static final String KEY_INTENT_USERNAME = "KEY_INTENT_USERNAME";


    private boolean fromEditProfile = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobileVerificationNewFlow = new MobileVerificationNewFlow((ViewGroup) findViewById(R.id.verify_layer), this);
        // Replaces the base class's empty Bundle, so the getters and the inherited login success
        // branches read the caller's extras.
        extras=getIntent().getExtras();

        fromEditProfile = (getIntent().getBooleanExtra(KEY_INTENT_EDIT_PROFILE, false));

        if (fromEditProfile){
            String mobile = extras.getString(KEY_INTENT_MOBILE);
            String username = extras.getString(KEY_INTENT_USERNAME);
            mobileVerificationNewFlow.triggerMobileVerificationEditProfile(mobile);
        }


        // Checked apart from the edit-profile flag; if both are set, both verification triggers
        // run, edit profile first.
        if (getIntent().getBooleanExtra(KEY_INTENT_FORGOT_PASSWORD, false)) {
                String mobile=extras.getString(KEY_INTENT_MOBILE);
                mobileVerificationNewFlow.triggerMobileVerificationForgotPassword(mobile);

        }

        // These flags are read only when a login response arrives, after onCreate returns, so
        // setting them after super.onCreate still takes effect.
        fromEasyCabClicking = getIntent().getBooleanExtra("KEY_INTENT_EASY_CABS_BOOKING",false);
        fromAutoCabClicking = getIntent().getBooleanExtra("KEY_INTENT_AUTO_N_CAB_BOOKING",false);
        fromOutstation = getIntent().getBooleanExtra("KEY_OUTSTATION_BOOKING",false);
        fromMegaCabClicking = getIntent().getBooleanExtra("KEY_INTENT_MEGA_CABS_BOOKING", false);
        fromJugnooClicking = getIntent().getBooleanExtra("KEY_INTENT_JUGNOO_BOOKING", false);
    }

    /**
     * Same validation order as the base method, but on success the four raw values go to
     * triggerMobileVerificationRegistration and no registration request is sent here.
     */
    @Override
    protected void onSubmitRegistrationForm(TextInputLayout mobileTextInputLayoutRegister, TextInputLayout emailTextInputLayoutRegister, TextInputLayout passwordTextInputLayoutRegister, TextInputLayout usernameTextInputLayoutRegister) {
        if (formValidator.validateMobile(mobileTextInputLayoutRegister)
                && formValidator.validateEmail(emailTextInputLayoutRegister)
                && formValidator.validatePassword(passwordTextInputLayoutRegister)
                && formValidator.validateUsername(usernameTextInputLayoutRegister)) {
            String mobile = mobileTextInputLayoutRegister.getEditText().getText().toString();
            String emailId = emailTextInputLayoutRegister.getEditText().getText().toString();
            String password = passwordTextInputLayoutRegister.getEditText().getText().toString();
            String username = usernameTextInputLayoutRegister.getEditText().getText().toString();
            mobileVerificationNewFlow.triggerMobileVerificationRegistration(mobile, emailId, password, username);
        }
    }

    /**
     * Each getter returns null when its key is absent from the extras Bundle.
     */
    public String getBookingUrl() {
        return (extras.getString("EASY_CAB_URL_IN_INTENT"));
    }
    public String getEasyCityId() {
        return (extras.getString("EASY_CITY"));
    }
    public String getCabEta(){
        return (extras.getString("cab_eta"));
    }
    public String getCabType() {
        return (extras.getString("cab_type"));
    }
    public String getSourceAddress() {
        return (extras.getString("SOURCE_ADDRESS"));
    }

    @Override
    public void onBackPressed() {
        // In the edit-profile flow Back always goes to the superclass, so it leaves the screen
        // even while verification is visible.
        if (mobileVerificationNewFlow.isVisible() && !fromEditProfile) {
            mobileVerificationNewFlow.stopMobileVerification();
        } else {
            super.onBackPressed();
        }
    }

}
