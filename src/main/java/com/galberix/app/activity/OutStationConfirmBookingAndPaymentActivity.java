/*
 * Takes one of two paths from onCreate, chosen by mAlreadyBooked: a confirm call followed by
 * payment, or payment alone. A successful confirm copies the server's booking id, status and fares
 * into mMyBooking before payment, so the gateway charges the advance the server returned and the
 * summary is redrawn with it. One action button is reused throughout: hidden while confirming, TRY
 * AGAIN after a failed confirm, and GO TO MY BOOKINGS once PaymentGateway calls onPaymentResult.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.model.MyBookingOutstation;
import com.galberix.app.model.OutstationConfirmBookingModel;
import com.galberix.app.payment.PaymentGateway;
import com.galberix.app.ui.ProgressDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

/**
 * Confirms an outstation booking (KEY_OUTSTATION_MY_BOOKING_MODEL, with the COUPON_CODE accepted on
 * the details screen) with the server, then takes the advance through the payment gateway. A
 * booking that comes back from My Bookings to be paid already exists on the server and goes
 * straight to payment. Whatever the payment answers, the booking stays on the server with the
 * status it has there, and My Bookings' outstation tab shows it.
 */
public class OutStationConfirmBookingAndPaymentActivity extends AppCompatActivity implements PaymentGateway.PaymentCallback {

    private MyBookingOutstation mMyBooking;
    // True when opened from My Bookings: the booking has a status there (e.g. "BNP", booked not
    // paid), and BMS and Roder also mark the source.
    private boolean mAlreadyBooked;
    private ProgressDialog progressDialog;
    private TextView mStatusTv;
    private Button mActionBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outstation_confirm_booking_payment_screen);
        progressDialog = new ProgressDialog(this);
        mStatusTv = (TextView) findViewById(R.id.outstation_confirm_status_tv);
        mActionBtn = (Button) findViewById(R.id.outstation_confirm_action_btn);

        Bundle extras = getIntent().getExtras();
        // The booking model is a required extra; its status is read straight away.
        mMyBooking = extras.getParcelable("KEY_OUTSTATION_MY_BOOKING_MODEL");
        mAlreadyBooked = mMyBooking.getBookingStatus() != null
                || "myBookings".equals(extras.getString("KEY_OUTSTATION_BOOKING_CONFIRMATION_PAGE_SOURCE"));

        // The summary is drawn before either path starts, from the fares the booking arrived with.
        showBookingSummary();
        if (mAlreadyBooked) {
            startPayment();
        } else {
            makeConfirmBookingServerCall();
        }
    }

    /**
     * Builds the route, date, cab and fare lines from mMyBooking; after a successful confirm it
     * runs again so the server's values replace the ones the booking arrived with.
     */
    private void showBookingSummary() {
        ((TextView) findViewById(R.id.outstation_confirm_route_tv)).setText(mMyBooking.getFromCity() + " to " + mMyBooking.getDestinationCity());
        // With start S, end E and time T the line reads "S - E, T"; a null or empty end gives "S,
        // T", and a null time drops the ", T" part.
        String date = mMyBooking.getStartDate();
        if (mMyBooking.getEndDate() != null && !mMyBooking.getEndDate().isEmpty()) {
            date = date + " - " + mMyBooking.getEndDate();
        }
        if (mMyBooking.getPickUpTime() != null) {
            date = date + ", " + mMyBooking.getPickUpTime();
        }
        ((TextView) findViewById(R.id.outstation_confirm_date_tv)).setText(date);
        ((TextView) findViewById(R.id.outstation_confirm_cab_tv)).setText(mMyBooking.getCabModel() + " (" + mMyBooking.getVendorName() + ")");
        ((TextView) findViewById(R.id.outstation_confirm_fare_tv)).setText("Total Fare " + withCurrency(mMyBooking.getTotalFare()) + ", Advance Fare " + withCurrency(mMyBooking.getAdvanceFare()));
    }

    /**
     * For example currency "USD" with amount "500" gives "USD 500", while a null currency gives
     * just "500".
     */
    private String withCurrency(String amount) {
        // Search results carry no currency, so it is left out when unknown.
        return (mMyBooking.getCurrency() != null ? mMyBooking.getCurrency() + " " : "") + amount;
    }

    // ###############################
    // #### SERVER CALL CONFIRM #####
    // ###############################
    private void makeConfirmBookingServerCall() {
        // The button is hidden while a confirm is in flight, so TRY AGAIN cannot send a second
        // confirm before the first one answers.
        mActionBtn.setVisibility(View.GONE);
        mStatusTv.setText("Confirming your booking...");
        progressDialog.show();
        GsonRequest<OutstationConfirmBookingModel> confirmRequest = new GsonRequest<OutstationConfirmBookingModel>(Request.Method.GET,
                Constants.getOutstationConfirmBookingUrl(mMyBooking, getIntent().getStringExtra("COUPON_CODE"), getApplicationContext()), OutstationConfirmBookingModel.class, null,
                confirmBookingSuccessListener(), confirmBookingErrorListener());
        // Zero retries: each confirm is sent once, a timeout after 30 s goes to the error
        // listener, and a new attempt comes only from TRY AGAIN.
        confirmRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 2.0f));
        AppController.getInstance().addToRequestQueue(confirmRequest);
    }

    private Response.Listener<OutstationConfirmBookingModel> confirmBookingSuccessListener() {
        return new Response.Listener<OutstationConfirmBookingModel>() {
            @Override
            public void onResponse(OutstationConfirmBookingModel response) {
                progressDialog.hide();
                // Status 1 means the booking now exists on the server; any other status shows the
                // server's message with a retry button, and no payment starts.
                if (response.getStatus() == 1) {
                    mMyBooking.setBookingId(response.getBookingId());
                    mMyBooking.setBookingStatus(response.getBookingStatus());
                    mMyBooking.setTotalFare(response.getTotalFare());
                    mMyBooking.setAdvanceFare(response.getAdvanceFare());
                    showBookingSummary();
                    startPayment();
                } else {
                    showRetry(response.getStatusMessage());
                }
            }
        };
    }

    private Response.ErrorListener confirmBookingErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.hide();
                showRetry(AndroidUtils.errorExceptionHandling(error));
            }
        };
    }

    /**
     * Each call sets a new click listener on the shared button, replacing the one set before.
     */
    private void showRetry(String message) {
        mStatusTv.setText(message);
        mActionBtn.setText("TRY AGAIN");
        mActionBtn.setVisibility(View.VISIBLE);
        mActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeConfirmBookingServerCall();
            }
        });
    }

    // ###############################
    // #### PAYMENT OF THE ADVANCE #####
    // ###############################
    private void startPayment() {
        mStatusTv.setText("Booking " + mMyBooking.getBookingId() + ": paying the advance...");
        // This activity is the callback, so onPaymentResult is the only continuation; no booking
        // status is changed here.
        PaymentGateway.pay(this, mMyBooking.getBookingId(), mMyBooking.getAdvanceFare(), mMyBooking.getCurrency(), this);
    }

    @Override
    public void onPaymentResult(boolean paid, String message) {
        // The gateway tells the server itself; the booking keeps the status the server holds.
        if (paid) {
            mStatusTv.setText("Booking " + mMyBooking.getBookingId() + " confirmed. Advance of " + withCurrency(mMyBooking.getAdvanceFare()) + " paid.");
        } else {
            mStatusTv.setText(message + ". Booking " + mMyBooking.getBookingId()
                    + " is saved with its advance unpaid; you can pay it from My Bookings.");
        }
        // Both outcomes end on the same button, whose new listener replaces any earlier TRY AGAIN
        // listener.
        mActionBtn.setText("GO TO MY BOOKINGS");
        mActionBtn.setVisibility(View.VISIBLE);
        mActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyBookings();
            }
        });
    }

    private void openMyBookings() {
        // Opened from My Bookings, closing this screen goes back there.
        if (!mAlreadyBooked) {
            Intent intent = new Intent(this, MyBookingsActivity.class);
            // The source constant tells MyBookingsActivity where it was opened from; the
            // coordinates default to 0 when this screen was started without them.
            intent.putExtra(MyBookingsActivity.INTENT_KEY_SOURCE, MyBookingsActivity.SOURCE_OUTSTATION_BOOKING_COMPLETE_ACTIVITY);
            intent.putExtra("LATITUDE", getIntent().getDoubleExtra("LATITUDE", 0));
            intent.putExtra("LONGITTUDE", getIntent().getDoubleExtra("LONGITTUDE", 0));
            startActivity(intent);
            Utils.animateActivity(this, "fadein");
        }
        // This screen is closed in both cases, whether or not My Bookings was opened.
        finish();
    }
}
