/*
 * Edit text that keeps the focus listener it had before each setOnFocusChangeListener call and
 * returns it from getLastFocusChangeListener.
 */
package com.galberix.app.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

public class TextInputLayoutEditText extends AppCompatEditText {
    private View.OnFocusChangeListener lastFocusChangeListener;

    public TextInputLayoutEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void saveExistingFocusChangeListener() {
        lastFocusChangeListener = getOnFocusChangeListener();
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        // Must run before the super call; otherwise it would read back the listener being set.
        saveExistingFocusChangeListener();
        super.setOnFocusChangeListener(listener);
    }

    public OnFocusChangeListener getLastFocusChangeListener() {
        return lastFocusChangeListener;
    }
}
