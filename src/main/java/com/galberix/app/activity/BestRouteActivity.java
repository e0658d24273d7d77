/*
 * Shows the best public and cab route between a source and a destination, and lets the user change
 * either end or switch to the current location. The source comes from launch extras or saved
 * state. A destination picked in SetDestinationActivity triggers a Volley GET whose success
 * listener fills the public and cab cards. Choosing a new source or a detected location resets the
 * destination and runs GeocoderAsyncTask, whose callback refreshes the address and city. A
 * counter, mRequestSeq, is shared between request start and the listener so stale answers are
 * dropped. Lifecycle events and the settings result are forwarded to the location detector so it
 * can start and stop updates.
 */
package com.galberix.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.Factory.LocationDetectorFactory;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.asynctask.GeocoderAsyncTask;
import com.galberix.app.interfaces.LocationDetectorInterface;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.PublicTransportModel;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.LocationDetectorNew;
import com.galberix.app.utils.TrackGalbeRix;
import com.galberix.app.utils.Utils;
import com.galberix.app.utils.ViewUtils;

import java.util.Map;

public class BestRouteActivity extends AppCompatActivity implements
        LocationDetectorNew.LocationDetectorNewCallback,
        GeocoderAsyncTask.GeocoderCallback {

    /**
     * Holds the launch extras, or the saved state on recreation; it is never modified after
     * onCreate, so it keeps only the first values of these keys.
     */
    private Bundle bundle = null;
    /**
     * Boxed doubles; they are set in onCreate before any listener or request reads them, so
     * unboxing does not meet null in the shown flow.
     */
    private Double lat, lon;
    private double destLat, destLon;
    private Toolbar mToolbar;
    /**
     * Only mDestCityName gets the empty-string initializer; the other strings in this declaration
     * start as null until assigned.
     */
    private String textInToobar, mTrackingType, mPlaceName, mCityName, mDestinationPlaceName, mDestCityName = "";
    private PublicTransportModel.Routes bestRoutePublic, bestRouteCab;
    private PlaceModel mSelectedDestinationPlace;
    private PlaceModel mSelectedSourcePlace;
    private LocationDetectorInterface locationDetectorNew;
    /**
     * Stays true until the first geocoder result is handled, so the notification-open tracking
     * call is sent at most once per instance.
     */
    private boolean geocoderProcessingDoneFirstTime = true;
    /**
     * Generation counter for route requests: each new fetch and each source change bump it, and a
     * success listener acts only if the value it captured still matches.
     */
    private int mRequestSeq = 0;
    private boolean isSelectedSourcePlaceFavourite, isSelectedDestinationPlaceFavourite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.best_route_layout);
        setupToolbar();
        setClickListeners();
        setFabClickListener();
        // Saved state takes priority so a recreated activity restores the same keys, because
        // onSaveInstanceState copies the whole original bundle back out.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        // A missing key yields 0, so a launch without coordinates starts at latitude and longitude
        // 0.0.
        lat = bundle.getDouble("LATITUDE", 0);
        lon = bundle.getDouble("LONGITTUDE", 0);
        mCityName = bundle.getString("SOURCE_CITY");
        mPlaceName = bundle.getString("SOURCE_ADDRESS");
        setSourceAddress();
        // Created last, after the views exist; every lifecycle override below forwards to this
        // object, so it must be non-null before onStart runs.
        locationDetectorNew = LocationDetectorFactory.getLocationDetector(
                BestRouteActivity.this, BestRouteActivity.this);
    }

    private void setClickListeners() {
        findViewById(R.id.vg_source_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSetSourceActivity();
            }
        });
        findViewById(R.id.vg_destination_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSetDestinationActivity();
            }
        });
        findViewById(R.id.more_routes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both address labels must hold text before the full public route list opens; an
                // empty label makes the tap do nothing.
                if (((TextView) findViewById(R.id.tv_source_address)).getText().length() > 0 && ((TextView) findViewById(R.id.tv_destination_address)).getText().length() > 0) {
                    startPublicRoutesActivity();
                }
            }
        });
        findViewById(R.id.more_cabs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((TextView) findViewById(R.id.tv_source_address)).getText().length() > 0 && ((TextView) findViewById(R.id.tv_destination_address)).getText().length() > 0) {
                    startCabRoutesActivity();
                }
            }
        });
        findViewById(R.id.nearby_public_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(BestRouteActivity.this, TransitRouteDetailActivity.class);
                Bundle bundle = new Bundle();
                // bestRoutePublic is assigned only when a response holds a "public" route, which
                // is also when this card becomes visible.
                bundle.putString("TRANSIT_ROUTE_DETAIL", Utils.getDeSeriallizedDataForTransitData(bestRoutePublic));
                bundle.putDouble("LATITUDE", lat);
                bundle.putDouble("LONGITTUDE", lon);
                bundle.putDouble("DEST_LATITUDE", destLat);
                bundle.putDouble("DEST_LONGITTUDE", destLon);
                bundle.putString("CITY", mCityName);
                bundle.putString("SOURCE_ADDRESS", mPlaceName);
                i.putExtras(bundle);
                startActivity(i);
                Utils.animateActivity(BestRouteActivity.this, "fadein");
                // The tracking type is fixed here and sent to the server together with the current
                // source coordinates and city.
                mTrackingType = "CLICK_TRACKING_OPENED_PUBLIC_BEST_ROUTE";
                TrackGalbeRix trackGalbeRix = new TrackGalbeRix(BestRouteActivity.this);
                trackGalbeRix.sendTrackingtoServer(mTrackingType, "OPENED PUBLIC ROUTE",  lat, lon, mCityName,
                        "Public", "0");
            }
        });
        findViewById(R.id.nearby_cab_option).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored access token chooses the in-app booking screen; without one the web
                // view opens. The tracking type is set first because openActivity reads it.
                if (AndroidUtils.getSharedPreference(BestRouteActivity.this, "ACCESS_TOKEN_VALUE") != null) {
                    mTrackingType = "CLICK_TRACKING_OPENED_OLA_DIALOG_BEST_ROUTE";
                    openActivity(BookingConfirmActivity.class);
                } else {
                    mTrackingType = "CLICK_TRACKING_OPENED_OLA_WEBVIEW_BEST_ROUTE";
                    openActivity(OyeWebViewActivity.class);
                }
            }
        });

    }

    public void fetchPublicTransportDataFromServer() {
        mDestCityName = Utils.getDestinationCityName(BestRouteActivity.this, destLat, destLon);
        // Incremented before transitReqSuccessListener() runs in the request constructor below, so
        // the listener captures this new value as its own sequence.
        mRequestSeq++;
        findViewById(R.id.best_route_progress).setVisibility(View.VISIBLE);

        // The URL carries the device id, both coordinate pairs, both city names and the app
        // version code.
        String url = Constants.getBestRouteOptions(Utils.getDeviceId(BestRouteActivity.this),
                lat, lon, destLat, destLon, mCityName, mDestCityName, Utils.getAppVersionCode(BestRouteActivity.this),
                getApplicationContext());
        // Both cards are hidden at the start of each request; only a successful response with
        // matching route types shows them again.
        findViewById(R.id.vg_card_view_public).setVisibility(View.GONE);
        findViewById(R.id.vg_card_view_cabs).setVisibility(View.GONE);
        final GsonRequest<PublicTransportModel> serverRequest = new GsonRequest<PublicTransportModel>(
                Request.Method.GET,
                url,
                PublicTransportModel.class,
                null,
                transitReqSuccessListener(),
                transitReqErrorListener());
        // 30 s initial timeout, up to 2 retries, with the timeout grown by the 2.0 backoff
        // multiplier on each retry, so 30 s becomes 90 s and then 270 s.
        serverRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                2,
                2.0F));
        // The request runs on the shared application queue; both listeners call back on the main
        // thread, so they can touch views directly.
        AppController.getInstance().addToRequestQueue(serverRequest);
    }

    private Response.ErrorListener transitReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No sequence check here, so any error, including one for an older request, hides
                // the progress bar and only logs the stack trace.
                findViewById(R.id.best_route_progress).setVisibility(View.GONE);
                error.printStackTrace();
            }
        };
    }

    private Response.Listener<PublicTransportModel> transitReqSuccessListener() {
        // Captured once when the listener is built. For example, if a fetch runs with seq 3 and
        // the user then changes the source (seq becomes 4), the late response for 3 is ignored.
        final int seq = mRequestSeq;
        return new Response.Listener<PublicTransportModel>() {
            @Override
            public void onResponse(PublicTransportModel response) {
                if (seq != mRequestSeq) {
                    return;
                }
                // The progress bar is hidden for every answer. A null response or status 0 does
                // nothing more, and cards stay hidden from the request start.
                findViewById(R.id.best_route_progress).setVisibility(View.GONE);
                if (response != null && response.getStatus() != 0) {
                    // A response with status other than 0 but no routes shows a toast and leaves
                    // both cards hidden.
                    if (response.getRoutes() == null || response.getRoutes().size() < 1) {
                        Utils.showToast(BestRouteActivity.this,
                                "No options available for chosen destination. Please change your intended route.", Toast.LENGTH_LONG);
                        return;
                    }
                    // Only status 1 fills the cards; any other non-zero status ends here with
                    // cards hidden and no message.
                    if (response.getStatus() == 1) {
                        setTokens(response);
                        for (int i = 0; i < response.getRoutes().size(); i++) {
                            // Route type matching ignores case; types other than "public" and
                            // "private" are skipped, and a later route of the same type replaces
                            // the earlier one in the card.
                            if (response.getRoutes().get(i).getRouteType().equalsIgnoreCase("public")) {
                                findViewById(R.id.vg_card_view_public).setVisibility(View.VISIBLE);
                                bestRoutePublic = response.getRoutes().get(i);
                                setTransitCardData();
                                ViewUtils viewUtils = new ViewUtils();
                                viewUtils.addTransitImages(BestRouteActivity.this, bestRoutePublic.getTransitStep().size(), bestRoutePublic.getTransitStep(), (ViewGroup) findViewById(R.id.transit_image_layout));
                            } else if (response.getRoutes().get(i).getRouteType().equalsIgnoreCase("private")) {
                                findViewById(R.id.vg_card_view_cabs).setVisibility(View.VISIBLE);
                                bestRouteCab = response.getRoutes().get(i);
                                setCabCardData();
                            }
                        }
                    }
                }
            }
        };
    }

    private void setTokens(PublicTransportModel response) {
        // Tokens are stored only when the response carries a token object; each stored value is
        // the received string minus its third character, so each must be at least three characters
        // long.
        if(response.getToken() != null) {
            String tokenUber = response.getToken().getIdFirst();
            String tokenOla = response.getToken().getIdSecond();
            String tokenJugnoo = response.getToken().getIdThird();
            // Each token has a padding character at index 2 that is stripped out
            String ola = tokenOla.substring(0, 2) + tokenOla.substring(3);
            String uber = tokenUber.substring(0, 2) + tokenUber.substring(3);
            String jugnoo = tokenJugnoo.substring(0, 2) + tokenJugnoo.substring(3);
            AndroidUtils.setSharedPreference(BestRouteActivity.this, "UBER_TOKEN", uber);
            AndroidUtils.setSharedPreference(BestRouteActivity.this, "OLA_TOKEN", ola);
            AndroidUtils.setSharedPreference(BestRouteActivity.this, "JUGNOO_TOKEN", jugnoo);
        }
    }

    /**
     * Builds the cab booking extras from bestRouteCab, so it is only reachable after a "private"
     * route has filled the cab card.
     */
    private void openActivity(Class toActivity) {
        Intent i = new Intent(BestRouteActivity.this, toActivity);
        Bundle bundle = new Bundle();
        bundle.putDouble("LATITUDE", lat);
        bundle.putDouble("LONGITTUDE", lon);
        bundle.putDouble("DEST_LATITUDE", destLat);
        bundle.putDouble("DEST_LONGITTUDE", destLon);
        bundle.putString("pickup_mode", "NOW");
        bundle.putString("SOURCE_ADDRESS", mPlaceName);
        // Surge, cab type, display name, ETA and currency come straight from the chosen cab route
        // for the next screen to show and book.
        bundle.putString("SURGE_BOOKING_FACTOR", bestRouteCab.getSurge());
        bundle.putString("cab_type", bestRouteCab.getDisplayName());
        bundle.putString("CAB_TYPE_DISPLAY", bestRouteCab.getUserDisplayName());
        bundle.putString("cab_eta", bestRouteCab.getEstimateTime());
        bundle.putString("DESTINATION_ADDRESS", mDestinationPlaceName);
        bundle.putString("CURRENCY", bestRouteCab.getCurrency());
        // The user-facing name picks extra keys: "Auto" adds a marker extra, "Share" adds seat
        // data and promotional text; other names add neither.
        if (bestRouteCab.getUserDisplayName().equalsIgnoreCase("Auto")) {
            bundle.putString("OLA_AUTO", "OLA_AUTO");
        } else if (bestRouteCab.getUserDisplayName().equalsIgnoreCase("Share")) {
            bundle.putSerializable("OLA_SHARE_SEATS", bestRouteCab.getSeats());
            bundle.putString("OLA_SHARE_PROMOTIONAL_TEXT", bestRouteCab.getOlaSharePromotionalText());
        }
        // Coupon description is passed only when the coupon flag is exactly "Y"; a null flag is
        // checked first so equals is never called on null.
        if(bestRouteCab.getCouponAvailable() != null && bestRouteCab.getCouponAvailable().equals("Y")){
            bundle.putSerializable("COUPON_DESC", bestRouteCab.getCouponDesc());
        }
        i.putExtras(bundle);
        startActivity(i);
        Utils.animateActivity(this, "fadein");
        TrackGalbeRix trackGalbeRix = new TrackGalbeRix(BestRouteActivity.this);
        // Sends the tracking type chosen by the caller along with the cab service package, display
        // name and surge.
        trackGalbeRix.sendTrackingtoServer(mTrackingType, bestRouteCab.getCabServicePackage(), lat, lon, mCityName,
                bestRouteCab.getDisplayName(), bestRouteCab.getSurge());
    }

    public void setTransitCardData() {
        TextView tvTripInfoFirst = (TextView) findViewById(R.id.trip_info_text_first);
        TextView tvTripInfoSecond = (TextView) findViewById(R.id.trip_info_text_second);
        TextView tvTripWalkInfo = (TextView) findViewById(R.id.walk_info_text);
        tvTripInfoFirst.setText("Public Route" + " (" + bestRoutePublic.getDistance() + ")");
        tvTripInfoSecond.setText(bestRoutePublic.getDuration() + " Journey");
        tvTripWalkInfo.setText(bestRoutePublic.getWalkTimeInfo());
    }

    public void setCabCardData() {
        TextView text_view_cab_info_first = (TextView) findViewById(R.id.cab_info_text_first);
        TextView tvCabServiceName = (TextView) findViewById(R.id.cab_service_name);
        TextView tvCabJourneyTime = (TextView) findViewById(R.id.cab_total_time);
        TextView tvCabEtaText = (TextView) findViewById(R.id.cab_eta);
        TextView tvCabFare = (TextView) findViewById(R.id.cab_fare);
        text_view_cab_info_first.setText("Cab Option" + " (" + bestRouteCab.getDistance() + ")");
        tvCabServiceName.setText(bestRouteCab.getUserDisplayName());
        tvCabJourneyTime.setText(bestRouteCab.getDuration() + " journey");
        tvCabEtaText.setText(bestRouteCab.getEstimateTime() + " mins away");
        // The fare strings "-1" and "100000" both show "Rate N/A"; any other value, for example
        // "245", shows "Rs 245 approx.".
        if (!bestRouteCab.getFare().equals("-1") && !bestRouteCab.getFare().equals("100000")) {
            tvCabFare.setText("Rs " + bestRouteCab.getFare() + " approx.");
        } else {
            tvCabFare.setText("Rate N/A");
        }
    }

    private void setDestinationName() {
        ((TextView) findViewById(R.id.tv_destination_address)).setText(mDestinationPlaceName);
    }

    private void startSetDestinationActivity() {
        Intent i = new Intent(this, SetDestinationActivity.class);
        i.putExtra("LATITUDE", lat);
        i.putExtra("LONGITTUDE", lon);
        // Request code 1 routes the picked destination back to onActivityResult, which then starts
        // the route fetch.
        startActivityForResult(i, 1);
        Utils.animateActivity(this, "fadein");

    }

    private void startSetSourceActivity() {
        Intent i = new Intent(this, SetSourceActivityMaps.class);
        i.putExtra("LATITUDE", lat);
        i.putExtra("LONGITTUDE", lon);
        // Passes the name of the last picked source place when there is one, else the current
        // address text from extras or geocoding.
        i.putExtra("KEY_HOME_SCREEN_SOURCE",
                mSelectedSourcePlace == null ? mPlaceName : mSelectedSourcePlace.getPlaceNameUpper());
        // Request code 2 marks a source pick in onActivityResult.
        startActivityForResult(i, 2);
        Utils.animateActivity(this, "fadein");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow closes this screen with the same fade animation used when opening
        // others.
        if (id == android.R.id.home) {
            finish();
            Utils.animateActivity(BestRouteActivity.this, "fadein");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startPublicRoutesActivity() {
        Intent i = new Intent(BestRouteActivity.this, MultipleTransitRoutesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("LATITUDE", lat);
        bundle.putDouble("LONGITTUDE", lon);
        bundle.putDouble("DEST_LATITUDE", destLat);
        bundle.putDouble("DEST_LONGITTUDE", destLon);
        bundle.putString("CITY", mCityName);
        bundle.putString("SOURCE_ADDRESS", mPlaceName);
        i.putExtras(bundle);
        startActivity(i);
    }

    private void startCabRoutesActivity() {
        Intent i = new Intent(BestRouteActivity.this, TaxiOnListViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("LATITUDE", lat);
        bundle.putDouble("LONGITTUDE", lon);
        bundle.putDouble("DEST_LATITUDE", destLat);
        bundle.putDouble("DEST_LONGITTUDE", destLon);
        bundle.putString("DESTINATION_ADDRESS", mDestinationPlaceName);
        bundle.putString("SOURCE_CITY", mCityName);
        bundle.putString("SOURCE_ADDRESS", mPlaceName);
        i.putExtras(bundle);
        startActivity(i);
    }

    private void setSourceAddress() {
        ((TextView) findViewById(R.id.tv_source_address)).setText(mPlaceName);
        AndroidUtils.setSharedPreference(BestRouteActivity.this, "SOURCE_ADDRESS", mPlaceName);
    }

    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            setTextInToobar("Best Routes");
        }
    }

    private void setTextInToobar(String text) {
        TextView textView = (TextView) mToolbar.findViewById(R.id.place_name_tv);
        textView.setText(text);
    }

    private void setFabClickListener() {
        FloatingActionButton fabButton = (FloatingActionButton) findViewById(R.id.fab);
        fabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((TextView) findViewById(R.id.tv_source_address)).setHint(getResources().getString(R.string.location_detector_timeout_source_hint));
                // Only starts updates; the result arrives later through onLocationDetected or
                // onLocationDetectorTimeout.
                getCurrentLocationAndUpdateResults();
            }
        });
    }

    private void getCurrentLocationAndUpdateResults() {
        locationDetectorNew.startUpdatesHandler();
    }

    /**
     * Retain bundle fields
     **/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the original extras into the saved state, so lat, lon, source name and city
        // restore to their launch values rather than later changes.
        outState.putAll(bundle);
    }

    /**
     * Called from LocationDetectorNew callback when location is detected.
     */
    @Override
    public void onLocationDetected(final Location loc) {
        // Updates stop as soon as one fix arrives, so a single FAB tap yields at most one handled
        // location.
        locationDetectorNew.stopUpdatesHandler();
        // The callback may come from a non-UI thread, so view changes are posted to the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleLocation(loc);
            }
        });
    }

    private void handleLocation(Location loc) {
        // Switching the source to the device location hides old results and clears the
        // destination, so a new destination must be picked before routes load again.
        findViewById(R.id.vg_card_view_public).setVisibility(View.GONE);
        findViewById(R.id.vg_card_view_cabs).setVisibility(View.GONE);
        lat = loc.getLatitude();
        lon = loc.getLongitude();
        mDestinationPlaceName = "";
        setDestinationName();
        // Clearing the picked place lets onGeocoderProcessingComplete replace mPlaceName with the
        // geocoded address.
        mSelectedSourcePlace = null;
        // Perform geocoding to get the address
        new GeocoderAsyncTask(BestRouteActivity.this, BestRouteActivity.this)
                .execute(new double[][]{{lat, lon}});
    }

    /**
     * Called when user refuses to change location settings in system settings.
     */
    @Override
    public void onUserRefusalToChangeLocationSettings(final String locationDetectorType) {
        // Updates stop first so the detector does not keep asking after the user declined.
        locationDetectorNew.stopUpdatesHandler();

        // For this detector type only a toast is shown; if the screen was opened from a
        // notification it is finished as well, and the toast still runs after finish().
        if (locationDetectorType.equals("LOCATION_DETECTOR_TYPE_NEW")) {
            if (bundle.getString("INTENT_KEY_SOURCE") != null
                    && bundle.getString("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                finish();
            }
            Utils.showToast(BestRouteActivity.this, getResources().getString(R.string.gps_or_location_not_found_message), Toast.LENGTH_SHORT);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(BestRouteActivity.this);
                    builder.setTitle(R.string.location_not_found_title);
                    builder.setMessage(R.string.location_not_found_message);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request code 9999 returns the settings result to onActivityResult,
                            // which hands it to the location detector.
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 9999);
                            builder.create().dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (bundle.getString("INTENT_KEY_SOURCE") != null
                                    && bundle.getString("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                                finish();
                            }
                            Utils.showToast(BestRouteActivity.this, getResources().getString(R.string.gps_or_location_not_found_message), Toast.LENGTH_SHORT);
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    // Not cancelable, so the user must pick Yes or No and one of the two handlers
                    // always runs.
                    dialog.setCancelable(false);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Called when location detection times out.
     */
    @Override
    public void onLocationDetectorTimeout() {
        // Shows a toast and sets the source hint, leaving the current source text and results as
        // they are.
        Utils.showToast(BestRouteActivity.this, getResources().getString(R.string.location_detector_timeout), Toast.LENGTH_LONG);
        ((TextView) findViewById(R.id.tv_source_address)).setHint(getResources().getString(R.string.location_detector_timeout_source_hint));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each lifecycle step is forwarded in the same order as the activity's own, so the
        // detector can connect and release its resources in step.
        locationDetectorNew.onActivityStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        locationDetectorNew.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationDetectorNew.onActivityPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationDetectorNew.onActivityStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The picked place is read from the "placeObject" extra, then its coordinates and
                // upper-case name become the destination before fetching routes.
                mSelectedDestinationPlace = data.getParcelableExtra("placeObject");

                destLat = mSelectedDestinationPlace.getLatitude();
                destLon = mSelectedDestinationPlace.getLongitude();
                mDestinationPlaceName = mSelectedDestinationPlace.getPlaceNameUpper();
                setDestinationName();
                fetchPublicTransportDataFromServer();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                mSelectedSourcePlace = data.getParcelableExtra("placeObject");

                // A new source invalidates the old destination and its results.
                mDestinationPlaceName = "";
                // Bumping the sequence makes any request still in flight ignored when it returns,
                // and the progress bar is hidden because no new request starts here.
                mRequestSeq++;
                findViewById(R.id.best_route_progress).setVisibility(View.GONE);
                findViewById(R.id.vg_card_view_public).setVisibility(View.GONE);
                findViewById(R.id.vg_card_view_cabs).setVisibility(View.GONE);
                setDestinationName();
                lat = mSelectedSourcePlace.getLatitude();
                lon = mSelectedSourcePlace.getLongitude();
                mPlaceName = mSelectedSourcePlace.getPlaceNameUpper();
                setSourceAddress();
                // Geocoding here mainly refreshes the city; the picked name is kept because
                // mSelectedSourcePlace is now non-null.
                new GeocoderAsyncTask(BestRouteActivity.this, BestRouteActivity.this)
                        .execute(new double[][]{{lat, lon}});
            }
        } else if (requestCode == 9999) {
            // Any other request code is ignored.
            locationDetectorNew.onActivityResult(resultCode, data);
        }
    }

    @Override
    public void onGeocoderProcessingComplete(Map<String, String> geocoderMap) {
        // The geocoded address is used only when no source place was picked, so a chosen name is
        // not overwritten.
        if (mSelectedSourcePlace == null)
            mPlaceName = geocoderMap.get("MAP_KEY_ADDRESS");
        // The city always comes from geocoding and is later sent with route requests and tracking.
        mCityName = geocoderMap.get("MAP_KEY_CITY");
        setSourceAddress();

        // Tracks an app open from a notification only on the first geocoder result and only when
        // the launch extras mark that source.
        if (geocoderProcessingDoneFirstTime
                && bundle.containsKey("INTENT_KEY_SOURCE")
                && bundle.getCharSequence("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
            TrackGalbeRix trackGalbeRix = new TrackGalbeRix(this);
            trackGalbeRix.sendOpenAppFromNotificationTrackingToServer("OPENED_APP",
                    "SOURCE_NOTIFICATION", lat, lon, mCityName, bundle.getString("MSG_ID"), bundle.getString("NOTIFICATION_KEY"));
        }

        // Cleared after any first result, so later geocoder callbacks never send this tracking
        // again.
        geocoderProcessingDoneFirstTime = false;
    }
}
