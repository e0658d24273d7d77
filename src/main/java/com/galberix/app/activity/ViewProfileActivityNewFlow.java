/*
 * Replaces the save step of the profile screen with a one-time-code check on the server. An
 * unchanged number only shows a Saved toast. A changed, valid number is sent in a GET request, and
 * on a success status the login screen of the new flow opens with the edit-profile flag and the
 * new number. Unlike the parent, this class stores nothing and does not finish the screen. A
 * failure status or a network error only shows a message.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.model.ResponseMetaOye;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

import java.util.HashMap;

public class ViewProfileActivityNewFlow extends ViewProfileActivity {


    @Override
    protected void onClickSave() {
        String newMobile = ((TextView) findViewById(R.id.mobile)).getText().toString();
        // The number is compared with the stored one first, so an unchanged number makes no
        // request and skips validation.
        if(newMobile.equals(Utils.getUserMobile(this))) {
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        } else if (formValidator.validateMobile((TextInputLayout) findViewById(R.id.input_layout_mobile), false, false)) {
            makeSendOtpServerCallEditProfile(newMobile);
        }
    }

    private void makeSendOtpServerCallEditProfile(final String newMobile) {
        Utils.hideKeyboard(this);
        // The progress dialog stays up until one of the two listeners hides it.
        this.showProgressDialog();
        GsonRequest<ResponseMetaOye> sendOtpEditProfileRequest = new GsonRequest<ResponseMetaOye>(Request.Method.GET,
                Constants.getSendOTPEditProfileUrl(newMobile,Utils.getUserAuthToken(getApplicationContext())), ResponseMetaOye.class,
                new HashMap<String, String>(), getSendOtpEditProfileSuccessListener(newMobile), getSendOtpEditProfileErrorListener());
        // Volley starts with a 30000 ms timeout, and each retry adds twice the current timeout.
        // With 2 retries, up to three attempts wait 30, 90 and 270 seconds.
        sendOtpEditProfileRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                2,
                2.0f));
        AppController.getInstance().addToRequestQueue(sendOtpEditProfileRequest);
    }

    private Response.Listener<ResponseMetaOye> getSendOtpEditProfileSuccessListener(final String newMobile) {
        return new Response.Listener<ResponseMetaOye>() {
            @Override
            public void onResponse(ResponseMetaOye response) {
                Log.d(TAG, response.toString());
                hideProgressDialog();
                // Status 1 is the only success. The new number goes to the next screen as an extra
                // instead of being saved here.
                if (response.getStatus() == 1) {
                    Intent loginIntent = new Intent(ViewProfileActivityNewFlow.this, LoginActivityNewFlow.class);
                    loginIntent.putExtra("KEY_INTENT_EDIT_PROFILE", true);
                    loginIntent.putExtra("KEY_INTENT_MOBILE", newMobile);
                    startActivity(loginIntent);
                } else {
                    Toast.makeText(getApplicationContext(), response.getStatusMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private Response.ErrorListener getSendOtpEditProfileErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network failure ends here, including a timeout after the last retry. The
                // dialog is hidden and the error text is shown.
                hideProgressDialog();
                Log.e(TAG, "Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }
}
