/*
 * Shows the public-transit routes between two points returned by a server, and opens a detail
 * screen for the route the user taps. onCreate picks the argument bundle from saved state or the
 * launching intent, sets the heading and starts one Volley GET request. The request URL is built
 * from the bundle's coordinates and city. The success listener either closes the screen with a
 * toast or fills the list once the status is 1. The error listener always toasts and finishes. The
 * same bundle is written back in onSaveInstanceState, so a recreated activity requests the same
 * route again.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.adapter.TransitRoutesListAdapter;
import com.galberix.app.application.AppController;
import com.galberix.app.model.PublicTransportModel;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;
import com.galberix.app.utils.ViewUtils;

import java.util.ArrayList;

public class MultipleTransitRoutesActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private TransitRoutesListAdapter mTransitArrayadapter;
    private Bundle bundle = null;
    /**
     * Default toast text for failed or empty results, replaced by the server's status message when
     * a response has no routes and status 0.
     */
    private String mMsg = "Not able to get any routes for you. Try again.";
    private String mSourceLocationForTransitRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transit_routes_view);
        setToolbar();
        // Saved state wins over the intent so a recreated activity reuses the keys copied in by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        // The heading is only set when a source address was passed, so the layout's own heading
        // text stays otherwise.
        if (bundle.getString("SOURCE_ADDRESS") != null) {
            mSourceLocationForTransitRoute = bundle.getString("SOURCE_ADDRESS");
            setHeading();
        }
        fetchDataForMultipleTransitRoutes();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies every argument key into the saved state, which is what lets onCreate rebuild the
        // request from savedInstanceState alone.
        outState.putAll(bundle);
    }

    private void setHeading() {
        TextView textView = (TextView) findViewById(R.id.heading_multiple_transit_view);
        if(mSourceLocationForTransitRoute != null){
            textView.setText("Routes from " + mSourceLocationForTransitRoute);
        } else {
            textView.setText("Routes");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishing before the animation call makes the transition play as this screen
                // closes.
                finish();
                Utils.animateActivity(this, "fadein");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void fetchDataForMultipleTransitRoutes() {
        Double sourceLatitude, sourceLongitude, destinationLatitude, destinationLongitude;
        int appVersion;
        String locality, customerId;

        customerId = Utils.getDeviceId(this);
        // The longitude keys are spelled LONGITTUDE and must match what the caller puts in;
        // Bundle.getDouble yields 0.0 for any absent coordinate key.
        locality = bundle.getString("CITY");
        sourceLatitude = bundle.getDouble("LATITUDE");
        sourceLongitude = bundle.getDouble("LONGITTUDE");
        destinationLatitude = bundle.getDouble("DEST_LATITUDE");
        destinationLongitude = bundle.getDouble("DEST_LONGITTUDE");
        appVersion = Utils.getAppVersionCode(this);
        String service_url = Constants.getMultiplePublicTransitOptions(customerId, sourceLatitude, sourceLongitude, destinationLatitude,
                destinationLongitude, locality, appVersion, getApplicationContext());
        GsonRequest<PublicTransportModel> jsonRequest = new GsonRequest<PublicTransportModel>(Request.Method.GET, service_url,
                PublicTransportModel.class, null, transitReqSuccessListener(), transitReqErrorListener());

        // Volley's DefaultRetryPolicy adds timeout times multiplier on each retry, so the three
        // attempts wait 30000, 90000 (30000 + 60000) and 270000 (90000 + 180000) ms.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0F));
        AppController.getInstance().addToRequestQueue(jsonRequest);
    }

    private Response.Listener<PublicTransportModel> transitReqSuccessListener() {

        return new Response.Listener<PublicTransportModel>() {
            @Override
            public void onResponse(final PublicTransportModel response) {

                // A missing body or missing route list ends the screen here. Status 0 means the
                // server explained the failure, so its message is shown instead of the default
                // one.
                if (response == null || response.getRoutes() == null) {
                    if (response != null && response.getStatus() == 0) {
                        mMsg = response.getStatusMessage();
                    }
                    Utils.showToast(MultipleTransitRoutesActivity.this, mMsg, Toast.LENGTH_SHORT);
                    finish();
                    return;
                }
                // An empty route list also shows the default message and finishes, but without a
                // return, so the status check below is still evaluated.
                if (response.getRoutes() != null && response.getRoutes().size() < 1) {
                    Utils.showToast(MultipleTransitRoutesActivity.this, mMsg, Toast.LENGTH_SHORT);
                    finish();
                }
                // Only status 1 swaps the loader for the list; any other status leaves the loader
                // showing.
                if (response.getStatus() == 1) {
                    findViewById(R.id.loaderview_transit).setVisibility(View.GONE);
                    findViewById(R.id.listview_transit).setVisibility(View.VISIBLE);
                    final ListView listView = (ListView) findViewById(R.id.listview_transit);
                    ArrayList<PublicTransportModel.Routes> routes = response.getRoutes();
                    ViewUtils viewUtils = new ViewUtils();
                    // The adapter is built on the same list that the click handler indexes, so a
                    // row position maps straight to its route.
                    mTransitArrayadapter = new TransitRoutesListAdapter(MultipleTransitRoutesActivity.this, routes, viewUtils);
                    listView.setAdapter(mTransitArrayadapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent intent = new Intent(MultipleTransitRoutesActivity.this, TransitRouteDetailActivity.class);
                            // The selected route is handed through
                            // Utils.getDeSeriallizedDataForTransitData, together with a Y flag and
                            // the source address, so the detail screen knows it came from this
                            // list.
                            intent.putExtra("TRANSIT_ROUTE_DETAIL",
                                    Utils.getDeSeriallizedDataForTransitData((PublicTransportModel.Routes) response.getRoutes().get(position)));
                            intent.putExtra("FROM_MULTIPLE_TRANSIT_ROUTES", "Y");
                            intent.putExtra("SOURCE_ADDRESS", mSourceLocationForTransitRoute);
                            startActivity(intent);
                            Utils.animateActivity(MultipleTransitRoutesActivity.this, "fadein");
                        }
                    });
                }
            }
        };

    }

    private Response.ErrorListener transitReqErrorListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // AndroidUtils turns the Volley error into the toast text; the screen closes
                // because it has nothing else to show.
                Utils.showToast(MultipleTransitRoutesActivity.this, AndroidUtils.errorExceptionHandling(error), Toast.LENGTH_SHORT);
                finish();
            }
        };
    }

    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        if (null != mToolbar) {
            setSupportActionBar(mToolbar);
            // The built-in title and up/home affordances are all switched off; the toolbar text is
            // shown in its own TextView instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            setTextInToolbar("Transit Options");
        }
    }

    private void setTextInToolbar(String text) {
        // Requires mToolbar to be set, which is why it is only called from inside the null check
        // in setToolbar.
        TextView nameTextView = (TextView) mToolbar.findViewById(R.id.place_name_tv);
        nameTextView.setText(text);
    }

}
