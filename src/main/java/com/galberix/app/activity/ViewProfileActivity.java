/*
 * Shows the signed-in user's stored email, mobile and name. The user can edit and save the mobile
 * number, and can log out after confirming in a dialog. onCreate runs in order: toolbar, then
 * stored values loaded into fields, then the layout filled from them, then click listeners. Saving
 * validates the mobile field, stores the number and hands over to the login screen with an
 * edit-profile flag; onClickSave is protected so a subclass can replace that step. The mobile
 * field is also validated each time it loses focus.
 */
package com.galberix.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galberix.app.R;
import com.galberix.app.ui.ProgressDialog;
import com.galberix.app.ui.TextInputLayoutEditText;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.FormValidator;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

public class ViewProfileActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Protected so subclasses log under the same tag.
     */
    protected final String TAG = "ViewProfileActivity";
    public static final String TOOLBAR_TEXT = "Profile";

    private String firstName, lastName, email, mobile;
    protected FormValidator formValidator;
    /**
     * Shown and hidden through the public methods below, which subclasses call around network
     * requests.
     */
    private ProgressDialog progressDialog;

    private final String BUTTON_TEXT_VERIFY = "Verify", BUTTON_TEXT_SAVE = "Save";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);
        setupToolbar();
        instantiateFieldVariables();
        initializeLayout();
        setupVerification();
        findViewById(R.id.b_save).setOnClickListener(this);
        findViewById(R.id.b_logout).setOnClickListener(this);
    }


    private void setupToolbar() {
        Toolbar localToolbar = (Toolbar)findViewById(R.id.activity_main_toolbar);

        ((TextView)localToolbar.findViewById(R.id.place_name_tv)).setText(TOOLBAR_TEXT);
        setSupportActionBar(localToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void instantiateFieldVariables() {

        progressDialog = new ProgressDialog(this);
        formValidator = new FormValidator(ViewProfileActivity.this);
        // Must run before initializeLayout, which copies these values into the views.
        email = AndroidUtils.getSharedPreference(getApplicationContext(), "SP_KEY_USER_EMAIL");
        mobile = Utils.getUserMobile(this);


        Log.e(TAG, "email = "+email+" ; mobile = "+mobile);
    }

    public void showProgressDialog() {
        progressDialog.show();
    }

    public void hideProgressDialog() {
        progressDialog.hide();
    }

    private void initializeLayout() {
        ((TextView)findViewById(R.id.email)).setText(email);
        ((TextView)findViewById(R.id.mobile)).setText(mobile);

        (new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                    runOnUiThread(new Runnable() {

                        public void run() {
                            findViewById(R.id.vg_view_profile).setVisibility(View.VISIBLE);
                        }
                    });
                } catch (InterruptedException e) {

                }
            }
        }).start();

        // onFocusChange casts this view to TextInputLayoutEditText and its grandparent to
        // TextInputLayout, so the layout must keep that structure.
        findViewById(R.id.mobile).setOnFocusChangeListener(this);

        ((TextView)findViewById(R.id.tv_username)).setText(Utils.getUserName(this));
    }

    private void setupVerification() {
        findViewById(R.id.b_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_save:
                onClickSave();
                break;
            // Logout happens only after the user confirms with Yes. No just closes the dialog.
            case R.id.b_logout:
            {
                AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(this)
                        .setMessage("Are you sure want to logout? ")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.logoutUser(getApplicationContext());
                                Utils.showToast(ViewProfileActivity.this, "Sucessfully logged out", Toast.LENGTH_SHORT);
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);
                confirmationDialog.show();
            }
            break;
            default:
        }
    }

    protected void onClickSave() {
        String mobile = ((TextView) findViewById(R.id.mobile)).getText().toString();
        // Only a number that passes validation is stored. The login screen then opens with the
        // edit-profile flag and this screen finishes. An invalid number leaves the screen open.
        if (formValidator.validateMobile((TextInputLayout) findViewById(R.id.input_layout_mobile), false, false)) {
            Utils.updateUserMobile(this,mobile);
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("KEY_INTENT_EDIT_PROFILE", true);
            startActivity(loginIntent);
            finish();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Setting this activity as the focus listener replaces any listener the field had. So the
        // one the field reports as its last is called first, keeping its behavior.
        View.OnFocusChangeListener ofcListener = ((TextInputLayoutEditText) v).getLastFocusChangeListener();
        if (ofcListener != null)
            ofcListener.onFocusChange(v, hasFocus);
        // Validation runs only when focus is lost, using the field's grandparent as its input
        // layout.
        if (!hasFocus) {
            switch (v.getId()) {
                case R.id.mobile:
                    formValidator.validateMobile((TextInputLayout) v.getParent().getParent(), false, false);
                    break;
            }
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // The up arrow enabled in setupToolbar closes the screen. super is still called and its
        // result returned.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
