/*
 * Confirms and places a cab booking with the "mega" service, either for now or for a later pickup,
 * and lets the user cancel it afterwards. onCreate reads every booking input from the extras,
 * fills the summary views and wires the buttons. Booking, cancellation and coupon checks are
 * Volley GET requests whose URLs come from Constants. Their listeners update the views and record
 * the booking in MyBookingsDb, first with status "P" and then "C" once a cancellation succeeds. A
 * later pickup goes through the date picker, onDateSet, the time picker and onTimeSet, which fills
 * pickupTime; an empty pickupTime means book now.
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
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.db.MyBookingsDb;
import com.galberix.app.model.BookedCabDetailsForMega;
import com.galberix.app.model.BookingCabCancelDetailsForMega;
import com.galberix.app.model.Coupons;
import com.galberix.app.model.MegaCabBookingData;
import com.galberix.app.model.MyBookingData;
import com.galberix.app.model.OyeCouponDetails;
import com.galberix.app.ui.LoadingDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.MyAutoCompleteTextView;
import com.galberix.app.utils.GalbeRixDate;
import com.galberix.app.utils.GalbeRixTime;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as the LoadingDialog listener for the cancellation dialog and as the listener for the
 * date and time pickers used for later pickups.
 */
public class BookingConfirmActivityForMega extends
		AppCompatActivity implements LoadingDialog.LoadDialogListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Holds the only source of booking inputs (cab_eta, cab_type, coordinates, addresses,
	 * MEGA_CITY, COUPON_DESC, EASY_CAB_URL_IN_INTENT), taken from the intent or from saved state.
	 */
	private Bundle extras = null;
	private Toolbar mToolbar;
	/**
	 * Read by both branches of makeNetworkRequest(String...), so it has to be assigned just before
	 * each booking or cancel call.
	 */
	private String mUrl;
	/**
	 * makeNetworkRequest(String...) sends a booking only when its first argument equals this
	 * value; any other value sends a cancellation.
	 */
	private String mBooking = "booking";
	private String mCancelBooking = "cancel_booking";
	private String mStatusBooking = "status_booking";
	/**
	 * Filled when a booking succeeds and reused on cancellation, so the database update finds the
	 * same booking id.
	 */
	private MyBookingData mBookingDataToSave = new MyBookingData();
	/**
	 * An empty string means no coupon; an unvalidated code is cleared before each booking.
	 */
	private String mCouponCode = "";
	private List<Coupons> mCouponDesc = new ArrayList<>();
	private Dialog mCouponDialog;
	/**
	 * Set true only by a coupon response with status 1 and reset to false whenever a new code is
	 * applied.
	 */
	private boolean isCouponValid = false;

	/**
	 * Stays null until a booking succeeds; the cancel button that reads its id is wired only in
	 * setBookingData, after it is set.
	 */
	private MegaCabBookingData bookingData;
	/**
	 * Kept so onClickDialogClose can cancel a cancellation request that is still in flight.
	 */
	private GsonRequest<BookingCabCancelDetailsForMega> gsonReqCancel;
	private LoadingDialog mDialog;

	/**
	 * Empty for "ride now"; otherwise the date and time string from setDepartureDateAndTime, sent
	 * in the booking URL and saved with the booking.
	 */
	private String pickupTime;
	/**
	 * The current date and time are captured once in intiallizeCalender; the selected pair starts
	 * one hour later and seeds both pickers.
	 */
	private GalbeRixDate mCurrentDate;
	private GalbeRixTime mCurrentTime;
	private GalbeRixDate mSelectedDate;
	private GalbeRixTime mSelectedTime;
	private boolean isSameDay;
	TextView pickupTimeView;
	public String mSelectedDateTimeInFormat;
	private DatePickerDialog datePickerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.booking_confirm_view_for_mega);

		setToolbar();

		// onSaveInstanceState copies all extras into the bundle, so a recreated activity reads the
		// same inputs from it instead of the intent.
		if (savedInstanceState != null) {
			extras = savedInstanceState;
		} else {
			extras = getIntent().getExtras();
		}

		setCouponArray();
		setConfirmationData();
		intiallizeCalender();

		// An ETA of "-" means no cab is available now: "book now" is greyed out and made
		// unclickable, while "book later" still works. A missing cab_eta key would make this call
		// fail.
		if (extras.get("cab_eta").equals("-")) {
			findViewById(R.id.book_ride_now).setBackgroundColor(
					this.getResources().getColor(R.color.subheading_bg_color));
			findViewById(R.id.book_ride_now).setClickable(false);
		}

		else {
			findViewById(R.id.book_ride_now).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {

							Utils.sendTrackingEvent("MAND_CAB_AUTO_BOOK",
									"MAND_BOOK_MEGA",
									Utils.getDeviceId(BookingConfirmActivityForMega.this));
							// Clearing pickupTime keeps any earlier later-pickup time out of the
							// URL and lets the success handler show the live ETA.
							pickupTime = "";
							// A code that failed validation or was never confirmed is not sent.
							if (!isCouponValid) {
								mCouponCode = "";
							}
							findViewById(R.id.book_ride_view).setVisibility(
									View.GONE);
							findViewById(R.id.cab_booking_loader)
									.setVisibility(View.VISIBLE);
							pickupTimeView.setVisibility(View.GONE);
							TextView cabEtaView = (TextView) findViewById(R.id.cab_eta);
							cabEtaView.setText(extras.getString("cab_eta")
									+ " mins away");

							// With a prepared base URL in the extras, the booking URL is built
							// from it with an empty pickup time. Otherwise makeBookingUrl builds
							// it from coordinates and addresses.
							if (extras.containsKey("EASY_CAB_URL_IN_INTENT")) {
								mUrl = Constants
										.getCabsBookingUrlForMegaAfterLogin(
												extras.getString("EASY_CAB_URL_IN_INTENT"),
												"", mCouponCode,
												getApplicationContext());
							} else {
								mUrl = makeBookingUrl(extras);
							}
							Log.v("URL", mUrl);

							makeNetworkRequest(mBooking);
						}
					});
		}

		// Shows the underlined pickup-time text, marks the ETA as N/A and opens the date picker at
		// the current selection; onDateSet continues the flow.
		findViewById(R.id.book_ride_later).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						pickupTimeView.setVisibility(View.VISIBLE);
						pickupTimeView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
						TextView cabEtaView = (TextView) findViewById(R.id.cab_eta);
						cabEtaView.setText("N/A");

						datePickerDialog = new DatePickerDialog(
								BookingConfirmActivityForMega.this,
								BookingConfirmActivityForMega.this,
								mSelectedDate.getmYear(),
								mSelectedDate.getmMonth(),
								mSelectedDate.getmDay());
						datePickerDialog.show();

					}

				});

		// Tapping the shown pickup time reopens the date picker, so the chosen time can be changed
		// before confirming.
		pickupTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePickerDialog = new DatePickerDialog(
						BookingConfirmActivityForMega.this,
						BookingConfirmActivityForMega.this,
						mSelectedDate.getmYear(), mSelectedDate.getmMonth(),
						mSelectedDate.getmDay());
				datePickerDialog.show();

			}
		});

		// Confirms a later pickup, like "book now" but passing the chosen pickupTime; confirm_view
		// is hidden as well, since onTimeSet showed it.
		findViewById(R.id.book_ride_later_confirm).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						Utils.sendTrackingEvent("MAND_CAB_AUTO_BOOK",
								"MAND_BOOK_MEGA_LATER",
								Utils.getDeviceId(BookingConfirmActivityForMega.this));
						findViewById(R.id.book_ride_view).setVisibility(
								View.GONE);
						findViewById(R.id.confirm_view).setVisibility(
								View.GONE);
						pickupTimeView.setVisibility(View.GONE);
						findViewById(R.id.cab_booking_loader)
								.setVisibility(View.VISIBLE);
						if (!isCouponValid) {
							mCouponCode = "";
						}

						if (extras.containsKey("EASY_CAB_URL_IN_INTENT")) {
							mUrl = Constants.getCabsBookingUrlForMegaAfterLogin(
									extras.getString("EASY_CAB_URL_IN_INTENT"),
									pickupTime, mCouponCode,
									getApplicationContext());
						} else {
							mUrl = makeBookingUrl(extras);
						}
						makeNetworkRequest(mBooking);
					}
				});

		// Returns to the first choice and clears pickupTime, so a following "book now" carries no
		// pickup time.
		findViewById(R.id.book_ride_later_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						findViewById(R.id.book_ride_view).setVisibility(
								View.VISIBLE);
						findViewById(R.id.confirm_view).setVisibility(
								View.GONE);
						pickupTimeView.setText("");
						pickupTimeView.setVisibility(View.GONE);
						pickupTime = "";
					}
				});

		// Does nothing on empty text. The dialog is created before the request because the coupon
		// listeners write into mCouponDialog.
		findViewById(R.id.apply_coupon).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MyAutoCompleteTextView coupon = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
						if (coupon.getText().length() > 0) {
							mCouponCode = coupon.getText().toString();
							isCouponValid = false; // The new code has to be validated again

							makeCouponDialog();
							makeNetworkRequest();
						}
					}
				});

		// Opens the suggestion list of coupon names without needing any typed text.
		findViewById(R.id.coupon_text).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MyAutoCompleteTextView coupon = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
						coupon.showDropDown();

					}
				});

	}

	/**
	 * Validates mCouponCode for this cab type and pickup location; the answer arrives in
	 * oyeCouponReqSuccessListener or oyeCouponErrorListener.
	 */
	private void makeNetworkRequest() {
		final HashMap<String, String> params = new HashMap<String, String>();
		GsonRequest<OyeCouponDetails> gsonReq = new GsonRequest<OyeCouponDetails>(
				Method.GET, Constants.getCabsCouponUrlForGalberix(mCouponCode,
						extras.getString("cab_type"),
						extras.getDouble("LATITUDE"),
						extras.getDouble("LONGITTUDE"), "mega",
						getApplicationContext()), OyeCouponDetails.class,
				null, oyeCouponReqSuccessListener(), oyeCouponErrorListener());
		// Volley grows the timeout by the multiplier on each retry: 30 s, then 90 s, then 270 s,
		// for up to two retries.
		gsonReq.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
		AppController.getInstance().addToRequestQueue(gsonReq);

	}

	/**
	 * On failure the error text is shown and the dialog closed; isCouponValid stays false, so the
	 * code is dropped at booking time.
	 */
	private ErrorListener oyeCouponErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				Utils.showToast(BookingConfirmActivityForMega.this,
						AndroidUtils.errorExceptionHandling(error),
						Toast.LENGTH_SHORT);
				dismissDialog();
			}
		};
	}

	/**
	 * A null response only closes the dialog. Otherwise the loader is swapped for the OK button
	 * and the server message is shown. Only status 1 marks the code as valid.
	 */
	private Listener<OyeCouponDetails> oyeCouponReqSuccessListener() {
		return new Response.Listener<OyeCouponDetails>() {

			@Override
			public void onResponse(OyeCouponDetails response) {
				if (response == null) {
					dismissDialog();
					return;
				}
				mCouponDialog.findViewById(R.id.coupon_ok_loader).setVisibility(
						View.GONE);
				mCouponDialog.findViewById(R.id.coupon_ok_button)
						.setVisibility(View.VISIBLE);
				if (response.getStatus() == 1) {
					((TextView) mCouponDialog
							.findViewById(R.id.coupon_apply_text))
							.setText(response.getStatusMessage());
					isCouponValid = true;
				} else {
					((TextView) mCouponDialog
							.findViewById(R.id.coupon_apply_text))
							.setText(response.getStatusMessage());
				}

			}
		};
	}

	/**
	 * Skips dismissal while the activity is finishing, when a late network callback may still
	 * arrive.
	 */
	private void dismissDialog() {
		if (mCouponDialog != null && !isFinishing()) {
			mCouponDialog.dismiss();
		}
	}

	/**
	 * A new dialog is built on every apply, replacing the reference the listeners use. Showing is
	 * skipped while finishing, but the OK button is still wired.
	 */
	private void makeCouponDialog() {
		mCouponDialog = new Dialog(BookingConfirmActivityForMega.this);
		mCouponDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCouponDialog.setContentView(R.layout.coupon_apply_view);
		if (!isFinishing()) {
			mCouponDialog.show();
		}

		mCouponDialog.findViewById(R.id.coupon_ok_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissDialog();
					}
				});
	}

	/**
	 * Without COUPON_DESC the coupon input is hidden and a not-active message shown. With it,
	 * coupon names feed the autocomplete list and each coupon's details are listed.
	 */
	private void setCouponArray() {
		if (extras.containsKey("COUPON_DESC")) {
			findViewById(R.id.coupon_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.coupon_not_active_message).setVisibility(
					View.INVISIBLE);
			mCouponDesc = (List<Coupons>) extras
					.getSerializable("COUPON_DESC");
			ArrayList<String> couponStringArray = new ArrayList<String>();
			for (Coupons coupons : mCouponDesc) {
				couponStringArray.add(coupons.getName());
			}
			String[] strArr = couponStringArray
					.toArray(new String[mCouponDesc.size()]);
			MyAutoCompleteTextView couponView = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, strArr);
			couponView.setThreshold(-1);
			couponView.setAdapter(adapter);

			if (mCouponDesc != null) {
				setCouponInfoViews();
			}
		} else {
			findViewById(R.id.coupon_not_active_message).setVisibility(
					View.VISIBLE);
			findViewById(R.id.coupon_layout).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds one single-line row per coupon, reading "name - message" with 10 dp padding. Views
	 * are cleared first, so a repeated call does not duplicate the rows.
	 */
	private void setCouponInfoViews() {
		int size = mCouponDesc.size();
		ViewGroup layout = (ViewGroup) findViewById(R.id.coupon_detail);
		layout.removeAllViews();
		for (int i = 0; i < size; i++) {
			TextView couponText = new TextView(this);
			int padding = Utils.getPixelsFromDp(10, this);
			LinearLayout.LayoutParams layotparam = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			couponText.setTextColor(getResources().getColor(
					R.color.dark_text_color));
			couponText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			couponText.setSingleLine();
			couponText.setText(mCouponDesc.get(i).getName() + " - "
					+ mCouponDesc.get(i).getMessage());
			couponText.setPadding(padding, padding, padding, padding);
			couponText.setLayoutParams(layotparam);
			layout.addView(couponText);
		}
	}

	/**
	 * Calendar.MONTH is zero-based, as DatePickerDialog expects. Adding the hour can roll the
	 * date: at 23:30 on 31 December the default selection becomes 00:30 on 1 January of the next
	 * year.
	 */
	private void intiallizeCalender() {
		Calendar c = Calendar.getInstance();

		mCurrentDate = new GalbeRixDate(c.get(Calendar.DATE),
				c.get(Calendar.MONTH), c.get(Calendar.YEAR));

		mCurrentTime = new GalbeRixTime(c.getTime().getHours(), c.getTime()
				.getMinutes());

		// default pickup is one hour from now
		c.add(Calendar.HOUR, 1);

		mSelectedDate = new GalbeRixDate(c.get(Calendar.DATE),
				c.get(Calendar.MONTH), c.get(Calendar.YEAR));

		mSelectedTime = new GalbeRixTime(c.getTime().getHours(), c.getTime()
				.getMinutes());

		pickupTimeView = (TextView) findViewById(R.id.pickup_time);
		pickupTime = "";

	}

	/**
	 * The booking and cancel branches both use mUrl and differ in response type, listeners and
	 * retry policy.
	 */
	private void makeNetworkRequest(String... params) {
		if (params[0].equals(mBooking)) {
			GsonRequest<BookedCabDetailsForMega> gsonReq = new GsonRequest<BookedCabDetailsForMega>(
					Method.GET, mUrl, BookedCabDetailsForMega.class, null,
					megaBookingReqSuccessListener(),
					megaBookingErrorListener());
			// One attempt only, with a 30 s timeout, since a resent booking request could book
			// the same ride again.
			gsonReq.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 2.0f));
			AppController.getInstance().addToRequestQueue(gsonReq);
		} else {
			gsonReqCancel = new GsonRequest<BookingCabCancelDetailsForMega>(
					Method.GET, mUrl, BookingCabCancelDetailsForMega.class,
					null, megaBookingCancelReqSuccessListener(),
					megaBookingCancelErrorListener());
			// The tag lets onClickDialogClose recognise this request before cancelling it.
			gsonReqCancel.setTag("Cancel");
			gsonReqCancel.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
			AppController.getInstance().addToRequestQueue(gsonReqCancel);
		}
	}

	/**
	 * A null response shows a toast and closes the activity. Status 0 shows the server message and
	 * brings back the booking buttons, plus the pickup-time text for a later ride. Status 1 shows
	 * and stores the booking. Any other status only hides the loader.
	 */
	private Listener<BookedCabDetailsForMega> megaBookingReqSuccessListener() {

		return new Response.Listener<BookedCabDetailsForMega>() {

			@Override
			public void onResponse(BookedCabDetailsForMega response) {
				Constants.setRefreshedValue("Y");
				findViewById(R.id.cab_booking_loader)
						.setVisibility(View.GONE);
				if (response == null) {
					Utils.showToast(BookingConfirmActivityForMega.this,
							"Some error happened . Please try again",
							Toast.LENGTH_SHORT);
					finish();
					return;
				}

				if (response.getStatus() == 0) {
					Utils.showToast(BookingConfirmActivityForMega.this,
							response.getStatusMessage(), Toast.LENGTH_SHORT);
					if (!pickupTime.isEmpty()) {
						pickupTimeView.setVisibility(View.VISIBLE);
						findViewById(R.id.book_ride_view).setVisibility(
								View.VISIBLE);
					} else {
						findViewById(R.id.book_ride_view).setVisibility(
								View.VISIBLE);
					}
				}
				if (response.getStatus() == 1) {
					bookingData = response.getData();
					setBookingData();
					saveBookingData();
				}

			}
		};
	}

	/**
	 * The live ETA replaces the text only for "ride now"; a later ride keeps "N/A". This also
	 * wires the link to MyBookingsActivity and the cancel button.
	 */
	public void setBookingData() {

		if (bookingData.getEta() != null && pickupTime.isEmpty())
			((TextView) findViewById(R.id.cab_eta)).setText(bookingData.getEta()
					+ " mins away");

		findViewById(R.id.cab_booking_id)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.status_layout)
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.cab_booking_id))
				.setText("Booked Successfully. Driver details would be sent prior to arrival. \nID: "
						+ bookingData.getBookingId());
		findViewById(R.id.easy_info_text).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						Intent intent = new Intent(

								BookingConfirmActivityForMega.this,
								MyBookingsActivity.class);
						startActivity(intent);
						Utils.animateActivity(BookingConfirmActivityForMega.this,
								"fadein");
						finish();
					}
				});

		findViewById(R.id.cancel_ride).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						new AlertDialog.Builder(BookingConfirmActivityForMega.this)
								.setMessage("Cancel your Booking? ")
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												Utils.sendTrackingEvent(
														"MAND_CAB_AUTO_BOOK",
														"MAND_BOOK_MEGA_CANCEL",
														Utils.getDeviceId(BookingConfirmActivityForMega.this));
												// The URL is built from the booked id, and the
												// loading dialog is shown before the request,
												// because the cancel listeners update it only while
												// it is showing.
												mUrl = makeCancelBookingUrl();
												mDialog = new LoadingDialog(
														BookingConfirmActivityForMega.this);
												mDialog.setTitle("Cancel Booking");
												mDialog.show();

												makeNetworkRequest(mCancelBooking);
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										})
								.setIcon(android.R.drawable.ic_dialog_alert)
								.show();
					}
				});

	}

	/**
	 * Keeps the booking in MyBookingsDb with status "P"; a cancellation updates it to "C" in
	 * savetoMyBookingsDbAfterCancellation.
	 */
	private void saveBookingData() {
		mBookingDataToSave.setBookingId(bookingData.getBookingId());
		mBookingDataToSave
				.setSourceAddress(extras.getString("SOURCE_ADDRESS"));
		mBookingDataToSave
				.setSourceCity(extras.getString("MEGA_CITY"));
		// For "ride now" the current time is stored; otherwise the chosen pickup string is stored.
		if (pickupTime.isEmpty()) {
			mBookingDataToSave.setTime(Utils.getCurrentTime());
		} else {
			mBookingDataToSave.setTime(pickupTime);
		}
		mBookingDataToSave.setBookingStatus("P");
		mBookingDataToSave.setCabService("mega");
		// The record is passed both as a JSON string and as the object itself.
		new MyBookingsDb(this).insertData(new Gson().toJson(mBookingDataToSave), mBookingDataToSave);
	}

	/**
	 * Any booking failure closes the screen; the booking request itself is never retried, because
	 * its retry count is 0.
	 */
	private ErrorListener megaBookingErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.showToast(BookingConfirmActivityForMega.this,
						"Some error happened . Please try again",
						Toast.LENGTH_SHORT);
				finish();
			}
		};

	}

	/**
	 * Reads its Bundle argument rather than the field, and takes pickupTime and mCouponCode from
	 * fields. Bundle.getDouble gives 0.0 for a missing key.
	 */
	private String makeBookingUrl(Bundle extras) {
		Double slatitude = extras.getDouble("LATITUDE");
		Double slongitude = extras.getDouble("LONGITTUDE");
		Double elatitude = extras.getDouble("DEST_LATITUDE");
		Double elongitude = extras.getDouble("DEST_LONGITTUDE");
		String eAddress = extras.getString("DESTINATION_ADDRESS");
		String sAddress = extras.getString("SOURCE_ADDRESS");
		String sCity = extras.getString("MEGA_CITY");

		return Constants.getCabsBookingUrlForMega(slatitude, slongitude,
				sAddress, sCity, elatitude, elongitude, eAddress, pickupTime,
				mCouponCode, getApplicationContext());
	}

	private String makeCancelBookingUrl() {
		return Constants.getCabsBookingCancelUrlForMega(
				bookingData.getBookingId(), getApplicationContext());
	}

	/**
	 * Without the toolbar in the layout, no action bar or title is set.
	 */
	private void setToolbar() {

		mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
			setTextInToolbar("Book MegaCab");
		}
	}

	private void setTextInToolbar(String text) {
		TextView placeTv = (TextView) mToolbar.findViewById(R.id.place_name_tv);
		placeTv.setText(text);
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

	/**
	 * Any ETA containing "-" is shown as "N/A". The drop-location row appears only when
	 * DESTINATION_ADDRESS is present.
	 */
	private void setConfirmationData() {

		TextView cabEtaView = (TextView) findViewById(R.id.cab_eta);
		TextView cabType = (TextView) findViewById(R.id.cab_type);
		TextView cabSource = (TextView) findViewById(R.id.cab_source);

		String eta = extras.getString("cab_eta");
		if (eta.contains("-"))
			eta = "N/A";
		if (extras.getString("DESTINATION_ADDRESS") != null) {
			findViewById(R.id.drop_location_view).setVisibility(View.VISIBLE);
			TextView cabDest = (TextView) findViewById(R.id.cab_destination);
			cabDest.setText(extras.getString("DESTINATION_ADDRESS"));
		} else {
			findViewById(R.id.drop_location_view).setVisibility(View.GONE);
		}
		cabEtaView.setText(eta + " mins away");
		cabType.setText(extras.getString("cab_type"));
		cabSource.setText(extras.getString("SOURCE_ADDRESS"));

	}

	/**
	 * On failure the still-open loading dialog gets a null message and the flag false.
	 */
	private ErrorListener megaBookingCancelErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (mDialog != null && mDialog.isShowing())
					mDialog.setData(null, false);
			}
		};
	}

	/**
	 * A null response is ignored. Status 0 passes the server message with false. Status 1 first
	 * marks the stored booking "C" and then passes the message, which may be null, with true.
	 */
	private Listener<BookingCabCancelDetailsForMega> megaBookingCancelReqSuccessListener() {
		return new Response.Listener<BookingCabCancelDetailsForMega>() {
			@Override
			public void onResponse(BookingCabCancelDetailsForMega response) {
				Constants.setRefreshedValue("Y");
				if (response == null)
					return;
				if (response.getStatus() == 0) {
					if (mDialog != null && mDialog.isShowing())
						mDialog.setData(response.getStatusMessage(), false);

					return;
				}
				if (response.getStatus() == 1) {

					mBookingDataToSave.setBookingStatus("C");
					savetoMyBookingsDbAfterCancellation();
					if (mDialog != null && mDialog.isShowing()) {
						String msg = null;
						if (response.getData() != null)
							msg = response.getData().getMsg();
						mDialog.setData(msg, true);
					}
				}
			}
		};
	}

	/**
	 * The update is matched on the booking id that saveBookingData put into mBookingDataToSave.
	 */
	private void savetoMyBookingsDbAfterCancellation() {
		MyBookingsDb dataToDB = new MyBookingsDb(this);

		dataToDB.updateDataForBookingId(mBookingDataToSave);

	}

	/**
	 * Closes the screen whatever flag the dialog passes.
	 */
	@Override
	public void onClickDialogCancel(String flag) {
		finish();
		Utils.animateActivity(BookingConfirmActivityForMega.this, "back");

	}

	/**
	 * Cancelling a Volley request stops its listeners from being called; any exception here is
	 * swallowed, so closing the dialog always succeeds.
	 */
	@Override
	public void onClickDialogClose(String flag) {

		try {
			if (gsonReqCancel != null
					&& gsonReqCancel.getTag().equals("Cancel")) {
				gsonReqCancel.cancel();
			}
		} catch (Exception e) {
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the extras are added here; the booking result and the chosen pickup are not kept.
		savedInstanceState.putAll(extras);

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {

		selectDateAndShowTimeChooser(year, monthOfYear, dayOfMonth);

	}

	/**
	 * The deprecated Date constructor offsets the year from 1900, but both dates are built the
	 * same way, so their comparison still holds. A past date gives a positive difference and a
	 * toast. Today gives 0 and sets isSameDay. A future date opens the time picker in 12-hour mode
	 * at the current selection.
	 */
	@SuppressWarnings("deprecation")
	public void selectDateAndShowTimeChooser(int year, int monthOfYear,
			int dayOfMonth) {

		@SuppressWarnings("deprecation")
		Date currentDate = new Date(mCurrentDate.getmYear(),
				mCurrentDate.getmMonth(), mCurrentDate.getmDay());

		@SuppressWarnings("deprecation")
		Date selectedDate = new Date(year, monthOfYear, dayOfMonth);

		int difference = currentDate.compareTo(selectedDate);
		if (difference == 0) {
			isSameDay = true;
		} else {
			isSameDay = false;
		}
		if (difference <= 0) {
			mSelectedDate = new GalbeRixDate(dayOfMonth, monthOfYear, year);
			new TimePickerDialog(BookingConfirmActivityForMega.this,
					BookingConfirmActivityForMega.this,
					mSelectedTime.getmHour(), mSelectedTime.getmMinute(), false)
					.show();
			datePickerDialog.dismiss();

		} else {
			Utils.showToast(BookingConfirmActivityForMega.this,
					"Enter Valid Date", Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		// The picked date and time must be at least one hour after the clock at the moment of
		// picking.
		if (Utils.isAtLeastOneHourAhead(mSelectedDate, hourOfDay, minute)) {
			// The time is stored, formatted for display and turned into pickupTime. The booking
			// view is swapped for the confirm view only if it is still showing; when the time is
			// changed from the confirm view, it is already shown.
			mSelectedTime = new GalbeRixTime(hourOfDay, minute);
			String dateTime = updateSelectedDateAndTime(mSelectedTime,
					mSelectedDate);
			setDepartureDateAndTime(mSelectedTime, mSelectedDate, dateTime);

			if (findViewById(R.id.book_ride_view).getVisibility() == View.VISIBLE) {
				findViewById(R.id.book_ride_view).setVisibility(View.GONE);
				findViewById(R.id.confirm_view).setVisibility(View.VISIBLE);
			}

		} else {
			Utils.showToast(
					BookingConfirmActivityForMega.this,
					"Enter Valid Time. It must be one hour later from current time.",
					Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Display text and pickupTime are separate: the label uses the formatted text, computed here
	 * when dateTime is empty, while the URL string joins getmDate and getmTime with a space.
	 */
	public void setDepartureDateAndTime(GalbeRixTime selectedTime,
			GalbeRixDate selectedDate, String dateTime) {

		mSelectedDate = selectedDate;
		mSelectedTime = selectedTime;

		String input;

		if (dateTime == "" || dateTime.isEmpty()) {
			input = Utils.getDateTimeInFormat(mSelectedTime, mSelectedDate);

		} else {
			input = dateTime;

		}

		pickupTimeView.setText("Pickup Time: " + input);
		pickupTime = mSelectedDate.getmDate() + " " + mSelectedTime.getmTime();

	}

	/**
	 * Stores the pair, caches the formatted text in mSelectedDateTimeInFormat and returns it for
	 * the pickup label.
	 */
	public String updateSelectedDateAndTime(GalbeRixTime time, GalbeRixDate date) {
		mSelectedTime = time;
		mSelectedDate = date;
		mSelectedDateTimeInFormat = Utils.getDateTimeInFormat(mSelectedTime,
				mSelectedDate);
		return mSelectedDateTimeInFormat;

	}

}
