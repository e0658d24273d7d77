/*
 * A title-less dialog that shows a progress bar until a caller fills in a result message,
 * typically the outcome of a cancellation or a status note. setData and setStatusData hide the
 * progress bar, show the text, and make the OK button cancel the dialog. resetDialog brings back
 * the loading state. Every cancel reaches the listener registered in onCreate, which reports to
 * LoadDialogListener based on two flags. It reports "STATUS_DIALOG" through onClickDialogCancel
 * once setStatusData has been called, otherwise "CANCEL_DIALOG" through onClickDialogCancel when
 * setData was given cancelled=true, and otherwise onClickDialogClose.
 */
package com.galberix.app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galberix.app.R;

public class LoadingDialog extends Dialog {

    Context mCtx;
    private LoadDialogListener mLoadDialogListener;
    /**
     * Both flags are set only by the setters and are never reset. Once setStatusData has run,
     * later setData calls still report "STATUS_DIALOG".
     */
    private boolean isCancelled = false;
    private boolean isStatusDialog = false;
    private String mDialogTitle;
    private String mDialogBodyText = "";

    /**
     * The cancelable argument only controls whether a touch outside the dialog cancels it.
     */
    public LoadingDialog(Context context, LoadDialogListener loadDialogListener, boolean cancelable) {
        super(context);
        mCtx = context;
        mLoadDialogListener = loadDialogListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(cancelable);
        setContentView(R.layout.cancel_dialog);
    }

    /**
     * The context itself must implement LoadDialogListener, or the cast throws ClassCastException.
     */
    public LoadingDialog(Context context) {
        this(context, (LoadDialogListener) context, false);
    }

    /**
     * The cancel listener is registered here, so it is installed when the dialog is first created
     * for showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (isStatusDialog)
                    mLoadDialogListener.onClickDialogCancel("STATUS_DIALOG");
                else if (isCancelled) {
                    mLoadDialogListener.onClickDialogCancel("CANCEL_DIALOG");
                } else {
                    mLoadDialogListener.onClickDialogClose("CANCEL_DIALOG");
                }
            }
        });

    }

    public interface LoadDialogListener {
        public void onClickDialogClose(String flag);

        public void onClickDialogCancel(String flag);
    }

    /**
     * A null body gets the failure text, so the fallback below only applies to an empty body. For
     * example, setData("", true) shows the success text and setData("", false) shows the failure
     * text.
     */
    public void setData(String body, boolean cancelled) {
        isCancelled = cancelled;
        findViewById(R.id.cancel_dialog_progressbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.dialog_ok_button).setVisibility(View.VISIBLE);
        TextView bodyText = (TextView) findViewById(R.id.body_dialog_text);
        bodyText.setVisibility(View.VISIBLE);

        if (body != null) {
            mDialogBodyText = body;

        } else {
            mDialogBodyText = "For some reason, cancellation was unsuccessful. Please try again or cancel from my booking section.";
        }
        if (mDialogBodyText != null && !mDialogBodyText.isEmpty()) {

        } else {
            if (isCancelled) {
                mDialogBodyText = "Your booking has been cancelled successfully as per your request.";
            } else {
                mDialogBodyText = "For some reason, cancellation was unsuccessful. Please try again or cancel from my booking section.";

            }
        }
        bodyText.setText(mDialogBodyText);
        // OK ignores clicks while the activity is finishing or the dialog is not showing.
        // Otherwise cancel() runs, which triggers the cancel listener.
        TextView btnOk = (TextView) findViewById(R.id.dialog_ok_button);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = (Activity) mCtx;
                if (activity.isFinishing() || !LoadingDialog.this.isShowing()) {
                    return;
                }
                LoadingDialog.this.cancel();
            }
        });

    }

    public void resetDialog() {
        findViewById(R.id.cancel_dialog_progressbar).setVisibility(View.VISIBLE);
        TextView bodyText = (TextView) findViewById(R.id.body_dialog_text);
        bodyText.setVisibility(View.INVISIBLE);
    }


    /**
     * Unlike setData, an empty body is shown as-is, with no fallback text.
     */
    public void setStatusData(String body) {
        isStatusDialog = true;
        findViewById(R.id.cancel_dialog_progressbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.dialog_ok_button).setVisibility(View.VISIBLE);
        TextView bodyText = (TextView) findViewById(R.id.body_dialog_text);
        bodyText.setVisibility(View.VISIBLE);

        if (body != null) {
            mDialogBodyText = body;
        } else {
            mDialogBodyText = "For some reason, cancellation was unsuccessful. Please try again or cancel from my booking section.";
        }

        bodyText.setText(mDialogBodyText);

        TextView btnOk = (TextView) findViewById(R.id.dialog_ok_button);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Activity activity = (Activity) mCtx;
                if (activity.isFinishing() || !LoadingDialog.this.isShowing()) {
                    return;
                }
                LoadingDialog.this.cancel();
            }
        });

    }

    /**
     * Writes into the layout's heading view, because the window title is removed by
     * FEATURE_NO_TITLE.
     */
    @Override
    public void setTitle(CharSequence title) {
        TextView tv = (TextView) findViewById(R.id.head_dialog_text);
        tv.setText(title);

    }

    public void setOkButtonText(String str) {
        TextView tv = (TextView) findViewById(R.id.dialog_ok_button);
        tv.setText(str);
    }

    /**
     * Replaces the OK listener installed by setData or setStatusData, so OK no longer cancels the
     * dialog unless the new listener does. Calling either setter afterwards overwrites this
     * listener.
     */
    public void setOkButtonClickListener(View.OnClickListener listener) {
        View v = findViewById(R.id.dialog_ok_button);
        v.setOnClickListener(listener);
    }

}
