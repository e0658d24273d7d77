/*
 * Runs a combined sign-in and registration screen. onCreate builds the progress dialog, the mobile
 * verification helper and the form validator, then wires up tab switching and the field listeners.
 * Each form's submit button runs the FormValidator checks and, only if they all pass, posts the
 * field values as a Volley GsonRequest added to AppController's queue. A successful registration
 * stores the token and contact details and hands off to MobileVerification. A successful login
 * saves the user through Utils.loginUser, opens the booking screen picked by the public from*
 * flags with the extras Bundle, and finishes; subclasses set those flags and extras and may
 * override onSubmitRegistrationForm.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.model.ResponseLoginModel;
import com.galberix.app.model.ResponseRegistrationModel;
import com.galberix.app.ui.ProgressDialog;
import com.galberix.app.ui.TextInputLayoutEditText;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.FormValidator;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.MobileVerification;
import com.galberix.app.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles functionality for Login screen
 */
public class LoginActivity extends AppCompatActivity implements View.OnFocusChangeListener {

    private static final String TAG = "LOGIN_ACTIVITY";

    // Storing keys in SharedPreferences after successful login
    public static final String SP_KEY_USERNAME = "SP_KEY_USERNAME";
    /**
     * Registration success writes the entered mobile and email under these two keys and the server
     * token under SP_KEY_AUTH_TOKEN; this class writes none of the other keys.
     */
    public static final String SP_KEY_USER_MOBILE = "SP_KEY_USER_MOBILE";
    public static final String SP_KEY_USER_EMAIL = "SP_KEY_USER_EMAIL";
    public static final String SP_KEY_USER_PASSWORD = "SP_KEY_USER_PASSWORD";
    public static final String SP_KEY_AUTH_TOKEN = "SP_KEY_AUTH_TOKEN";
    public static final String SP_KEY_USER_LOGGED_IN = "SP_KEY_USER_LOGGED_IN";


    /**
     * Created in onCreate, so showProgressDialog and hideProgressDialog must only run after it;
     * only the login path shows it, and both login listeners hide it as their first step.
     */
    private ProgressDialog progressDialog;

    /**
     * Created in onCreate around the verify_layer group; registration success starts its
     * verification step, and onStop forwards to it.
     */
    protected MobileVerification mobileVerification;

    protected FormValidator formValidator;

    /**
     * Starts as an empty Bundle, so getString on it yields null until a subclass replaces it;
     * login success copies it into the booking intents and reads the URL key from it.
     */
    public Bundle extras = new Bundle();

    /**
     * No code in this class sets these, so here they stay false and a successful login just
     * finishes; loginSuccessListener acts only on the first true one in its else-if chain.
     */
    public boolean fromEasyCabClicking = false, fromMegaCabClicking = false, fromAutoCabClicking = false, fromJugnooClicking = false, fromOutstation = false;


    private String mBookingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One layout holds both forms, the tab headers and the verify_layer group, and every
        // findViewById below relies on its ids, so this must come before the helpers are built.
        setContentView(R.layout.register_screen_new);

        progressDialog = new ProgressDialog(this);

        mobileVerification = new MobileVerification((ViewGroup) findViewById(R.id.verify_layer), this);
        formValidator = new FormValidator(this);

        showHideLayouts();

        initialize();
    }

    public void showProgressDialog() {
        progressDialog.show();
    }

    public void hideProgressDialog() {
        progressDialog.hide();
    }

    private void initialize() {
        String accountEmail = getAccountEmail();
        final EditText emailEt = (EditText) findViewById(R.id.email);
        emailEt.setText(accountEmail);
        // setSelection with the text length puts the cursor after the prefilled text; for a
        // 12-character address it lands at index 12.
        emailEt.setSelection(emailEt.getText().length());

        final EditText loginEmailEt = (EditText) findViewById(R.id.et_login_email);
        loginEmailEt.setText(accountEmail);
        loginEmailEt.setSelection(loginEmailEt.getText().length());

        final EditText passwordRegisterEt = (EditText) findViewById(R.id.etPass);
        // Each password field gets its own listener with its own visibility flag, so the
        // registration and login fields toggle independently.
        passwordRegisterEt.setOnTouchListener(new View.OnTouchListener() {

            private boolean isPasswordVisible = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the right drawable toggles password visibility
                    if (event.getRawX() >= (passwordRegisterEt.getRight() - passwordRegisterEt.getCompoundDrawables()[2].getBounds().width())) {
                        Utils.showKeyboard(LoginActivity.this);
                        if (isPasswordVisible) {
                            isPasswordVisible = false;
                            // Switching back to TYPE_TEXT_VARIATION_PASSWORD masks the text again,
                            // and the icon changes to ic_show_password to offer the opposite
                            // action.
                            passwordRegisterEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            passwordRegisterEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_show_password, 0);
                        } else {
                            isPasswordVisible = true;
                            passwordRegisterEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            passwordRegisterEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hide_password, 0);
                        }

                    }
                }
                // Returning false leaves the event unconsumed, so the EditText still handles it as
                // usual for focus and cursor placement.
                return false;
            }
        });

        final EditText passwordLoginEt = (EditText) findViewById(R.id.etPass_login);
        passwordLoginEt.setOnTouchListener(new View.OnTouchListener() {

            private boolean isPasswordVisible = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Unlike the registration toggle, this shows the keyboard on every touch event,
                // not only on an up event over the icon.
                Utils.showKeyboard(LoginActivity.this);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch on the right drawable toggles password visibility
                    if (event.getRawX() >= (passwordLoginEt.getRight() - passwordLoginEt.getCompoundDrawables()[2].getBounds().width())) {
                        if (isPasswordVisible) {
                            isPasswordVisible = false;
                            passwordLoginEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            passwordLoginEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_show_password, 0);
                        } else {
                            isPasswordVisible = true;
                            passwordLoginEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                            passwordLoginEt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hide_password, 0);
                        }
                    }
                }
                return false;
            }
        });

        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing right after starting ForgotPasswordActivity takes this screen off the
                // back stack, so Back there does not come back here.
                Intent intent = new Intent(LoginActivity.this,ForgotPasswordActivity.class);
                startActivity(intent);
                LoginActivity.this.finish();
            }
        });

        final TextInputLayout usernameTextInputLayoutRegister = (TextInputLayout) findViewById(R.id.input_layout_username);
        final TextInputLayout mobileTextInputLayoutRegister = (TextInputLayout) findViewById(R.id.input_layout_mobile);
        final TextInputLayout emailTextInputLayoutRegister = (TextInputLayout) findViewById(R.id.input_layout_email);
        final TextInputLayout passwordTextInputLayoutRegister = (TextInputLayout) findViewById(R.id.input_layout_password);

        // This activity receives focus changes for these fields so onFocusChange can validate each
        // one as it loses focus; the username field gets no such listener.
        findViewById(R.id.mobile).setOnFocusChangeListener(this);
        findViewById(R.id.email).setOnFocusChangeListener(this);
        findViewById(R.id.etPass).setOnFocusChangeListener(this);

        final Button register = (Button) findViewById(R.id.b_logout);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The b_logout view is the registration submit button; the four layouts captured
                // above are passed unchanged, so an override works on the same fields.
                onSubmitRegistrationForm(mobileTextInputLayoutRegister, emailTextInputLayoutRegister, passwordTextInputLayoutRegister, usernameTextInputLayoutRegister);
            }
        });

        findViewById(R.id.et_login_email).setOnFocusChangeListener(this);
        findViewById(R.id.etPass_login).setOnFocusChangeListener(this);

        final TextInputLayout emailOrMobileTextInputLayoutLogin = (TextInputLayout) findViewById(R.id.input_layout_login_email_or_mobile);
        final TextInputLayout passwordTextInputLayoutLogin = (TextInputLayout) findViewById(R.id.input_layout_password_login);

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitLoginForm(emailOrMobileTextInputLayoutLogin, passwordTextInputLayoutLogin);
            }
        });
    }

    /**
     * && stops at the first validator that returns false, so with a bad mobile the email, password
     * and username checks never run; when all pass, the raw, untrimmed text is sent.
     */
    protected void onSubmitRegistrationForm(TextInputLayout mobileTextInputLayoutRegister, TextInputLayout emailTextInputLayoutRegister, TextInputLayout passwordTextInputLayoutRegister, TextInputLayout usernameTextInputLayoutRegister) {
        if (formValidator.validateMobile(mobileTextInputLayoutRegister)
                && formValidator.validateEmail(emailTextInputLayoutRegister)
                && formValidator.validatePassword(passwordTextInputLayoutRegister)
                && formValidator.validateUsername(usernameTextInputLayoutRegister)) {
            serverCallRegistration(mobileTextInputLayoutRegister.getEditText().getText().toString(), emailTextInputLayoutRegister.getEditText().getText().toString(), passwordTextInputLayoutRegister.getEditText().getText().toString(), usernameTextInputLayoutRegister.getEditText().getText().toString());
        }
    }

    private void onSubmitLoginForm(TextInputLayout emailOrMobileTextInputLayoutLogin, TextInputLayout passwordTextInputLayoutLogin) {
        if (formValidator.validateMobileOrEmail(emailOrMobileTextInputLayoutLogin) && formValidator.validatePassword(passwordTextInputLayoutLogin)) {
            // Same short-circuit rule as registration; only the email-or-mobile value is trimmed
            // before sending, and the password goes as typed.
            makeServerCallLogin(emailOrMobileTextInputLayoutLogin.getEditText().getText().toString().trim(), passwordTextInputLayoutLogin.getEditText().getText().toString());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Every view registered here must be a TextInputLayoutEditText or this cast fails; the
        // view's earlier focus listener, when present, runs first, so it still receives the event.
        View.OnFocusChangeListener listener = ((TextInputLayoutEditText) v).getLastFocusChangeListener();
        if (listener != null) {
            listener.onFocusChange(v, hasFocus);
        }

        // Validation runs only when a field loses focus; gaining focus does nothing beyond the
        // forwarded call.
        if (!hasFocus) {
            switch (v.getId()) {

                case R.id.mobile:
                    // getParent().getParent() assumes the EditText sits two levels below its
                    // TextInputLayout, and a different nesting breaks the cast; these calls use
                    // the three-argument validator overloads, not the one-argument ones used on
                    // submit.
                    TextInputLayout mobileInputLayoutR = (TextInputLayout) v.getParent().getParent();
                    formValidator.validateMobile(mobileInputLayoutR, false, false);
                    break;
                case R.id.email:
                    TextInputLayout emailInputLayoutR = (TextInputLayout) v.getParent().getParent();
                    formValidator.validateEmail(emailInputLayoutR, false, false);
                    break;
                case R.id.etPass:
                    TextInputLayout passwordInputLayoutR = (TextInputLayout) v.getParent().getParent();
                    formValidator.validatePassword(passwordInputLayoutR, false, false);
                    break;

                case R.id.et_login_email:
                    TextInputLayout emailOrMobileInputLayoutL = (TextInputLayout) v.getParent().getParent();
                    formValidator.validateMobileOrEmail(emailOrMobileInputLayoutL, false, false);
                    break;
                case R.id.etPass_login:
                    TextInputLayout passwordInputLayout = (TextInputLayout) v.getParent().getParent();
                    formValidator.validatePassword(passwordInputLayout, false, false);
                    break;
            }
        }
    }

    /**
     * Makes the two header views behave as tabs: each click shows its own underline and content
     * and hides the other's, using INVISIBLE so hidden views keep their space and the layout does
     * not shift.
     */
    private void showHideLayouts() {
        final LinearLayout signInView = (LinearLayout) findViewById(R.id.sign_in_view);
        final LinearLayout registerView = (LinearLayout) findViewById(R.id.register_view);

        signInView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.sign_in_line).setVisibility(View.VISIBLE);
                findViewById(R.id.register_line).setVisibility(View.INVISIBLE);
                findViewById(R.id.register).setVisibility(View.INVISIBLE);
                findViewById(R.id.login_tv).setVisibility(View.VISIBLE);
                findViewById(R.id.login_tv).setClickable(true);
            }
        });
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.sign_in_line).setVisibility(View.INVISIBLE);
                findViewById(R.id.register_line).setVisibility(View.VISIBLE);
                findViewById(R.id.login_tv).setVisibility(View.INVISIBLE);
                findViewById(R.id.register).setVisibility(View.VISIBLE);
                findViewById(R.id.register).setClickable(true);

            }
        });
    }

    // ###############################
    // #### SERVER CALL REGISTER #####
    // ###############################
    private void serverCallRegistration(final String mobile, final String email, final String password, final String username) {
        // Hides the keyboard before sending; unlike login, registration shows no progress dialog,
        // so its error listener has nothing to hide.
        Utils.hideKeyboard(LoginActivity.this);
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("email", email);
        params.put("password", password);
        params.put("username", username);
        // The success listener captures mobile and email because the handler takes only the
        // status, token and message from the response.
        GsonRequest<ResponseRegistrationModel> registrationModelGsonRequest = new GsonRequest<>(Request.Method.POST, Constants.getRegisterUrl(getApplicationContext()), params, ResponseRegistrationModel.class, null, registrationSuccessListener(mobile, email), registrationErrorListener());
        // Volley's DefaultRetryPolicy with a 30000 ms timeout, 2 retries and multiplier 2.0 adds
        // the timeout times 2 on each retry: 30 s, then 90 s, then 270 s, for at most three
        // attempts.
        registrationModelGsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(registrationModelGsonRequest);
    }

    private Response.Listener<ResponseRegistrationModel> registrationSuccessListener(final String mobile, final String email) {
        return new com.android.volley.Response.Listener<ResponseRegistrationModel>() {
            @Override
            public void onResponse(ResponseRegistrationModel response) {
                // Status 1 marks success; any other status skips the storage and verification, but
                // the toast below shows the server's status message in both cases.
                if (response.getStatus() == 1) {
                    AndroidUtils.setSharedPreference(getApplicationContext(), LoginActivity.SP_KEY_AUTH_TOKEN, response.getAuthToken());
                    AndroidUtils.setSharedPreference(LoginActivity.this, SP_KEY_USER_MOBILE, mobile);
                    AndroidUtils.setSharedPreference(LoginActivity.this, SP_KEY_USER_EMAIL, email);
                    // Verification starts only after the token, mobile and email are stored.
                    mobileVerification.triggerMobileVerificationAfterRegistration();
                }
                Toast.makeText(LoginActivity.this, response.getStatusMessage(), Toast.LENGTH_SHORT).show();

            }
        };
    }

    /**
     * A new listener is built for each request; on failure it only toasts the error message and
     * logs, leaving the form as entered so the user can submit again.
     */
    private Response.ErrorListener registrationErrorListener() {
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                Log.e(TAG, "volley error");
            }
        };
    }


    // #########################
    // #### SERVER CALL LOGIN #####
    // #########################
    private void makeServerCallLogin(String userName, final String password) {
        Utils.hideKeyboard(LoginActivity.this);
        // Both login listeners hide this dialog before doing anything else, so a request that ends
        // in either success or error closes it.
        showProgressDialog();
        Map<String, String> params = new HashMap<>();
        // The identifier goes under the login key whether it is an email or a mobile number;
        // validateMobileOrEmail has already accepted it.
        params.put("login", userName);
        params.put("password", password);
        GsonRequest<ResponseLoginModel> loginModelGsonRequest = new GsonRequest<>(Request.Method.POST, Constants.getLoginUrl(getApplicationContext()), params, ResponseLoginModel.class, null, loginSuccessListener(password), loginErrorListener());
        loginModelGsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(loginModelGsonRequest);
    }

    private Response.ErrorListener loginErrorListener() {
        return new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                Log.e(TAG, "volley error");
            }
        };
    }

    /**
     * The password is captured from the request because the response supplies the profile and
     * token, yet Utils.loginUser still needs the password.
     */
    private Response.Listener<ResponseLoginModel> loginSuccessListener(final String password) {
        return new com.android.volley.Response.Listener<ResponseLoginModel>() {
            @Override
            public void onResponse(final ResponseLoginModel response) {
                hideProgressDialog();
              if (response.getStatus() == 1) {
                    // Stores the profile's mobile, email and username, the typed password and the
                    // token through Utils.loginUser before any navigation.
                    Utils.loginUser(getApplicationContext(), response.getUserProfile().getMobile(), response.getUserProfile().getEmail(), password, response.getAuthToken(), response.getUserProfile().getUsername());
                    // The else-if chain takes the first true flag: with fromAutoCabClicking and
                    // fromOutstation both true, only the URL branch runs. With no flag true,
                    // nothing starts and the activity just finishes.
                    if (LoginActivity.this.fromEasyCabClicking) {
                        Intent intent = new Intent(LoginActivity.this, BookingConfirmActivityForEasy.class);
                        intent.putExtras(LoginActivity.this.extras);
                        startActivity(intent);
                        Utils.animateActivity(LoginActivity.this, "fadein");
                    }
                    else if (LoginActivity.this.fromAutoCabClicking) {
                    // This branch builds the URL with Constants.getAutoNCabUrl from the
                    // EASY_CAB_URL_IN_INTENT extra and opens it with ACTION_VIEW, so the system
                    // picks a handler and no fade animation is applied.
                    String finalUrl = Constants.getAutoNCabUrl(extras.getString("EASY_CAB_URL_IN_INTENT"), getApplicationContext());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl));
                    startActivity(intent);
                    }
                    else if (LoginActivity.this.fromOutstation) {
                        Intent intent = new Intent(LoginActivity.this, OutStationConfirmBookingAndPaymentActivity.class);
                        intent.putExtras(LoginActivity.this.extras);
                        startActivity(intent);
                        Utils.animateActivity(LoginActivity.this, "fadein");
                    }

                    else if (LoginActivity.this.fromMegaCabClicking) {
                        Intent intent = new Intent(LoginActivity.this, BookingConfirmActivityForMega.class);
                        intent.putExtras(LoginActivity.this.extras);
                        startActivity(intent);
                        Utils.animateActivity(LoginActivity.this, "fadein");
                    }

                    else if (LoginActivity.this.fromJugnooClicking) {
                        Intent intent = new Intent(LoginActivity.this, BookingConfirmActivityForJugnoo.class);
                        intent.putExtras(LoginActivity.this.extras);
                        startActivity(intent);
                        Utils.animateActivity(LoginActivity.this, "fadein");
                    }
                    // Finishing after every successful login means Back from the next screen skips
                    // the login form; a failed status keeps the activity open.
                    LoginActivity.this.finish();
                   }


                // Shows the server's status message for success and failure alike, still using
                // this activity as context after finish.
                Toast.makeText(LoginActivity.this, response.getStatusMessage(), Toast.LENGTH_LONG).show();
            }
        };
    }


    @Override
    protected void onStop() {
        if (mobileVerification != null) {
            // Lets the verification helper react to the stop before the activity's own onStop
            // runs.
            mobileVerification.onActivityStop();
        }

        super.onStop();
    }

    /**
     * Supplies the text that both email fields start with in initialize.
     */
    private String getAccountEmail() {
        return "";
    }
}
