/*
 * Shows one cab booking on a map and keeps it current, in one of three modes that onCreate picks
 * from the extras: a saved record from the bookings list, a booking passed in already allotted, or
 * a new booking that is posted to the cab provider here. For a new booking, the POST's listener
 * queues tracking GETs that repeat until a driver is allotted or allotment fails. Allotment fills
 * the screen, saves the booking locally and through RegistrationService, and starts a Timer that
 * polls the tracking URL every 4 s. Each poll updates the ETA, OTP, rating and the car marker,
 * which is rotated and slid to the new fix; polling stops when a reply carries no driver latitude.
 * The extras bundle is state shared by most methods: it is kept in the saved instance state and
 * read again by getOlaBookingID, onStart and the send methods.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.AnimatedNetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.db.MyBookingsDb;
import com.galberix.app.interfaces.CancelOlaCallBack;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.model.OlaBookingParams;
import com.galberix.app.model.OlaBookingShareParams;
import com.galberix.app.model.OlaCabBookingData;
import com.galberix.app.model.OlaCabCancelDetails;
import com.galberix.app.model.OlaUpdateDropLocationParams;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.ResponseMetaOla;
import com.galberix.app.model.TrackingJugnooRide;
import com.galberix.app.model.TrackingOlaRide;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.ui.OlaCancelDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonJsonObjectRequest;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.LatLngInterpolator;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.MarkerAnimation;
import com.galberix.app.utils.Share;
import com.galberix.app.utils.Utils;
import com.galberix.app.utils.VolleyImageManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the loading-dialog listener, the cancel-result callback and the map-loaded callback
 * itself, so those hooks act directly on the fields below.
 */
public class BookingPageActivity extends AppCompatActivity implements LoadingDialog.LoadDialogListener, CancelOlaCallBack, GoogleMap.OnMapLoadedCallback {

    private GsonRequest<TrackingJugnooRide> gsonReq;

    private Toolbar mToolbar;
    private GoogleMap mMap;
    private final long mTimeBetweenTrackingHits = 4 * 1000;
    /**
     * Slide time for the car marker toward each new fix; at 3 s it is shorter than the 4000 ms
     * poll period, so one slide normally ends before the next fix arrives.
     */
    private final long mTimeOfAnimationForTranslatingMarker = 3 * 1000;
    /**
     * Duration passed to Utils.rotateMarker whenever the car icon turns.
     */
    private final long mTimeOfAnimationForRotatingMarker = 500;
    /**
     * prevLocation holds the car marker's last position and rotation, and curLocation the last fix
     * a rotation was computed for; initMap creates both, so they stay null when no map was
     * obtained.
     */
    Location curLocation, prevLocation;
    /**
     * Zoom that translateMarker uses when the driver drifts out of view.
     */
    private final long mMapZoomWhileTracking = 16;
    private final long mMapZoomIntial = 14;
    private ImageLoader mImageLoader;

    /**
     * Pickup pin, added once in onMapLoaded.
     */
    private Marker currentPosMarker;
    /**
     * Car marker, created on the first driver fix and afterwards only moved and rotated.
     */
    private Marker driverPosMarker;
    /**
     * Drop pin, removed and re-added each time the destination changes.
     */
    private Marker dropLocationMarker;

    private double driverLat;
    private double driverLng;

    private LatLng mCurPosition;
    private LatLng mDriverPosition;
    private LatLng mDropLocationPosition;
    private Timer timer;
    /**
     * Counts consecutive allotment polls that got neither CALL_DRIVER nor ALLOTMENT_FAILED; either
     * of those resets it to 0.
     */
    private int noOfTries = 0;
    private boolean runTask = true;

    private Handler  handler;
    /**
     * Bearer token for provider calls: the stored ACCESS_TOKEN_VALUE, or else the one passed in
     * the intent (see init).
     */
    private String mToken = "";
    /**
     * Never null: init only overwrites it with a non-null extra, so the isEmpty test in
     * makeNetworkRequest cannot meet null.
     */
    private String mCouponCode = "";
    private String mSurgeVal = "";
    private TextView mUpdateDropLocation;
    private String mUrl;
    /**
     * Request types for makeNetworkRequest; only mBooking builds a request there, and any other
     * value sends nothing.
     */
    private String mBooking = "booking", mCancelBooking = "cancel_booking";
    private GsonJsonObjectRequest gsonReqCancel;
    /**
     * Formatted driver rating; once it is set, later polls skip reloading the rating and the
     * photo.
     */
    private String mDriverRating = null;

    /**
     * Empty until setBookingDataForOla swaps in the allotted booking, which onStart,
     * getOlaBookingID and the send methods then read.
     */
    private OlaCabBookingData mBookingResponse = new OlaCabBookingData();
    /**
     * Bookings-list record: the saved record in that mode, otherwise filled by
     * sendDataToGalbeRixServerAndSaveData, and set to status C after a cancel.
     */
    private MyBookingData mBookingDataFromMyBookings = new MyBookingData();
    /**
     * Inputs and mode keys of this screen, taken from the intent or, after recreation, from the
     * saved state.
     */
    Bundle extras = new Bundle();

    /**
     * Pickup and destination coordinates; a destLat of 0.0 is taken throughout as meaning that no
     * destination was chosen.
     */
    private double lat = 0.0, destLat = 0.0, lng = 0.0, destLon = 0.0;
    Map<String, String> mPostParams = new HashMap<>();
    private OlaBookingParams mOlaBookingReqParams = new OlaBookingParams();
    private OlaUpdateDropLocationParams mOlaUpdateDropLocationReqParams = new OlaUpdateDropLocationParams();
    private OlaBookingShareParams mOlaBookingShareReqParams = new OlaBookingShareParams();
    private PlaceModel mSelectedDestinationPlace;
    private String mDestinationPlaceName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_page);

        // The saved state carries the same keys, because onSaveInstanceState copies all of extras
        // into it, so recreation takes the same branch below.
        if (savedInstanceState!=null){
            extras = savedInstanceState;
        }
        else
        {
            extras = getIntent().getExtras();
        }

        // Set to N here, and to Y once any booking response or booking error arrives.
        Constants.setRefreshedValue("N");
        setToolbar();
        // init runs before the mode branches, because makeNetworkRequest needs mToken and
        // mCouponCode to be ready.
        init();

        // Saved-record mode: coordinates and name come from the MyBookingData and nothing is
        // posted; onStart starts polling with its booking id.
        if (extras.get("MY_BOOKINGS_DATA") !=null ){
            lat = ((MyBookingData)extras.getParcelable("MY_BOOKINGS_DATA")).getPickupLat();
            lng = ((MyBookingData)extras.getParcelable("MY_BOOKINGS_DATA")).getPickupLng();
            destLat = ((MyBookingData)extras.getParcelable("MY_BOOKINGS_DATA")).getDestLat();
            destLon = ((MyBookingData)extras.getParcelable("MY_BOOKINGS_DATA")).getDestLong();
            mDestinationPlaceName = ((MyBookingData)extras.getParcelable("MY_BOOKINGS_DATA")).getDestinationName();
            // initMap comes before the booking setup in each branch, because the drop and driver
            // markers are added to mMap.
            initMap();
            setBookingDataForOlaWithoutRequest((MyBookingData)extras.getParcelable("MY_BOOKINGS_DATA"));
        }
        else if(extras.get("CURRENT_BOOKING_DATA")!=null){
            lat = extras.getDouble("LATITUDE",0.0);
            lng = extras.getDouble("LONGITTUDE",0.0);
            destLat = extras.getDouble("DEST_LATITUDE",0.0);
            destLon = extras.getDouble("DEST_LONGITTUDE",0.0);
            mDestinationPlaceName = extras.getString("DESTINATION_ADDRESS");
            initMap();
            setBookingDataForOla((OlaCabBookingData) extras.get("CURRENT_BOOKING_DATA"),false);
        }
        else{
            lat = extras.getDouble("LATITUDE",0.0);
            lng = extras.getDouble("LONGITTUDE",0.0);
            destLat = extras.getDouble("DEST_LATITUDE",0.0);
            destLon = extras.getDouble("DEST_LONGITTUDE",0.0);
            mDestinationPlaceName = extras.getString("DESTINATION_ADDRESS");
            initMap();
            makeNetworkRequest(mBooking);
        }
    }

    private void init(){
        mImageLoader = VolleyImageManager.getImageLoader(getApplicationContext());

        // The stored token wins over the intent one; the booking listeners store mToken back under
        // the same key.
        if(AndroidUtils.getSharedPreference(this, "ACCESS_TOKEN_VALUE")!=null)
            mToken = AndroidUtils.getSharedPreference(this, "ACCESS_TOKEN_VALUE");
        else {
            mToken = extras.getString("ACCESS_TOKEN_FROM_INTENT");
        }

        if (extras.getString("OLA_COUPON_CODE")!=null){
            mCouponCode =  extras.getString("OLA_COUPON_CODE");
        }

        mUpdateDropLocation  = (TextView)findViewById(R.id.update_drop_location);

        // May be null; it is only passed on inside the app-server URL when the booking is saved.
        mSurgeVal = extras.getString("SURGE_BOOKING_FACTOR");
    }

    private void initMap() {
        // getMap runs only while mMap is null; if it returns null, the UI settings, the load
        // callback and prevLocation/curLocation are all skipped.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        }

        if (mMap != null) {
            mMap.getUiSettings().setZoomControlsEnabled(false);
            mMap.getUiSettings().setCompassEnabled(true);
            // onMapLoaded adds the pickup marker, so that marker exists only after the map has
            // rendered.
            mMap.setOnMapLoadedCallback(this);
            prevLocation = new Location("prev");
            curLocation = new Location("current");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Copies the mode keys and inputs, so that recreation picks the same branch in onCreate.
        outState.putAll(extras);
    }

    private void setToolbar(){
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        // Title, home and up are all turned off; the toolbar shows only the text set by
        // setTextInToolbar.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            setTextInToolbar("Booking Details");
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

    private void setTextInToolbar(String pickUpplaceName){
        ((TextView) mToolbar.findViewById(R.id.place_name_tv)).setText(pickUpplaceName);

    }

    private void makeNetworkRequest(String type)
    {
        // The same three headers are rebuilt for each provider request in this class: the app
        // token from preferences, the user's bearer token and a JSON content type.
        Map<String,String> headers = new HashMap<>();
        headers.put("X-APP-TOKEN", AndroidUtils.getSharedPreference(this, "OLA_TOKEN"));
        headers.put("Authorization", "Bearer " + mToken);
        headers.put("Content-Type", "application/json");

        // Logs only the header names, not their values.
        Log.v("Ola", "Headers :" + headers.keySet().toString());

        /* Request Params */
        if (type.equals(mBooking)) // Booking for both rides & normal
        {
            // Both parameter objects are filled alike; the share branch sends only
            // mOlaBookingShareReqParams, and the other branch sends only mOlaBookingReqParams.
            mOlaBookingShareReqParams.setPickup_lat(extras.getDouble("LATITUDE"));
            mOlaBookingShareReqParams.setPickup_lng(extras.getDouble("LONGITTUDE"));
            mOlaBookingReqParams.setPickup_lat(extras.getDouble("LATITUDE"));
            mOlaBookingReqParams.setPickup_lng(extras.getDouble("LONGITTUDE"));
            // The drop point is sent only when both destination coordinates are non-zero.
            if(destLat!=0.0 && destLon!=0.0) {
                mOlaBookingShareReqParams.setDrop_lat(extras.getDouble("DEST_LATITUDE"));
                mOlaBookingShareReqParams.setDrop_lng(extras.getDouble("DEST_LONGITTUDE"));
                mOlaBookingReqParams.setDrop_lat(extras.getDouble("DEST_LATITUDE"));
                mOlaBookingReqParams.setDrop_lng(extras.getDouble("DEST_LONGITTUDE"));
            }

            mOlaBookingShareReqParams.setCategory(extras.getString("cab_type"));
            mOlaBookingShareReqParams.setPickup_mode(extras.getString("pickup_mode"));
            mOlaBookingReqParams.setCategory(extras.getString("cab_type"));
            mOlaBookingReqParams.setPickup_mode(extras.getString("pickup_mode"));
            // Only the non-share request sets a payment instrument.
            mOlaBookingReqParams.setPaymentInstrument("cash");

            if(!mCouponCode.isEmpty())
            {
                mOlaBookingShareReqParams.setCoupon_code(mCouponCode);
                mOlaBookingReqParams.setCoupon_code(mCouponCode);
            }

            // A seat count in the extras selects a shared ride; a non-numeric value makes parseInt
            // throw NumberFormatException.
            if(extras.getString("OLA_SHARE_SEATS")!=null)
            {
                mOlaBookingShareReqParams.setSeats(Integer.parseInt(extras.getString("OLA_SHARE_SEATS")));
                mOlaBookingShareReqParams.setRetry(true);

                String bookingShareDataJsonString = Utils.getSerializedDataForOlaBooking(mOlaBookingShareReqParams);
                // The reply is parsed as OlaCabBookingData and handled by the share listener,
                // which tracks by txnId or by booking id.
                GsonJsonObjectRequest requestPost = new GsonJsonObjectRequest<>(Request.Method.POST, Constants.getCabsBookingUrlForOla(), bookingShareDataJsonString,
                        OlaCabBookingData.class,headers, OlaShareCabBookingReqSuccessListener(), OlaCabBookingErrorListener());
                // One attempt only, with a 30 s timeout, since a resent booking request could book
                // the same ride again.
                requestPost.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 2.0f));
                AppController.getInstance().addToRequestQueue(requestPost);
            }
            else{
                String bookingDataJsonString = Utils.getSerializedDataForOlaBooking(mOlaBookingReqParams);
                GsonJsonObjectRequest requestPost = new GsonJsonObjectRequest<>(Request.Method.POST, Constants.getCabsBookingUrlForOla(), bookingDataJsonString,
                        OlaCabBookingData.class,headers, OlaCabBookingReqSuccessListener(), OlaCabBookingErrorListener());
                requestPost.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 2.0f));
                AppController.getInstance().addToRequestQueue(requestPost);
            }
        }
    }

    /* Ola Share Cab Booking Listeners */
    private Response.Listener<OlaCabBookingData> OlaShareCabBookingReqSuccessListener() {
        // Share booking outcomes: a null status with a null booking id is a failure; a non-SUCCESS
        // status without a booking id is a refusal; anything else means a booking exists and
        // allotment polling starts.
        return new Response.Listener<OlaCabBookingData>() {
            @Override
            public void onResponse(OlaCabBookingData response) {

                Constants.setRefreshedValue("Y");

                if (response != null) {
                    Log.v("URL",""+response.toString());

                    // Keeps the token that just worked, so init finds it next time without the
                    // intent extra.
                    AndroidUtils.setSharedPreference(BookingPageActivity.this,"ACCESS_TOKEN_VALUE", mToken);
                    if (response.getStatus()==null && response.getBookingId()==null)
                    {
                        Utils.showToast(BookingPageActivity.this, "For some reason, booking didn't go through successfully. Try again from booking page." , Toast.LENGTH_SHORT);
                        finish();
                    }
                    else if(!"SUCCESS".equalsIgnoreCase(response.getStatus()) && response.getBookingId()==null){
                        // With a transaction id, one tracking GET is queued by txnId before the
                        // provider's message is shown and the screen closes.
                        if(response.getTxnId()!=null)
                        {
                            Map<String,String> headers = new HashMap<>();
                            headers.put("X-APP-TOKEN",AndroidUtils.getSharedPreference(BookingPageActivity.this, "OLA_TOKEN"));
                            headers.put("Authorization","Bearer "+ mToken);
                            headers.put("Content-Type" , "application/json");

                            GsonRequest<OlaCabBookingData> gsonReq = new GsonRequest<OlaCabBookingData>(Request.Method.GET, Constants.getOlaShareTrackingUrl(response.getTxnId()), OlaCabBookingData.class,
                                    headers, drivertrackingReqSuccessListener(true), OlaCabBookingErrorListener());
                            gsonReq.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 2.0f));
                            AppController.getInstance().addToRequestQueue(gsonReq);
                            String failedMessage = response.getMessage();
                            Utils.showToast(BookingPageActivity.this,failedMessage ,Toast.LENGTH_LONG);
                            finish();
                        }
                        else if(response.getCode()!=null){
                            String failedMessage = response.getCode();
                            Utils.showToast(BookingPageActivity.this,failedMessage ,Toast.LENGTH_LONG);
                            finish();
                        }

                    }
                    else {
                        Map<String,String> headers = new HashMap<>();
                        headers.put("X-APP-TOKEN",AndroidUtils.getSharedPreference(BookingPageActivity.this, "OLA_TOKEN"));
                        headers.put("Authorization","Bearer "+mToken);
                        headers.put("Content-Type" , "application/json");

                        // Allotment polling starts here; drivertrackingReqSuccessListener(true)
                        // queues the next GET itself until the trip status settles.
                        GsonRequest<OlaCabBookingData> gsonReq = new GsonRequest<OlaCabBookingData>(Request.Method.GET, Constants.getOlaTrackingUrl(response.getBookingId()), OlaCabBookingData.class,
                                headers,  drivertrackingReqSuccessListener(true), OlaCabBookingErrorListener());
                        // Volley retry: up to four attempts, with timeouts growing 8 s, 24 s, 72 s
                        // and 216 s under the 2.0 backoff.
                        gsonReq.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 2.0f));
                        AppController.getInstance().addToRequestQueue(gsonReq);
                    }
                }
                else{
                    Utils.showToast(BookingPageActivity.this, "Some error happened . Please try again" ,Toast.LENGTH_SHORT);
                    finish();
                }
            }
        };
    }

    private Response.Listener<OlaCabBookingData> OlaCabBookingReqSuccessListener() {
        // Same decision as the share listener, but the failure test needs all four fields null,
        // and a refusal shows the message before the code.
        return new Response.Listener<OlaCabBookingData>() {
            @Override
            public void onResponse(OlaCabBookingData response) {

                Constants.setRefreshedValue("Y");

                if (response != null) {
                    Log.v("URL",""+response.toString());

                    AndroidUtils.setSharedPreference(BookingPageActivity.this,"ACCESS_TOKEN_VALUE", mToken);
                    if (response.getStatus()==null && response.getMessage()==null && response.getCode()==null && response.getBookingId()==null)
                    {
                        Utils.showToast(BookingPageActivity.this, "For some reason, booking didn't go through successfully. Try again from booking page." , Toast.LENGTH_SHORT);
                        finish();
                    }
                    else if(!"SUCCESS".equalsIgnoreCase(response.getStatus()) && response.getBookingId()==null){
                        // The message is preferred over the code; with neither, nothing runs and
                        // the progress view stays up.
                        if(response.getMessage()!=null)
                        {
                            String failedMessage = response.getMessage();
                            Utils.showToast(BookingPageActivity.this,failedMessage ,Toast.LENGTH_LONG);
                            finish();
                        }
                        else if(response.getCode()!=null){
                            String failedMessage = response.getCode();
                            Utils.showToast(BookingPageActivity.this,failedMessage ,Toast.LENGTH_LONG);
                            finish();
                        }

                    }
                    else {
                        Map<String,String> headers = new HashMap<>();
                        headers.put("X-APP-TOKEN",AndroidUtils.getSharedPreference(BookingPageActivity.this, "OLA_TOKEN"));
                        headers.put("Authorization","Bearer "+mToken);
                        headers.put("Content-Type" , "application/json");

                        // Allotment polling with isOlaShare false, so setBookingDataForOla will
                        // later read the cab-details object.
                        GsonRequest<OlaCabBookingData> gsonReq = new GsonRequest<OlaCabBookingData>(Request.Method.GET, Constants.getOlaTrackingUrl(response.getBookingId()), OlaCabBookingData.class,
                                headers,  drivertrackingReqSuccessListener(false), OlaCabBookingErrorListener());
                        gsonReq.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 2.0f));
                        AppController.getInstance().addToRequestQueue(gsonReq);
                    }
                }
                else{
                    Utils.showToast(BookingPageActivity.this, "Some error happened . Please try again" ,Toast.LENGTH_SHORT);
                    finish();
                }
            }
        };
    }

    private Response.Listener<OlaCabBookingData> drivertrackingReqSuccessListener(final boolean isOlaShare) {
        // Handles each allotment poll and decides whether to stop, fail or poll again; each new
        // GET is queued straight from this callback, so the only gap between polls is the request
        // round trip.
        return new Response.Listener<OlaCabBookingData>()
        {
            @Override
            public void onResponse(final OlaCabBookingData trackingData) {

                // A reply counts only with a SUCCESS status or a booking id, and anything else
                // closes the screen with a no-driver message; getTripStatus must be non-null for
                // the calls below.
                if(trackingData!=null && ("SUCCESS".equalsIgnoreCase(trackingData.getStatus()) || trackingData.getBookingId()!=null)){
                    // CALL_DRIVER marks allotment as done.
                    if(trackingData.getTripStatus().equalsIgnoreCase("CALL_DRIVER")) {
                        noOfTries = 0;

                        if(isOlaShare) {
                            // Share rides can reach CALL_DRIVER before a driver number is present;
                            // until it is, the same booking id is polled again.
                            if(trackingData.getDriverNumber()!=null) {
                                // This order is needed, because sendDataToGalbeRixServerAndSaveData
                                // reads mBookingResponse, which setBookingDataForOla assigns.
                                setBookingDataForOla(trackingData,isOlaShare);
                                sendDataToGalbeRixServerAndSaveData();
                            }
                            else
                            {
                                Map<String,String> headers = new HashMap<>();
                                headers.put("X-APP-TOKEN",AndroidUtils.getSharedPreference(BookingPageActivity.this, "OLA_TOKEN"));
                                headers.put("Authorization","Bearer "+mToken);
                                headers.put("Content-Type" , "application/json");

                                GsonRequest<OlaCabBookingData> gsonReq = new GsonRequest<OlaCabBookingData>(Request.Method.GET, Constants.getOlaTrackingUrl(trackingData.getBookingId()), OlaCabBookingData.class,
                                        headers,  drivertrackingReqSuccessListener(isOlaShare), OlaCabBookingErrorListener());
                                // These polls start from a shorter timeout: 6 s, then 18, 54 and
                                // 162 s, with four attempts at most.
                                gsonReq.setRetryPolicy(new DefaultRetryPolicy(6000, 3, 2.0f));
                                AppController.getInstance().addToRequestQueue(gsonReq);
                            }
                        }
                        else
                        {
                            setBookingDataForOla(trackingData,isOlaShare);
                            sendDataToGalbeRixServerAndSaveData();
                        }
                    }
                    else if(trackingData.getTripStatus().equalsIgnoreCase("ALLOTMENT_FAILED")){
                        noOfTries = 0;
                        Utils.showToast(BookingPageActivity.this, "No Driver Alloted. Please try again" ,Toast.LENGTH_LONG);
                        finish();
                    }
                    else {
                        // Any other trip status polls again with the same share flag.
                        noOfTries++;
                        Map<String,String> headers = new HashMap<>();
                        headers.put("X-APP-TOKEN",AndroidUtils.getSharedPreference(BookingPageActivity.this, "OLA_TOKEN"));
                        headers.put("Authorization","Bearer "+mToken);
                        headers.put("Content-Type" , "application/json");

                        GsonRequest<OlaCabBookingData> gsonReq = new GsonRequest<OlaCabBookingData>(Request.Method.GET, Constants.getOlaTrackingUrl(trackingData.getBookingId()), OlaCabBookingData.class,
                                headers,  drivertrackingReqSuccessListener(isOlaShare), OlaCabBookingErrorListener());
                        gsonReq.setRetryPolicy(new DefaultRetryPolicy(6000, 3, 2.0f));
                        AppController.getInstance().addToRequestQueue(gsonReq);
                    }
                }
                else{
                    Utils.showToast(BookingPageActivity.this, "No Driver Alloted. Please try again" ,Toast.LENGTH_LONG);
                    finish();
                }
            }
        };
    }

    /* Cab Booking */
    private void sendDataToGalbeRixServerAndSaveData(){
        // Builds two records from the allotted booking in mBookingResponse: the bookings-list row
        // with status B, saved locally, and the full booking, posted through RegistrationService.
        Gson gson = new Gson();
        mBookingDataFromMyBookings.setBookingStatus("B");
        mBookingDataFromMyBookings.setCabService("ola");
        mBookingDataFromMyBookings.setBookingId(mBookingResponse.getBookingId());
        mBookingDataFromMyBookings.setSourceAddress(AndroidUtils.getSharedPreference(this, "SOURCE_ADDRESS"));
        mBookingDataFromMyBookings.setDriverName(mBookingResponse.getDriverName());
        mBookingDataFromMyBookings.setDriverNumber(mBookingResponse.getDriverNumber());
        // Share rides carry no cab_details (see setBookingDataForOla).
        if (mBookingResponse.getOlaCabDetails() != null) {
        mBookingDataFromMyBookings.setCabModel(mBookingResponse.getOlaCabDetails().getCabModel());
        mBookingDataFromMyBookings.setCabType(mBookingResponse.getOlaCabDetails().getCabType());
        mBookingDataFromMyBookings.setCabNumber(mBookingResponse.getOlaCabDetails().getCabNumber());
        }
        mBookingDataFromMyBookings.setTime(Utils.getCurrentTime());
        // The booking id doubles as crn in the app-server payload.
        mBookingResponse.setCrn(mBookingResponse.getBookingId());
        mBookingResponse.setCabService("ola");
        mBookingResponse.setBookingStatus("B");
        // Pickup comes from the original extras, not from the provider's reply.
        mBookingResponse.setPickUpLat(extras.getDouble("LATITUDE"));
        mBookingResponse.setPickUpLong(extras.getDouble("LONGITTUDE"));
        mBookingResponse.setSourceAddress(extras.getString("SOURCE_ADDRESS"));
        mBookingResponse.setSourceCity(extras.getString("SOURCE_CITY"));
        mBookingResponse.setDeviceId(Utils.getDeviceId(this));
        mBookingResponse.setTime(Utils.getCurrentTime());
        if (AndroidUtils.getSharedPreference(this, "EMAIL_OLA")!=null) {
            mBookingResponse.setEmail(AndroidUtils.getSharedPreference(this, "EMAIL_OLA"));
        }

        if(mDestinationPlaceName!=null)
            mBookingResponse.setDestinationName(mDestinationPlaceName);

        // Destination fields are added only when a destination was chosen; destLon is not checked
        // on its own.
        if(destLat!=0.0){
            mBookingResponse.setDestLat(destLat);
            mBookingResponse.setDestLong(destLon);
        }

        // Copies the start-trip OTP to a flat field when the nested value is present.
        if (mBookingResponse.getOtp()!=null && mBookingResponse.getOtp().getStartOlaTrip()!=null){
            mBookingResponse.setOtpKey(mBookingResponse.getOtp().getStartOlaTrip().getValue());
        }

        // Saved locally before serializing; a null booking id skips the insert, but the server
        // post still goes out.
        savetoMyBookingsDb(mBookingResponse.getBookingId());
        String bookingData = gson.toJson(mBookingResponse);
        // Kept as the current booking that ui/BookingDialog shows.
        AndroidUtils.setSharedPreference(this, "CURRENT_BOOKING_DATA", bookingData);
        // RegistrationService gets the JSON and the URL as extras, with REQUEST_TYPE 2; the drop
        // update below uses 6 and the cancel uses 3.
        Intent intent = new Intent(this, RegistrationService.class);
        intent.putExtra("REQUEST_TYPE", 2);
        intent.putExtra("jsonBookingData",bookingData);
        // The URL carries the device id, the stored token and the surge value, which may be null.
        intent.putExtra("url", Constants.getCabsBookingUrlForOyeServer(Utils.getDeviceId(this),AndroidUtils.getSharedPreference(this, "ACCESS_TOKEN_VALUE"),mSurgeVal));
        startService(intent);
    }

    private void sendDataToGalbeRixServerToUpdateDropLocationData() {
        // Tells the app server about a changed drop point; coordinates go as strings and are left
        // out when destLat is 0.0.
        Intent intent = new Intent(this, RegistrationService.class);
        intent.putExtra("REQUEST_TYPE", 6);
        // getOlaBookingID picks the id source that matches the screen's mode.
        intent.putExtra("BOOKING_ID_SENT",getOlaBookingID());
        if(mDestinationPlaceName!=null){
            intent.putExtra("DESTINATION_ADDRESS", mDestinationPlaceName);
        }

        if(destLat!=0.0){
            intent.putExtra("DEST_LATITUDE",""+destLat);
            intent.putExtra("DEST_LONGITTUDE",""+destLon);
        }
        intent.putExtra("url", Constants.getCabsUpdateBookingUrlForOyeServer(Utils.getDeviceId(this)));
        startService(intent);
    }

    private void savetoMyBookingsDb(String bookingid) {
        // A null id skips the insert, so no row is written without a booking id.
        if(bookingid!=null){
            new MyBookingsDb(this).insertData(bookingid, mBookingDataFromMyBookings);
        }
    }

    private void sendDataToGalbeRixServerAfterCancellation(String cancellationReason) {
        // Clears the stored current booking first, so ui/BookingDialog stops showing it.
        Utils.deleteCurrentBookingSharedPref(BookingPageActivity.this);
        Intent intent = new Intent(this, RegistrationService.class);
        intent.putExtra("REQUEST_TYPE", 3);
        intent.putExtra("BOOKING_ID_SENT",getOlaBookingID());
        // Status C is the same value that savetoMyBookingsDbAfterCancellation writes to the local
        // record.
        intent.putExtra("BOOKING_STATUS_SENT","C");
        intent.putExtra("CAB_SERVICE_SENT", "ola");
        intent.putExtra("OLA_CANCELLATION_REASON",cancellationReason);
        intent.putExtra("url", Constants.getCabsUpdateBookingUrlForOyeServer(Utils.getDeviceId(this)));
        startService(intent);
    }

     /* Ola Cab Booking Error Listeners*/

    private Response.ErrorListener OlaCabBookingErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("TAG","error: "+error.getStackTrace().toString()+error.getMessage());

                // A 401 or 403 goes to redirectToWebView, which drops the stored token; other
                // Volley errors show a message and close the screen; anything else also redirects.
                NetworkResponse response = error.networkResponse;
                if(response != null && (response.statusCode == 401 || response.statusCode == 403)) {
                    redirectToWebView();
                    Log.v("URL", "destination: webview");
                }
                else if (AndroidUtils.checkIfVolleyError(error)){
                    Log.v("URL", "destination: normal error");
                    String errorMessage = AndroidUtils.errorExceptionHandling(error);
                    Utils.showToast(BookingPageActivity.this, errorMessage ,Toast.LENGTH_LONG);
                    finish();
                }
                else{
                    Log.v("URL", "destination: last else");
                    redirectToWebView();
                }
                // Set for every error, as it is on each booking response.
                Constants.setRefreshedValue("Y");
            }
        };
    }

    private void redirectToWebView(){
        // Forwards all extras, so the web-view screen receives the same booking inputs; this
        // screen then closes.
        Utils.showToast(this, "Logged Out. Please login Again",Toast.LENGTH_LONG);
        Intent ola = new Intent(this, OyeWebViewActivity.class);
        AndroidUtils.deleteSharedPreference(this, "ACCESS_TOKEN_VALUE");
        ola.putExtras(extras);
        startActivity(ola);
        finish();
    }

    private void setBookingDataForOla(OlaCabBookingData data, boolean isOlaShare){
        // Swaps in the allotted booking, reveals the booking panels, fills them, places the driver
        // and starts the 4 s polling; share data uses vehicle fields, and the non-share branch
        // reads getOlaCabDetails, which must be non-null.
        mBookingResponse = data;
        mBookingResponse.setCabService("ola");
        findViewById(R.id.booking_progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.final_booking_status_text).setVisibility(View.INVISIBLE);

        findViewById(R.id.booking_view).setVisibility(View.VISIBLE);
        findViewById(R.id.booking_actions).setVisibility(View.VISIBLE);
        findViewById(R.id.booking_call).setVisibility(View.VISIBLE);

        setLayoutData(R.id.driver_name, mBookingResponse.getDriverName());

        if(isOlaShare) {
            setLayoutData(R.id.cab_model, mBookingResponse.getVehicleType());
            setLayoutData(R.id.cab_desc, mBookingResponse.getVehicleNumber()+" / "+mBookingResponse.getBookingId());
            // The duration object is concatenated directly, so the text relies on its toString
            // followed by the unit.
            setLayoutData(R.id.cab_eta, mBookingResponse.getOlaDuration()+" "+mBookingResponse.getOlaDuration().getUnit());
        }
        else{
            setLayoutData(R.id.cab_model, mBookingResponse.getOlaCabDetails().getCabColor() + " " + mBookingResponse.getOlaCabDetails().getCabModel());
            setLayoutData(R.id.cab_desc, mBookingResponse.getOlaCabDetails().getCabNumber()+" / "+mBookingResponse.getBookingId());
            setLayoutData(R.id.cab_eta, mBookingResponse.getOlaDuration()+" "+mBookingResponse.getOlaDuration().getUnit());
        }
        if(mBookingResponse.getOtp()!=null && mBookingResponse.getOtp().getStartOlaTrip()!=null){
            setLayoutData(R.id.cab_otp, "OTP: " + mBookingResponse.getOtp().getStartOlaTrip().getValue());
        }


        // Needs mMap and prevLocation from initMap; this call also starts the polling Timer for
        // this booking id.
        setDataOnMapAndCallBookingStatus(mBookingResponse.getDriverLatitude(),mBookingResponse.getDriverLongitude(),mBookingResponse.getBookingId());
        if(isOlaShare) {
            // Share rides pass the literal share as the cab type.
            setActionClickListeners(mBookingResponse.getDriverNumber(), "ola", mBookingResponse.getBookingId(), "share", mBookingResponse.getVehicleNumber(), mBookingResponse.getVehicleType());
        }
        else {
            setActionClickListeners(mBookingResponse.getDriverNumber(), "ola", mBookingResponse.getBookingId(), mBookingResponse.getOlaCabDetails().getCabType(), mBookingResponse.getOlaCabDetails().getCabNumber(), mBookingResponse.getOlaCabDetails().getCabModel());
        }

        // When a destination exists, its fit listener replaces any driver-and-pickup fit still
        // pending, so the first camera fit covers pickup and drop.
        setDropLocationMarkeronMap();
        updateDropLocation();
    }

    private void setBookingDataForOlaWithoutRequest(MyBookingData data){
        // Shows a saved record without any provider call or driver position; polling starts in
        // onStart, and booking_call keeps its layout visibility.
        mBookingDataFromMyBookings = data;
        findViewById(R.id.booking_progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.final_booking_status_text).setVisibility(View.INVISIBLE);

        findViewById(R.id.booking_view).setVisibility(View.VISIBLE);
        findViewById(R.id.booking_actions).setVisibility(View.VISIBLE);

        setLayoutData(R.id.driver_name, mBookingDataFromMyBookings.getDriverName());
        setLayoutData(R.id.cab_model, mBookingDataFromMyBookings.getCabModel());
        setLayoutData(R.id.cab_desc, mBookingDataFromMyBookings.getCabNumber());
        // The saved ETA is shown as minutes, so a value of 7 reads 7 mins.
        setLayoutData(R.id.cab_eta,mBookingDataFromMyBookings.getEta()+" mins" );

        if(mBookingDataFromMyBookings.getOtp()!=null){
            setLayoutData(R.id.cab_otp, "OTP: " + mBookingDataFromMyBookings.getOtp());
        }

        setActionClickListeners(mBookingDataFromMyBookings.getDriverNumber(),mBookingDataFromMyBookings.getCabService(),mBookingDataFromMyBookings.getBookingId(),mBookingDataFromMyBookings.getCabType(),mBookingDataFromMyBookings.getCabNumber(),mBookingDataFromMyBookings.getCabModel());

        setDropLocationMarkeronMap();
        updateDropLocation();
    }

    private void setDropLocationMarkeronMap() {
        // Does nothing without a destination; otherwise the pin is removed and re-added rather
        // than moved, and the camera fits pickup and drop. Needs mMap to be non-null.
        if(destLat!=0.0){
            mDropLocationPosition = new LatLng(destLat,destLon);
            if (dropLocationMarker == null)
                dropLocationMarker = mMap.addMarker(new MarkerOptions().icon(Utils.createMarkerIcon(R.drawable.location_drop, true, this)).position(mDropLocationPosition));
            else{
                dropLocationMarker.remove();
                dropLocationMarker = mMap.addMarker(new MarkerOptions().icon(Utils.createMarkerIcon(R.drawable.location_drop, true, this)).position(mDropLocationPosition));
            }

            // If the map has not loaded yet, currentPosMarker is null and the fit covers the drop
            // point alone.
            zoomAndIncludeSourceDestinationMarkers();
        }
    }

    private void updateDropLocation(){
        // Without a destination name the label keeps its layout text, but the click handler is
        // still set.
        if(mDestinationPlaceName!=null){
            Spanned result = Html.fromHtml("<small>Drop Location</small> <br> <b>" + mDestinationPlaceName+"</b>");
            mUpdateDropLocation.setText(result);
        }

        mUpdateDropLocation.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The result comes back in onActivityResult under request code 1; the
                        // pickup coordinates go along with it.
                        Intent i = new Intent(BookingPageActivity.this,SetDestinationActivity.class);
                        i.putExtra("LATITUDE",lat);
                        i.putExtra("LONGITTUDE",lng);
                        startActivityForResult(i, 1);
                        Utils.animateActivity(BookingPageActivity.this, "fadein");
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // destLat, destLon and the name change before the provider confirms, so they
                    // stay changed even if the update then fails.
                    mSelectedDestinationPlace = (PlaceModel) data.getParcelableExtra("placeObject");
                    destLat = mSelectedDestinationPlace.getLatitude();
                    destLon = mSelectedDestinationPlace.getLongitude();
                    mDestinationPlaceName = mSelectedDestinationPlace.getPlaceNameUpper();
                    updateOlaDropLocation();
                } else {
                    // Any other result code only shows a hint and leaves the destination as it
                    // was.
                    Utils.showNormalToast(BookingPageActivity.this, "Please again enter the Drop Location ", Toast.LENGTH_SHORT);
                }
                break;
        }
    }

    private void updateOlaDropLocation(){
        Gson gson = new Gson();
        Map<String,String> headers = new HashMap<>();
        headers.put("X-APP-TOKEN", AndroidUtils.getSharedPreference(this, "OLA_TOKEN"));
        headers.put("Authorization", "Bearer " + mToken);
        headers.put("Content-Type", "application/json");

        String bookingId = getOlaBookingID();
        // The body carries only the new drop point and the booking id.
        mOlaUpdateDropLocationReqParams.setDrop_lat(destLat);
        mOlaUpdateDropLocationReqParams.setDrop_lng(destLon);
        mOlaUpdateDropLocationReqParams.setBooking_id(bookingId);
        String bookingDataJsonString = gson.toJson(mOlaUpdateDropLocationReqParams);

        GsonJsonObjectRequest requestPost = new GsonJsonObjectRequest<>(Request.Method.POST, Constants.getCabsUpdateDropLocationForOla(), bookingDataJsonString,
                ResponseMetaOla.class,headers,OlaUpdateDropDataReqSuccessListener(), OlaUpdateDropDataErrorListener());
        // This POST may be retried: up to three attempts, timing out after 30, 90 and 270 s.
        requestPost.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(requestPost);
    }

    private String getOlaBookingID() {
        String bookingId = "";
        // Checks the modes in the same order as onCreate, so the id matches the branch that built
        // the screen.
        if(extras.get("MY_BOOKINGS_DATA")!=null){
            bookingId = mBookingDataFromMyBookings.getBookingId();
        }
        else if(extras.get("CURRENT_BOOKING_DATA")!=null){
            // Read as Serializable, the same object that onCreate passed to setBookingDataForOla.
            OlaCabBookingData mBooking = (OlaCabBookingData)extras.getSerializable("CURRENT_BOOKING_DATA");
            bookingId = mBooking.getBookingId();
        }
        else{
            bookingId = mBookingResponse.getBookingId();
        }
        return bookingId;
    }

    private Response.ErrorListener OlaUpdateDropDataErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures only show a message; the destination fields stay as onActivityResult
                // set them.
                String errorMessage = AndroidUtils.errorExceptionHandling(error);
                Utils.showNormalToast(BookingPageActivity.this, errorMessage, Toast.LENGTH_SHORT);
            }
        };
    }

    private Response.Listener OlaUpdateDropDataReqSuccessListener() {
        return new Response.Listener<ResponseMetaOla>() {
            @Override
            public void onResponse(ResponseMetaOla response) {
                // Only a SUCCESS status redraws the label and pin and notifies the app server; any
                // provider text is shown in both cases.
                if(response!=null && response.getStatus()!=null && response.getStatus().equalsIgnoreCase("SUCCESS")) {
                     Spanned result = Html.fromHtml("<small>Drop Location</small> <br> <b>" + mDestinationPlaceName+"</b>");
                    mUpdateDropLocation.setText(result);
                    setDropLocationMarkeronMap();
                    sendDataToGalbeRixServerToUpdateDropLocationData();
                    if(response.getText()!=null)
                        Utils.showNormalToast(BookingPageActivity.this, response.getText(),Toast.LENGTH_SHORT);
                }
                else{
                    if(response!=null && response.getText()!=null)
                        Utils.showNormalToast(BookingPageActivity.this, response.getText(),Toast.LENGTH_SHORT);
                }
            }
        };
    }

    private void setActionClickListeners(final String drivernumber,final String cabService,final String bookingId,final String cabType,final String cabNumber,final String cabModel){

        // The dialog gets the token, booking id, cab type and pickup point; this activity
        // implements CancelOlaCallBack, whose onCancelOla and onCancelFailureOla handle
        // cancellation outcomes.
        TextView tv = (TextView) findViewById(R.id.booking_cancel);
        tv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OlaCancelDialog olaCancelDialog = new OlaCancelDialog(BookingPageActivity.this, mToken,bookingId,cabType, new LoadingDialog(BookingPageActivity.this),lat,lng);
                        olaCancelDialog.show();
                    }
                });

        TextView tv2 = (TextView) findViewById(R.id.booking_call);
        tv2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String number = drivernumber;
                        if(number!=null){
                            // Adds +91 unless the number already starts with 0 or +91: for
                            // example, 12345 becomes +9112345, while 012345 is dialled as is; a
                            // null number is passed on unchanged.
                            if(number.startsWith("0")?false:(number.startsWith("+91")?false:true)){
                                number = "+91"+number;
                            }
                        }
                        Utils.callPhone(BookingPageActivity.this, number);
                    }
                });

        TextView tv3 = (TextView) findViewById(R.id.booking_share);
        tv3.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Sharing uses the driver number, cab number and model captured when the
                        // listeners were set.
                        Share share = new Share(BookingPageActivity.this,drivernumber,cabNumber, cabModel);
                        share.onShareClick(cabService);
                    }
                });
    }

    private void setCancelBookingDataForOla(OlaCabCancelDetails data, LoadingDialog loader,String cancellationReason)
    {
        // Order: the local record is set to C, the server is told, and then the loader shows the
        // provider text with true.
        savetoMyBookingsDbAfterCancellation();
        sendDataToGalbeRixServerAfterCancellation(cancellationReason);

        // Loader text is only updated while the dialog is still showing.
        if(loader!=null)
        {
            if (loader.isShowing())
            {
                loader.setData(data.getText(), true);
            }
        }
    }

    private void savetoMyBookingsDbAfterCancellation() {
        // Writes the current mBookingDataFromMyBookings, now with status C, through
        // updateDataForBookingId.
        mBookingDataFromMyBookings.setBookingStatus("C");
        MyBookingsDb myBookingsDb = new MyBookingsDb(this);
        myBookingsDb.updateDataForBookingId(mBookingDataFromMyBookings);
    }

    private void setUnsuccessfulCancelData(OlaCabCancelDetails data, LoadingDialog loader)
    {
        // Fallback text; the provider's text wins, then its message.
        String textMessage = "For some reason, cancellation was unsuccessful. Please try again or cancel from my booking section.";

        if(loader!=null) {
            if (loader.isShowing()) {
                if(data.getText()!=null)
                    textMessage = data.getText();
                else if (data.getMessage() != null)
                    textMessage = data.getMessage();

                // false is the same flag passed for a null result and for a network failure below.
                loader.setData(textMessage, false);
            }
        }
    }

    /**
     * viewId must name a TextView in the booking_page layout.
     */
    private void setLayoutData(int viewId, String text){
        ((TextView)findViewById(viewId)).setText(text);
    }

    @Override
    public void onClickDialogCancel(String destination) {

        // Leaving from the dialog's cancel closes the screen with the back animation.
        finish();
        Utils.animateActivity(this, "back");
    }

    @Override
    public void onClickDialogClose(String cancel) {
        try {
            // Cancels a pending cancel request only when it exists and carries the Cancel tag; any
            // exception in doing so is ignored.
            if (gsonReqCancel != null && gsonReqCancel.getTag().equals("Cancel")) {
                gsonReqCancel.cancel();
            }
        }catch (Exception e){

        }
    }

    @Override
    public void onCancelOla(OlaCabCancelDetails data, LoadingDialog loader,String cancellationReason) {

        // Three outcomes: SUCCESS saves and reports the cancel, another status shows the
        // provider's reason, and a missing result passes null text with false to the loader.
        if(data!=null && data.getStatus()!=null)
        {
            if(data.getStatus().equalsIgnoreCase("SUCCESS"))
                setCancelBookingDataForOla(data,loader,cancellationReason);
            else
                setUnsuccessfulCancelData(data,loader);
        }
        else{
            if(loader != null){
                if(loader.isShowing())
                    loader.setData(null,false);
            }
        }
    }

    @Override
    public void onCancelFailureOla(LoadingDialog loader) {

        // A network failure of a cancel gets the same loader handling as a missing result.
        if(loader != null){
            if(loader.isShowing())
                loader.setData(null,false);
        }
    }

    @Override
    public void onMapLoaded() {
        // Runs once the map has rendered: the pickup becomes the starting point for the marker
        // bearing, and the camera centres on it at zoom 14, the value of mMapZoomIntial.
        prevLocation.setLatitude(lat);
        prevLocation.setLongitude(lng);
        mCurPosition = new LatLng(lat, lng);
        currentPosMarker = mMap.addMarker(new MarkerOptions().icon(Utils.createMarkerIcon(R.drawable.location_pickup, true, this)).position(mCurPosition));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosMarker.getPosition(), 14f));
    }


    /* Ola Cab Tracking */
    private void setDataOnMapAndCallBookingStatus(Double driverLatitude, Double driverLongitude, String bookingId){
        // Places the car marker at the allotted position, then starts the 4 s polling for the
        // booking id; both driver coordinates must be non-null, since they unbox into double
        // fields.
        setPostionAndRotationOfDriverPositionMarker(driverLatitude,driverLongitude);
        frequentlyCallCabServiceProvider(bookingId);
    }

    private void setPostionAndRotationOfDriverPositionMarker(Double driverlatitude,Double driverlongitude){

        driverLat = driverlatitude;
        driverLng = driverlongitude;

        mDriverPosition = new LatLng(driverLat, driverLng);

        // Only the first fix creates the marker and fits the camera to driver and pickup; a flat
        // marker lets the icon turn with the map.
        if(driverPosMarker==null) {
            driverPosMarker = mMap.addMarker(new MarkerOptions().icon(Utils.createMarkerIcon(R.drawable.tracking_car_new, true, this)).position(mDriverPosition));
            //to rotate car position marker
            driverPosMarker.setFlat(true);
            zoomAndIncludeAllMarkers();
        }
        // prevLocation takes the marker's current position and rotation, which may be mid-slide
        // rather than the new fix; computeAndCallRotation measures the bearing from here.
        prevLocation.setLatitude(driverPosMarker.getPosition().latitude);
        prevLocation.setLongitude(driverPosMarker.getPosition().longitude);
        prevLocation.setBearing(driverPosMarker.getRotation());
    }

    /**
     * Any earlier timer is cancelled first, so only one polling loop runs; onCreate and onStart
     * can both get here for the same booking. TimerTask runs off the main thread, so each tick is
     * posted to the handler, which was created on the calling thread. A screen that is finishing
     * starts no timer, as nothing would cancel it.
     */
    public void frequentlyCallCabServiceProvider(final String bookingId)
    {
        if (isFinishing()) {
            return;
        }
        final Handler handler = new Handler();
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions are dropped here, so one failed tick does not crash the
                        // screen and later ticks still run.
                        try {
                            makeTrackingRequest(bookingId);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // The first tick runs at once, then each next one 4000 ms after the previous, the same
        // value as mTimeBetweenTrackingHits.
        timer.schedule(timerTask, 0, 4000);
    }

    /* Ola Tracking Request */
    private void makeTrackingRequest(String bookingId){

        // No Content-Type header, as this GET has no body.
        Map<String,String> headers = new HashMap<>();
        headers.put("X-APP-TOKEN", AndroidUtils.getSharedPreference(this, "OLA_TOKEN"));
        headers.put("Authorization", "Bearer " + mToken);

        GsonRequest<TrackingOlaRide> gsonReq = new GsonRequest<TrackingOlaRide>(Request.Method.GET, Constants.getOlaTrackingUrl(bookingId), TrackingOlaRide.class,
                headers,  trackingReqSuccessListener(), trackingReqErrorListener());

        // Up to three attempts, with 5, 15 and 45 s timeouts; since this outlasts the 4 s period,
        // a slow poll can overlap the next ones.
        gsonReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(gsonReq);
    }

    private Response.ErrorListener trackingReqErrorListener() {
        // Errors are ignored; the next Timer tick simply asks again.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }

    private Response.Listener<TrackingOlaRide> trackingReqSuccessListener() {
        return new Response.Listener<TrackingOlaRide>() {
            @Override
            public void onResponse(final TrackingOlaRide trackingResponse) {

                // Only SUCCESS replies are used; any other reply leaves the screen and the timer
                // as they are.
                if(trackingResponse!=null && trackingResponse.getStatus()!=null && trackingResponse.getStatus().equalsIgnoreCase("SUCCESS")) {
                    // A zero driver latitude means no live position: the timer then stops, and a
                    // COMPLETED status also swaps the panel for Ride Completed.
                    if (trackingResponse.getDriverLat() != 0) {

                        //Remove cancel button, once ride has started
                        if(trackingResponse.getBookingStatus()!=null && trackingResponse.getBookingStatus().equalsIgnoreCase("IN_PROGRESS"))
                        {
                            findViewById(R.id.booking_cancel).setVisibility(View.GONE);
                        }

                        if (trackingResponse.getDuration() != null) {
                            TextView tv = ((TextView) findViewById(R.id.cab_eta));
                            String durationUnit = "";
                            if (trackingResponse.getDuration().getUnit() != null) {
                                // Units containing MINUTE are shortened, so a value of 6 with unit
                                // MINUTES shows 6 mins; other units are shown as given, and a null
                                // unit leaves only the value.
                                if(trackingResponse.getDuration().getUnit().contains("MINUTE")){
                                    durationUnit = "mins";}
                                else{
                                    durationUnit = trackingResponse.getDuration().getUnit();
                                }
                            }
                            tv.setText(trackingResponse.getDuration().getValue() + " " + durationUnit);
                        }

                        // Runs once: the rating is formatted to one decimal rounded up, so 4.21
                        // shows 4.3 and 4.0 shows 4, and the photo falls back to driver_icon while
                        // loading or on error.
                        if (trackingResponse.getDriverImageUrl() != null && mDriverRating == null ) {
                            TextView driverRating = ((TextView) findViewById(R.id.driver_rating));
                            AnimatedNetworkImageView netWorkImg = (AnimatedNetworkImageView) findViewById(R.id.driver_logo);
                            DecimalFormat df = new DecimalFormat("#.#");
                            df.setRoundingMode(RoundingMode.CEILING);
                            mDriverRating = df.format(trackingResponse.getDriverRating());
                            driverRating.setText(mDriverRating);
                            netWorkImg.setDefaultImageResId(R.drawable.driver_icon);
                            netWorkImg.setErrorImageResId(R.drawable.driver_icon);
                            netWorkImg.setImageUrl(trackingResponse.getDriverImageUrl(), mImageLoader);
                            netWorkImg.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        if (trackingResponse.getOtp()!=null) {
                            TextView tv = ((TextView) findViewById(R.id.cab_otp));
                            if (trackingResponse.getOtp().getStartOlaTrip()!=null) {
                                tv.setText("OTP: " + trackingResponse.getOtp().getStartOlaTrip().getValue());
                            }
                        }

                        // Order matters: prevLocation is taken from the marker before it moves,
                        // the bearing from there to the new fix turns the icon, and then the
                        // marker slides to mDriverPosition over 3 s.
                        setPostionAndRotationOfDriverPositionMarker(trackingResponse.getDriverLat(), trackingResponse.getDriverLon());
                        computeAndCallRotation();
                        translateMarker();

                    } else {
                        if(trackingResponse.getBookingStatus()!=null && trackingResponse.getBookingStatus().equalsIgnoreCase("COMPLETED")) {
                            findViewById(R.id.booking_view).setVisibility(View.GONE);
                            TextView bookingStatustextview = (TextView)findViewById(R.id.final_booking_status_text);
                            bookingStatustextview.setVisibility(View.VISIBLE);
                            bookingStatustextview.setText("Ride Completed");
                        }
                        // Polling stops for any zero-latitude reply, not only a completed ride;
                        // onStart restarts it when the screen returns.
                        if (timer != null) {
                            timer.cancel();
                        }
                    }
                }
            }
        };
    }

    /* Map Functions */

    private void zoomAndIncludeAllMarkers() {
        // One-shot fit: on the next camera change the listener moves the camera to the bounds with
        // 70 dp padding, then removes itself, so later user pans are left alone; the builder
        // always holds the driver marker, which was just added.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (driverPosMarker != null)
            builder.include(driverPosMarker.getPosition());
        if (currentPosMarker != null)
            builder.include(currentPosMarker.getPosition());
        //Fit the camera to the markers once, on the next camera change
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition location) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.getPixelsFromDp(70, BookingPageActivity.this)));
                mMap.setOnCameraChangeListener(null);
            }
        });
    }

    private void zoomAndIncludeSourceDestinationMarkers(){
        // Same one-shot fit for pickup and drop, and it replaces any listener still pending from
        // zoomAndIncludeAllMarkers; the drop marker always exists here, so build has at least one
        // point.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (dropLocationMarker != null)
            builder.include(dropLocationMarker.getPosition());
        if (currentPosMarker != null)
            builder.include(currentPosMarker.getPosition());

        if(mMap!=null)
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition location) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.getPixelsFromDp(70, BookingPageActivity.this)));
                    mMap.setOnCameraChangeListener(null);
                }
            });

    }

    private void translateMarker() {

        // If the new fix is off screen, the camera first moves to the marker's current spot at
        // zoom 16, before the slide starts.
        if (!(mMap.getProjection().getVisibleRegion().latLngBounds.contains(mDriverPosition))) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosMarker.getPosition(), (float) mMapZoomWhileTracking));
        }

        LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Linear();
        // Linear interpolation toward the fix over 3 s.
        MarkerAnimation.animateMarkerToGB(driverPosMarker, mDriverPosition, latLngInterpolator, mTimeOfAnimationForTranslatingMarker);
    }

    private void computeAndCallRotation() {
        // Turns the icon only when curLocation differs from prevLocation; curLocation then takes
        // the new fix, bearingTo gives degrees east of true north from prevLocation to it, and
        // computeBestRotation weighs that against the current rotation.
        if ((curLocation.getLatitude() != prevLocation.getLatitude()) || (curLocation.getLongitude() != prevLocation.getLongitude())) {
            curLocation.setLatitude(driverLat);
            curLocation.setLongitude(driverLng);
            float rotateAngle = Utils.computeBestRotation(prevLocation.bearingTo(curLocation), driverPosMarker.getRotation());
            Utils.rotateMarker(driverPosMarker, rotateAngle, mTimeOfAnimationForRotatingMarker);
            // prevLocation now matches the new fix, ready for the next poll.
            prevLocation.setLatitude(driverLat);
            prevLocation.setLongitude(driverLng);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Polling stops whenever the screen is no longer visible, and onStart restarts it.
        if(timer!=null)
            timer.cancel();
    }

    /**
     * Restarts polling for the saved and current booking modes, and for a new booking once it is
     * allotted. Before allotment a new booking has no id yet, and setBookingDataForOla starts the
     * polling.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (extras!=null) {
            if (extras.getParcelable("MY_BOOKINGS_DATA") != null) {
                frequentlyCallCabServiceProvider(((MyBookingData) extras.getParcelable("MY_BOOKINGS_DATA")).getBookingId());
            }
            else if (extras.getSerializable("CURRENT_BOOKING_DATA") != null) {
                frequentlyCallCabServiceProvider(((OlaCabBookingData) extras.getSerializable("CURRENT_BOOKING_DATA")).getBookingId());
            }
            else if (mBookingResponse.getBookingId() != null) {
                frequentlyCallCabServiceProvider(mBookingResponse.getBookingId());
            }
        }
    }

}
