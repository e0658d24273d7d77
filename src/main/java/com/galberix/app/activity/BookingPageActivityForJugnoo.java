/*
 * Shows the progress and then the result of an auto booking, then tracks the assigned driver on a
 * map. onCreate picks one of three paths from the extras: a MyBookingData record
 * (MY_BOOKINGS_DATA) is shown directly, a booking already returned by the server
 * (CURRENT_BOOKING_DATA) is shown and tracked, and otherwise a booking GET is sent while a
 * 120-second countdown runs. Once booking data exists, a Timer posts a tracking POST to the main
 * thread every 4 seconds; each good reply moves and rotates the driver marker, while a failed flag
 * or a ride without driver coordinates stops the polling. The extras bundle is the shared state:
 * it is saved on recreation and read by onStart to restart polling that onStop cancelled.
 */
package com.galberix.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.db.MyBookingsDb;
import com.galberix.app.model.BookedCabDetailsForJugnoo;
import com.galberix.app.model.BookingCabCancelDetailsForJugnoo;
import com.galberix.app.model.JugnooCabBookingData;
import com.galberix.app.model.JugnooCabCancelDetails;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.model.TrackingJugnooRide;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.LatLngInterpolator;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.MarkerAnimation;
import com.galberix.app.utils.Share;
import com.galberix.app.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements LoadDialogListener so the cancel dialog's buttons call back here, and
 * OnMapLoadedCallback so the user marker is added only after the map has loaded.
 */
public class BookingPageActivityForJugnoo extends AppCompatActivity implements LoadingDialog.LoadDialogListener,
                       GoogleMap.OnMapLoadedCallback {


    /**
     * mBooking and mCancelBooking are the tokens makeNetworkRequest compares against to pick a
     * request; mJugnooType is the vehicle label shown in cab_model and handed to Share; mUrl is
     * built once in init.
     */
    private String mSurgeVal = "", mBooking = "booking", mCancelBooking = "cancel_booking", mJugnooType = "Auto",
    mUrl;
    /**
     * Filled by setBookingDataForJugnoo on the server-response and CURRENT_BOOKING_DATA paths.
     */
    private JugnooCabBookingData mBookingResponse = new JugnooCabBookingData();
    /**
     * Filled by setBookingDataForJugnooWithoutRequest on the MY_BOOKINGS_DATA path and written out
     * by savetoMyBookingsDb.
     */
    private MyBookingData mBookingDataToSave = new MyBookingData();

    private JugnooCabCancelDetails cancelBookingDataForJugnoo;
    /**
     * Kept so onClickDialogClose can cancel an in-flight cancel request.
     */
    private GsonRequest gsonReqCancel;
    private Toolbar     mToolbar;
    private LoadingDialog mDialog;
    /**
     * Replaced in onCreate by the saved state or the intent extras; the booking success handler
     * adds CURRENT_BOOKING_DATA so later onStart calls and recreations take the tracking path
     * instead of booking again.
     */
    Bundle extras = new Bundle();
    private String mCouponCode = "";
    private GoogleMap mMap;
    /**
     * Pickup position, 0 when the extra is absent; onMapLoaded places the user marker there and
     * seeds prevLocation with it.
     */
    private double lat = 0;
    private double lng = 0;
    private LatLng mCurPosition,mDriverPosition;
    private  double driverLat, driverLng;
    /**
     * Used only for bearing math; both are created in initMap, which must run before onMapLoaded
     * and before any driver marker update.
     */
    Location curLocation, prevLocation;
    private  Marker driverPosMarker,currentPosMarker;
    /**
     * Tracking poll timer, cancelled by onStop and by stopping tracking replies, and replaced on
     * each frequentlyCallCabServiceProvider call.
     */
    private Timer timer;
    private Handler handler;
    private TextView tv;
    private Thread t;

    /**
     * Durations are in milliseconds and zoom levels are cast to float where used; the 3000 ms
     * marker slide is shorter than the 4000 ms gap between tracking polls.
     */
    private final long mTimeOfAnimationForTranslatingMarker = 3000, mTimeOfAnimationForRotatingMarker = 500,
            mMapZoomWhileTracking = 16, mMapZoomIntial = 14, mTimeBetweenTrackingHits = 4000;
    Map<String, String> mPostParams= new HashMap<>();
    /**
     * Overwritten by every tracking poll.
     */
    private GsonRequest<TrackingJugnooRide> gsonReq;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before setToolbar and init because both look up views, and
        // extras must be set before init because init reads the coupon and URL from it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.booking_page_jugnoo);
        // A flag in Constants reset to N here and set to Y when a booking reply arrives or the
        // user cancels while waiting.
        Constants.setRefreshedValue("N");
        setToolbar();
        // The saved state wins because onSaveInstanceState copies extras, including any
        // CURRENT_BOOKING_DATA added after the reply, so a recreated screen shows the booked ride
        // rather than booking again.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = getIntent().getExtras();
        }
        init();

        // MY_BOOKINGS_DATA path: pickup comes from the record and no polling starts here; onStart
        // starts it with the record's booking id.
        if (extras.get("MY_BOOKINGS_DATA") != null) {
            lat = ((MyBookingData)extras.getParcelable("MY_BOOKINGS_DATA")).getPickupLat();
            lng = ((MyBookingData)extras.getParcelable("MY_BOOKINGS_DATA")).getPickupLng();
            initMap();
            setBookingDataForJugnooWithoutRequest((MyBookingData)extras.getParcelable("MY_BOOKINGS_DATA"));
        } else {
            // initMap has to run before setBookingDataForJugnoo, which adds the driver marker
            // through mMap and writes prevLocation.
            if (extras.get("CURRENT_BOOKING_DATA") != null) {
                lat = extras.getDouble("LATITUDE", 0);
                lng = extras.getDouble("LONGITTUDE", 0);
                initMap();
                setBookingDataForJugnoo((JugnooCabBookingData) extras.get("CURRENT_BOOKING_DATA"));
            } else {
                lat = extras.getDouble("LATITUDE", 0);
                 lng = extras.getDouble("LONGITTUDE", 0);
                // The countdown starts before the request and ticks only while the loader is
                // visible.
                startTimer();
                initMap();
                makeNetworkRequest(mBooking, null);
            }
        }
    }


    /**
     * Reads the coupon, wires the waiting-screen cancel button and builds mUrl, preferring
     * EASY_CAB_URL_IN_INTENT over a URL assembled from location, city, address and surge factor.
     */
    private void init() {
        if(extras.getString("OYE_COUPON_CODE")!=null){
            mCouponCode=extras.getString("OYE_COUPON_CODE");
        }
        // The waiting-screen cancel does not wait for any reply: it hands the request to
        // RegistrationService with type 4 and finishes at once; the button only becomes visible
        // when the countdown reaches 30.
        findViewById(R.id.booking_progress_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCancellationRequest();
                Constants.setRefreshedValue("Y");
                Utils.showToast(BookingPageActivityForJugnoo.this,"Request sent for cancellation. Please book your auto again.", Toast.LENGTH_SHORT);
                BookingPageActivityForJugnoo.this.finish();
            }
        });
        if(extras.containsKey("EASY_CAB_URL_IN_INTENT")){
            mUrl = Constants.getBookingUrlForJugnooAfterLogin(extras.getString("EASY_CAB_URL_IN_INTENT"),mCouponCode,getApplicationContext());
        } else {
            mUrl = Constants.getBookingUrlForJugnoo(extras.getDouble("LATITUDE"), extras.getDouble("LONGITTUDE"), extras.getString("JUGNOO_CITY"), extras.getString("SOURCE_ADDRESS"), extras.getString("SURGE_BOOKING_FACTOR"),mCouponCode,getApplicationContext());
        }
        tv =(TextView)findViewById(R.id.booking_progress_time);
    }

    /**
     *
     * init map
     */

    private void initMap() {
        // The map is fetched once; the null check below keeps the load callback and Location setup
        // from running without a map.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            mMap.getUiSettings().setZoomControlsEnabled(false);

        }
        if (mMap != null) {
            mMap.setOnMapLoadedCallback(this);

            prevLocation = new Location("prev");
            curLocation = new Location("current");
        }
    }

    /**
     * Counts down from 120 seconds while drivers are contacted and shows the cancel button
     * when 30 seconds are left.
     */

    public void startTimer(){
         // The worker sleeps 1 s, then posts the update to the UI thread; the count lives in the
         // thread's own timer field, not the Timer field. Starting at 120 the text shows 120, 119
         // and so on; right after 31 is shown the count drops to 30 and the cancel button appears,
         // about 90 s in.
         t = new Thread() {
            int timer = 120;

            public void run() {
                try {
                    while (!isInterrupted()) {
                        Thread.sleep(1000);
                        BookingPageActivityForJugnoo.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("OTP", "inside thread");

                                // Text stops updating once the count is below 0 or the loader is
                                // hidden.
                                if (timer >= 0 && findViewById(R.id.booking_progress_loader).getVisibility()==View.VISIBLE) {
                                    tv.setText("Contacting nearby Auto Drivers ... "+String.valueOf(timer)+" seconds");
                                    timer--;
                                    if (timer == 30) {
                                        findViewById(R.id.booking_progress_cancel).setVisibility(View.VISIBLE);
                                    }
                                }
                                boolean isLoaderVisible = findViewById(R.id.booking_progress_loader).getVisibility() == View.VISIBLE;

                                // A hidden loader means booking data is on screen, so the count is
                                // forced to -1 to end the loop.
                                if (!isLoaderVisible) {
                                    timer=-1;
                                }
                            }
                        });

                        // Reaching -1, by counting past 0 or by the loader check, interrupts the
                        // thread so the while condition ends it.
                        if (timer==-1){
                            interrupt();
                        }


                    }

                } catch (InterruptedException e) {

                    interrupt();
                }
            }
        };

        t.start();

    }



    /**
     * Keeps the booking extras when the activity is recreated.
     */

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies every booking extra into the saved state so onCreate can rebuild from it.
        outState.putAll(extras);
    }

    private void makeNetworkRequest(String requestType, String bookingId) {
        // Any type other than mBooking is treated as a cancel of bookingId.
        if (requestType.equals(mBooking)) {

            GsonRequest myReq = new GsonRequest(Request.Method.GET, mUrl,
                    BookedCabDetailsForJugnoo.class, null, JugnooReqSuccessListener(), JugnooReqErrorListener());
            // One attempt only, since a resent booking request could book the same ride again. Its
            // 120 s window matches the countdown shown in startTimer.
            myReq.setRetryPolicy(new DefaultRetryPolicy(120000, 0, 2.0F));
            AppController.getInstance().addToRequestQueue(myReq);


        } else {
            gsonReqCancel = new GsonRequest(Request.Method.GET,
                    Constants.getCabsBookingCancelUrlForJugnoo(bookingId,getApplicationContext()), BookingCabCancelDetailsForJugnoo.class, null, JugnooBookingCancelReqSuccessListener(), JugnooBookingCancelErrorListener());
            // The tag is what onClickDialogClose checks before cancelling this request.
            gsonReqCancel.setTag("Cancel");
            // Volley multiplies the timeout by 1 plus the backoff on each retry, so the three
            // attempts wait 30 s, 90 s and 270 s.
            gsonReqCancel.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0F));
            AppController.getInstance().addToRequestQueue(gsonReqCancel);
        }

    }

    /**
     * Reports failure to the cancel dialog with no message, and only while it is showing.
     */
    private Response.ErrorListener JugnooBookingCancelErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.setData(null, false);
                }
            }
        };
    }

    /**
     * Status 1 passes the reply data to setCancelBookingDataForJugnoo as a success; any other
     * status shows the server message as a failure; a null reply is treated like an error.
     */
    private Response.Listener<BookingCabCancelDetailsForJugnoo> JugnooBookingCancelReqSuccessListener() {
        return new Response.Listener<BookingCabCancelDetailsForJugnoo>() {
            @Override
            public void onResponse(BookingCabCancelDetailsForJugnoo response) {
                if (response == null) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.setData(null, false);
                    }
                    return;
                }
                if (response.getStatus() == 1)
                    setCancelBookingDataForJugnoo(response.getData());
                else {

                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.setData(response.getStatusMessage(), false);
                    }
                }
            }
        };
    }

    /**
     * Any booking error, including the single 120 s attempt timing out, ends the screen with a
     * toast.
     */
    private Response.ErrorListener JugnooReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(BookingPageActivityForJugnoo.this, "For some reason, booking didn't go through successfully. Try again from booking page.", Toast.LENGTH_SHORT);
                BookingPageActivityForJugnoo.this.finish();
            }
        };
    }

    private Response.Listener<BookedCabDetailsForJugnoo> JugnooReqSuccessListener() {
        return new Response.Listener<BookedCabDetailsForJugnoo>() {

            @Override
            public void onResponse(BookedCabDetailsForJugnoo response) {
                // Set before the null check, so even an empty reply marks the flag.
                Constants.setRefreshedValue("Y");
                if (response == null) {
                    return;
                }
                if (response.getStatus() == 1 && response.getData() != null) {
                    // Skips UI work when the activity is already closing, as after the
                    // waiting-screen cancel.
                    if (BookingPageActivityForJugnoo.this.isFinishing()) {
                        return;
                    }

                    // Storing the booking in extras lets onStart and a recreated activity resume
                    // tracking instead of booking again.
                    extras.putSerializable("CURRENT_BOOKING_DATA",response.getData());
                    setBookingDataForJugnoo(response.getData());
                } else {
                    // The server's message replaces this default when present; the screen finishes
                    // either way.
                    String message = "For some reason, booking didn't go through successfully. Try again from booking page.";
                    if (response.getStatusMessage() != null)
                        message = response.getStatusMessage();
                    if (!BookingPageActivityForJugnoo.this.isFinishing()) {
                        Utils.showToast(BookingPageActivityForJugnoo.this, message, Toast.LENGTH_SHORT);
                    }
                    BookingPageActivityForJugnoo.this.finish();
                }
            }
        };
    }

    private void sendCancellationRequest() {
        Intent intent = new Intent(this, RegistrationService.class);
        intent.putExtra("REQUEST_TYPE", 4);
        // The URL is built with an empty booking id, since no id is known while waiting.
        intent.putExtra("url", Constants.getCabsBookingCancelUrlForJugnoo("",getApplicationContext()));
        startService(intent);
    }

    /**
     * Hiding booking_progress_loader here also stops the countdown on its next tick and lets Back
     * work again.
     */
    private void setBookingDataForJugnoo(JugnooCabBookingData data) {
        this.mBookingResponse = data;
        // Marks the record as this service so the share button gets a cab service value.
        mBookingResponse.setCabService("jugnoo");
        findViewById(R.id.booking_progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.booking_progress_loader).setVisibility(View.INVISIBLE);
        findViewById(R.id.booking_view).setVisibility(View.VISIBLE);
        findViewById(R.id.booking_actions).setVisibility(View.VISIBLE);
        setLayoutData(R.id.driver_name, mBookingResponse.getDriverName());
        setLayoutData(R.id.cab_model, mJugnooType);
        setLayoutData(R.id.cab_desc, mBookingResponse.getCabNumber());
        setLayoutData(R.id.cab_eta, mBookingResponse.getEta() + " mins");
        // Places the driver marker and starts polling with the booking id.
        setDataOnMapAndCallBookingStatus(mBookingResponse.getDriverLat(), mBookingResponse.getDriverLon(), mBookingResponse.getBookingId());
        setActionClickListeners(mBookingResponse.getDriverNumber(), "jugnoo", mBookingResponse.getBookingId(),mBookingResponse.getCabNumber());
    }

    /**
     * Shows a MyBookingData record without placing a driver marker or starting polling; onStart
     * starts polling and the marker appears on the first reply with driver coordinates.
     */
    private void setBookingDataForJugnooWithoutRequest(MyBookingData data) {
        this.mBookingDataToSave = data;
        findViewById(R.id.booking_progress).setVisibility(View.INVISIBLE);
        findViewById(R.id.booking_progress_loader).setVisibility(View.INVISIBLE);
        findViewById(R.id.booking_view).setVisibility(View.VISIBLE);
        findViewById(R.id.booking_actions).setVisibility(View.VISIBLE);
        setLayoutData(R.id.driver_name, mBookingDataToSave.getDriverName());
        setLayoutData(R.id.cab_model, mJugnooType);
        setLayoutData(R.id.cab_desc, mBookingDataToSave.getCabNumber());
        setLayoutData(R.id.cab_eta, mBookingDataToSave.getEta() + " mins");
        setActionClickListeners(mBookingDataToSave.getDriverNumber(), mBookingDataToSave.getCabService(), mBookingDataToSave.getBookingId(),mBookingDataToSave.getCabNumber());
    }

    private void setDataOnMapAndCallBookingStatus(Double cabLat, Double cabLng, String bookingId) {
        // The marker is set before polling so driverPosMarker exists when tracking replies arrive.
        setPostionAndRorationOfDriverPositionMarker(cabLat,cabLng);
        frequentlyCallCabServiceProvider(bookingId);
    }


    /**
     * The bounds are captured now but applied only on the next camera change, after which the
     * listener removes itself so the fit happens once, with 70 dp of padding converted to pixels.
     */
    private void zoomAndIncludeAllMarkers() {
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // currentPosMarker is still null until onMapLoaded, so the bounds may hold only the
        // driver.
        if(driverPosMarker!=null) {
            builder.include(driverPosMarker.getPosition());
        }
        if(currentPosMarker!=null){
            builder.include(currentPosMarker.getPosition());
        }

        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()   {

            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.getPixelsFromDp(70, BookingPageActivityForJugnoo.this)));
                mMap.setOnCameraChangeListener(null);
            }

        });
    }

    public void frequentlyCallCabServiceProvider(final String bookingId) {
        // Created on the calling main thread so the TimerTask, which runs on the Timer's own
        // thread, can post each request back to it.
        final Handler handler = new Handler();
        // only one tracking timer may run at a time
        if (timer != null) {
            timer.cancel();
        }
        // A cancelled Timer cannot be rescheduled, so a fresh one is made on every call.
        timer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {

                handler.post(new Runnable() {
                    public void run() {
                        // Exceptions thrown while building a request are caught inside the posted
                        // Runnable, so later polls still run.
                        try {
                            makeTrackingRequest(bookingId);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        };
        // First poll fires at once, then every 4000 ms until the timer is cancelled.
        timer.schedule(mTimerTask, 0, mTimeBetweenTrackingHits);
    }

    /**
     * Form-encoded POST with a fixed business id, the token from shared preferences, the user's
     * phone and the booking id as engagement_id.
     */
    private void makeTrackingRequest(String bookingId) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");

        Map<String, String> params = new HashMap<String, String>();
        params.put("business_id", "1010");
        params.put("business_token", AndroidUtils.getSharedPreference(this,"JUGNOO_TOKEN"));
        params.put("user_phone", Utils.getUserMobile(this));
        params.put("engagement_id", bookingId);

        gsonReq = new GsonRequest(Request.Method.POST,
                Constants.getJugnooTrackingUrl(), params, TrackingJugnooRide.class, headers, trackingReqSuccessListener(), trackingReqErrorListener());
        // Timeouts of 5 s, 15 s and 45 s across three attempts.
        gsonReq.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 2.0F));
        AppController.getInstance().addToRequestQueue(gsonReq);
    }

    private void savetoMyBookingsDb(String bookingId) {
        // A null booking id writes nothing.
        if (bookingId != null) {
            MyBookingsDb mbb = new MyBookingsDb(this);
            mbb.insertData(bookingId, mBookingDataToSave);
        }
    }

    private Response.ErrorListener trackingReqErrorListener() {
        // Tracking errors are ignored, so the timer keeps polling.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
    }


    private Response.Listener<TrackingJugnooRide> trackingReqSuccessListener() {
        return new Response.Listener<TrackingJugnooRide>() {

            @Override
            public void onResponse(TrackingJugnooRide response) {
                // A null reply, a missing flag or ride details, or a flag other than SUCCESS in
                // any case stops polling.
                if (response == null || response.getFlag() == null ||
                        response.getRideDetails() == null ||
                        !response.getFlag().equalsIgnoreCase("SUCCESS")) {

                    if(timer!=null) {timer.cancel();}

                } else {
                    // A driver latitude of 0 is read as no driver position, so polling stops; a
                    // COMPLETED status in any case also switches the screen to Ride Completed.
                    boolean isRideAccepted = response.getRideDetails().getDriverLat() != 0;
                    if (!isRideAccepted) {
                        if (response.getRideDetails().getStatus() != null &&
                                response.getRideDetails().getStatus().equalsIgnoreCase("COMPLETED")) {
                            findViewById(R.id.booking_view).setVisibility(View.GONE);
                            findViewById(R.id.booking_progress).setVisibility(View.VISIBLE);
                            findViewById(R.id.booking_progress_loader).setVisibility(View.INVISIBLE);
                            findViewById(R.id.booking_progress_cancel).setVisibility(View.INVISIBLE);
                            ((TextView)findViewById(R.id.booking_progress_time)).setText("Ride Completed");
                        }
                        if(timer!=null){timer.cancel();}
                    } else {
                        ((TextView) findViewById(R.id.cab_eta)).setText(response.getRideDetails().getEta() + " mins");
                        // Order matters: this stores the new coordinates and resets prevLocation
                        // to the marker's drawn position, then rotation compares the two, then the
                        // slide animates to the new spot.
                        setPostionAndRorationOfDriverPositionMarker(response.getRideDetails().getDriverLat(), response.getRideDetails().getDriverLon());
                        computeAndCallRotation();
                        translateMarker();
                    }
                }
            }
        };
    }


    /**
     * Every button captures the values passed in, so both display paths share the same handlers.
     */
    private void setActionClickListeners(final String drivernumber, final String cabService, final String bookingId, final String cabNumber) {
        ((TextView)findViewById(R.id.booking_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes logs a tracking event, opens a LoadingDialog kept in mDialog for the cancel
                // listeners to update, and sends the cancel request for this booking id.
                new AlertDialog.Builder(BookingPageActivityForJugnoo.this).setMessage("Cancel your Booking? ").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.sendTrackingEvent("MAND_CAB_AUTO_BOOK", "MAND_BOOK_JUGNOO_CANCEL", Utils.getDeviceId(BookingPageActivityForJugnoo.this));
                        mDialog = new LoadingDialog(BookingPageActivityForJugnoo.this);
                        mDialog.setTitle("Cancel Booking");
                        mDialog.show();
                        makeNetworkRequest(mCancelBooking, bookingId);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });

        ((TextView)findViewById(R.id.booking_call)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = drivernumber;
                // Numbers without a leading 0 or +91 get +91 prepended, so 12345 is dialled as
                // +9112345 while 012345 stays as it is.
                if (number != null && !number.startsWith("0") && !number.startsWith("+91")) {
                    number = "+91" + number;
                }
                Utils.callPhone(BookingPageActivityForJugnoo.this, number);
            }
        });

        ((TextView)findViewById(R.id.booking_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares driver number, cab number and vehicle label, with the cab service
                // choosing the share format.
                new Share(BookingPageActivityForJugnoo.this, drivernumber, cabNumber, mJugnooType).onShareClick(cabService);
            }
        });
    }

    private void setLayoutData(int resId, String value) {
        ((TextView) findViewById(resId)).setText(value);
    }

    /**
     * Hides the stock title and home button; the heading goes into the toolbar's own place_name_tv
     * view.
     */
    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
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
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            // Routes to onBackPressed so the loader rule there still applies.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void setTextInToolbar(final String text) {
        ((TextView) mToolbar.findViewById(R.id.place_name_tv)).setText(text);
    }


    public void setCancelBookingDataForJugnoo(JugnooCabCancelDetails data) {
        // Shows the server message as a success; nothing happens if the dialog is gone or hidden.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.setData(data.getMsg(), true);
        }
    }
    @Override
    public void onClickDialogCancel(String message) {
        // Leaves the screen and plays the back transition.
        finish();
        Utils.animateActivity(this, "back");
    }

    @Override
    public void onClickDialogClose(String message) {
        try {
            // Cancels the pending cancel request only if it carries the Cancel tag; exceptions
            // here are ignored.
            if (gsonReqCancel != null && gsonReqCancel.getTag().equals("Cancel")) {
                gsonReqCancel.cancel();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onBackPressed() {
        // Back does nothing while the loader is visible, so the waiting screen is left only
        // through the cancel button, a booking reply or a booking error.
        if (findViewById(R.id.booking_progress_loader).getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        }
    }

    private void setPostionAndRorationOfDriverPositionMarker(Double cabLat, Double cabLng) {
        // Stores the new driver position used by rotation and translation.
        driverLat = cabLat;
        driverLng = cabLng;
        Log.v("URL",""+cabLat+cabLng);
        mDriverPosition = new LatLng(driverLat, driverLng);
        // create the driver marker on the first position update
        if (driverPosMarker == null) {
            driverPosMarker = mMap.addMarker(new MarkerOptions()
                    .icon(Utils.createMarkerIcon(R.drawable.tracking_auto, true, BookingPageActivityForJugnoo.this))
                    .position(mDriverPosition));
            // Flat markers rotate with the map, so the bearing set later points along the road.
            driverPosMarker.setFlat(true);
            zoomAndIncludeAllMarkers();

        }
        // prevLocation takes the marker's drawn position and rotation; on the first call the
        // marker was just placed at the new spot, so both match and no rotation runs.
        prevLocation.setLatitude(driverPosMarker.getPosition().latitude);
        prevLocation.setLongitude(driverPosMarker.getPosition().longitude);
        prevLocation.setBearing(driverPosMarker.getRotation());
    }


    private void translateMarker() {
        // to check whether marker is within the
        // map bounds
        if (!mMap.getProjection().getVisibleRegion().latLngBounds.contains(mDriverPosition)) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(driverPosMarker.getPosition(), (float) mMapZoomWhileTracking));
        }
        LatLngInterpolator.Linear Linear = new LatLngInterpolator.Linear();
        // Slides linearly from the drawn position to mDriverPosition over 3000 ms.
        MarkerAnimation.animateMarkerToGB(driverPosMarker, mDriverPosition, Linear, mTimeOfAnimationForTranslatingMarker);
    }

    private void computeAndCallRotation() {
        // Rotation runs only when the new driver position in curLocation differs from the marker
        // position in prevLocation. Both then hold the new driver position, so the next
        // poll compares against it.
        curLocation.setLatitude(driverLat);
        curLocation.setLongitude(driverLng);
        if (curLocation.getLatitude() != prevLocation.getLatitude() || curLocation.getLongitude() != prevLocation.getLongitude()) {
            // The bearing and the marker's current rotation go to Utils.computeBestRotation, and
            // the result is animated over 500 ms.
            float bearingBetweenLatLngs = prevLocation.bearingTo(curLocation);
            float desiredRotation = Utils.computeBestRotation(bearingBetweenLatLngs, driverPosMarker.getRotation());
            Utils.rotateMarker(driverPosMarker, desiredRotation, mTimeOfAnimationForRotatingMarker);
            prevLocation.setLatitude(driverLat);
            prevLocation.setLongitude(driverLng);

        }
    }

    @Override
    public void onMapLoaded() {
        // Adds the user marker at the pickup and seeds prevLocation there, then zooms to level 14.
        mCurPosition = new LatLng(lat, lng);
        prevLocation.setLatitude(lat);
        prevLocation.setLongitude(lng);
        currentPosMarker = mMap.addMarker(new MarkerOptions()
                .icon(Utils.createMarkerIcon(R.drawable.nearby_propety_marker, true, BookingPageActivityForJugnoo.this))
                .position(mCurPosition));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosMarker.getPosition(), (float) mMapZoomIntial));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Polling stops while the screen is hidden; onStart creates a new timer.
        if(timer!=null){
            timer.cancel();
        }
    }

    @Override
    protected void onStart() {
        // MY_BOOKINGS_DATA is checked first; on the fresh booking path neither key is present yet,
        // so polling waits for the reply, and on the CURRENT_BOOKING_DATA path this replaces the
        // timer already started in onCreate.
        super.onStart();
        if(extras!=null){
            if(extras.getParcelable("MY_BOOKINGS_DATA")!=null){
                frequentlyCallCabServiceProvider(((MyBookingData)extras.getParcelable("MY_BOOKINGS_DATA")).getBookingId());

            } else if(extras.getSerializable("CURRENT_BOOKING_DATA")!=null){
                frequentlyCallCabServiceProvider(((JugnooCabBookingData)extras.getSerializable("CURRENT_BOOKING_DATA")).getBookingId());

            }
        }


    }
}
