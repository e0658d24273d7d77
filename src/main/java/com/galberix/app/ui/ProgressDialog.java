/*
 * Dialog that applies the progressDialog style at construction and shows the dialog_progress
 * layout when it is created.
 */
package com.galberix.app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.galberix.app.R;

public class ProgressDialog extends Dialog {
    public ProgressDialog(Context context) {
        super(context, R.style.progressDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
    }
}
