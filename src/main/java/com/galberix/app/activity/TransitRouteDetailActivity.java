/*
 * Shows the step-by-step description of one public transport route. The route comes as a
 * serialized string under "TRANSIT_ROUTE_DETAIL" in the intent extras or the saved state. onCreate
 * sets up the toolbar and picks the bundle; then initiallizeAndSetTransitData decodes the route
 * and setTransitData inflates one row per step followed by a destination row. The same bundle is
 * saved in onSaveInstanceState so that recreation rebuilds the same screen. getMoreTransitRoutes
 * passes it on, with the source name, to MultipleTransitRoutesActivity.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galberix.app.R;
import com.galberix.app.model.PublicTransportModel;
import com.galberix.app.model.TransitSteps;
import com.galberix.app.utils.Utils;
import com.galberix.app.utils.ViewUtils;

public class TransitRouteDetailActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private Bundle bundle = null;
    /**
     * Label for the first step's heading; it is replaced by the SOURCE_ADDRESS extra when that is
     * present.
     */
    private String mSourcePlaceName = "My Location";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transit_route_detail);

        setToolbar();

        // On recreation, the saved state holds the original extras because onSaveInstanceState
        // copies them in.
        if (savedInstanceState != null) {
            // Restore the saved state
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }

        initiallizeAndSetTransitData();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Copies the activity's bundle into the outgoing state so that TRANSIT_ROUTE_DETAIL and
        // the source address survive recreation.
        bundle.putAll(this.bundle);
    }

    private void initiallizeAndSetTransitData() {
        // If the route string cannot be decoded to a non-null route, no step rows or destination
        // row are added.
        PublicTransportModel.Routes routes = Utils.getSeriallizedDataForTransitData((bundle.getString("TRANSIT_ROUTE_DETAIL")));
        if (routes != null) {
            if (bundle.getString("SOURCE_ADDRESS") != null) {
                mSourcePlaceName = bundle.getString("SOURCE_ADDRESS");
            }
            // Any non-null FROM_MULTIPLE_TRANSIT_ROUTES value hides the more-routes button;
            // without that key the button is shown.
            if (bundle.getString("FROM_MULTIPLE_TRANSIT_ROUTES") != null) {
                findViewById(R.id.more_transit_routes).setVisibility(View.GONE);
            } else {
                findViewById(R.id.more_transit_routes).setVisibility(View.VISIBLE);
            }
            setTransitData(routes);
        }
    }

    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        if (null != mToolbar) {
            // Sets the Toolbar to act as the ActionBar for this Activity window.
            // Make sure the toolbar exists in the activity and is not null
            setSupportActionBar(mToolbar);
            // Remove default title text
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // Hide app icon from side of the Toolbar
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            // Set the toolbar title
            setTextInToolbar("Route Detail");
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            Utils.animateActivity(TransitRouteDetailActivity.this, "fadein");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setTextInToolbar(String text) {
        TextView placeNameTv = (TextView) mToolbar.findViewById(R.id.place_name_tv);
        placeNameTv.setText(text);
    }

    /**
     * Sets a summary line, then inflates a row for each step. A row has the step's text with a
     * mode icon, a heading saying where the step starts and, for non-walking steps after the
     * first, a departure subheading. For steps WALKING, BUS, WALKING, the headings are "Start from
     * My Location", then the bus's departure stop with "time - Depart for" its arrival stop, then
     * "Arrive at" the bus's arrival stop.
     */
    public void setTransitData(PublicTransportModel.Routes routes) {
        ViewGroup parent = (ViewGroup) findViewById(R.id.route_descriptive_detail);
        TextView textView = (TextView) findViewById(R.id.route_initial_detail);
        textView.setText(routes.getDepartureTime() + " Departure, " + routes.getDuration() + " journey.");
        if (routes.getTransitStep() != null) {

            int transitStepNumber = routes.getTransitStep().size();
            for (int i = 0; i < transitStepNumber; i++) {

                View layout = getLayoutInflater().inflate(R.layout.transit_route_graphic_detail, null);
                TextView transit_time_text = (TextView) layout.findViewById(R.id.transit_time_text);
                TextView transit_change_detail_text_heading = (TextView) layout.findViewById(R.id.transit_change_detail_text_heading);
                TextView transit_change_detail_text_subheading = (TextView) layout.findViewById(R.id.transit_change_detail_text_subheading);

                TransitSteps transitSteps = (TransitSteps) routes.getTransitStep().get(i);

                // Walking steps get plain text; every other mode gets HTML with the bold line name
                // and the stop count on a second line.
                if (transitSteps.getTransitMode().equals("WALKING")) {
                    transit_time_text.setText(transitSteps.getInstructions() + " (" + transitSteps.getDistance() + " - " + transitSteps.getDuration() + ")");
                } else {
                    String shortName = "";
                    // Without a short name the bold tag stays empty, so only the instructions show
                    // on the first line.
                    if (transitSteps.getShortName() != null) {
                        shortName = transitSteps.getShortName() + " - ";
                    }
                    transit_time_text.setText(Html.fromHtml(
                            "<b>" + shortName + "</b>" +
                                    transitSteps.getInstructions() + " (" + transitSteps.getDistance() + " - " + transitSteps.getDuration() + ") " +
                                    "<br>" +
                                    transitSteps.getStops() + " Stop(s)"));

                }

                if (i == 0) {
                    transit_change_detail_text_heading.setText("Start from " + mSourcePlaceName);
                    transit_change_detail_text_subheading.setVisibility(View.GONE);
                } else {
                    transit_change_detail_text_subheading.setVisibility(View.VISIBLE);
                    if (transitSteps.getTransitMode().equals("WALKING")) {
                        // A walking step after the first starts where the previous step ended, so
                        // the previous step's arrival stop is used.
                        transit_change_detail_text_heading.setText("Arrive at " + ((TransitSteps) routes.getTransitStep().get(i - 1)).getArrivalStop());
                        transit_change_detail_text_subheading.setVisibility(View.GONE);
                    } else {
                        transit_change_detail_text_heading.setText(transitSteps.getDepartureStop());
                        transit_change_detail_text_subheading.setText(transitSteps.getDepartureTime() + " - Depart for " + transitSteps.getArrivalStop());
                        transit_change_detail_text_subheading.setVisibility(View.VISIBLE);
                    }
                }

                Resources res = getResources();

                // The icon is looked up by transit mode, so every mode that can occur must be a
                // key of ViewUtils.imageMap.
                Drawable drawable = res.getDrawable(ViewUtils.imageMap.get(transitSteps.getTransitMode()));
                transit_time_text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

                // Row ids are the step indexes 0 to n-1.
                layout.setId(i);
                parent.addView(layout);
            }
        }

        // The destination row is added even when the route has no step list.
        addDestinationView(parent);
    }

    private void addDestinationView(ViewGroup parent) {
        View layout = getLayoutInflater().inflate(R.layout.destination_view, null);
        parent.addView(layout);
    }

    /**
     * Takes a View so it can act as a click handler. Putting the same keys back into the bundle
     * turns a missing latitude or longitude into an explicit 0.0, because getDouble returns 0.0
     * for absent keys. SOURCE_ADDRESS is overwritten with the current source name.
     */
    public void getMoreTransitRoutes(View v) {
        Intent intent = new Intent(this, MultipleTransitRoutesActivity.class);
        bundle.putDouble("LATITUDE", bundle.getDouble("LATITUDE"));
        bundle.putDouble("LONGITTUDE", bundle.getDouble("LONGITTUDE"));
        bundle.putDouble("DEST_LATITUDE", bundle.getDouble("DEST_LATITUDE"));
        bundle.putDouble("DEST_LONGITTUDE", bundle.getDouble("DEST_LONGITTUDE"));
        bundle.putString("CITY", bundle.getString("CITY"));
        bundle.putString("SOURCE_ADDRESS", mSourcePlaceName);

        intent.putExtras(bundle);
        startActivity(intent);
    }


}
