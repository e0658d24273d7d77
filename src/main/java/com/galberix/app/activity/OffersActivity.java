/*
 * Fetches the offers once, from onCreate, with a Volley GET on the shared AppController queue, and
 * fills the list from the response. A progress dialog is shown before the request and hidden in
 * both the success and the error listener. mMessageTv takes the list's place whenever there is
 * nothing to list: an error text, the server's status message, or a fixed fallback.
 */
package com.galberix.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.adapter.OfferAdapter;
import com.galberix.app.application.AppController;
import com.galberix.app.model.OfferData;
import com.galberix.app.ui.ProgressDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

/**
 * Lists the offers the server has for the user's place (LATITUDE, LONGITTUDE and SOURCE_CITY,
 * which may be null, as sent by the home page, the profile tab and the drawer).
 */
public class OffersActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private TextView mMessageTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offers_activity_screen);
        progressDialog = new ProgressDialog(this);
        mMessageTv = (TextView) findViewById(R.id.offers_message_tv);

        Bundle b = getIntent().getExtras();
        // The screen must be started with extras; missing coordinates read as 0.0 and a missing
        // city as null, and all three go into the URL built by Constants.getOffersUrl.
        callOffersApi(b.getDouble("LATITUDE"), b.getDouble("LONGITTUDE"), b.getString("SOURCE_CITY"));
    }

    private void callOffersApi(double lat, double lng, String city) {
        progressDialog.show();
        GsonRequest<OfferData> offersRequest = new GsonRequest<OfferData>(Request.Method.GET,
                Constants.getOffersUrl(lat, lng, city, getApplicationContext()), OfferData.class, null,
                offersSuccessListener(), offersErrorListener());
        // Volley's DefaultRetryPolicy grows the timeout by the multiplier on each retry: 30 s for
        // the first try, then 90 s and 270 s for the two retries.
        offersRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(offersRequest);
    }

    private Response.Listener<OfferData> offersSuccessListener() {
        return new Response.Listener<OfferData>() {
            @Override
            public void onResponse(OfferData response) {
                progressDialog.hide();
                // Only status 1 with at least one offer fills the list; otherwise the server's
                // message takes the list's place.
                if (response != null && response.getStatus() == 1 && response.getData() != null && !response.getData().isEmpty()) {
                    mMessageTv.setVisibility(View.GONE);
                    ((ListView) findViewById(R.id.offers_lv)).setAdapter(new OfferAdapter(OffersActivity.this, response.getData()));
                } else {
                    // A status other than 1 shows the server's status message; a null response, or
                    // status 1 with no offers, shows the fixed fallback text.
                    mMessageTv.setText(response != null && response.getStatus() != 1 ? response.getStatusMessage() : "No offers available right now");
                }
            }
        };
    }

    private Response.ErrorListener offersErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.hide();
                // The error text goes both to the message view, where it stays, and to a short
                // toast.
                String errorMsg = AndroidUtils.errorExceptionHandling(error);
                mMessageTv.setText(errorMsg);
                Utils.showToast(OffersActivity.this, errorMsg, Toast.LENGTH_SHORT);
            }
        };
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utils.animateActivity(this, "back");
    }
}
