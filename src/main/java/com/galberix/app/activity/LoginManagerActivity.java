/*
 * Shows two account choices and opens a screen for each with startActivityForResult: one opens
 * OyeWebViewActivity and the other LoginActivity. ButterKnife.bind in onCreate attaches the click
 * handlers, so it must run after setContentView.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.galberix.app.R;

public class LoginManagerActivity extends AppCompatActivity {

    /**
     * The two request codes differ so that onActivityResult can tell which launch returned a
     * result.
     */
    public static final int REQUEST_CODE_OLA = 199;
    public static final int REQUEST_CODE_GALBERIX = 299;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_manager);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.tv_account_ola)
    public void onClickOla() {
        Intent intent = new Intent(this, OyeWebViewActivity.class);
        startActivityForResult(intent, REQUEST_CODE_OLA);
    }

    @OnClick(R.id.tv_account_galberix)
    public void onClickGalberix() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, REQUEST_CODE_GALBERIX);
    }
}
