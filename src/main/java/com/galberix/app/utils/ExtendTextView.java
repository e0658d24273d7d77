/*
 * Autocomplete text field that reacts to the back key before the soft keyboard handles it. When
 * the field sits in a TaxiOnListViewActivity, back hides the no-response message and the progress
 * view and shows the list and the destination card. In any other host it does nothing extra.
 */
package com.galberix.app.utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.galberix.app.R;
import com.galberix.app.activity.TaxiOnListViewActivity;

public class ExtendTextView extends AutoCompleteTextView {

    /**
     * Kept so the key handler can reach the hosting activity's views.
     */
    Context mCtx;
    public ExtendTextView(Context context) {
        super(context);
        mCtx = context;
    }

    public ExtendTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCtx = context;
    }

    public ExtendTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The event's action is not checked, so this runs for both the down and the up event of
        // one press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The host layout must contain all four ids, or findViewById returns null and
            // setVisibility throws.
            if (mCtx instanceof TaxiOnListViewActivity) {
                ((Activity) mCtx).findViewById(R.id.noResponseMessage).setVisibility(View.INVISIBLE);
                ((Activity) mCtx).findViewById(R.id.taxiProgress).setVisibility(View.INVISIBLE);
                ((Activity) mCtx).findViewById(R.id.taxiList).setVisibility(View.VISIBLE);
                ((Activity) mCtx).findViewById(R.id.vg_card_view_destination).setVisibility(View.VISIBLE);
            }
        }
        // The key is left unconsumed, so normal back handling, such as closing the keyboard, still
        // runs.
        return false;
    }
}
