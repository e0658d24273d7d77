/*
 * Shows the user's current cab booking in a dialog that switches between three views: a progress
 * bar, a details panel with an action row, or a single message. Booking details come from JSON
 * stored in shared preferences under "CURRENT_BOOKING_DATA". Gson parses it when a tracking status
 * says the ride is active. A completed or other status removes that entry and shows a closing
 * message instead. Cancelling asks for confirmation, then sends an authenticated Volley GET
 * carrying the booking's crn. On a "SUCCESS" status it clears the stored booking and starts
 * RegistrationService to report the cancellation. The cancel and call actions both read the object
 * parsed by setCurrentBookingData.
 */
package com.galberix.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.model.OlaCabBookingData;
import com.galberix.app.model.OlaCabCancelDetails;
import com.galberix.app.model.OlaCabTracking;
import com.galberix.app.service.RegistrationService;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class BookingDialog extends Dialog {

    /**
     * Fixed user-facing texts: the tracking error, the no-booking message, the message shown after
     * a booking has ended, and the heading used when nothing is active.
     */
    private final String mTrackingErrorText = "Due to some network issues, we are not able to fetch your active booking " +
            "details. Please try again.";
    private final String mNoBookingText = "No Current booking as of now. Please book cab from our homepage.";
    private final String mAfterBookingText = "Hope that your last ride was pleasant. Right now you don't have any current " +
            "booking, please book cab from our homepage.";
    private final String mNoBookingHeading = "No Active booking";
    Context mCtx;
    /**
     * Stays at its initial value unless an "ACCESS_TOKEN_VALUE" preference exists. It is sent as
     * the Bearer credential on the cancel request.
     */
    private String mToken = "";
    /**
     * Null until setCurrentBookingData parses stored JSON. The cancel request and the call button
     * both read its crn and driver number.
     */
    OlaCabBookingData olaBookingObject = null;

    /**
     * The content view must be set before setClickListener, because findViewById only finds views
     * once the layout is inflated.
     */
    public BookingDialog(Context ctx) {
        super(ctx, R.style.DialogThemeNew);
        mCtx = ctx;
        setContentView(R.layout.current_bookings);
        setClickListener();
        setAccessToken();
    }

    private void setClickListener() {
        ImageView cancel = (ImageView) findViewById(R.id.close_dialog);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissDialog();
            }
        });
    }

    /**
     * The preference is read twice, and the null check keeps the previous token when no value is
     * stored.
     */
    public void setAccessToken() {
        if (AndroidUtils.getSharedPreference(mCtx, "ACCESS_TOKEN_VALUE") != null)
            mToken = AndroidUtils.getSharedPreference(mCtx, "ACCESS_TOKEN_VALUE");
    }

    /**
     * Routes a tracking status to a view. CALL_DRIVER, CLIENT_LOCATED and IN_PROGRESS show the
     * active booking, any status containing the substring COMPLETED shows the trip summary, and
     * every other status shows the after-booking message. A null response or null status changes
     * nothing, so the dialog keeps whatever it was showing.
     */
    private Response.Listener<OlaCabTracking> OlaTrackingReqSuccessListener() {

        return new Response.Listener<OlaCabTracking>() {
            @Override
            public void onResponse(OlaCabTracking response) {
                if (response != null && response.getBookingStatus() != null) {
                    if (response.getBookingStatus().equals("CALL_DRIVER") || response.getBookingStatus()
                            .equals("CLIENT_LOCATED") || response.getBookingStatus().equals("IN_PROGRESS")) {
                        setCurrentBookingData(response.getBookingStatus());
                    } else if (response.getBookingStatus().contains("COMPLETED")) {
                        setBookingCompleteData(response);
                    } else {
                        setAfterBookingData();
                    }
                }
            }
        };
    }

    /**
     * Any Volley failure, including a timeout or an HTTP error, switches the dialog to the error
     * message.
     */
    private Response.ErrorListener OlaTrackingErrorListener() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setErrorBookingData();
            }
        };
    }

    /**
     * Hides the progress bar, details and actions so only the message shows. If a stored booking
     * exists, it is deleted and the thank-you text is shown; otherwise the no-booking text is
     * shown. Because of the deletion, a second call shows the no-booking text.
     */
    private void setAfterBookingData() {

        findViewById(R.id.current_booking_progressbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.current_booking_content).setVisibility(View.INVISIBLE);
        findViewById(R.id.current_booking_actions).setVisibility(View.INVISIBLE);

        TextView tv = (TextView) findViewById(R.id.current_booking_message);
        tv.setVisibility(View.VISIBLE);

        String message;

        if (AndroidUtils.getSharedPreference(mCtx, "CURRENT_BOOKING_DATA") != null) {
            AndroidUtils.deleteSharedPreference(mCtx, "CURRENT_BOOKING_DATA");
            message = mAfterBookingText;
        } else {
            message = mNoBookingText;
        }

        tv.setText(message);
        setHeading();

    }

    /**
     * Unlike the other message states, this one leaves the heading unchanged.
     */
    private void setErrorBookingData() {
        findViewById(R.id.current_booking_progressbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.current_booking_content).setVisibility(View.INVISIBLE);
        findViewById(R.id.current_booking_actions).setVisibility(View.INVISIBLE);

        TextView tv = (TextView) findViewById(R.id.current_booking_message);
        tv.setVisibility(View.VISIBLE);
        tv.setText(mTrackingErrorText);
    }

    private void setHeading() {
        TextView tv = (TextView) findViewById(R.id.active_booking);
        tv.setText(mNoBookingHeading);
    }

    /**
     * Uses the fare message only when a stored booking existed and the response carries trip info.
     * For example, crn X with amount 250 yields "...booking with id X had fare of 250...".
     * Deleting the stored booking here means a later open shows the no-booking text, and this path
     * does not change the heading.
     */
    private void setBookingCompleteData(OlaCabTracking response) {

        findViewById(R.id.current_booking_progressbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.current_booking_content).setVisibility(View.INVISIBLE);
        findViewById(R.id.current_booking_actions).setVisibility(View.INVISIBLE);

        TextView tv = (TextView) findViewById(R.id.current_booking_message);
        tv.setVisibility(View.VISIBLE);

        String message;

        if (AndroidUtils.getSharedPreference(mCtx, "CURRENT_BOOKING_DATA") != null) {
            AndroidUtils.deleteSharedPreference(mCtx, "CURRENT_BOOKING_DATA");
            if (response != null && response.getTripInfo() != null) {

                message = "Thanks for booking with Cabline. Your last booking with id " + response.getCrn() + " had fare of " +
                        response.getTripInfo().getAmount() + ". Hope that we could serve you again.";
            } else {
                message = mAfterBookingText;
            }
        } else {
            message = mNoBookingText;
        }
        tv.setText(message);

    }

    /**
     * If the stored JSON is missing or empty, the views are left as they were. The action
     * listeners are still attached below in either case.
     */
    public void setCurrentBookingData(String bookingStatus) {

        String jsonData = AndroidUtils.getSharedPreference(mCtx, "CURRENT_BOOKING_DATA");

        if (jsonData != null && !jsonData.isEmpty()) {

            Gson gson = new Gson();

            findViewById(R.id.current_booking_message).setVisibility(View.INVISIBLE);
            findViewById(R.id.current_booking_progressbar).setVisibility(View.INVISIBLE);
            findViewById(R.id.current_booking_content).setVisibility(View.VISIBLE);

            // IN_PROGRESS hides the cancel and call row, while CALL_DRIVER and CLIENT_LOCATED keep
            // it visible.
            if (bookingStatus.equals("IN_PROGRESS")) {
                findViewById(R.id.current_booking_actions).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.current_booking_actions).setVisibility(View.VISIBLE);
            }

            olaBookingObject = gson.fromJson(jsonData, OlaCabBookingData.class);

            // Each parsed field is copied into its TextView. The view with id cab_desc gets the
            // cab number, and cab_eta gets the source address.
            if (olaBookingObject != null) {

                setLayoutData(R.id.booking_id, "Booking ID: " + olaBookingObject.getCrn());
                setLayoutData(R.id.driver_name, olaBookingObject.getDriverName());
                setLayoutData(R.id.driver_number, olaBookingObject.getDriverNumber());
                setLayoutData(R.id.cab_model, olaBookingObject.getCabModel());
                setLayoutData(R.id.cab_desc, olaBookingObject.getCabNumber());
                setLayoutData(R.id.cab_eta, olaBookingObject.getSourceAddress());

            }
        }

        setActionClickListeners();

    }

    private void setLayoutData(int viewId, String data) {
        TextView tv = (TextView) findViewById(viewId);
        tv.setText(data);
    }

    /**
     * Sends both the stored "OLA_TOKEN" app token and the user's Bearer token, with the crn as a
     * query parameter. The "Cancel" tag lets the request queue cancel this request by tag.
     * DefaultRetryPolicy(30000, 2, 2.0) allows up to three attempts, with timeouts growing 30000 →
     * 90000 → 270000 ms, because each retry adds timeout × 2.0.
     */
    private void makeNetworkRequest() {

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-APP-TOKEN", AndroidUtils.getSharedPreference(mCtx, "OLA_TOKEN"));
        headers.put("Authorization", "Bearer " + mToken);

        GsonRequest<OlaCabCancelDetails> bookingRequest = new GsonRequest<OlaCabCancelDetails>(Request.Method.GET, Constants
                .getCabsBookingCancelUrForOla() + "?crn=" + olaBookingObject.getCrn(), OlaCabCancelDetails.class, headers, OlaBookingCancelReqSuccessListener(),
                OlaBookingCancelErrorListener());

        bookingRequest.setTag("Cancel");
        bookingRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0F));

        AppController.getInstance().addToRequestQueue(bookingRequest);
    }

    /**
     * Restores the details and action row so the user can try cancelling again. The toast text
     * comes from AndroidUtils.errorExceptionHandling.
     */
    private Response.ErrorListener OlaBookingCancelErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                findViewById(R.id.current_booking_content).setVisibility(View.VISIBLE);
                findViewById(R.id.current_booking_actions).setVisibility(View.VISIBLE);
                findViewById(R.id.current_booking_progressbar).setVisibility(View.INVISIBLE);

                String errorMessage = AndroidUtils.errorExceptionHandling(error);
                Utils.showToast(mCtx, errorMessage, Toast.LENGTH_SHORT);

            }
        };
    }

    /**
     * The status is compared case-insensitively, and a null status counts as unsuccessful. A null
     * response does nothing, so the progress bar set by the Yes button stays visible.
     */
    private Response.Listener<OlaCabCancelDetails> OlaBookingCancelReqSuccessListener() {

        return new Response.Listener<OlaCabCancelDetails>() {
            @Override
            public void onResponse(OlaCabCancelDetails response) {

                if (response != null) {

                    if ("SUCCESS".equalsIgnoreCase(response.getStatus())) {
                        setCancelBookingDataForOla();
                    } else {
                        setUnsuccessfulCancelData();
                    }
                }
            }
        };
    }

    /**
     * Returns to the details view with actions, as the network error path does, but shows a fixed
     * failure toast.
     */
    private void setUnsuccessfulCancelData() {
        findViewById(R.id.current_booking_content).setVisibility(View.VISIBLE);
        findViewById(R.id.current_booking_actions).setVisibility(View.VISIBLE);
        findViewById(R.id.current_booking_progressbar).setVisibility(View.INVISIBLE);

        Utils.showToast(mCtx,
                "For some reason, cancellation was unsuccessful. Please try again or cancel from my booking section.",
                Toast.LENGTH_SHORT);
    }

    /**
     * Clears the stored booking first, then asks RegistrationService to report the cancellation
     * (status "C", service "ola") for this crn to the server URL built from the device id. This relies on olaBookingObject
     * having been set by setCurrentBookingData.
     */
    public void setCancelBookingDataForOla() {

        findViewById(R.id.current_booking_progressbar).setVisibility(View.INVISIBLE);
        findViewById(R.id.current_booking_content).setVisibility(View.INVISIBLE);
        findViewById(R.id.current_booking_actions).setVisibility(View.INVISIBLE);

        TextView tv = (TextView) findViewById(R.id.current_booking_message);
        tv.setVisibility(View.VISIBLE);
        tv.setText("Your booking has been cancelled successfully as per your request.");
        Utils.deleteCurrentBookingSharedPref(mCtx);

        Intent intent = new Intent(mCtx, RegistrationService.class);
        intent.putExtra("REQUEST_TYPE", 3);
        intent.putExtra("BOOKING_ID_SENT", olaBookingObject.getCrn());
        intent.putExtra("BOOKING_STATUS_SENT", "C");
        intent.putExtra("CAB_SERVICE_SENT", "ola");
        intent.putExtra("url", Constants.getCabsUpdateBookingUrlForOyeServer(Utils.getDeviceId(mCtx)));
        mCtx.startService(intent);
    }

    /**
     * The context must be an Activity, or the cast throws. No dismiss is attempted while the
     * activity is finishing, and any exception thrown by dismiss is discarded.
     */
    private void dismissDialog() {

        Activity activity = (Activity) mCtx;
        if (activity.isFinishing()) {
            return;
        }
        try {
            BookingDialog.this.dismiss();
        } catch (final Exception ex) {
        }
    }


    /**
     * Wires the cancel, call and share controls. It runs on every setCurrentBookingData call, so
     * each call replaces the previous listeners.
     */
    private void setActionClickListeners() {

        TextView cancel = (TextView) findViewById(R.id.booking_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Yes switches to the progress state before the request starts, so the response
                // listeners are what restore or replace the view. No only closes the confirmation
                // alert.
                new AlertDialog.Builder(mCtx).
                        setMessage("Cancel your Booking? ").
                        setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                findViewById(R.id.current_booking_progressbar).setVisibility(View.VISIBLE);
                                findViewById(R.id.current_booking_content).setVisibility(View.INVISIBLE);
                                findViewById(R.id.current_booking_actions).setVisibility(View.INVISIBLE);
                                makeNetworkRequest();
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();

            }
        });

        TextView call = (TextView) findViewById(R.id.booking_call);
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // For example, "9876543210" becomes "+919876543210", while "09876543210" and
                // "+919876543210" are dialled unchanged. A null number is passed through as null.
                String driverNumber = olaBookingObject.getDriverNumber();
                String dialNumber = null;

                // numbers without a leading 0 or +91 get the +91 country code
                if (driverNumber != null && !driverNumber.startsWith("0") && !driverNumber.startsWith("+91")) {
                    dialNumber = "+91" + driverNumber;
                } else {
                    dialNumber = driverNumber;
                }
                Utils.callPhone(mCtx, dialNumber);
            }
        });

        ImageView share = (ImageView) findViewById(R.id.booking_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }

}
