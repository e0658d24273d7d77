/*
 * Resets a password in two steps. First, a validated mobile number goes in a GET request, and
 * status 1 opens LoginActivityNewFlow for a result with a forgot-password flag and the number.
 * When that screen returns RESULT_OK with an OTP, the mobile section is hidden and the password
 * section shown. The submit button validates the new password and its re-entry, then POSTs mobile,
 * otp and password, finishing on status 1. The fields mobile, otp and password carry values across
 * these steps, so the verify call depends on both earlier steps having run.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.model.ResponseMetaOye;
import com.galberix.app.ui.ProgressDialog;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.FormValidator;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for LoginActivityNewFlow, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_LOGIN_ACTIVITY_NEW_FLOW = 101;

    protected FormValidator formValidator;
    private ProgressDialog progressDialog;
    /**
     * Filled in order: mobile on the first button, otp from the returned intent, password on
     * submit.
     */
    private String mobile, otp, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password);
        formValidator = new FormValidator(this);
        progressDialog = new ProgressDialog(ForgotPasswordActivity.this);
        initLayout();
    }

    public void showProgressDialog() {
        progressDialog.show();
    }

    public void hideProgressDialog() {
        progressDialog.hide();
    }

    private void initLayout() {
        findViewById(R.id.b_password_submit).setOnClickListener(this);
        findViewById(R.id.b_mobile).setOnClickListener(this);
        setupToolbar();
        final EditText password1Et = (EditText) findViewById(R.id.et_password_1);
        // Toggles password visibility when a tap ends over the right-hand icon. The layout must
        // give et_password_1 a right compound drawable (index 2 of left, top, right, bottom), or
        // the bounds lookup has nothing to read.
        password1Et.setOnTouchListener(new View.OnTouchListener() {
            // Per-field state, kept in the listener itself; it starts hidden to match the initial
            // password input type.
            private boolean isPasswordVisible = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts as on the icon when its raw x is at or beyond the field's right
                    // edge minus the icon width.
                    if (event.getRawX() >= (password1Et.getRight() - password1Et.getCompoundDrawables()[2].getBounds().width())) {
                        Utils.showKeyboard(ForgotPasswordActivity.this);
                        // Swaps both the input type and the icon: visible text shows
                        // ic_hide_password, masked text shows ic_show_password.
                        if (isPasswordVisible) {
                            isPasswordVisible = false;
                            password1Et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            password1Et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_show_password, 0);
                        } else {
                            isPasswordVisible = true;
                            password1Et.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            password1Et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hide_password, 0);
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });
    }

    private void setupToolbar() {
        final Toolbar tb = (Toolbar) findViewById(R.id.activity_main_toolbar);
        ((TextView) tb.findViewById(R.id.place_name_tv)).setText("Forgot Password");
        setSupportActionBar(tb);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on the home item and still passes the event to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.b_mobile: {
                TextInputLayout mobileIL = (TextInputLayout) findViewById(R.id.input_layout_mobile);
                // The request is sent only when the mobile layout passes validation; failures are
                // left to FormValidator.
                if (formValidator.validateMobile(mobileIL)) {
                    mobile = ((TextView) findViewById(R.id.et_mobile)).getText().toString();
                    makeServerCallForgotPassword();
                }
                break;
            }
            case R.id.b_password_submit: {
                TextInputLayout password1IL = (TextInputLayout) findViewById(R.id.input_layout_password_1);
                // Holds the text that becomes the new password once both checks pass.
                String password2 = ((TextInputLayout) findViewById(R.id.input_layout_password_1)).getEditText().getText().toString();
                // Both validators must pass, password first, before the verify request is sent.
                if (formValidator.validatePassword(password1IL)) {
                    if (formValidator.validateReEnterPassword(password2, (TextInputLayout) findViewById(R.id.input_layout_password_2))) {
                        password = password2;
                        makeServerCallForgotPasswordVerify();
                    }
                }
            }
            break;
        }
    }

    private void makeServerCallForgotPassword() {
        Utils.hideKeyboard(ForgotPasswordActivity.this);
        showProgressDialog();
        // The map stays empty; the mobile number travels inside the URL from
        // Constants.getForgotPasswordUrl.
        final Map<String, String> params = new HashMap<>();
        GsonRequest<ResponseMetaOye> forgotPasswordRequest = new
                GsonRequest<>(Request.Method.GET, Constants.getForgotPasswordUrl(mobile), ResponseMetaOye.class,
                params, getForgotPasswordSuccessListener(), getForgotPasswordErrorListener());
        // 30 s first timeout, up to 2 retries, backoff 2.0. Volley grows the timeout by itself
        // times the multiplier, so tries wait 30 s, 90 s and 270 s, up to about 390 s in all.
        forgotPasswordRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(forgotPasswordRequest);
    }

    private Response.Listener<ResponseMetaOye> getForgotPasswordSuccessListener() {
        return new Response.Listener<ResponseMetaOye>() {
            @Override
            public void onResponse(ResponseMetaOye model) {
                hideProgressDialog();
                // Status 1 means the code was sent; the OTP screen is opened with the mobile
                // number. Any other status shows the server's message and stays on the mobile
                // step.
                if (model.getStatus() == 1) {
                    final Intent i = new Intent(ForgotPasswordActivity.this, LoginActivityNewFlow.class);
                    i.putExtra("KEY_INTENT_FORGOT_PASSWORD", true);
                    i.putExtra("KEY_INTENT_MOBILE", mobile);
                    startActivityForResult(i, REQUEST_CODE_LOGIN_ACTIVITY_NEW_FLOW);
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, model.getStatusMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        };
    }

    private Response.ErrorListener getForgotPasswordErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                // Shows Volley's error message, which may be empty for some failures.
                Toast.makeText(ForgotPasswordActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_LOGIN_ACTIVITY_NEW_FLOW: {
                // LoginActivityNewFlow must return an intent holding "KEY_INTENT_OTP" when it
                // reports RESULT_OK. INVISIBLE keeps the mobile section's space while the password
                // section appears.
                if (resultCode == RESULT_OK) {
                    otp = data.getStringExtra("KEY_INTENT_OTP");
                    findViewById(R.id.ll_mobile).setVisibility(View.INVISIBLE);
                    findViewById(R.id.ll_password).setVisibility(View.VISIBLE);
                }
                break;
            }
        }
    }

    private void makeServerCallForgotPasswordVerify() {
        showProgressDialog();
        // Sends the three values gathered across both steps, using the same retry timing as the
        // first request.
        final Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("otp", otp);
        params.put("password", password);
        GsonRequest<ResponseMetaOye> forgotPasswordVerifyRequest = new
                GsonRequest<>(Request.Method.POST, Constants.getForgotPasswordVerifyUrl(), params, ResponseMetaOye.class,
                null, getForgotPasswordVerifySuccessListener(), getForgotPasswordVerifyErrorListener());
        forgotPasswordVerifyRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(forgotPasswordVerifyRequest);
    }

    private Response.Listener<ResponseMetaOye> getForgotPasswordVerifySuccessListener() {
        return new Response.Listener<ResponseMetaOye>() {
            @Override
            public void onResponse(ResponseMetaOye model) {
                hideProgressDialog();
                // The server's message is shown in both cases; only status 1 also closes the
                // screen.
                if (model.getStatus() == 1) {
                    finish();
                }
                Toast.makeText(ForgotPasswordActivity.this, model.getStatusMessage(), Toast.LENGTH_SHORT).show();

            }
        };
    }

    private Response.ErrorListener getForgotPasswordVerifyErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                Toast.makeText(ForgotPasswordActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };
    }
}
