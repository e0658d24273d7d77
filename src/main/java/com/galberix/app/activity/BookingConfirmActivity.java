/*
 * Shows a confirmation screen for a cab choice described by intent extras, lets the user check a
 * coupon and, for Share rides, pick a seat count, then either books directly or hands the extras
 * on to BookingPageActivity. onCreate fixes the extras bundle (intent or saved state), picks the
 * access token, fills the views and only then wires the buttons; every later step reads that same
 * bundle. When the extras contain OLA_AUTO, the book button posts a booking through Volley, and a
 * SUCCESS reply is shown, sent to RegistrationService and stored in MyBookingsDb as pending. The
 * activity implements CancelOlaCallBack; a successful cancel reported to onCancelOla marks that
 * same stored booking as cancelled.
 */
package com.galberix.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.db.MyBookingsDb;
import com.galberix.app.interfaces.CancelOlaCallBack;
import com.galberix.app.model.Coupons;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.model.OlaBookingParams;
import com.galberix.app.model.OlaCabBookingData;
import com.galberix.app.model.OlaCabCancelDetails;
import com.galberix.app.model.OlaCouponDetails;
import com.galberix.app.model.Seats;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.ui.OlaCancelDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonJsonObjectRequest;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.MyAutoCompleteTextView;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookingConfirmActivity extends AppCompatActivity implements LoadingDialog.LoadDialogListener, CancelOlaCallBack {


    /**
     * Found in setToolbar; setTextInToolbar dereferences it, so it is only called once the toolbar
     * exists.
     */
    private Toolbar mToolbar;
    /**
     * Source of every screen value and request parameter; it is the intent extras or, after
     * recreation, the bundle written by onSaveInstanceState.
     */
    private Bundle extras;
    /**
     * Last non-empty text submitted with the apply button; it reaches the booking or the hand-off
     * only while isCouponValid is true.
     */
    private String mCouponCode = "";
    /**
     * Request-type tag compared in makeNetworkRequest(String); only this value builds and sends a
     * booking.
     */
    private String mBooking = "booking";
    /**
     * Written as both cab type and cab model into the stored record and the record forwarded to
     * RegistrationService.
     */
    private String mOlaCabtype = "Auto";
    private String mCancelBooking = "cancel_booking";
    /**
     * Reset to false on every apply tap and set true only when the coupon lookup answers
     * VALID_COUPON.
     */
    private boolean isCouponValid = false;
    /**
     * Replaced on each apply tap; the coupon listeners update and dismiss whichever dialog is
     * current.
     */
    private Dialog mCouponDialog;
    private GsonJsonObjectRequest gsonReqCancel;
    /**
     * Chosen by setAcessToken before any request and sent as the Bearer value in both request
     * types.
     */
    private String mToken = "";
    private String couponAppliedSuccessfully = "Coupon Applied successfully";
    private String couponAppliedUnsuccssfully = "Applied coupon is not valid on this booking";
    private List<Coupons> mCouponDesc = new ArrayList<>();
    Map<String, String> mPostParams = new HashMap<>();
    Map<String, String> mPostCancelParams = new HashMap<>();
    /**
     * Replaced by the booking reply on SUCCESS; its booking id is what the cancel dialog and the
     * cancellation update use.
     */
    private OlaCabBookingData mBookingData = new OlaCabBookingData();
    /**
     * The same instance is inserted as pending after booking and later updated with status C, so
     * the update carries the booking id set at insertion.
     */
    private MyBookingData mBookingDataToSave = new MyBookingData();
    /**
     * Null until setFareAndSeats runs; only then is a seat count added to the hand-off extras.
     */
    private String mSeats = null;
    private OlaBookingParams mOlaBookingReqParams = new OlaBookingParams();
    private ArrayList<Seats> mOlaShareSeats = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle can stand in for the extras because onSaveInstanceState copies every
        // extra into it; fields such as isCouponValid and mBookingData are not saved and start
        // from their initial values.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_confirm_view);
        setToolbar();
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            extras = savedInstanceState;
        } else {
            extras = getIntent().getExtras();
        }
        // Runs before anything that sends a request, since both request builders read mToken.
        setAcessToken();
        setConfirmationData();
        setCouponArray();
        initClickListeners();
    }

    private void initClickListeners() {


        findViewById(R.id.book_ride).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tracking event is sent on every tap, whichever branch follows.
                Utils.sendTrackingEvent("MAND_CAB_AUTO_BOOK", "MAND_BOOK_OLA_" + extras.getString("cab_type"), Utils.getDeviceId(BookingConfirmActivity.this));
                // With OLA_AUTO the booking is made from this screen; otherwise the whole bundle
                // moves to BookingPageActivity and this screen closes.
                if (extras.containsKey("OLA_AUTO")) {

                    // The button stays hidden while the booking request is in flight so a second
                    // tap cannot queue another booking. Only the error, empty-response and
                    // unsuccessful-response paths show it again.
                    view.setVisibility(View.GONE);
                    // The loader is hidden again by the success listener and by the non-logout
                    // error path.
                    findViewById(R.id.cab_booking_loader).setVisibility(View.VISIBLE);
                    makeNetworkRequest(mBooking);
                } else {


                    Intent i = new Intent(BookingConfirmActivity.this, BookingPageActivity.class);
                    if (isCouponValid) {
                        extras.putString("OLA_COUPON_CODE", mCouponCode);
                    }
                    if (mSeats != null) {
                        // putString under OLA_SHARE_SEATS replaces the seat list read in
                        // setUIandDataForOlaShare with the chosen seat string before the extras
                        // are handed on.
                        extras.putString("OLA_SHARE_SEATS", mSeats);
                    }
                    i.putExtras(extras);
                    startActivity(i);
                    finish();
                    Utils.animateActivity(BookingConfirmActivity.this, "fadein");
                }

            }
        });

        findViewById(R.id.apply_coupon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyAutoCompleteTextView autoText = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
                // Empty text is ignored: no dialog opens and no lookup is sent.
                if (autoText.getText().length() > 0) {
                    mCouponCode = autoText.getText().toString();
                    isCouponValid = false; // The new code has to be validated again
                    // The dialog is created before the request because the success listener reads
                    // views from mCouponDialog.
                    makeCouponDialog();
                    makeNetworkRequest();
                }


            }
        });

        findViewById(R.id.coupon_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MyAutoCompleteTextView autoText = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
                // Opens the full suggestion list on a tap, without typing, from the adapter set in
                // setCouponArray.
                autoText.showDropDown();
            }
        });
    }

    /**
     * Builds the shared headers; a Type other than mBooking sends nothing.
     */
    private void makeNetworkRequest(String Type) {


        Map<String, String> headerValues = new HashMap<>();
        headerValues.put("X-APP-TOKEN", AndroidUtils.getSharedPreference(this, "OLA_TOKEN"));
        headerValues.put("Authorization", "Bearer " + mToken);
        headerValues.put("Content-Type", "application/json");
        if (Type.equals(mBooking)) {

            // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates are sent as
            // 0.0 rather than failing.
            mOlaBookingReqParams.setPickup_lat(extras.getDouble("LATITUDE"));
            mOlaBookingReqParams.setPickup_lng(extras.getDouble("LONGITTUDE"));
            mOlaBookingReqParams.setDrop_lat(extras.getDouble("DEST_LATITUDE"));
            mOlaBookingReqParams.setDrop_lng(extras.getDouble("DEST_LONGITTUDE"));
            mOlaBookingReqParams.setCategory(extras.getString("cab_type"));
            mOlaBookingReqParams.setPickup_mode(extras.getString("pickup_mode"));
            // Both checks are needed because mCouponCode keeps a code whose lookup failed or said
            // invalid.
            if (!mCouponCode.isEmpty() && isCouponValid) {
                mOlaBookingReqParams.setCoupon_code(mCouponCode);
            }


            // The body is serialized by Utils from mOlaBookingReqParams; the reply is parsed into
            // OlaCabBookingData for OlaBookingReqSuccessListener.
            GsonJsonObjectRequest gsonReq = new GsonJsonObjectRequest<OlaCabBookingData>(Method.POST, Constants.getCabsBookingUrlForOla(), Utils.getSerializedDataForOlaBooking(mOlaBookingReqParams),
                    OlaCabBookingData.class, headerValues, OlaBookingReqSuccessListener(), OlaBookingErrorListener());

            // The booking is sent once with no retries, so a request the server already
            // processed is never sent a second time.
            gsonReq.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    2.0f));

            AppController.getInstance().addToRequestQueue(gsonReq);

        }

    }

    private Response.ErrorListener OlaBookingErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                NetworkResponse response = error.networkResponse;

                // A 401 or 403 reply ends the session and closes the screen, so the loader and
                // button are left as they are.
                if (response != null && (response.statusCode == 401 || response.statusCode == 403)) {
                    logOutAndFinish();
                    com.galberix.app.utils.Log.v("URL", "destination: webview");
                } else {
                    findViewById(R.id.cab_booking_loader).setVisibility(View.GONE);
                    // checkIfVolleyError decides whether the text from errorExceptionHandling or a
                    // fixed message is shown; both paths let the user book again.
                    if (AndroidUtils.checkIfVolleyError(error)) {
                        com.galberix.app.utils.Log.v("URL", "destination: normal error");
                        String errorValue = AndroidUtils.errorExceptionHandling(error);
                        Utils.showToast(BookingConfirmActivity.this, errorValue, Toast.LENGTH_LONG);
                        findViewById(R.id.book_ride).setVisibility(View.VISIBLE);
                    } else {
                        Utils.showToast(BookingConfirmActivity.this, "Some error happened . Please try again", Toast.LENGTH_SHORT);
                        findViewById(R.id.book_ride).setVisibility(View.VISIBLE);
                    }

                }
                // The refresh flag is set on every error, as the success listener also sets it on
                // every reply.
                Constants.setRefreshedValue("Y");
            }
        };

    }


    private void logOutAndFinish() {
        Utils.showToast(this, "Logged Out. Please login Again", Toast.LENGTH_LONG);
        // With the stored token gone, the next setAcessToken falls back to
        // ACCESS_TOKEN_FROM_INTENT.
        AndroidUtils.deleteSharedPreference(this, "ACCESS_TOKEN_VALUE");
        finish();

    }

    private Response.Listener<OlaCabBookingData> OlaBookingReqSuccessListener() {
        return new Response.Listener<OlaCabBookingData>() {
            @Override
            public void onResponse(OlaCabBookingData response) {
                Constants.setRefreshedValue("Y");
                findViewById(R.id.cab_booking_loader).setVisibility(View.GONE);
                // A missing reply or status is treated like a failed booking and re-enables the
                // button.
                if (response == null || response.getStatus() == null) {
                    Utils.showToast(BookingConfirmActivity.this, "Some error happened . Please try again", Toast.LENGTH_SHORT);
                    findViewById(R.id.book_ride).setVisibility(View.VISIBLE);
                    return;
                }

                if (response.getStatus().equals("SUCCESS")) {
                    // The token is stored before setBookingDataToDisplayAndSendToGalberixServer
                    // runs, because that method reads it back from preferences to build the server
                    // URL.
                    AndroidUtils.setSharedPreference(BookingConfirmActivity.this, "ACCESS_TOKEN_VALUE", mToken);
                    mBookingData = response;
                    setBookingDataToDisplayAndSendToGalberixServer();
                    saveBookingDataToLocalDb();
                } else {
                    Utils.showToast(BookingConfirmActivity.this, "Some error happened . Please try again", Toast.LENGTH_SHORT);
                    findViewById(R.id.book_ride).setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private void saveBookingDataToLocalDb() {
        // The record is marked pending (P) and tagged as an ola booking, matching the record sent
        // to the server.
        mBookingDataToSave.setBookingId(mBookingData.getBookingId());
        mBookingDataToSave.setCabType(mOlaCabtype);
        mBookingDataToSave.setCabModel(mOlaCabtype);
        mBookingDataToSave.setSourceAddress(extras.getString("SOURCE_ADDRESS"));
        mBookingDataToSave.setTime(Utils.getCurrentTime());
        mBookingDataToSave.setBookingStatus("P");
        mBookingDataToSave.setCabService("ola");
        Gson gson = new Gson();
        String bookingData = gson.toJson(mBookingDataToSave);

        // An insert is attempted only when Gson produced a non-null string.
        if (bookingData != null) {
            new MyBookingsDb(this).insertData(bookingData, mBookingDataToSave);
        }
    }

    private void setBookingDataToDisplayAndSendToGalberixServer() {
        // Reveals the booking id and status views, and wires the buttons that only make sense once
        // a booking exists.
        findViewById(R.id.cab_booking_id).setVisibility(View.VISIBLE);

        findViewById(R.id.status_layout).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.cab_booking_id)).setText("Your request is under process for 30 seconds. Confirmation message would be sent once allotment is done. \n" + "ID:" + mBookingData.getBookingId());

        findViewById(R.id.ola_info_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(BookingConfirmActivity.this, MyBookingsActivity.class);
                startActivity(i);
                Utils.animateActivity(BookingConfirmActivity.this, "fadein");
                finish();
            }
        });

        findViewById(R.id.cancel_ride).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog receives the token, booking id, cab type, a new LoadingDialog and the
                // pickup coordinates; the CancelOlaCallBack methods of this activity take the
                // LoadingDialog as an argument.
                OlaCancelDialog olaCancelDialog = new OlaCancelDialog(BookingConfirmActivity.this, mToken, mBookingData.getBookingId(), extras.getString("cab_type"), new LoadingDialog(BookingConfirmActivity.this), extras.getDouble("LATITUDE"), extras.getDouble("LONGITTUDE"));
                olaCancelDialog.show();
            }
        });

        //send to galberix server
        Gson gson = new Gson();
        // The crn field repeats the booking id, and the rest of the record is filled from the
        // extras and device data.
        mBookingData.setCrn(mBookingData.getBookingId());
        mBookingData.setCabService("ola");
        mBookingData.setCabType(mOlaCabtype);
        mBookingData.setCabModel(mOlaCabtype);
        mBookingData.setBookingStatus("P");
        mBookingData.setSourceAddress(extras.getString("SOURCE_ADDRESS"));
        mBookingData.setSourceCity(extras.getString("SOURCE_CITY"));
        mBookingData.setDeviceId(Utils.getDeviceId(this));
        mBookingData.setTime(Utils.getCurrentTime());
        // An email is added only when one has been stored.
        if (AndroidUtils.getSharedPreference(this, "EMAIL_OLA") != null) {
            mBookingData.setEmail(AndroidUtils.getSharedPreference(this, "EMAIL_OLA"));
        }


        String bookingData = gson.toJson(mBookingData);

        // REQUEST_TYPE 2 hands the booking JSON and a URL built from device id, stored token and
        // SURGE_BOOKING_FACTOR to RegistrationService.
        Intent i1 = new Intent(this, RegistrationService.class);
        i1.putExtra("REQUEST_TYPE", 2);
        i1.putExtra("jsonBookingData", bookingData);
        i1.putExtra("url", Constants.getCabsBookingUrlForOyeServer(Utils.getDeviceId(this), AndroidUtils.getSharedPreference(this, "ACCESS_TOKEN_VALUE"), extras.getString("SURGE_BOOKING_FACTOR")));
        startService(i1);


    }


    /**
     * Builds a title-less dialog from coupon_apply_view; the success listener later hides
     * coupon_ok_loader and shows the OK button, which dismisses it.
     */
    private void makeCouponDialog() {
        mCouponDialog = new Dialog(this);
        mCouponDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCouponDialog.setContentView(R.layout.coupon_apply_view);
        // Showing a dialog on a finishing activity is skipped.
        if (!isFinishing())
            mCouponDialog.show();
        mCouponDialog.findViewById(R.id.coupon_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismissDialog();
            }
        });
    }


    /**
     * With COUPON_DESC the coupon input is shown with the coupon names as suggestions and one
     * description row per coupon; without it only the not-active message is shown.
     */
    private void setCouponArray() {

        if (extras.containsKey("COUPON_DESC")) {
            findViewById(R.id.coupon_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.coupon_not_active_message).setVisibility(View.INVISIBLE);
            mCouponDesc = (List<Coupons>) extras.getSerializable("COUPON_DESC");
            List<String> mCouponArray = new ArrayList<String>();
            for (Coupons coupon : mCouponDesc) {
                mCouponArray.add(coupon.getName());
            }
            // The names become the suggestion array for the drop-down adapter.
            String[] mCouponTextArray = mCouponArray.toArray(new String[mCouponDesc.size()]);

            MyAutoCompleteTextView autoText = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mCouponTextArray);
            autoText.setThreshold(-1);
            autoText.setAdapter(adapter);

            if (mCouponDesc != null) {
                setCouponInfoViews();
            }
        } else {
            findViewById(R.id.coupon_not_active_message).setVisibility(View.VISIBLE);
            findViewById(R.id.coupon_layout).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the detail list from scratch: the old rows are removed first, so a repeat call does
     * not duplicate rows.
     */
    private void setCouponInfoViews() {
        final int size = mCouponDesc.size();
        ViewGroup group = (ViewGroup) findViewById(R.id.coupon_detail);
        group.removeAllViews();
        for (int i = 0; i < size; i++) {
            TextView textView = new TextView(this);
            // 10 dp is converted to pixels for each row's padding on all four sides.
            int padding = Utils.getPixelsFromDp(10, this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            textView.setTextColor(getResources().getColor(R.color.dark_text_color));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            textView.setSingleLine();
            // Each row reads name, space-dash-space, then message, on a single line.
            textView.setText(mCouponDesc.get(i).getName() + " - " + mCouponDesc.get(i).getMessage());
            textView.setPadding(padding, padding, padding, padding);
            textView.setLayoutParams(params);
            group.addView(textView);

        }
    }

    /**
     * A stored token wins; otherwise the intent token is used and stored, so later launches read
     * it from preferences.
     */
    private void setAcessToken() {

        if (AndroidUtils.getSharedPreference(this, "ACCESS_TOKEN_VALUE") != null) {
            mToken = AndroidUtils.getSharedPreference(this, "ACCESS_TOKEN_VALUE");


        } else {
            mToken = extras.getString("ACCESS_TOKEN_FROM_INTENT");
            AndroidUtils.setSharedPreference(this, "ACCESS_TOKEN_VALUE", mToken);


        }
    }

    /**
     * Looks up mCouponCode with a GET; the reply goes to olaCouponReqSuccessListener, failures to
     * olaCouponErrorListener.
     */
    private void makeNetworkRequest() {
        Map<String, String> headerValues = new HashMap<>();
        headerValues.put("X-APP-TOKEN", AndroidUtils.getSharedPreference(this, "OLA_TOKEN"));
        headerValues.put("Authorization", "Bearer " + mToken);
        GsonRequest gsonReq = new GsonRequest<OlaCouponDetails>(Method.GET, Constants.getCabsCouponUrl(mCouponCode), OlaCouponDetails.class,
                headerValues, olaCouponReqSuccessListener(),
                olaCouponErrorListener());
        // Volley multiplies the timeout by the backoff after each failure, so the up to three
        // attempts time out at 30 s, 90 s and 270 s.
        gsonReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                2,
                2.0f));
        AppController.getInstance().addToRequestQueue(gsonReq);
    }


    private void dismissDialog() {
        // Guards the first tap before any dialog exists and avoids dismissing a dialog on a
        // finishing activity.
        if (mCouponDialog != null && !isFinishing())
            mCouponDialog.dismiss();
    }


    private Response.ErrorListener olaCouponErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // isCouponValid stays false from the apply tap, so a failed lookup never attaches
                // the code.
                String errorValue = AndroidUtils.errorExceptionHandling(error);
                Utils.showToast(BookingConfirmActivity.this, errorValue, Toast.LENGTH_SHORT);
                dismissDialog();

            }

        };
    }


    private Response.Listener<OlaCouponDetails> olaCouponReqSuccessListener() {
        return new Response.Listener<OlaCouponDetails>() {
            @Override
            public void onResponse(OlaCouponDetails response) {

                // A missing reply or code just closes the dialog, leaving the coupon unvalidated.
                if (response == null || response.getCode() == null) {
                    dismissDialog();
                    return;
                }

                mCouponDialog.findViewById(R.id.coupon_ok_loader).setVisibility(View.GONE);
                mCouponDialog.findViewById(R.id.coupon_ok_button).setVisibility(View.VISIBLE);

                // Codes are checked in order: "VALID_COUPON" in any case marks the coupon valid;
                // "INVALID_COUPON" fails that exact match but contains INVALID, so it gets the
                // fixed not-valid text; any other code is shown as received.
                if (response.getCode().equalsIgnoreCase("VALID_COUPON")) {
                    ((TextView) mCouponDialog.findViewById(R.id.coupon_apply_text)).setText(couponAppliedSuccessfully);
                    isCouponValid = true;
                } else if (response.getCode().contains("INVALID")) {
                    ((TextView) mCouponDialog.findViewById(R.id.coupon_apply_text)).setText(couponAppliedUnsuccssfully);
                } else {
                    ((TextView) mCouponDialog.findViewById(R.id.coupon_apply_text)).setText(response.getCode());
                }
            }
        };
    }


    private void setConfirmationData() {
        // Optional fare text appended to the cab type label in parentheses.
        String fareAfterCurrency = extras.getString("RATE_TEXT");

        TextView etaTextView = (TextView) findViewById(R.id.cab_eta);
        TextView cabTypeTextView = (TextView) findViewById(R.id.cab_type);
        TextView locationTextView = (TextView) findViewById(R.id.cab_source);

        // The ETA extra is shown with " mins away" appended, e.g. "4" becomes "4 mins away".
        etaTextView.setText(extras.getString("cab_eta") + " mins away");

        if (fareAfterCurrency != null) {
            cabTypeTextView.setText(extras.getString("CAB_TYPE_DISPLAY") + " (" + fareAfterCurrency + ")");
        } else
            cabTypeTextView.setText(extras.getString("CAB_TYPE_DISPLAY"));

        locationTextView.setText(extras.getString("SOURCE_ADDRESS"));

        // The drop row is shown only when a destination address was passed.
        if (extras.getString("DESTINATION_ADDRESS") != null) {
            findViewById(R.id.drop_location_view).setVisibility(View.VISIBLE);

            TextView destinationTextView = (TextView) findViewById(R.id.cab_destination);
            destinationTextView.setText(extras.getString("DESTINATION_ADDRESS"));

        } else {
            findViewById(R.id.drop_location_view).setVisibility(View.GONE);
        }

        // CAB_TYPE_DISPLAY must be present, since equalsIgnoreCase is called on it; "Share" in any
        // case turns on the seat picker.
        if (extras.getString("CAB_TYPE_DISPLAY").equalsIgnoreCase("Share")) {
            setUIandDataForOlaShare();
        }


    }

    /**
     * Shows the Share promotion text and, when the extras carry a non-empty seat list, fills the
     * seat spinner from it.
     */
    private void setUIandDataForOlaShare() {

        ((TextView) findViewById(R.id.ola_share_message)).setText(extras.getString("OLA_SHARE_PROMOTIONAL_TEXT"));

        findViewById(R.id.cab_book_extra_info).setVisibility(View.VISIBLE);
        findViewById(R.id.ola_share_message).setVisibility(View.VISIBLE);

        if (extras.getSerializable("OLA_SHARE_SEATS") != null) {
            mOlaShareSeats = (ArrayList<Seats>) extras.getSerializable("OLA_SHARE_SEATS");
        }

        List<String> mOlaShareSpinner = new ArrayList<>();
        if (mOlaShareSeats != null && mOlaShareSeats.size() > 0) {

            // Applies the first option directly, so mSeats and the fares are set even if the
            // spinner never reports a selection.
            setFareAndSeats(0);

            Spinner seatsDropDown = (Spinner) findViewById(R.id.seats_dropdown);

            for (int i = 0; i < mOlaShareSeats.size(); i++) {
                // The spinner shows each entry's seat text in list order, so a spinner position is
                // also an index into mOlaShareSeats.
                mOlaShareSpinner.add(mOlaShareSeats.get(i).getOlaShareseats());
            }

            ArrayAdapter<String> mOlaShareArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mOlaShareSpinner);
            mOlaShareArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            seatsDropDown.setAdapter(mOlaShareArrayAdapter);
            seatsDropDown.setSelection(0);


            seatsDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    setFareAndSeats(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }


    }

    /**
     * position must be a valid index into mOlaShareSeats; for example CURRENCY "Rs", actual fare
     * 120, fare 90 and discount "25% off" show a struck-through "Rs 120" and "Rs 90 ( 25% off )".
     */
    public void setFareAndSeats(int position) {

        mSeats = mOlaShareSeats.get(position).getOlaShareseats();

        TextView cabFare = (TextView) findViewById(R.id.cab_fare);
        TextView fareAfterDiscount = (TextView) findViewById(R.id.cab_fare_after_discount);

        cabFare.setText(extras.getString("CURRENCY") + " " + mOlaShareSeats.get(position).getOlaShareActualFare());
        // OR-ing in the flag keeps any paint flags already set on the view.
        cabFare.setPaintFlags(cabFare.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        fareAfterDiscount.setText(extras.getString("CURRENCY") + " " + mOlaShareSeats.get(position).getOlaShareFare() + " ( " + mOlaShareSeats.get(position).getOlaShareDiscountString() + " )");
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the working bundle, including anything put into extras, so onCreate can reuse it
        // as extras.
        outState.putAll(extras);
    }


    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        if (mToolbar != null) {
            // The action bar exists only after setSupportActionBar, so its settings follow this
            // call.
            setSupportActionBar(mToolbar);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            setTextInToolbar("Booking Confirmation");
        }
    }

    private void setTextInToolbar(String str) {
        TextView textView = ((TextView) mToolbar.findViewById(R.id.place_name_tv));
        textView.setText(str);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }


    /**
     * On a successful cancel, notifies the server and the local store, then shows the reply text
     * in the dialog marked as a success.
     */
    private void setCancelBookingDataForOla(OlaCabCancelDetails response, LoadingDialog cancelLoadingDialog, String cancelReason) {
        //send to galberix server

        sendDataToGalbeRixServerAfterCancellation(cancelReason);
        savetoMyBookingsDbAfterCancellation();

        if (cancelLoadingDialog != null && cancelLoadingDialog.isShowing()) {
            cancelLoadingDialog.setData(response.getText(), true);
        }

    }

    private void sendDataToGalbeRixServerAfterCancellation(String cancelReason) {
        Intent i1 = new Intent(this, RegistrationService.class);
        // REQUEST_TYPE 3 sends the booking id with status C, the ola service tag and the chosen
        // reason.
        i1.putExtra("REQUEST_TYPE", 3);
        i1.putExtra("BOOKING_ID_SENT", mBookingData.getBookingId());
        i1.putExtra("BOOKING_STATUS_SENT", "C");
        i1.putExtra("CAB_SERVICE_SENT", "ola");
        i1.putExtra("OLA_CANCELLATION_REASON", cancelReason);
        i1.putExtra("url", Constants.getCabsUpdateBookingUrlForOyeServer(Utils.getDeviceId(this)));
        startService(i1);
    }

    private void savetoMyBookingsDbAfterCancellation() {
        mBookingDataToSave.setBookingStatus("C");
        MyBookingsDb myBookingsDb = new MyBookingsDb(this);
        // Updates the row matched by the booking id stored in mBookingDataToSave when it was
        // inserted.
        myBookingsDb.updateDataForBookingId(mBookingDataToSave);
    }

    @Override
    public void onCancelOla(OlaCabCancelDetails response, LoadingDialog loadingDialog, String cancelReason) {

        // The status is compared without regard to case; any other value counts as a failed
        // cancel.
        if (response.getStatus().equalsIgnoreCase("SUCCESS")) {
            setCancelBookingDataForOla(response, loadingDialog, cancelReason);
        } else {
            setUnsuccessfulCancelData(response, loadingDialog);
        }
    }

    private void setUnsuccessfulCancelData(OlaCabCancelDetails response, LoadingDialog cancelLoadingDialog) {
        if (cancelLoadingDialog != null && cancelLoadingDialog.isShowing()) {
            // Message priority: the reply's text, then its message, then this fixed text.
            String message = "For some reason, cancellation was unsuccessful. Please try again or cancel from my booking section.";
            if (response.getText() != null) {
                message = response.getText();
            } else if (response.getMessage() != null) {
                message = response.getMessage();
            }

            cancelLoadingDialog.setData(message, false);
        }
    }

    @Override
    public void onCancelFailureOla(LoadingDialog loadingDialog) {

        if (loadingDialog != null && loadingDialog.isShowing()) {
            // A null message is passed with the failure flag when the cancel request itself
            // failed.
            loadingDialog.setData(null, false);
        }
    }

    @Override
    public void onClickDialogClose(String bookingStatus) {

    }

    @Override
    public void onClickDialogCancel(String bookingStatus) {
        // Leaves the confirmation screen with the back animation.
        finish();
        Utils.animateActivity(this, "back");
    }
}
