/*
 * Confirms, places and cancels a cab booking for the "easy" service, either for now or for a
 * chosen later time, with an optional coupon. The inputs come from the launching intent's extras,
 * or from the saved state, and they fill the summary views and the request URLs. A later ride goes
 * through a date picker, then a time picker, then a confirm button. Both paths set pickupTime and
 * mCouponCode, build mUrl and send one Volley GET whose JSON GsonRequest turns into a model
 * object. A successful booking is shown and stored in MyBookingsDb as pending. Cancelling needs
 * the bookingData kept from that response, and a successful cancel marks the stored row as
 * cancelled.
 */
package com.galberix.app.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.db.MyBookingsDb;
import com.galberix.app.model.BookedCabDetailsForEasy;
import com.galberix.app.model.BookingCabCancelDetailsForEasy;
import com.galberix.app.model.Coupons;
import com.galberix.app.model.EasyCabBookingData;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.model.OyeCouponDetails;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.MyAutoCompleteTextView;
import com.galberix.app.utils.GalbeRixDate;
import com.galberix.app.utils.GalbeRixTime;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The activity is its own listener for the LoadingDialog buttons and for both pickers, so the date
 * and time choices arrive in onDateSet and onTimeSet below.
 */
public class BookingConfirmActivityForEasy extends AppCompatActivity implements
        LoadingDialog.LoadDialogListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    /**
     * Holds the booking inputs: location, addresses, city, zone, cab type, ETA and coupon list. It
     * is read throughout the screen and copied back out in onSaveInstanceState.
     */
    private Bundle extras = null;
    private GsonRequest<BookingCabCancelDetailsForEasy> gsonReqCancel;
    /**
     * makeNetworkRequest(String) sends a booking request when given mBooking and a cancel request
     * for any other string.
     */
    private String mBooking = "booking";
    private String mCancelBooking = "cancel_booking";
    private String mStatusBooking = "status_booking";
    /**
     * Set just before each booking or cancel request, because makeNetworkRequest(String) reads the
     * URL from this field rather than taking it as a parameter.
     */
    private String mUrl;
    private LoadingDialog mDialog;
    /**
     * The same object is inserted as pending after booking and later updated to "C" after a
     * cancel, so the update depends on the booking id that saveBookingData put into it.
     */
    private MyBookingData mBookingDataToSave = new MyBookingData();
    private EasyCabBookingData bookingData;
    private Toolbar mToolbar;
    /**
     * An empty pickupTime means ride now. Otherwise it holds the date and time strings joined by
     * setDepartureDateAndTime. mCouponCode is sent with the booking only if isCouponValid is true.
     */
    private String mCouponCode = "", pickupTime = "";
    /**
     * Set to true only by a coupon response with status 1, and reset to false whenever a new code
     * is applied.
     */
    private boolean isCouponValid = false;
    TextView pickupTimeView;
    private List<Coupons> mCouponDesc = new ArrayList<>();
    /**
     * mCurrentDate is the day the screen opened and is used to reject earlier days. mSelectedDate
     * is the day the pickers start from and the day that gets booked.
     */
    private GalbeRixDate mCurrentDate, mSelectedDate;
    private GalbeRixTime mCurrentTime, mSelectedTime;
    private DatePickerDialog datePickerDialog;
    private boolean isSameDay;
    public String mSelectedDateTimeInFormat;

    /**
     * Created anew for each coupon check. The coupon success listener writes its loader, button
     * and message into this dialog.
     */
    private Dialog mCouponDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.booking_confirm_view_for_easy);

        // The toolbar is set up before extras is read because it uses only fixed text.
        setToolbar();

        // After a recreation the saved bundle already holds a copy of the original extras, placed
        // there by onSaveInstanceState.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = getIntent().getExtras();
        }

        // The order below matters: the coupon views and the summary read extras, and
        // intiallizeCalender assigns pickupTimeView, which must exist before the listener further
        // down is attached to it.
        setCouponArray();

        setConfirmationData();

        intiallizeCalender();


        findViewById(R.id.book_ride_now).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.sendTrackingEvent("MAND_CAB_AUTO_BOOK", "MAND_BOOK_EASY_NOW", Utils.getDeviceId(BookingConfirmActivityForEasy.this));

                // Clearing the pickup time makes this an immediate ride: the URL carries no time,
                // saveBookingData stores the current time, and the success handler shows the
                // returned ETA.
                pickupTime = "";
                // A code that was typed but not confirmed by the server is dropped, so the booking
                // is sent without it.
                if(!isCouponValid) {
                    mCouponCode = "";
                }
                findViewById(R.id.book_ride_view).setVisibility(View.GONE);
                findViewById(R.id.cab_booking_loader).setVisibility(View.VISIBLE);
                pickupTimeView.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.cab_eta)).setText(extras.getString("cab_eta") + " mins away");

                // With a prepared URL in the extras, only the pickup time and coupon are added to
                // it; otherwise the whole URL is built from the location and zone extras.
                if (extras.containsKey("EASY_CAB_URL_IN_INTENT")) {
                    mUrl = Constants.getCabsBookingUrlForEasyAfterLogin(extras.getString("EASY_CAB_URL_IN_INTENT"), pickupTime
                            , mCouponCode, getApplicationContext());
                } else {
                    mUrl = makeBookingUrl(extras);
                }

                makeNetworkRequest(mBooking);
            }
        });

        // This does not book anything. It only opens the date picker, whose result continues in
        // onDateSet, then in the time picker and onTimeSet.
        findViewById(R.id.book_ride_later).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                pickupTimeView.setVisibility(View.VISIBLE);
                pickupTimeView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                ((TextView) findViewById(R.id.cab_eta)).setText("N/A");

                // The picker opens on mSelectedDate, which starts one hour ahead of the screen's
                // opening time and afterwards follows the last valid choice.
                datePickerDialog = new DatePickerDialog(BookingConfirmActivityForEasy.this, BookingConfirmActivityForEasy.this,
                        mSelectedDate.getmYear(), mSelectedDate.getmMonth(), mSelectedDate.getmDay());
                datePickerDialog.show();
            }
        });

        // Tapping the shown pickup time reopens the same date-then-time sequence so the time can
        // be changed before confirming.
        pickupTimeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                datePickerDialog = new DatePickerDialog(BookingConfirmActivityForEasy.this, BookingConfirmActivityForEasy.this,
                        mSelectedDate.getmYear(), mSelectedDate.getmMonth(), mSelectedDate.getmDay());
                datePickerDialog.show();
            }

        });

        // This sends the request with the pickupTime that onTimeSet set. This button lives in
        // confirm_view, which onTimeSet shows only after a time passes the one-hour check.
        findViewById(R.id.book_ride_later_confirm).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.sendTrackingEvent("MAND_CAB_AUTO_BOOK", "MAND_BOOK_EASY_LATER", Utils.getDeviceId(BookingConfirmActivityForEasy.this));


                findViewById(R.id.book_ride_view).setVisibility(View.GONE);
                findViewById(R.id.confirm_view).setVisibility(View.GONE);
                pickupTimeView.setVisibility(View.GONE);
                if(!isCouponValid) {
                    mCouponCode = "";
                }

                findViewById(R.id.cab_booking_loader).setVisibility(View.VISIBLE);
                if (extras.containsKey("EASY_CAB_URL_IN_INTENT")) {
                    mUrl = Constants.getCabsBookingUrlForEasyAfterLogin(extras.getString("EASY_CAB_URL_IN_INTENT"), pickupTime
                            , mCouponCode, getApplicationContext());
                } else {
                    mUrl = makeBookingUrl(extras);
                }

                makeNetworkRequest(mBooking);
            }
        });

        // Returns to the two booking buttons and clears the chosen time, so a later "book now"
        // starts with no pickup time.
        findViewById(R.id.book_ride_later_cancel).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.book_ride_view).setVisibility(View.VISIBLE);
                findViewById(R.id.confirm_view).setVisibility(View.GONE);
                pickupTimeView.setText("");
                pickupTimeView.setVisibility(View.GONE);
                pickupTime = "";
            }
        });

        findViewById(R.id.apply_coupon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MyAutoCompleteTextView mCouponText = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
                // An empty field sends nothing and leaves the previous code and its validity
                // unchanged.
                if (mCouponText.getText().length() > 0) {
                    mCouponCode = mCouponText.getText().toString();
                    isCouponValid = false; // The new code has to be validated again

                    // The dialog must exist before the request is sent, because the success
                    // listener writes into mCouponDialog.
                    makeCouponDialog();

                    makeNetworkRequest();

                }
            }
        });

        // Tapping the field opens the full list of coupon names without typing first.
        findViewById(R.id.coupon_text).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ((MyAutoCompleteTextView)findViewById(R.id.coupon_text)).showDropDown();
            }
        });
    }

    /**
     * Sends the typed coupon with the cab type, the location and the service name "easy" to be
     * checked. The result only changes isCouponValid and the dialog text; the code itself reaches
     * the server later, inside the booking URL.
     */
    private void makeNetworkRequest() {

        GsonRequest<OyeCouponDetails> gsonReq = new GsonRequest<OyeCouponDetails>(Method.GET,
                Constants.getCabsCouponUrlForGalberix(mCouponCode, extras.getString("cab_type"), extras.getDouble("LATITUDE"),
                        extras.getDouble("LONGITTUDE"), "easy", getApplicationContext()), OyeCouponDetails.class, null,
                oyeCouponReqSuccessListener(), oyeCouponErrorListener());
        // Volley grows the timeout by the multiplier on each retry: 30 s, then 90 s, then 270 s,
        // for at most three attempts. The same policy is used for cancel requests.
        gsonReq.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
        AppController.getInstance().addToRequestQueue(gsonReq);
    }

    private Response.ErrorListener oyeCouponErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the error text is shown as a toast and the coupon dialog is closed,
                // while isCouponValid stays false.
                Utils.showToast(BookingConfirmActivityForEasy.this, AndroidUtils.errorExceptionHandling(error), Toast.LENGTH_SHORT);
                dismissDialog();
            }
        };
    }

    private Response.Listener<OyeCouponDetails> oyeCouponReqSuccessListener() {
        return new Response.Listener<OyeCouponDetails>() {
            @Override
            public void onResponse(OyeCouponDetails response) {
                if (response == null) {
                    dismissDialog();
                    return;
                }

                // Replaces the dialog's loader with the OK button so that the user can close the
                // message.
                mCouponDialog.findViewById(R.id.coupon_ok_loader).setVisibility(View.GONE);
                mCouponDialog.findViewById(R.id.coupon_ok_button).setVisibility(View.VISIBLE);

                // Any status other than 1 shows the server's message but leaves isCouponValid
                // false, so the code is dropped at booking time.
                if (response.getStatus() == 1) {
                    ((TextView)mCouponDialog.findViewById(R.id.coupon_apply_text)).setText(response.getStatusMessage());
                    isCouponValid = true;

                } else {
                    ((TextView)mCouponDialog.findViewById(R.id.coupon_apply_text)).setText(response.getStatusMessage());

                }
            }
        };
    }

    /**
     * Skips dismissing once the activity is finishing, since the dialog window may already be
     * going away with it.
     */
    private void dismissDialog() {
        if(mCouponDialog != null) {
            if(!isFinishing()) {
                mCouponDialog.dismiss();
            }
        }
    }

    /**
     * The dialog opens with its loader showing; its OK button becomes visible only once the coupon
     * response arrives.
     */
    private void makeCouponDialog() {
        mCouponDialog = new Dialog(this);
        mCouponDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mCouponDialog.setContentView(R.layout.coupon_apply_view);

        if(!isFinishing()) {
            mCouponDialog.show();
        }
        mCouponDialog.findViewById(R.id.coupon_ok_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
    }

    /**
     * The coupon entry area is shown only when the extras carry a coupon list; otherwise a "not
     * active" message takes its place.
     */
    private void setCouponArray() {
        if (extras.containsKey("COUPON_DESC")) {
            findViewById(R.id.coupon_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.coupon_not_active_message).setVisibility(View.INVISIBLE);
            mCouponDesc = (List<Coupons>) extras.getSerializable("COUPON_DESC");

            // The names of the coupons feed the drop-down suggestions, while setCouponInfoViews
            // lists each name together with its message.
            List<String> couponList = new ArrayList<>();
            for (Coupons coupons : mCouponDesc) {
                couponList.add(coupons.getName());
            }

            String[] mCouponNames = couponList.toArray(new String[mCouponDesc.size()]);

            MyAutoCompleteTextView textView = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                    mCouponNames);
            // AutoCompleteTextView treats a threshold of zero or less as 1.
            textView.setThreshold(-1);
            textView.setAdapter(adapter);

            if (mCouponDesc != null) {
                setCouponInfoViews();
            }
        } else {
            findViewById(R.id.coupon_not_active_message).setVisibility(View.VISIBLE);
            findViewById(R.id.coupon_layout).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the list of coupon details from mCouponDesc, one single-line row per coupon.
     */
    private void setCouponInfoViews() {
        int mCouponDelta = 0;
        mCouponDelta = mCouponDesc.size();
        ViewGroup couponLayout = (ViewGroup) findViewById(R.id.coupon_detail);

        // Clearing first keeps rows from being doubled if the list is built again.
        couponLayout.removeAllViews();

        for (int index = 0; index < mCouponDelta; index++) {
            TextView infoView = new TextView(BookingConfirmActivityForEasy.this);
            // Ten dp is converted to pixels so the padding keeps the same physical size on any
            // screen density.
            int padding = Utils.getPixelsFromDp(10, BookingConfirmActivityForEasy.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            infoView.setTextColor(getResources().getColor((R.color.dark_text_color)));
            infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
            infoView.setSingleLine();
            infoView.setText(mCouponDesc.get(index).getName() + " - " + mCouponDesc.get(index).getMessage());
            infoView.setPadding(padding, padding, padding, padding);
            infoView.setLayoutParams(params);
            couponLayout.addView(infoView);
        }

    }

    /**
     * Sets the reference "now" and the default pickup one hour later. It also binds
     * pickupTimeView, which onCreate needs before it attaches that view's listener.
     */
    private void intiallizeCalender() {
        // The current date and time are captured only here. The later check in
        // selectDateAndShowTimeChooser uses this snapshot, while onTimeSet reads the clock at the
        // moment of picking. Calendar.MONTH is zero-based, matching the month that
        // DatePickerDialog expects and returns.
        Calendar cal = Calendar.getInstance();
        mCurrentDate = new GalbeRixDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        mCurrentTime = new GalbeRixTime(cal.getTime().getHours(), cal.getTime().getMinutes());

        // since booking is given one hour advance instead of current time
        cal.add(Calendar.HOUR, 1);

        // The day is read after adding the hour, so at 23:30 the default pickup moves to the next
        // day at 00:30.
        mSelectedDate = new GalbeRixDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        mSelectedTime = new GalbeRixTime(cal.getTime().getHours(), cal.getTime().getMinutes());
        pickupTimeView = (TextView) findViewById(R.id.pickup_time);
        pickupTime = "";
    }

    /**
     * Both request types read their URL from mUrl, so callers must set it first.
     */
    private void makeNetworkRequest(String type) {
        if (type.equals(mBooking)) {
            GsonRequest<BookedCabDetailsForEasy> gsonReq = new GsonRequest<BookedCabDetailsForEasy>(Method.GET,
                    mUrl, BookedCabDetailsForEasy.class, null, easyBookingReqSuccessListener(), easyBookingErrorListener());
            // One attempt only, since a resent booking request could book the same ride again.
            gsonReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 2.0f));
            AppController.getInstance().addToRequestQueue(gsonReq);

        } else {
            // The cancel request is kept in a field and given a tag so that onClickDialogClose can
            // stop it while it is still in flight.
            gsonReqCancel = new GsonRequest<BookingCabCancelDetailsForEasy>(Method.GET,
                    mUrl, BookingCabCancelDetailsForEasy.class, null, easyBookingCancelReqSuccessListener(), easyBookingCancelErrorListener());
            gsonReqCancel.setTag("Cancel");
            gsonReqCancel.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
            AppController.getInstance().addToRequestQueue(gsonReqCancel);
        }
    }

    private Response.Listener<BookedCabDetailsForEasy> easyBookingReqSuccessListener() {
        return new Response.Listener<BookedCabDetailsForEasy>() {
            @Override
            public void onResponse(BookedCabDetailsForEasy response) {
                // The refresh flag is set on every response, including null ones.
                Constants.setRefreshedValue("Y");
                findViewById(R.id.cab_booking_loader).setVisibility(View.GONE);

                // A null body is treated as a failure: a toast is shown and the screen closes.
                if (response == null) {
                    Utils.showToast(
                            BookingConfirmActivityForEasy.this,
                            "Some error happened . Please try again",
                            Toast.LENGTH_SHORT);
                    finish();
                    return;
                }

                // On a refusal the booking buttons return so that the user can try again, and the
                // pickup time line is shown again when a later ride had been chosen.
                if (response.getStatus() == 0) {
                    Utils.showToast(BookingConfirmActivityForEasy.this, response.getStatusMessage(), Toast.LENGTH_SHORT);
                    if (!pickupTime.isEmpty()) {
                        pickupTimeView.setVisibility(View.VISIBLE);
                        findViewById(R.id.book_ride_view).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.book_ride_view).setVisibility(View.VISIBLE);
                    }
                }

                if (response.getStatus() == 1) {
                    bookingData = response.getData();
                    // Booking details must be shown before they are saved. Saving keeps the booking
                    // in MyBookingsDb; a successful cancel updates that row.
                    setBookingData();
                    saveBookingData();
                }

            }
        };
    }

    /**
     * Shows the booking id and status area, and wires the link to MyBookingsActivity and the
     * cancel button. The cancel button uses bookingData, so this must run only after a status-1
     * response has set bookingData.
     */
    public void  setBookingData(){

        // The server's ETA replaces the shown value only for an immediate ride; a scheduled ride
        // keeps the "N/A" set when "book later" was pressed.
        if (bookingData.getEta() != null && pickupTime.isEmpty()) {
            ((TextView) findViewById(R.id.cab_eta)).setText(bookingData.getEta() + " mins away");
        }
        findViewById(R.id.cab_booking_id).setVisibility(View.VISIBLE);
        findViewById(R.id.status_layout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.cab_booking_id)).setText("Booked Successfully. Driver details would be sent prior to arrival. \nID: " + bookingData.getBookingId());
        findViewById(R.id.easy_info_text).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(BookingConfirmActivityForEasy.this, MyBookingsActivity.class);
                startActivity(intent);
                Utils.animateActivity(BookingConfirmActivityForEasy.this, "fadein");
                finish();

            }
        });
        findViewById(R.id.cancel_ride).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is cancelled until the user confirms. "Yes" builds the URL from the
                // stored booking id and shows a LoadingDialog that later displays the result.
                new AlertDialog.Builder(BookingConfirmActivityForEasy.this).setMessage("Cancel your Booking? ")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Utils.sendTrackingEvent("MAND_CAB_AUTO_BOOK", "MAND_BOOK_EASY_CANCEL", Utils.getDeviceId(BookingConfirmActivityForEasy.this));


                                        mUrl = makeCancelBookingUrl();
                                        mDialog = new LoadingDialog(BookingConfirmActivityForEasy.this);
                                        mDialog.setTitle("Cancel Booking");
                                        mDialog.show();
                                        makeNetworkRequest(mCancelBooking);

                                    }
                                }).setNegativeButton("No",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setIcon(
                                android.R.drawable.ic_dialog_alert).show();


            }
        });

    }

    /**
     * Records the booking as pending ("P") under the server's booking id, with the pickup address
     * and city from extras. The same object is reused later for the cancel update.
     */
    private void saveBookingData() {

        mBookingDataToSave.setBookingId(bookingData.getBookingId());
        mBookingDataToSave.setSourceAddress(extras.getString("SOURCE_ADDRESS"));
        mBookingDataToSave.setSourceCity(extras.getString("EASY_CITY"));
        // An immediate ride stores the current time; a scheduled ride stores the chosen pickup
        // string.
        if (pickupTime.isEmpty()) {
            mBookingDataToSave.setTime(Utils.getCurrentTime());
        } else {
            mBookingDataToSave.setTime(pickupTime);
        }
        mBookingDataToSave.setBookingStatus("P");
        mBookingDataToSave.setCabService("easy");
        new MyBookingsDb(this).insertData(new Gson().toJson(mBookingDataToSave), mBookingDataToSave);
    }

    /**
     * Any transport or parse error shows a generic toast and closes the screen. Because booking
     * requests are never retried, the user starts again from the previous screen.
     */
    private Response.ErrorListener easyBookingErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(BookingConfirmActivityForEasy.this, "Some error happened . Please try again",
                        Toast.LENGTH_SHORT);
                finish();
            }
        };
    }

    /**
     * Builds the booking URL from the location, address, city, zone and subzone extras, together
     * with the current pickupTime and mCouponCode, so those fields must be settled before it is
     * called.
     */
    private String makeBookingUrl(Bundle extras) {
        return Constants.getCabsBookingUrlForEasy(
                extras.getDouble("LATITUDE"),
                extras.getDouble("LONGITTUDE"),
                extras.getString("SOURCE_ADDRESS"),
                extras.getString("EASY_CITY"),
                extras.getString("EASY_ZONE"),
                extras.getString("EASY_SUBZONE"),
                pickupTime, mCouponCode,
                getApplicationContext());
    }

    /**
     * Uses the booking id from the last successful booking response and the city from extras.
     */
    private String makeCancelBookingUrl() {
        String cityName = extras.getString("EASY_CITY");
        return Constants.getCabsBookingCancelUrlForEasy(bookingData.getBookingId(),
                cityName, getApplicationContext());
    }

    /**
     * When the layout has no toolbar, the action bar is left as it is and no title is set.
     */
    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);

            String text = "Book EasyCab";
            setTextInToolbar(text);

        }
    }

    private void setTextInToolbar(String text) {
        ((TextView) mToolbar.findViewById(R.id.place_name_tv)).setText(text);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the screen; every other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setConfirmationData() {
        TextView eta = (TextView) findViewById(R.id.cab_eta);
        TextView type = (TextView) findViewById(R.id.cab_type);
        TextView source = (TextView) findViewById(R.id.cab_source);
        // The drop-off row appears only when a destination address was passed in.
        if (extras.getString("DESTINATION_ADDRESS") != null) {
            findViewById(R.id.drop_location_view).setVisibility(View.VISIBLE);
            TextView destination = (TextView) findViewById(R.id.cab_destination);
            destination.setText(extras.getString("DESTINATION_ADDRESS"));
        } else {
            findViewById(R.id.drop_location_view).setVisibility(View.GONE);
        }
        eta.setText(extras.getString("cab_eta") + " mins away");
        type.setText(extras.getString("cab_type"));
        source.setText(extras.getString("SOURCE_ADDRESS"));

    }

    /**
     * On a failed cancel the LoadingDialog is told the request failed and receives no message, but
     * only while it is still on screen.
     */
    private Response.ErrorListener easyBookingCancelErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                if (mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.setData(null, false);
                    }
                }

            }
        };
    }

    private Response.Listener<BookingCabCancelDetailsForEasy> easyBookingCancelReqSuccessListener() {
        return new Response.Listener<BookingCabCancelDetailsForEasy>() {
            @Override
            public void onResponse(BookingCabCancelDetailsForEasy response) {
                Constants.setRefreshedValue("Y");

                if(response == null) {
                    return;
                }

                // Status 0 passes the server's reason to the dialog and leaves the stored booking
                // as pending.
                if (response.getStatus() == 0) {
                    if (mDialog != null) {
                        if (mDialog.isShowing()) {
                            mDialog.setData(response.getStatusMessage(), false);
                        }
                    }

                    return;
                }

                // Status 1 first marks the stored booking as "C" and then reports success, using
                // the server's message when the response has data and no message otherwise.
                if (response.getStatus() == 1) {

                        mBookingDataToSave.setBookingStatus("C");

                        savetoMyBookingsDbAfterCancellation();

                        if (mDialog != null) {
                            if (mDialog.isShowing()) {
                                String successMessage = null;
                                if(response.getData() != null) {
                                    successMessage = response.getData().getMsg();
                                }
                                mDialog.setData(successMessage, true);
                            }
                        }
                }

            }
        };
    }

    /**
     * Updates the row that saveBookingData inserted, matching it by the booking id kept in
     * mBookingDataToSave.
     */
    private void savetoMyBookingsDbAfterCancellation() {
        MyBookingsDb myBooking = new MyBookingsDb(this);
        myBooking.updateDataForBookingId(mBookingDataToSave);
    }

    /**
     * Closing the LoadingDialog with its cancel action ends the screen with the "back" animation.
     */
    @Override
    public void onClickDialogCancel(String data) {
        finish();
        Utils.animateActivity(this, "back");

    }

    /**
     * Stops a cancel request that is still in flight, found by the "Cancel" tag it was given when
     * sent. Exceptions during this are ignored.
     */
    @Override
    public void onClickDialogClose(String data) {
        try {
            if(gsonReqCancel!=null) {
                Object tag = gsonReqCancel.getTag();
                if (tag.equals("Cancel")) {
                    gsonReqCancel.cancel();
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * The launch extras are copied into the saved state so that onCreate can read them back from
     * savedInstanceState in place of the intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(extras);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        selectDateAndShowTimeChooser(year, monthOfYear, dayOfMonth);

    }

    /**
     * Accepts today or a later day and then opens the time picker; an earlier day only produces a
     * toast.
     */
    public void selectDateAndShowTimeChooser(int year, int monthOfYear, int dayOfMonth) {

        // Both dates are built the same way with no time part, so compareTo orders them by
        // calendar day: 0 for today, negative when the picked day is later, positive when it is
        // earlier.
        Date one = new Date(mCurrentDate.getmYear(), mCurrentDate.getmMonth(), mCurrentDate.getmDay());
        Date two = new Date(year, monthOfYear, dayOfMonth);
        int flag = one.compareTo(two);

        if (flag == 0) {
            isSameDay = true;
        } else {
            isSameDay = false;
        }

        if (flag <= 0) {
            mSelectedDate = new GalbeRixDate(dayOfMonth, monthOfYear, year);

            // The picker starts at the last selected time, one hour ahead by default. The false
            // argument shows a 12-hour clock.
            TimePickerDialog timePickerdialog = new TimePickerDialog(this, this, mSelectedTime.getmHour(), mSelectedTime.getmMinute(), false);

            timePickerdialog.show();
            datePickerDialog.dismiss();


        } else {
            Utils.showToast(BookingConfirmActivityForEasy.this, "Enter Valid Date", Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // The picked date and time must be at least one hour after the clock at the moment of
        // picking.
        if (Utils.isAtLeastOneHourAhead(mSelectedDate, hour, minute)) {
            mSelectedTime = new GalbeRixTime(hour, minute);

            String mDateTime = updateSelectedDateAndTime(mSelectedTime, mSelectedDate);

            setDepartureDateAndTime(mSelectedTime, mSelectedDate, mDateTime);

            // The swap from the booking buttons to confirm_view happens only on the first valid
            // choice; when the time is changed from pickupTimeView, confirm_view is already
            // showing.
            if (findViewById(R.id.book_ride_view).getVisibility() == View.VISIBLE) {
                findViewById(R.id.book_ride_view).setVisibility(View.GONE);
                findViewById(R.id.confirm_view).setVisibility(View.VISIBLE);
            }
        } else {
            Utils.showToast(BookingConfirmActivityForEasy.this, "Enter Valid Time. It must be one hour " +
                    "later from current time.", Toast.LENGTH_SHORT);
        }

    }

    /**
     * Shows the chosen pickup on screen and builds pickupTime, which the booking URL and
     * saveBookingData use. When dateTime is empty, the display text is formatted here from the
     * selected time and date.
     */
    public void setDepartureDateAndTime(GalbeRixTime inputTime, GalbeRixDate inputDate, String dateTime) {
        mSelectedDate = inputDate;
        mSelectedTime = inputTime;

        String finalString = dateTime;
        if (dateTime.isEmpty()) {
            dateTime = Utils.getDateTimeInFormat(mSelectedTime, mSelectedDate);
            finalString = dateTime;
        }

        pickupTimeView.setText("Pickup Time: " + finalString);
        pickupTime = mSelectedDate.getmDate() + " " + mSelectedTime.getmTime();

    }

    /**
     * Stores the selection and returns its display form, keeping the same text in the public field
     * mSelectedDateTimeInFormat.
     */
    public String updateSelectedDateAndTime(GalbeRixTime inputTime, GalbeRixDate inputDate) {
        this.mSelectedTime = inputTime;
        this.mSelectedDate = inputDate;
        mSelectedDateTimeInFormat = Utils.getDateTimeInFormat(mSelectedTime, mSelectedDate);

        return mSelectedDateTimeInFormat;
    }

}
