/*
 * Click listener whose onClick has an empty body, so a click runs nothing.
 */
package com.galberix.app.ui;

import android.view.View;

public class ResendOTPClickListener implements View.OnClickListener {
    public ResendOTPClickListener(){}

    @Override
    public void onClick(View v) {
    }
}
