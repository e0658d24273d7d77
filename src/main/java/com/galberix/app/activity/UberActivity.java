package com.galberix.app.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galberix.app.Factory.LocationDetectorFactory;
import com.galberix.app.R;
import com.galberix.app.adapter.CabProvidersListAdapter;
import com.galberix.app.application.AppController;
import com.galberix.app.interfaces.LocationDetectorInterface;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.TaxiListResponse;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.LocationDetectorNew;
import com.galberix.app.utils.TrackGalbeRix;
import com.galberix.app.utils.Utils;
import com.uber.sdk.android.rides.auth.AccessTokenManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UberActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        LocationDetectorNew.LocationDetectorNewCallback, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Built on the first successful response by setTaxiListAdapter and reused afterwards, so the
     * footer and item listener are attached only once.
     */
    private CabProvidersListAdapter adapter;

    private LocationDetectorInterface locationDetector;
    private ListView taxiListView;

    /**
     * Current pickup coordinates. A value of 0.0 is treated throughout as "no location yet", which
     * starts detection instead of a fetch.
     */
    private double lat = 0.0;
    private double lon = 0.0;

    private Toolbar mToolbar;

    private String mPlaceName;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Last response that carried a non-null data list. Its booking flag and message drive the
     * intro dialog and the tap handling in onItemClick.
     */
    private TaxiListResponse mData = new TaxiListResponse();
    /**
     * Sort order sent with each request. Every new pickup, new drop or location reset puts it back
     * to "0".
     */
    private String mSortBy = "0";
    /**
     * Rows shown in the list, indexed by list position in onItemClick. Each successful response
     * with data replaces this field with the server's list.
     */
    private ArrayList<TaxiListResponse.CabsData> mCabDataList = new ArrayList<TaxiListResponse.CabsData>();

    private String mCityName;

    // drop place variables
    public static String PLACE_TYPE_DESTINATION = "PLACE_TYPE_DESTINATION";
    public static String PLACE_TYPE_SOURCE = "PLACE_TYPE_SOURCE";
    /**
     * Places returned by the pickers. The pickup pick is kept so the source picker can be
     * prefilled with its getPlaceNameUpper value.
     */
    private PlaceModel mSelectedDestinationPlace, mSelectedSourcePlace;
    /**
     * Drop coordinates. They are only sent to the server or to other screens while
     * mDestinationPlaceName is non-empty.
     */
    private double destLat = 0.0, destLon = 0.0;
    /**
     * Empty means no drop point. This one check selects the request URL, the view path after a
     * response and whether onItemClick may open the deep link.
     */
    private String mDestinationPlaceName = "";
    //sourcelatlon
    private double srcLat=0.0,srcLon=0.0;
    /**
     * Extras or saved state the screen started with. onSaveInstanceState writes this same bundle
     * back, so coordinates picked or detected later are not saved into it.
     */
    private Bundle mBundle = null;

    private boolean isSelectedSourcePlaceFavourite, isSelectedDestinationPlaceFavourite;
    /**
     * Stays true until the first fix is handled, so the notification-open event is reported at
     * most once per activity instance.
     */
    private boolean locationDetectedFirstTime = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.uber_main_view);

        setupToolbar();
        setClickListeners();

        setFabClickListener();
        // Saved state takes precedence over the launch intent. The reads below use mBundle without
        // a null check, so one of the two must exist.
        if (savedInstanceState != null) {
            mBundle = savedInstanceState;
        } else {
            mBundle = getIntent().getExtras();
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);

        mSwipeRefreshLayout.setOnRefreshListener(this);


        // Keys are spelled as the other screens write them, including LONGITTUDE. A missing
        // coordinate reads as 0.
        lat = mBundle.getDouble("LATITUDE", 0);
        lon = mBundle.getDouble("LONGITTUDE", 0);
        mCityName = mBundle.getString("SOURCE_CITY");
        mPlaceName = mBundle.getString("SOURCE_ADDRESS");

        // Runs before any fetch, so the label shows the passed name at once, or a geocoded address
        // when coordinates arrived without a name.
        setSourceAddress();

        locationDetector =  LocationDetectorFactory.getLocationDetector(this,this);
        // Either coordinate at zero counts as no usable pickup. In that case detection starts, and
        // the fetch happens later in handleLocation.
        if (lat == 0 || lon == 0) {
            locationDetector.startUpdatesHandler();
        } else {
            if (lat != 0) {

                // A drop point passed in the extras is applied before the first fetch, so that
                // request already uses the destination URL.
                if (mBundle.containsKey("DESTINATION_ADDRESS")) {
                    mDestinationPlaceName = mBundle.getString("DESTINATION_ADDRESS");
                    destLat = mBundle.getDouble("DEST_LATITUDE");
                    destLon = mBundle.getDouble("DEST_LONGITTUDE");
                    setDestinationName();
                }

                fetchCabDataFromServer();

            } else {
                Utils.showToast(this, "Server Error. Please Try Again after some time",
                        Toast.LENGTH_SHORT);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_ola, menu);
        return true;
    }

    /**
     * Resets to the device's live location. It clears the picked pickup and drop, then restarts
     * detection; the fetch runs from handleLocation once a fix arrives.
     */
    private void getCurrentLocationAndUpdateResults() {

        // The progress view appears 400 ms later, posted on a Handler bound to the calling
        // thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.taxiProgress).setVisibility(View.VISIBLE);
            }
        }, 400);

        mSortBy = "0";

        // Zeroing the remembered pick stops performRefreshSwipe from restoring the previously
        // chosen pickup.
        srcLat=0;
        srcLon=0;

        mDestinationPlaceName = "";
        setDestinationName();
        // A null name makes the next setSourceAddress call geocode the newly detected coordinates
        // instead of reusing the old label.
        mPlaceName = null;

        if(locationDetector!=null) {
            locationDetector.startUpdatesHandler();
        }

    }

    private void setClickListeners() {

        // The pickup card opens the source picker (request code 2) and the drop card opens the
        // destination picker (request code 1). Both results return through onActivityResult.
        findViewById(R.id.vg_source_place).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSetSourceActivity();
            }
        });


        findViewById(R.id.vg_card_view_destination).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSetDestinationActivity();
            }
        });
        findViewById(R.id.cab_results_refresh).setOnClickListener(this);
    }


    /**
     * Passes the current pickup coordinates to the drop picker. The chosen place comes back in
     * onActivityResult under request code 1.
     */
    public void startSetDestinationActivity() {

        Intent i = new Intent(UberActivity.this, SetDestinationActivity.class);
        i.putExtra("LATITUDE", lat);
        i.putExtra("LONGITTUDE", lon);


        startActivityForResult(i, 1);
        Utils.animateActivity(this, "fadein");
    }

    public void startSetSourceActivity() {
        Intent i = new Intent(UberActivity.this, SetSourceActivityMaps.class);
        i.putExtra("LATITUDE", lat);
        i.putExtra("LONGITTUDE", lon);
        // Prefills the picker with the last picked place's name when there is one. Otherwise it
        // uses the current pickup name, which can be null right after a location reset.
        i.putExtra("KEY_HOME_SCREEN_SOURCE",
                mSelectedSourcePlace == null ? mPlaceName : mSelectedSourcePlace
                        .getPlaceNameUpper());

        startActivityForResult(i, 2);
        Utils.animateActivity(this, "fadein");

    }

    /**
     * Builds the URL from the pickup, city, sort order, device id and app version, adding drop
     * coordinates only when a drop name is set. It then queues a GET that GsonRequest parses into
     * TaxiListResponse. Volley delivers the result to the two listeners on the main thread.
     */
    private void fetchCabDataFromServer() {
        String url;
        if(mDestinationPlaceName.isEmpty()) {
            url = Constants.getUberDataURL(getApplicationContext(),
                    Utils.getDeviceId(this), lat, lon, mCityName, mSortBy, Utils.getAppVersionCode(this));
        }
        else{
            url = Constants.getUberDataURLwithDestination(getApplicationContext(), Utils.getDeviceId(this),lat, lon, destLat,destLon, mCityName, mSortBy, Utils.getAppVersionCode(this));
        }

        Class<TaxiListResponse> taxiListClass = TaxiListResponse.class;
        // An empty header map is passed, so no extra headers are added to the request.
        Map<String, String> headerParams = new HashMap<String, String>();
        GsonRequest<TaxiListResponse> jsObjRequest = new GsonRequest<TaxiListResponse>(
                Request.Method.GET, url, taxiListClass, headerParams,
                taxiReqSuccessListener(), taxiReqErrorListener());
        // Volley grows each timeout by itself times the multiplier, so up to three attempts run
        // with 30 s, 90 s and 270 s timeouts before the error listener fires.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
                2,
                2.0f));
        AppController.getInstance().addToRequestQueue(jsObjRequest);
    }

    private Response.Listener<TaxiListResponse> taxiReqSuccessListener() {
        return new Response.Listener<TaxiListResponse>() {
            @Override
            public void onResponse(TaxiListResponse response) {


                // Stops the pull-to-refresh spinner on every response, whether or not it
                // succeeded.
                if (mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);

                // Status 1 means success. Any other status shows the server's status message
                // instead of the list, and a null response shows the generic server error.
                if (response != null && response.getStatus() == 1) {

                    // Order matters: the list, mData and the stored token must be updated before
                    // the views are rebuilt from them.
                    getCabDataList(response);
                    setTokens(response);
                    // With a drop point set, the lighter path is used. It skips refreshing the
                    // pickup label and the one-time intro dialog.
                    if (!mDestinationPlaceName.isEmpty()) {
                        setFragmentDatawithDestination();
                    } else {
                        setFragmentData();
                    }
                } else {
                    zeroResultsHandling(response != null ? response.getStatusMessage()
                            : "Server Error. Please Try Again after some time");
                }
            }
        };
    }

    private void getCabDataList(TaxiListResponse responseData) {

        // A response without data leaves the previous list and mData in place, so the adapter is
        // refreshed with the old rows.
        if (responseData.getData() != null) {

            this.mData = responseData;

            // Clearing empties the old list object, which the adapter may still hold, before the
            // field is pointed at the response's list.
            mCabDataList.clear();

            mCabDataList = responseData.getData();

        }

    }

    private Response.ErrorListener taxiReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                if (mSwipeRefreshLayout.isRefreshing())
                    mSwipeRefreshLayout.setRefreshing(false);

                // Turns the Volley error type into a user message; the mapping is in
                // errorExceptionHandling.
                String message = errorExceptionHandling(error);
                errorResultsHandling(message);

            }
        };
    }

    /**
     * Chooses the pickup label: the known place name, otherwise a geocoded address that is cached
     * into mPlaceName, otherwise "Current Location" when geocoding throws. The chosen text is also
     * stored in shared preferences under SOURCE_ADDRESS.
     */
    private void setSourceAddress() {
        String address = "";
        // This unbraced if covers only the nested if/else. The setText and the preference write
        // below run even when lat is 0, and then store an empty label.
        if(lat!=0)
            if (mPlaceName != null)
                address = mPlaceName;
            else {

                // getAddress geocodes on the calling thread. Any exception falls back to the fixed
                // label, including an empty result list or an I/O failure.
                try {

                    address = getAddress();
                } catch (Exception e) {
                    address = "Current Location";
                    e.printStackTrace();
                }

                // Caching the result means later calls reuse it until mPlaceName is set back to
                // null.
                mPlaceName = address;
            }

        ((TextView) findViewById(R.id.tv_source_address)).setText(address);

        AndroidUtils.setSharedPreference(this, "SOURCE_ADDRESS",
                address);
    }


    private void setFragmentData() {

        setSourceAddress();

        hideView(R.id.taxiProgress, "gone");
        hideView(R.id.noResponseMessage, "gone");

            showView(R.id.taxiList);
        showView(R.id.fab);

        // The intro dialog appears only when the server allows in-app booking and the preference
        // is unset. setSlidingDialog writes that preference, so the dialog shows once until the
        // preference is cleared.
        if (mData.getUberBookingAllowed() == 1
                && AndroidUtils.getSharedPreference(this,"SHOW_SLIDING_DIALOG_UBER") == null) {

                // The dialog is posted 800 ms after the list becomes visible.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setSlidingDialog();
                    }
                }, 800);
            }


        setTaxiListAdapter();

    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the refresh view is routed through this listener; the other views use their own
            // anonymous listeners.
            case R.id.cab_results_refresh:
                performRefreshSwipe();
                break;
        }
    }

    /**
     * The first call creates the adapter, adds a footer and attaches the item listener. Later
     * calls hand the current list to the existing adapter and notify it.
     */
    private void setTaxiListAdapter() {

        if (adapter != null) {
            adapter.setCabDataList(mCabDataList);
            adapter.notifyDataSetChanged();
        } else {
            adapter = new CabProvidersListAdapter(UberActivity.this,  mCabDataList);
            taxiListView = (ListView) findViewById(R.id.taxiList);

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View footerview = layoutInflater.inflate(R.layout.footer_layout, null, false);
            // The footer is added before setAdapter and marked not selectable, so taps on it never
            // reach onItemClick. That also keeps positions aligned with rows.
            taxiListView.addFooterView(footerview, null, false);

            taxiListView.setAdapter(adapter);
            taxiListView.setOnItemClickListener(this);
        }

    }


    /**
     * "gone" removes the view from layout. Any other string only makes it invisible, and it keeps
     * its space.
     */
    private void hideView(int id, String type) {
        if(type.equals("gone"))
            findViewById(id).setVisibility(View.GONE);
        else
            findViewById(id).setVisibility(View.INVISIBLE);
    }

    private void showView(int id) {
        findViewById(id).setVisibility(View.VISIBLE);
    }

    private void setSlidingDialog() {

        // The flag is written before the show check, so the dialog is not offered again even if
        // the activity is finishing and it never appears.
        AndroidUtils.setSharedPreference(this,
                "SHOW_SLIDING_DIALOG_UBER",
                "SHOW_SLIDING_DIALOG_UBER");

        final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
        // Not cancelable, so only the OK button below can dismiss it.
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.slide_dialog);

        ImageView imageView = (ImageView) dialog.findViewById(R.id.logo);
        imageView.setImageResource(R.drawable.uber_new);

        // Skipped when the activity is finishing, since the delayed post from setFragmentData can
        // fire after that.
        if (!isFinishing())
            dialog.show();

        String displayText = "Choose the best uber available";

        // Server-provided text replaces the default message when present.
        if (mData != null && mData.getMsgUber() != null) {
            displayText = mData.getMsgUber();
        }

        TextView bodyText = (TextView) dialog.findViewById(R.id.body_dialog_text);
        bodyText.setText(displayText);

        dialog.findViewById(R.id.dialog_ok_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!UberActivity.this.isFinishing() && dialog != null) {
                            dialog.dismiss();
                        }

                    }
                });

    }


    // Stores the server token without its third character
    private void setTokens(TaxiListResponse data) {
        // A missing token leaves whatever value was stored earlier.
        if (data.getUberToken() != null) {
            String uberToken = data.getUberToken();
            // Example: "abcdef" is stored as "abdef". The token needs at least three characters
            // for these substring calls.
            String uberTokenModified = uberToken.substring(0, 2)
                    + uberToken.substring(3);

            // onItemClick reads this preference back as the deep link's client_id.
            AndroidUtils.setSharedPreference(this, "UBER_TOKEN",
                    uberTokenModified);
        }
    }


    /**
     * Indexes both mCabDataList and mData's list by the tapped position; after a successful
     * response both refer to the same list. If the server allows in-app booking, it opens
     * UberBookViewActivity. Otherwise it requires a drop point and opens a deep link. Either way
     * it then sends tracking events labelled by the outcome and provider.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {



        String cabServicePackage = mCabDataList.get(position).getCabServicePackage();
        String providerName = mCabDataList.get(position).getUserDisplayName();
        String trackingEventToSend = "";

        String surgeValue = mCabDataList.get(position).getSurgeValue();

        TaxiListResponse.CabsData cabData = mData.getData().get(position);
        String cabId = cabData.getCabId();

        String sourcePlace = "";
        String destinationPlace = "";

        // Both names are URL-encoded. A null name makes encode throw, and that also yields empty,
        // which is treated below as "not set".
        sourcePlace = getSourcePlace();
        destinationPlace = getDestinationPlaceForUber();


        if (mData.getUberBookingAllowed() == 1) {

            Intent intent = new Intent(this, UberBookViewActivity.class);
            intent.putExtra("LATITUDE", lat);
            intent.putExtra("LONGITTUDE", lon);
            intent.putExtra("cab_type",cabId);


            // The extras carry the raw names, not the encoded ones. The drop point is passed only
            // when a pickup name exists too.
            if (!sourcePlace.isEmpty()) {
                intent.putExtra("SOURCE_ADDRESS",
                        mPlaceName);
                if (!destinationPlace.isEmpty()) {
                    intent.putExtra("DEST_LATITUDE", destLat);
                    intent.putExtra("DEST_LONGITTUDE", destLon);
                    intent.putExtra("DESTINATION_ADDRESS",
                            mDestinationPlaceName);

                }

            }

            startActivity(intent);
            trackingEventToSend = "CLICK_TRACKING_OPENED_UBER_WIDGET";
        } else {

            boolean appInstalledOrNot;
            // Without a drop point no link opens and trackingEventToSend stays empty, but the
            // tracking calls at the end still run.
            if (destinationPlace.isEmpty()) {
                Utils.showToast(
                        this,
                        getResources().getString(
                                R.string.destination_text_mandatory),
                        Toast.LENGTH_SHORT);

            } else {

                // Any access token stored by the rides SDK is removed before the link is opened.
                AccessTokenManager manager = new AccessTokenManager(
                        getApplicationContext());
                if (manager.getAccessToken() != null) {
                    manager.removeAccessToken();
                }

                String deepLink = "";
                if (!sourcePlace.isEmpty()) {
                    deepLink = "uber://?client_id="
                            + AndroidUtils.getSharedPreference(this,
                            "UBER_TOKEN") + "&"
                            + "action=setPickup&pickup[latitude]=" + lat
                            + "&pickup[longitude]=" + lon + "&product_id="
                            + cabId + "&pickup[formatted_address]="
                            + sourcePlace;

                    if (!destinationPlace.isEmpty()) {
                        deepLink = deepLink + "&dropoff[latitude]=" + destLat
                                + "&dropoff[longitude]=" + destLon
                                + "&dropoff[formatted_address]="
                                + destinationPlace;

                    }

                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(deepLink));

                // The helper both launches the intent and returns a boolean, which selects the
                // tracking label recorded below.
                appInstalledOrNot = Utils.openAppwithIntent(intent, this, cabServicePackage);
                if(appInstalledOrNot) {
                    trackingEventToSend = "CLICK_TRACKING_OPENED_TAXI_APP";

                }else{
                    trackingEventToSend = "CLICK_TRACKING_OPENED_PLAY_STORE";
                }

            }

        }

        // The same outcome is reported twice: once through Utils.sendTrackingEvent, and once with
        // location and surge data through TrackGalbeRix.
        Utils.sendTrackingEvent(
                "MAND_UBER_VIEW",
                "MAND_" + trackingEventToSend + "_" + providerName,
                Utils.getDeviceId(this));


        new TrackGalbeRix(UberActivity.this).sendTrackingtoServer(trackingEventToSend,
                cabServicePackage, lat, lon, mCityName, providerName, surgeValue);


    }

    /**
     * Encodes the drop name as UTF-8 form data for the deep link. Any exception, including a null
     * name, returns an empty string.
     */
    private String getDestinationPlaceForUber() {

        String destinationPlace = "";

        try {
            destinationPlace = URLEncoder.encode(mDestinationPlaceName, "utf-8");

        } catch (Exception e) {
            destinationPlace = "";
        }

        return destinationPlace;
    }

    /**
     * Encodes the pickup name in the same way. A null mPlaceName, as after a location reset,
     * returns an empty string.
     */
    private String getSourcePlace() {
        String sourcePlace = "";
        try {
            sourcePlace = URLEncoder.encode(mPlaceName, "utf-8");
        } catch (Exception e) {
            sourcePlace = "";
        }
        return sourcePlace;

    }

    /**
     * Same view switch as setFragmentData, but without refreshing the pickup label and without the
     * intro dialog. It is used when a drop point is set.
     */
    protected void setFragmentDatawithDestination() {
        hideView(R.id.taxiProgress, "gone");
        hideView(R.id.noResponseMessage, "gone");

        showView(R.id.taxiList);
        showView(R.id.fab);
        setTaxiListAdapter();

    }

    /**
     * Replaces the list with the server's message. Tapping the message shows a waiting text and
     * retries through performRefreshSwipe; the next response stops that spinner.
     */
    private void zeroResultsHandling(String statusMessage) {

        setSourceAddress();
        //In case of Zero Results
        hideView(R.id.taxiList, "gone");
        hideView(R.id.taxiProgress, "gone");
        final TextView noResponse = (TextView) findViewById(R.id.noResponseMessage);
        noResponse.setVisibility(View.VISIBLE);
        noResponse.setText(statusMessage);
        noResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noResponse.setText("Waiting for results .....");
                performRefreshSwipe();
            }
        });

    }


    /**
     * Same view handling as zeroResultsHandling, but for transport failures, with the text chosen
     * by errorExceptionHandling.
     */
    public void errorResultsHandling(String message) {

        setSourceAddress();
        hideView(R.id.taxiList, "gone");
        hideView(R.id.taxiProgress, "gone");
        final TextView noResponse = (TextView) findViewById(R.id.noResponseMessage);
        noResponse.setVisibility(View.VISIBLE);
        noResponse.setText(message);
        noResponse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noResponse.setText("Waiting for results .....");
                performRefreshSwipe();
            }
        });

    }


    /**
     * NoConnectionError is a subclass of NetworkError in Volley, so both reach the third branch.
     * Types not listed, such as AuthFailureError, fall to the generic server message.
     */
    public String errorExceptionHandling(VolleyError error) {


        String message;

        if (error instanceof TimeoutError) {

            message = "Connection Timeout. Please try again";

        } else if ((error instanceof ServerError)) {
            message = "Server Error. Please Try Again after some time";

        } else if (error instanceof NetworkError
                || (error instanceof NoConnectionError)) {
            message = "Please check your internet connection and try again";

        } else if (error instanceof ParseError) {
            message = "Application Error. Please Try Again";

        } else {

            message = "Server Error. Please Try Again after some time";

        }

        return message;


    }

    /**
     * Chooses what to reload. A picked pickup is copied back into lat/lon first; otherwise the
     * current coordinates are reused; otherwise detection starts and the fetch follows in
     * handleLocation.
     */
    private void performRefreshSwipe() {
        mSwipeRefreshLayout.setRefreshing(true);
        // Picked coordinates win over whatever lat/lon hold at this moment. Only
        // getCurrentLocationAndUpdateResults clears them.
        if(srcLat!=0 && srcLon!=0){
            lat = srcLat;
            lon = srcLon;
            fetchCabDataFromServer();
        }else if (lat != 0) {
            fetchCabDataFromServer();
        } else {
            locationDetector.startUpdatesHandler();
        }

    }

    /**
     * Turns off the action bar's title and home affordances; the toolbar's own TextView shows the
     * title instead.
     */
    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);

            setTextInToobar("Uber Nearby");

        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the start-up bundle back out, so a recreated activity reads the same keys in
        // onCreate.
        outState.putAll(mBundle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            // Switches to TaxiOnListViewActivity with the current pickup, city and, when set, drop
            // point. It then finishes this screen.
            case R.id.action_ola:
                Utils.sendTrackingEvent(
                        "MAND_CAB_AUTO",
                        "MAND_SWITCH_TO_OLA",
                        Utils.getDeviceId(this));
                Intent intent = new Intent(UberActivity.this, TaxiOnListViewActivity.class);
                intent.putExtra("LATITUDE", lat);
                intent.putExtra("LONGITTUDE", lon);
                // The null check guards the drop extras, although this class always keeps the
                // field non-null.
                if(mDestinationPlaceName!=null&&!mDestinationPlaceName.isEmpty()) {
                    intent.putExtra("DESTINATION_ADDRESS", mDestinationPlaceName);
                    intent.putExtra("DEST_LATITUDE", destLat);
                    intent.putExtra("DEST_LONGITTUDE", destLon);
                }
                intent.putExtra("SOURCE_ADDRESS", mPlaceName);
                intent.putExtra("SOURCE_CITY", mCityName);
                startActivity(intent);
                finish();
                Utils.animateActivity(this, "fadein");



                return true;
            case android.R.id.home:
                // Routes the home button through onBackPressed, so the notification handling there
                // also applies.
                onBackPressed();


                return true;


            default:
                return super.onOptionsItemSelected(item);


        }

    }

    /**
     * The floating button clears the pickup label to its hint and restarts location detection
     * through getCurrentLocationAndUpdateResults.
     */
    private void setFabClickListener(){
        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv_source_address = (TextView) findViewById(R.id.tv_source_address);
                ((TextView) findViewById(R.id.tv_source_address)).setHint(getResources().getString(R.string.location_detector_timeout_source_hint));;
                tv_source_address.setText("");
                getCurrentLocationAndUpdateResults();
            }
        });
    }
    private void setTextInToobar(String toolBarText) {
        ((TextView) mToolbar.findViewById(R.id.place_name_tv))
                .setText(toolBarText);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 1 is the drop picker and 2 the pickup picker. 9999 is the system location
        // settings screen opened from the refusal dialog; its result goes to the detector.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                mSortBy = "0";
                // On RESULT_OK the placeObject extra is read and used without a null check, so the
                // picker must always supply it.
                mSelectedDestinationPlace = data.getParcelableExtra("placeObject");
                destLat = mSelectedDestinationPlace.getLatitude();
                destLon = mSelectedDestinationPlace.getLongitude();

                mDestinationPlaceName = mSelectedDestinationPlace.getPlaceNameUpper();
                setDestinationName();

                refreshCabResults();

            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                mSortBy = "0";
                mSelectedSourcePlace = data.getParcelableExtra("placeObject");

                // A new pickup drops any existing drop point, so the next fetch uses the
                // pickup-only URL.
                mDestinationPlaceName = "";
                setDestinationName();

                lat = mSelectedSourcePlace.getLatitude();
                lon = mSelectedSourcePlace.getLongitude();

                // Remembering the pick lets performRefreshSwipe restore it on later refreshes.
                srcLat = lat;
                srcLon = lon;

                mPlaceName = mSelectedSourcePlace.getPlaceNameUpper();

                // The city is recomputed for the new pickup, because it is part of the request
                // URL.
                mCityName = Utils.getCityNameAndSetInPreference(this, lat,
                        lon);

                setSourceAddress();

                refreshCabResults();

            }
        }else if (requestCode == 9999) {
            locationDetector.onActivityResult(resultCode,data);
        }

    }

    /**
     * Shows the spinner and hides the message while keeping its space, then refetches.
     */
    private void refreshCabResults() {
        showHideAfterRefreshingResults();
        fetchCabDataFromServer();
    }

    private void showHideAfterRefreshingResults() {
        showView(R.id.taxiProgress);
        hideView(R.id.noResponseMessage,"invisible");

    }

    private void setDestinationName() {
        ((TextView) findViewById(R.id.tv_destination_address))
                .setText(mDestinationPlaceName);

    }

    @Override
    public void onRefresh() {
        performRefreshSwipe();
    }

    @Override
    public void onLocationDetected(final Location loc) {
        // Updates are stopped as soon as a fix arrives. runOnUiThread runs the handler at once
        // when already on the UI thread and posts it otherwise.
        locationDetector.stopUpdatesHandler();
        runOnUiThread(new Runnable() {
            public void run() {
                handleLocation(loc);
            }
        });
    }

    @SuppressWarnings("static-access")
    private void handleLocation(Location loc) {
        // Stores the fix and recomputes the city, then fetches. On the first fix only, it reports
        // an open that came from a notification.
        this.lat = loc.getLatitude();
        this.lon = loc.getLongitude();
        this.mCityName  = Utils.getCityNameAndSetInPreference(this, lat,
                lon);

        locationDetector.stopUpdatesHandler();
        fetchCabDataFromServer();
        // The containsKey check avoids calling equals on a missing key. locationDetectedFirstTime
        // limits this report to the first fix.
        if (locationDetectedFirstTime && mBundle.containsKey("INTENT_KEY_SOURCE") && mBundle.getCharSequence("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
            new TrackGalbeRix(UberActivity.this).sendOpenAppFromNotificationTrackingToServer("OPENED_APP", "SOURCE_NOTIFICATION", lat, lon, mCityName, mBundle.getString("MSG_ID"), mBundle.getString("NOTIFICATION_KEY"));

        }
        locationDetectedFirstTime = false;
    }



	/*
     * Location detector callbacks
	 */

    @SuppressWarnings("static-access")
    @Override
    public  void onUserRefusalToChangeLocationSettings(String locationDetectorType){
        locationDetector.stopUpdatesHandler();
        // For LOCATION_DETECTOR_TYPE_NEW the screen gives up at once. Any other detector type gets
        // a dialog offering the location settings.
        if(locationDetectorType.equals("LOCATION_DETECTOR_TYPE_NEW")) {
            if(mBundle.getString("INTENT_KEY_SOURCE")!=null&&mBundle.getString("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                // finish() does not return, so the toast and spinner resets below still run.
                finish();

            }
            Utils.showToast(UberActivity.this, getResources().getString(R.string.gps_or_location_not_found_message),Toast.LENGTH_SHORT);
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            if(findViewById(R.id.taxiProgress).getVisibility() == View.VISIBLE){
                findViewById(R.id.taxiProgress).setVisibility(View.INVISIBLE);
            }
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(UberActivity.this);
                builder.setTitle(R.string.location_not_found_title);  // GPS not found
                builder.setMessage(R.string.location_not_found_message); // Want to enable?
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Request code 9999 routes the settings result back to the detector
                        // through onActivityResult.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 9999);
                        builder.create().dismiss();
                    }
                });
                builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining follows the same steps as the LOCATION_DETECTOR_TYPE_NEW
                        // branch above.
                        if(mBundle.getString("INTENT_KEY_SOURCE")!=null&&mBundle.getString("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                            finish();

                        }
                        Utils.showToast(UberActivity.this, getResources().getString(R.string.gps_or_location_not_found_message),Toast.LENGTH_SHORT);
                        if (mSwipeRefreshLayout.isRefreshing()) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        if(findViewById(R.id.taxiProgress).getVisibility() == View.VISIBLE){
                            findViewById(R.id.taxiProgress).setVisibility(View.INVISIBLE);
                        }

                    }
                });
                AlertDialog dialog = builder.create();
                // Not cancelable, so the user has to pick yes or no.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }
    @Override
    public  void  onLocationDetectorTimeout() {
        // Only a toast and the pickup hint change here. Any visible spinner is left as it is.
        Utils.showToast(UberActivity.this, getResources().getString(R.string.location_detector_timeout), Toast.LENGTH_LONG);
        ((TextView) findViewById(R.id.tv_source_address)).setHint(getResources().getString(R.string.location_detector_timeout_source_hint));
    }


    /**
     * Scratch field that getAddress rebuilds on each call.
     */
    private String address;

    /**
     * Reverse-geocodes lat/lon and joins at most two address lines, each followed by a comma; for
     * example, lines "A" and "B" give "A,B," before Utils.removelastchar. An empty result makes
     * get(0) throw, and geocoder I/O errors also propagate; setSourceAddress catches both.
     */
    public String getAddress() throws IOException {
        address = "";
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        addresses = gcd.getFromLocation(lat, lon, 1);
        int maxAddressLine = addresses.get(0).getMaxAddressLineIndex();

        // at most the first two address lines
        for (int i = 0; i <= maxAddressLine; i++) {
            if (i == 2)
                break;
            address += addresses.get(0).getAddressLine(i) + ",";
        }

        address = Utils.removelastchar(address);

        return address;
    }

    /**
     * Returns the locality of the first match, or empty when there is no match or an exception
     * occurs. The locality itself can be null.
     */
    public String getCityName() {
        String sourceCityName = "";
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(lat, lon, 1);

            if (addresses.size() > 0)
                sourceCityName = addresses.get(0).getLocality();

        } catch (IOException e) {
            e.printStackTrace();
            sourceCityName = "";
        } catch (Exception e) {
            sourceCityName = "";
        }

        return sourceCityName;
    }

    /***********
     * Lifecycle events
     **************/
    @Override
	protected void onStart() {
		super.onStart();
        // locationDetector is assigned in onCreate, which runs before onStart, so these forwards
        // can rely on it being set.
        locationDetector.onActivityStart();
	}
	@Override
	public void onResume() {
		super.onResume();
        locationDetector.onActivityResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
        locationDetector.onActivityPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
        locationDetector.onActivityStop();
	}
    @Override
    public void onBackPressed() {
        // This reads the launch intent, not mBundle, so a recreated activity still checks the
        // original source.
        String intentSource = getIntent().getStringExtra("INTENT_KEY_SOURCE");
        if( intentSource!=null && intentSource.equals("SOURCE_NOTIFICATION")) {
            Intent intent = new Intent(this, HomePageActivity.class);
            // NEW_TASK with CLEAR_TOP brings an existing home page in the task to the front and
            // closes activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LATITUDE", lat);
            intent.putExtra("LONGITTUDE", lon);
            startActivity(intent);

        }
            // Runs on every back press, so this screen always closes, with or without a jump to
            // the home page.
            finish();
            Utils.animateActivity(UberActivity.this, "fadein");


        }

}
