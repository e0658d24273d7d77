/*
 * Shows an About Us screen. onCreate sets up the toolbar title, fills in the app version and a
 * website link, then sends a GET request through the app's shared Volley queue. The success
 * listener hides the progress bar and renders the returned HTML text, and the error listener hides
 * it and shows a toast built by AndroidUtils. The layout must be set before setToolbar and init
 * run, since both look up views by id.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.model.AboutUs;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

public class AboutUsActivity extends AppCompatActivity {
    private Toolbar mToolbar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);
        setToolbar();
        init();
        callAboutUsApi();
    }

    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);

        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            // The built-in title is hidden because the screen name is shown in a custom TextView
            // inside the toolbar.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            setTextInToolbar("About Us");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setTextInToolbar(String text) {
        // Only called after mToolbar has been checked to be non-null.
        TextView mTitle = (TextView) mToolbar.findViewById(R.id.place_name_tv);
        mTitle.setText(text);
    }

    private void init(){
        TextView versionName = (TextView)findViewById(R.id.version_name);
        versionName.setText("Version "+ Utils.getAppVersionName(AboutUsActivity.this));

        TextView website = (TextView) findViewById(R.id.website);

        // onclick on the website
        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the site to whatever app handles ACTION_VIEW; startActivity throws
                // ActivityNotFoundException if no app does.
                Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("https://taxi-app.example/"));
                startActivity(search);
            }
        });
    }

    private void callAboutUsApi(){
        // GsonRequest parses the response body into an AboutUs object and passes it to the success
        // listener.
        GsonRequest<AboutUs> taxiTypeRequest = new GsonRequest<AboutUs>(Request.Method.GET, Constants.getAboutUsUrl(), AboutUs.class, null, AboutUsSuccessListener(), AboutUsErrorListener());
        // A 30 s initial timeout with 2 retries and a backoff multiplier of 2, where each retry
        // adds timeout × 2, so the attempts wait 30 s, 90 s and 270 s.
        taxiTypeRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2));
        AppController.getInstance().addToRequestQueue(taxiTypeRequest);
    }

    private Response.ErrorListener AboutUsErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress bar is hidden on both outcomes, so it never keeps spinning after
                // the request ends.
                findViewById(R.id.aboutUsProgressBar).setVisibility(View.INVISIBLE);
                String errorMsg = AndroidUtils.errorExceptionHandling(error);
                Utils.showToast(AboutUsActivity.this, errorMsg, Toast.LENGTH_SHORT);
            }
        };
    }

    private Response.Listener<AboutUs> AboutUsSuccessListener() {
        return new Response.Listener<AboutUs>() {
            @Override
            public void onResponse(final AboutUs response) {
                findViewById(R.id.aboutUsProgressBar).setVisibility(View.INVISIBLE);
                // On a null response the text view is left as it was.
                if (response != null) {
                    setAboutUsData(response.getAboutUs());
                }
            }
        };
    }

    private void setAboutUsData(String aboutUsText){
        TextView aboutUs = (TextView)findViewById(R.id.aboutUsText);
        // The text view is made visible only once content has arrived.
        aboutUs.setVisibility(View.VISIBLE);
        // Renders the server's HTML markup as styled text.
        aboutUs.setText(Html.fromHtml(aboutUsText));
    }
}
