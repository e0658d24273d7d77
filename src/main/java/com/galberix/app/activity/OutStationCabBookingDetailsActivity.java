/*
 * Shows the details of one outstation cab booking and lets the user apply a coupon, view the fare
 * breakdown, then either book and pay or call to book. Its state comes from the launching intent's
 * extras, or from the saved bundle after recreation, and holds a parcelable booking and a
 * serializable vehicle model. Coupon checks and the terms text are fetched through Volley and
 * GsonRequest. Each response writes into a view: a per-request coupon dialog or the terms views on
 * the screen. Only a coupon the server accepted is forwarded to the next screen, gated by a shared
 * validity flag.
 */
package com.galberix.app.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.model.Coupons;
import com.galberix.app.model.MyBookingOutstation;
import com.galberix.app.model.OutStationSearchResultsModel;
import com.galberix.app.model.OyeCouponDetails;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.MyAutoCompleteTextView;
import com.galberix.app.utils.TrackGalbeRix;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OutStationCabBookingDetailsActivity extends AppCompatActivity implements View.OnClickListener{

	Bundle mExtras;
	/**
	 * Coupons offered for this vehicle, taken from the vehicle model. It stays null when coupons
	 * are not enabled or none are supplied, so every read of it is null-checked first.
	 */
	private List<Coupons> mCouponDesc;
	/**
	 * The code typed in when Apply was tapped. It is sent to the server and passed on to the
	 * payment screen only while isCouponValid is true.
	 */
	private String mCouponCode;
	OutStationSearchResultsModel.OutstationVehicleModel outstationVehicleModel;

	String mSourceCity;

	String mDestCity;

	String mTravelDate;

	String mPickupAddress;
	
	MyBookingOutstation myBookingOutstation;

	String mEndDate;

	String mTravelTime;
	/**
	 * Rebuilt on every Apply tap. The coupon success listener writes into it, so onClick creates
	 * it before sending the request that answers into it.
	 */
	private Dialog mCouponDialog;
	/**
	 * Set true only by a status 1 coupon response and reset to false on each Apply tap. It decides
	 * whether COUPON_CODE is added to the next screen's extras.
	 */
	private boolean isCouponValid;
	Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_outstation_cab_booking_activity);
		// A saved bundle holds the same keys as the original extras because onSaveInstanceState
		// copies them in, so either source feeds initializeViewsAndData the same way.
		if (savedInstanceState == null) {
			mExtras = getIntent().getExtras();
		} else {
			mExtras = savedInstanceState;
		}
		// Order matters: initializeViewsAndData sets myBookingOutstation, which
		// setTermsAndConditions needs to build its URL, and outstationVehicleModel, which
		// setCouponArray reads.
		setupToolbar();
		initializeViewsAndData();
		setCouponArray();
		setTermsAndConditions();
	}

	/**
	 * Shows the coupon entry only when the vehicle model's coupon flag is exactly "Y"; null or any
	 * other value shows the inactive message instead. It fills the autocomplete with coupon names,
	 * e.g. two coupons give a two-entry dropdown.
	 */
	private void setCouponArray() {
		String isCouponAvailable = outstationVehicleModel.getCouponAvailable();
		
		if (isCouponAvailable != null
				&& (isCouponAvailable.equals("Y"))) {
			findViewById(R.id.coupon_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.coupon_not_active_message).setVisibility(View.INVISIBLE);
			mCouponDesc = outstationVehicleModel.getCouponDesc();
			ArrayList<String> couponList = new ArrayList<String>();
			if (mCouponDesc != null) {
				for (Coupons coupons : mCouponDesc) {
					couponList.add(coupons.getName());
				}
			}
			// With no coupons this is an empty array, so the dropdown has nothing to suggest but
			// the entry field stays visible.
			String[] SPINNERLIST = couponList
					.toArray(new String[couponList.size()]);
			MyAutoCompleteTextView mCouponText = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
			ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_dropdown_item,
					SPINNERLIST);
			mCouponText.setThreshold(-1);
			mCouponText.setAdapter(stringArrayAdapter);
			// setCouponInfoViews calls size() on the list, so it runs only when the list exists.
			if (mCouponDesc != null) {
				setCouponInfoViews();
			}
		} else {
			findViewById(R.id.coupon_not_active_message).setVisibility(View.VISIBLE);
			findViewById(R.id.coupon_layout).setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Builds the coupon check URL from the typed code plus the booking's cab type and vendor name,
	 * then queues it. The reply reaches the dialog made just before in onClick.
	 */
	private void makeNetworkRequest() {
		String url = Constants.getCabsCouponUrlForGalberix(mCouponCode,
				myBookingOutstation.getCabType(), myBookingOutstation.getVendorName(),
				getApplicationContext());
		GsonRequest<OyeCouponDetails> req = new GsonRequest<OyeCouponDetails>(
				Request.Method.GET, url, OyeCouponDetails.class, null,
				oyeCouponReqSuccessListener(), oyeCouponErrorListener());

		// Volley retry policy: a 30000 ms first timeout, up to 2 retries, and a backoff multiplier
		// of 2, so the timeout grows 30 s, then 90 s, then 270 s.
		req.setRetryPolicy(new DefaultRetryPolicy(
				30000, 2,
				2.0F));
		AppController.getInstance().addToRequestQueue(req);
	}

	/**
	 * A failed request shows a toast with the error text and closes the coupon dialog, so
	 * isCouponValid stays false.
	 */
	private Response.ErrorListener oyeCouponErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Utils.showToast(
						OutStationCabBookingDetailsActivity.this,
						AndroidUtils
								.errorExceptionHandling(error),
						Toast.LENGTH_SHORT);
				dismissDialog();
			}
		};
	}
	private Response.Listener<OyeCouponDetails> oyeCouponReqSuccessListener() {

		return new Response.Listener<OyeCouponDetails>() {

			@Override
			public void onResponse(OyeCouponDetails response) {
				// A null body just closes the dialog; the flag keeps the false set in onClick.
				if (response == null) {
					dismissDialog();
					return;
				}

				// Hides the loader and shows the OK button so the user can close the dialog after
				// reading the result.
				mCouponDialog.findViewById(R.id.coupon_ok_loader).setVisibility(View.GONE);
				mCouponDialog.findViewById(R.id.coupon_ok_button).setVisibility(View.VISIBLE);
				// Status 1 means the server accepted the code. Its message is shown either way,
				// and only this branch lets the code be forwarded.
				if (response.getStatus() == 1) {
					((TextView) mCouponDialog
							.findViewById(R.id.coupon_apply_text))
							.setText(response.getStatusMessage());
					
					isCouponValid = true;
				} else {
					((TextView) mCouponDialog
							.findViewById(R.id.coupon_apply_text))
							.setText(response.getStatusMessage());
					isCouponValid = false;
				}
			}
		};
	}
	/**
	 * Shows a title-less dialog from the coupon layout; its OK button closes it through
	 * dismissDialog.
	 */
	private void makeCouponDialog() {
		mCouponDialog = new Dialog(OutStationCabBookingDetailsActivity.this);
		mCouponDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCouponDialog.setContentView(R.layout.coupon_apply_view);
		// Showing a dialog on a finishing activity would fail, so it is shown only while the
		// activity is alive.
		if (!this.isFinishing()) {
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
	 * Safe to call before any dialog exists or while finishing; either case skips the dismiss.
	 */
	private void dismissDialog() {
		if (mCouponDialog != null && !this.isFinishing()) {
			mCouponDialog.dismiss();
		}
	}

	/**
	 * Adds one single-line text row per coupon, shaped like "name - message". Three coupons
	 * therefore give three rows.
	 */
	private void setCouponInfoViews() {
		int size = mCouponDesc.size();
		ViewGroup layout = (ViewGroup) findViewById(R.id.coupon_detail);
		// Clears earlier rows so a repeat call does not add the same coupons twice.
		layout.removeAllViews();
		for (int i = 0; i < size; i++) {
			TextView desc = new TextView(this);
			// Turns 10 dp into pixels for this screen's density, used as padding on all four
			// sides.
			int padding10 = Utils.getPixelsFromDp(10, this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			desc.setTextColor(getResources().getColor(R.color.dark_text_color));
			desc.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					13.0F);

			desc.setSingleLine();
			desc.setText(mCouponDesc.get(i).getName() + " - "
					+ mCouponDesc.get(i).getMessage());
			desc.setPadding(padding10, padding10, padding10, padding10);
			desc.setLayoutParams(lp);
			layout.addView(desc);
		}
	}

	/**
	 * Requests the terms for the booking's vendor and travel type, using the same retry policy as
	 * the coupon check. Nothing is requested when the booking model is null.
	 */
	private void setTermsAndConditions() {
		if (myBookingOutstation != null) {
			String url = Constants.getOutstationTandCUrl(
					myBookingOutstation.getVendorName(),
					myBookingOutstation.getTravelType());
			GsonRequest<TermsAndConditionModel> tcReq = new GsonRequest<TermsAndConditionModel>(
					Request.Method.GET, url, TermsAndConditionModel.class,
					null, termsConditionSuccessListener(),
					termsConditionErrorListener());
			tcReq.setRetryPolicy(new DefaultRetryPolicy(
					30000,
					2,
					2.0F));
			AppController.getInstance().addToRequestQueue(tcReq);
		}
	}

	private Response.ErrorListener termsConditionErrorListener() {
		return null;
	}

	private Response.Listener<TermsAndConditionModel> termsConditionSuccessListener() {

		return new Response.Listener<TermsAndConditionModel>() {

			@Override
			public void onResponse(TermsAndConditionModel response) {
				// The terms heading and text are filled only for a non-null status 1 response;
				// otherwise the views keep what the layout gives them.
				if (response != null) {
					if (response.getStatus() == 1) {
						((TextView) findViewById(R.id.tnc_heading))
								.setText("Terms And Conditions");
						((TextView) findViewById(R.id.tnc)).setText(response
								.getTermsAndCondition());
					}

				}
			}
		};
	}
	/**
	 * Uses the custom toolbar with no title and no home or up button, and puts a fixed heading in
	 * its own text view. The whole setup is skipped if the layout has no toolbar.
	 */
	private void setupToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
		if (mToolbar != null) {
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);

			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
			((TextView) mToolbar.findViewById(R.id.place_name_tv))
					.setText("Booking Details");
		}
	}
	/**
	 * Reads the booking and vehicle model from mExtras and fills the summary views. It also wires
	 * the click handlers, so it must run before the user can tap anything.
	 */
	private void initializeViewsAndData() {
		myBookingOutstation = (MyBookingOutstation) mExtras
				.getParcelable("KEY_OUTSTATION_MY_BOOKING_MODEL");
		outstationVehicleModel = (OutStationSearchResultsModel.OutstationVehicleModel) mExtras
				.getSerializable("cabModel");

		TextView mCarModel = (TextView) findViewById(R.id.carModel);

		TextView mFairTv = (TextView) findViewById(R.id.totalFare);
		TextView mSeatsTv = (TextView) findViewById(R.id.noOfSeats);
		TextView mFarePerKmTv = (TextView) findViewById(R.id.farePerKm);
		TextView mFarePerKmKeyTv = (TextView) findViewById(R.id.farePerKmKey);
		TextView mAdvanceTv = (TextView) findViewById(R.id.advance_fare);
		Button mFareDetailsBtn = (Button) findViewById(R.id.btn_fare_details);
		Button mConfirmBtn = (Button) findViewById(R.id.btn_confirm_booking);
		mConfirmBtn.setOnClickListener(this);
		// A vehicle flagged "Y" for call-to-book (case-insensitive) gets a call label; onClick
		// checks the same flag to choose the action.
		if(outstationVehicleModel!=null && outstationVehicleModel.getCallToBook().equalsIgnoreCase("Y")){
			mConfirmBtn.setText("CALL TO BOOK");
		}else{
			mConfirmBtn.setText("CONFIRM AND PAY ADVANCE");	
		}

		// The fare-details button is shown and wired for both travel types. Only the rate label
		// differs: "Oneway" reads as an extra fare per km.
		if (myBookingOutstation.getTravelType().equals("Oneway")) {
			mFarePerKmKeyTv.setText("Extra Fare/km");
			mFareDetailsBtn.setVisibility(View.VISIBLE);
			mFareDetailsBtn.setOnClickListener(this);
		} else {
			mFareDetailsBtn.setVisibility(View.VISIBLE);
			mFareDetailsBtn.setOnClickListener(this);
			mFarePerKmKeyTv.setText("Rate");
		}
		((TextView) findViewById(R.id.outst_source)).setText(myBookingOutstation.getFromCity());

		((TextView) findViewById(R.id.outst_destination)).setText(myBookingOutstation.getDestinationCity());
		((TextView) findViewById(R.id.travel_date)).setText(myBookingOutstation.getStartDate());
		((TextView) findViewById(R.id.return_date)).setText(myBookingOutstation.getEndDate());

		mCarModel.setText(myBookingOutstation.getCabModel());

		// A null or empty seat count hides the seats view instead of showing " seats".
		if (outstationVehicleModel.numOfSeats != null
				&& !outstationVehicleModel.numOfSeats.isEmpty()) {
			mSeatsTv.setText(outstationVehicleModel.numOfSeats + " seats");
		} else {
			mSeatsTv.setVisibility(View.GONE);
		}

		if (outstationVehicleModel.farePerKm != null) {
			// Joins currency, fare and unit with spaces, e.g. currency "Rs", fare "12" and unit
			// "km" give "Rs 12 / km". A null fare shows "-".
			mFarePerKmTv.setText(outstationVehicleModel.getCurrency() + " " + outstationVehicleModel.farePerKm
					+ " / " + outstationVehicleModel.getDistanceUnit());
		} else {
			mFarePerKmTv.setText("-");
		}

		if (outstationVehicleModel.getAdvanceFare() != null) {
			mAdvanceTv.setText(outstationVehicleModel.getCurrency() + " " + outstationVehicleModel.getAdvanceFare());
		} else {
			mAdvanceTv.setText("-");
		}

		if (outstationVehicleModel.getTotalFare() != null) {
			mFairTv.setText(outstationVehicleModel.getCurrency() + " " + outstationVehicleModel.getTotalFare());
		} else {
			mFairTv.setText("-");
		}

		ImageView mLogoImageView = (ImageView) findViewById(R.id.cab_service_logo);

		// Picks a bundled logo for four known vendor names. Any other name keeps whatever image
		// the layout sets.
		if (outstationVehicleModel.getVendorName().equals("AHA")) {
			mLogoImageView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.aha));
		} else if (outstationVehicleModel.getVendorName().equals("GMC")) {
			mLogoImageView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.gmc));
		} else if (outstationVehicleModel.getVendorName().equals("RODER")) {
			mLogoImageView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.roder));
		} else if (outstationVehicleModel.getVendorName().equals("BMS")) {
			mLogoImageView.setImageDrawable(this.getResources().getDrawable(
					R.drawable.bms));
		}
		// Tapping the coupon field itself also goes to onClick, which opens its dropdown.
		findViewById(R.id.apply_coupon).setOnClickListener(this);
		findViewById(R.id.coupon_text).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Empty text does nothing. Otherwise the code is stored, the flag cleared, the dialog
		// shown and then the request sent.
		case R.id.apply_coupon:
			MyAutoCompleteTextView couponText = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
			if (couponText.getText().length() > 0) {
				mCouponCode = couponText.getText().toString();
				// Cleared first so an earlier accepted code is not forwarded if this check fails
				// or returns null.
				isCouponValid = false;
				makeCouponDialog();
				makeNetworkRequest();
			}
			break;

		case R.id.btn_confirm_booking:
			// Call-to-book vehicles dial the phone and send two tracking events, then return
			// before the booking event and the payment flow.
			if(outstationVehicleModel!=null && outstationVehicleModel.getCallToBook().equalsIgnoreCase("Y")){
				Utils.callPhone(this, "+915550100000");
				Utils.sendTrackingEvent("MAND_OUTSTATION_DETAIL", "MAND_BOOK_PICNTIC_TRACKING_"+outstationVehicleModel.getVendorName()+"_"+outstationVehicleModel.getCabType(), Utils.getDeviceId(this));
				TrackGalbeRix trackGalbeRix = new TrackGalbeRix(OutStationCabBookingDetailsActivity.this);
				trackGalbeRix.sendOpenAppTrackingtoServer("MAND_BOOK_PICNTIC_TRACKING_"+outstationVehicleModel.getCabType(), "outstation_picntic", 0.0, 0.0);
				return;
			}
			// Sends a tracking event tagged with vendor and cab type before opening the booking
			// flow.
			Utils.sendTrackingEvent("MAND_OUTSTATION_DETAIL", "MAND_BOOK_TRACKING_"+outstationVehicleModel.getVendorName()+"_"+outstationVehicleModel.getCabType(), Utils.getDeviceId(this));
			openConfirmBookingAndPaymentActivity();

			break;

		case R.id.btn_fare_details:
			Utils.sendTrackingEvent("MAND_OUTSTATION_DETAIL", "MAND_FARE_VIEW_TRACKING_"+outstationVehicleModel.getVendorName()+"_"+outstationVehicleModel.getCabType(), Utils.getDeviceId(this));
			openFareDialog();

			break;
		case R.id.coupon_text:
			MyAutoCompleteTextView coupon_text = (MyAutoCompleteTextView) findViewById(R.id.coupon_text);
			coupon_text.showDropDown();
			break;
		}
	}

	/**
	 * Fills the fare breakdown dialog from the vehicle model. Its labels switch on the same
	 * "Oneway" check as the summary screen.
	 */
	private void openFareDialog() {
		final Dialog fareDialog = new Dialog(
				OutStationCabBookingDetailsActivity.this);
		fareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		fareDialog.setContentView(R.layout.fare_dialog);

		TextView mMinKmPerDay = (TextView) fareDialog
				.findViewById(R.id.minKmDay);

		TextView mNightCharges = (TextView) fareDialog
				.findViewById(R.id.nightcharges);

		TextView mRate = (TextView) fareDialog.findViewById(R.id.rate);
		TextView mRateKey = (TextView) fareDialog.findViewById(R.id.ratekey);
		TextView mMinKmPerDayKey = (TextView) fareDialog
				.findViewById(R.id.minKmDayKey);
		// The minimum distance and unit are joined with no space, e.g. 250 and "km" give "250km".
		mMinKmPerDay.setText(outstationVehicleModel.getMinKmDay() + outstationVehicleModel.getDistanceUnit());
		mNightCharges.setText("- Extra Charges: " + outstationVehicleModel.getExtraCharges());
		mRate.setText(outstationVehicleModel.getFarePerKm() + "/"
				+ outstationVehicleModel.getDistanceUnit());
		if (myBookingOutstation.getTravelType().equals("Oneway")) {
			mRateKey.setText("Extra Fare/km");
			mMinKmPerDayKey.setText("Included Distance");
		} else {
			mMinKmPerDayKey.setText("Minimum Distance chargeable/day");
			mRateKey.setText("Rate");

		}
		if (!this.isFinishing()) {
			fareDialog.show();
		}

		fareDialog.findViewById(R.id.close_dialog).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!OutStationCabBookingDetailsActivity.this
								.isFinishing() && fareDialog != null) {
							fareDialog.dismiss();
						}
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item closes this screen; any other item goes to the default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Builds the extras for the next step: an outstation flag, the booking model and, only if
	 * accepted, the coupon code.
	 */
	private void openConfirmBookingAndPaymentActivity() {
		
		Bundle b = new Bundle();
		b.putBoolean("KEY_OUTSTATION_BOOKING",
				true);
		b.putParcelable(
				"KEY_OUTSTATION_MY_BOOKING_MODEL",
				myBookingOutstation);
		if (isCouponValid) {
			b.putString("COUPON_CODE", mCouponCode);
		}
		Intent intent;
		// A user who is not logged in goes to the login screen with the same extras. A logged-in
		// user goes straight to the payment screen with a fade animation.
		if (!Utils.isUserLoggedIn(this)) {
			intent = new Intent(this,
					LoginActivityNewFlow.class);
			// Coordinates are read from the launching intent and not from mExtras, under the keys
			// as spelled. Bundle.getDouble gives 0.0 for a missing key.
			intent.putExtra("LATITUDE", getIntent().getExtras()
					.getDouble("LATITUDE"));
			intent.putExtra("LONGITTUDE", getIntent().getExtras()
					.getDouble("LONGITTUDE"));
			intent.putExtras(b);
			startActivity(intent);
		} else {
			intent = new Intent(this,
					OutStationConfirmBookingAndPaymentActivity.class);
			intent.putExtra("LATITUDE", getIntent().getExtras()
					.getDouble("LATITUDE"));
			intent.putExtra("LONGITTUDE", getIntent().getExtras()
					.getDouble("LONGITTUDE"));
			intent.putExtras(b);
			startActivity(intent);
			Utils.animateActivity(this, "fadein");
		}
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies every launch extra into the saved state so onCreate can rebuild the booking and
		// vehicle model after recreation.
		outState.putAll(mExtras);
	}
	/**
	 * Takes a View so it can serve as a click handler. It opens the vehicle model's cancel URL
	 * with an ACTION_VIEW intent.
	 */
	public void redirectToCancelUrl(View v){
		String url=outstationVehicleModel.getCancelUrl();
		 Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    startActivity(i);
		
	}

}
