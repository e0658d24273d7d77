/*
 * Checks the text in a TextInputLayout's EditText. On failure it shows an error on the layout and
 * can move focus there with the keyboard shown; on success it clears any earlier error. Short
 * overloads fill in the default message and set requestFocus and checkIfEmpty to true before
 * calling the four-argument form. With checkIfEmpty false, an empty field counts as valid.
 * validateMobileOrEmail chooses the mobile or email rules depending on whether the trimmed text is
 * all digits.
 */
package com.galberix.app.utils;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

public class FormValidator {
    /**
     * Default errors shown through setError; overloads that take an errorMessage replace them for
     * that call.
     */
    private final String emailOrMobileErrorMessage = "Enter valid email address or mobile";
    private final String mobileErrorMessage = "Enter valid mobile number (10 digits)";
    private final String emailErrorMessage = "Enter valid email address";
    private final String passwordErrorMessage = "Enter valid password (min 6 chars)";
    private final String reenterPasswordErrorMessage = "Passwords don't match";

    /**
     * Used only by requestFocus to reach the activity window; with a non-Activity context the
     * focus still moves but the keyboard mode is left alone.
     */
    private Context context;

    public FormValidator(Context mContext){
        this.context = mContext;
    }

    public boolean validateMobileOrEmail(TextInputLayout til) {
        return validateMobileOrEmail(til, true, true);
    }

    public boolean validateMobileOrEmail(TextInputLayout til, boolean requestFocus,
                                         boolean checkIfEmpty) {
        EditText editText = til.getEditText();
        String text = editText.getText().toString().trim();
        // An empty field gets the combined message here rather than the mobile-only or email-only
        // one.
        if (text.isEmpty() && checkIfEmpty) {
            til.setErrorEnabled(true);
            til.setError(emailOrMobileErrorMessage);
            if (requestFocus)
                requestFocus(editText);
            return false;
        }
        // TextUtils.isDigitsOnly returns true for "", so empty text with checkIfEmpty false goes
        // to validateMobile, which accepts it. "98765 43210" has a space, so it goes to
        // validateEmail and fails.
        if (TextUtils.isDigitsOnly(text))
            return validateMobile(til, requestFocus, checkIfEmpty);
        else
            return validateEmail(til, requestFocus, checkIfEmpty);
    }

    public boolean validateMobile(TextInputLayout til, String errorMessage) {
        return validateMobile(til, errorMessage, true, true);
    }

    public boolean validateMobile(TextInputLayout til) {
        return validateMobile(til, mobileErrorMessage, true, true);
    }

    public boolean validateMobile(TextInputLayout til, boolean requestFocus, boolean checkIfEmpty) {
        return validateMobile(til, mobileErrorMessage, requestFocus, checkIfEmpty);
    }

    public boolean validateMobile(TextInputLayout til, String errorMessage, boolean requestFocus,
                                  boolean checkIfEmpty) {
        EditText editText = til.getEditText();
        String enteredMobileText = editText.getText().toString().trim();
        // All three conditions must hold: the text matches Patterns.PHONE, its length is exactly
        // 10, and with checkIfEmpty it is not empty. Empty text passes the first two conditions.
        // So "9876543210" passes, "+919876543210" fails on length 13, and "" passes only with
        // checkIfEmpty false.
        if (enteredMobileText != null &&
                (Patterns.PHONE.matcher(enteredMobileText).matches() || enteredMobileText.length() == 0) &&
                (enteredMobileText.length() == 10 || enteredMobileText.length() == 0) &&
                (!checkIfEmpty || enteredMobileText.length() != 0)) {
            til.setErrorEnabled(false);
            return true;
        } else {
            til.setErrorEnabled(true);
            til.setError(errorMessage);
            if (requestFocus)
                requestFocus(editText);
            return false;
        }
    }

    public boolean validateEmail(TextInputLayout til, String errorMessage) {
        return validateEmail(til, errorMessage, true, true);
    }

    public boolean validateEmail(TextInputLayout til) {
        return validateEmail(til, emailErrorMessage, true, true);
    }

    public boolean validateEmail(TextInputLayout til, boolean requestFocus, boolean checkIfEmpty) {
        return validateEmail(til, emailErrorMessage, requestFocus, checkIfEmpty);
    }

    public boolean validateEmail(TextInputLayout til, String errorMessage, boolean requestFocus,
                                 boolean checkIfEmpty) {
        EditText editText = til.getEditText();
        String email = editText.getText().toString().trim();
        if (email != null && (Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.length() == 0) &&
                (!checkIfEmpty || email.length() != 0)) {
            til.setErrorEnabled(false);
            return true;
        } else {
            til.setErrorEnabled(true);
            til.setError(errorMessage);
            if (requestFocus)
                requestFocus(editText);
            return false;
        }
    }

    /**
     * The text is compared exactly, untrimmed and case-sensitive. password must not be null. Focus
     * is always requested on a mismatch.
     */
    public boolean validateReEnterPassword(String password, TextInputLayout textInputLayout) {
        String reEnterPassword = textInputLayout.getEditText().getText().toString();
        if (!password.equals(reEnterPassword)) {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(reenterPasswordErrorMessage);
            requestFocus(textInputLayout.getEditText());
            return false;
        } else {
            textInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    public boolean validatePassword(TextInputLayout textInputLayout) {
        return validatePassword(textInputLayout, passwordErrorMessage, true, true);
    }
    public boolean validatePassword(TextInputLayout textInputLayout, String errorMessage) {
        return validatePassword(textInputLayout, errorMessage, true, true);
    }
    public boolean validatePassword(TextInputLayout textInputLayout, boolean requestFocus, boolean checkIfEmpty) {
        return validatePassword(textInputLayout, passwordErrorMessage, requestFocus, checkIfEmpty);
    }

    public boolean validatePassword(TextInputLayout textInputLayout, String errorMessage, boolean requestFocus,
                                    boolean checkIfEmpty) {
        EditText editText = textInputLayout.getEditText();
        // Not trimmed, so spaces count toward the minimum: "abc   " has 6 chars and passes,
        // "abcde" fails, and "" passes only with checkIfEmpty false.
        String password = editText.getText().toString();
        if (password != null && (password.length() >= 6 || password.length() == 0) &&
                (!checkIfEmpty || password.length() != 0)) {
            textInputLayout.setErrorEnabled(false);
            return true;
        } else {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(errorMessage);
            if (requestFocus)
                requestFocus(editText);
            return false;
        }
    }

    public boolean validateUsername(TextInputLayout textInputLayout) {
        EditText editText = textInputLayout.getEditText();
        // Trimmed first, so whitespace-only input counts as empty and fails; any other non-blank
        // text passes.
        String firstName = editText.getText().toString().trim();
        if (firstName != null && firstName.length() != 0) {
            textInputLayout.setErrorEnabled(false);
            return true;
        } else {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError("Username cannot be empty");
            requestFocus(editText);
            return false;
        }
    }

    private void requestFocus(View view) {
        // Made focusable first because requestFocus returns false for a view that cannot take
        // focus.
        view.setFocusable(true);
        if(view.requestFocus()) {
            // The keyboard mode is changed only when focus was actually taken and an activity
            // window is reachable.
            if(context instanceof Activity) {
                ((Activity) context).getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }
}
