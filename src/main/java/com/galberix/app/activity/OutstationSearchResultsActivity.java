/*
 * Shows the cab options for an outstation (intercity) trip search and lets the user pick one to
 * book. onCreate takes the search parameters from the launching intent's extras, or from the saved
 * state after recreation, and keeps them in mExtras. It then fills the source and destination
 * header and sends one Volley GET request, which may be retried. On success, the list shows the
 * vehicles of one cab type. The four cab-type TextViews act as tabs, and their selected state is
 * the only record of which list is on screen. The item-click handler reads that state to find the
 * tapped vehicle, builds a MyBookingOutstation from it and opens the booking details screen.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.adapter.OutstationSearchResultsListAdapter;
import com.galberix.app.application.AppController;
import com.galberix.app.model.MyBookingOutstation;
import com.galberix.app.model.OutStationSearchResultsModel;
import com.galberix.app.ui.NNAcresProgressWheel;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class OutstationSearchResultsActivity extends AppCompatActivity implements View.OnClickListener{

	private final String TAG= "outst";
	private Toolbar mToolbar;
	private TextView mTvHatchback, mTvSedan, mTvSUV, mTvTempo;
	private ListView mSearchResultsListView;
	private OutstationSearchResultsListAdapter mOutstationSearchResultsListAdapter;
	/**
	 * Trip parameters copied out of mExtras by initializeViewsAndData. Each has a default of ""
	 * except mTravelType, so the OUTSTATION_TRAVELTYPE key must be present, since its value is
	 * dereferenced when the header is built.
	 */
	String mDestCity,mSourceCity,mPickupAddress,country,mTravelTime,mDateTimeInFormat, mTravelDate, mReturnDate, mReturnDateInFormat, mTravelType, mMultiCities;
	private NNAcresProgressWheel mProgressWheel;
	/**
	 * Stays null until the success listener runs, and onClick ignores tab taps while it is null.
	 */
	OutStationSearchResultsModel mSearchResults;
	/**
	 * Holds the intent extras or the restored bundle. onSaveInstanceState writes it back so a
	 * recreated activity reads the same keys.
	 */
	Bundle mExtras;

	/**
	 * These are compared with the "cabType" extra using equalsIgnoreCase, so "SUV" or "sedan" also
	 * match. There is no constant for tempo, so tempo is never preselected.
	 */
	private static final String MODE_HATCHBACK ="Hatchback";
	private static final String MODE_SEDAN ="Sedan";
	private static final String MODE_SUV ="Suv";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_outstation_search_results_activity);

		// On first launch the extras come from the intent. After recreation, savedInstanceState
		// holds every extra because onSaveInstanceState copies them in with putAll.
		if(savedInstanceState ==null){
			mExtras = getIntent().getExtras();
		}
		else{
			mExtras = savedInstanceState;
		}

		// The order matters: mExtras must be set before these calls. initializeViewsAndData must
		// run before the request, because it fills the fields used in the URL and finds the views
		// that the response listeners use.
		setupToolbar();
		showOrHideChangeDateView();
		initializeViewsAndData();
		requestGalbeRixOutstationApi();
	}

	private void showOrHideChangeDateView() {
		TextView tvChangeDate = (TextView) findViewById(R.id.outst_change_date);

		// Only the presence of this key is checked; its value is never read.
		if(mExtras.containsKey("OUTSTATION_DIRECT_SEARCH_FROM_HOMEPAGE")){ // set from homepage search
			tvChangeDate.setVisibility(View.VISIBLE);
			tvChangeDate.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG); // underlined text
			tvChangeDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(OutstationSearchResultsActivity.this, OutStationSearchFormActivity.class);
					// Hands the same extras to the search form. finish() then removes this screen,
					// so pressing back from the form does not return to results for the old dates.
					i.putExtras(mExtras);
					startActivity(i);
					finish();
				}
			});
		}
		else{
			tvChangeDate.setVisibility(View.GONE);
		}
	}

	private void setupToolbar(){

		mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
		// setTextInToobar reads mToolbar, so it is called only inside this null check.
		if(mToolbar != null) {
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);

			setTextInToobar("Cabs Available");
		}
	}

	private void setTextInToobar(String data){
		TextView placeName= (TextView) mToolbar.findViewById(R.id.place_name_tv);
		placeName.setText(data);
	}

	private void initializeViewsAndData(){
		mProgressWheel = (NNAcresProgressWheel) findViewById(R.id.loader_outstation_search_results);
		mSearchResultsListView = (ListView) findViewById(R.id.list_view_oust_search_results);
		mTvHatchback= (TextView) findViewById(R.id.tv_outst_hatchback);
		mTvHatchback.setOnClickListener(this);
		mTvSedan= (TextView) findViewById(R.id.tv_outst_sedan);
		mTvSedan.setOnClickListener(this);
		mTvSUV=(TextView)findViewById(R.id.tv_outst_suv);
		mTvSUV.setOnClickListener(this);
		mTvTempo=(TextView)findViewById(R.id.tv_outst_tempo);
		mTvTempo.setOnClickListener(this);

		mTravelType = mExtras.getString("OUTSTATION_TRAVELTYPE");
		// Multi-city, date and location values default to "", so the URL and booking model get
		// empty strings rather than null when a key is missing.
		mMultiCities = mExtras.getString("OUTSTATION_COMMA_SEPARATED_MULTICITIES", "");
		mTravelDate = mExtras.getString("startDate", "");
		mSourceCity = mExtras.getString("fromCity", "");
		mPickupAddress = mExtras.getString("pickUpAddr", "");
		mDestCity = mExtras.getString("destinationCity","");
		country =mExtras.getString("country", "");
		mTravelTime = mExtras.getString("pickUpTime", "");
		mDateTimeInFormat = mExtras.getString("DATE_TIME_IN_FORMAT","");
		mReturnDate = mExtras.getString("endDate","");
		mReturnDateInFormat = mExtras.getString("OUTSTATION_END_DATE_IN_FORMAT","");

		// set source text
		TextView tvSource = (TextView) findViewById(R.id.outst_source);
		// With mSourceCity "Pune", the header reads "Pune, " followed by the formatted date and
		// time.
		tvSource.setText(mSourceCity + ", " + mDateTimeInFormat);

		// set destination text
		TextView tvDest = (TextView) findViewById(R.id.outst_dest);
		String destText = mDestCity;
		// The comparison is exact and case-sensitive. Only "Oneway" leaves out the return date;
		// for any other travel type, the text becomes the city, a comma and mReturnDateInFormat.
		if (!mTravelType.equals("Oneway")) {
			destText += ", " + mReturnDateInFormat;
		}
		tvDest.setText(destText);
	}

	private void requestGalbeRixOutstationApi(){

		// Constants builds the GET URL from the trip fields. GsonRequest parses the response body
		// into OutStationSearchResultsModel and passes it to the success listener; null is given
		// as the headers argument.
		GsonRequest<OutStationSearchResultsModel> outStationSearchResultsRequest = new GsonRequest<OutStationSearchResultsModel>(Request.Method.GET, Constants.getOutstationSearchUrl(mSourceCity, mDestCity, mTravelType, mTravelDate, mReturnDate, mMultiCities, mTravelTime, getApplicationContext()),
				OutStationSearchResultsModel.class, null, OutStationSearchResultsSuccessListener(), OutStationSearchResultsErrorListener());

		// With an initial timeout of 30000 ms, 2 retries and backoff 2.0, Volley grows the timeout
		// by timeout times backoff on each retry. That gives up to three attempts, at 30000, 90000
		// and 270000 ms.
		outStationSearchResultsRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2.0f));
		AppController.getInstance().addToRequestQueue(outStationSearchResultsRequest);
	}

	private Response.ErrorListener OutStationSearchResultsErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure, only the wheel is hidden and a toast is shown. mSearchResults and
				// the adapter stay null, so later tab taps do nothing.
				error.printStackTrace();
				Utils.showToast(OutstationSearchResultsActivity.this, AndroidUtils.errorExceptionHandling(error), Toast.LENGTH_SHORT);
				mProgressWheel.setVisibility(View.GONE);
			}
		};
	}

	private Response.Listener<OutStationSearchResultsModel> OutStationSearchResultsSuccessListener() {
		return new Response.Listener<OutStationSearchResultsModel>() {
			@Override
			public void onResponse(OutStationSearchResultsModel searchResults) {
				mProgressWheel.setVisibility(View.GONE);
				mSearchResults = searchResults;
				// Picks the starting tab from the "cabType" extra. A missing or unmatched value
				// falls through to sedan.
				if (mExtras.getString("cabType")!=null&&mExtras.getString("cabType").equalsIgnoreCase(MODE_HATCHBACK)){
					findViewById(R.id.tv_outst_hatchback).setSelected(true);
					// This is the only place the adapter is created. Tab taps in onClick reuse it
					// through setmDataList.
					setCabTypeAdapter(mSearchResults.getmHatchback());
					setNoResultVisibility(mSearchResults.getmHatchback(), MODE_HATCHBACK);
				}else if (mExtras.getString("cabType")!=null&&mExtras.getString("cabType").equalsIgnoreCase(MODE_SEDAN)) {
					findViewById(R.id.tv_outst_sedan).setSelected(true);
					setCabTypeAdapter(mSearchResults.getmSedan());
					setNoResultVisibility(mSearchResults.getmSedan(), MODE_SEDAN);
				}else if (mExtras.getString("cabType")!=null&&mExtras.getString("cabType").equalsIgnoreCase(MODE_SUV)) {
					findViewById(R.id.tv_outst_suv).setSelected(true);
					setCabTypeAdapter(mSearchResults.getmSuv());
					setNoResultVisibility(mSearchResults.getmSuv(), MODE_SUV);
				} else{
					findViewById(R.id.tv_outst_sedan).setSelected(true);
					setCabTypeAdapter(mSearchResults.getmSedan());
					setNoResultVisibility(mSearchResults.getmSedan(), MODE_SEDAN);
				}
				// The click listener is attached only after results exist. Each click checks the
				// tabs in this order: hatchback, tempo, SUV, then sedan as the fallback. The
				// position indexes whichever list the selected tab shows.
				mSearchResultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
						if ((findViewById(R.id.tv_outst_hatchback).isSelected())){
							// The event label has the form MAND_CLICK_TRACKING_<vendor>_<cabType>,
							// built from the tapped vehicle.
							Utils.sendTrackingEvent("MAND_OUTSTATION_SEARCH", "MAND_CLICK_TRACKING_" + mSearchResults.getmHatchback().get(position).getVendorName() + "_" + mSearchResults.getmHatchback().get(position).getCabType(), Utils.getDeviceId(OutstationSearchResultsActivity.this));
							startOutStationCabBookingActivity(mSearchResults.getmHatchback().get(position));
						}
						else if ((findViewById(R.id.tv_outst_tempo).isSelected())){
							Utils.sendTrackingEvent("MAND_OUTSTATION_SEARCH", "MAND_CLICK_TRACKING_" + mSearchResults.getmTempo().get(position).getVendorName() + "_" + mSearchResults.getmTempo().get(position).getCabType(), Utils.getDeviceId(OutstationSearchResultsActivity.this));
							startOutStationCabBookingActivity(mSearchResults.getmTempo().get(position));
						}
						else if ((findViewById(R.id.tv_outst_suv).isSelected())){
							Utils.sendTrackingEvent("MAND_OUTSTATION_SEARCH", "MAND_CLICK_TRACKING_" + mSearchResults.getmSuv().get(position).getVendorName() + "_" + mSearchResults.getmSuv().get(position).getCabType(), Utils.getDeviceId(OutstationSearchResultsActivity.this));
							startOutStationCabBookingActivity(mSearchResults.getmSuv().get(position));
						}
						else{
							Utils.sendTrackingEvent("MAND_OUTSTATION_SEARCH", "MAND_CLICK_TRACKING_" + mSearchResults.getmSedan().get(position).getVendorName() + "_" + mSearchResults.getmSedan().get(position).getCabType(), Utils.getDeviceId(OutstationSearchResultsActivity.this));
							startOutStationCabBookingActivity(mSearchResults.getmSedan().get(position));
						}
					}
				});

			}
		};
	}

	private void setCabTypeAdapter(ArrayList<OutStationSearchResultsModel.OutstationVehicleModel> dataList) {
		mOutstationSearchResultsListAdapter = new OutstationSearchResultsListAdapter(this, -1, dataList, mTravelType);
		mSearchResultsListView.setAdapter(mOutstationSearchResultsListAdapter);
	}

	/**
	 * A null list and an empty list are treated the same way: both show the message that names
	 * cabType.
	 */
	private void setNoResultVisibility(List<OutStationSearchResultsModel.OutstationVehicleModel> dataList, String cabType){
		TextView tvNoResults = (TextView) findViewById(R.id.tv_no_results);
		if (dataList==null||dataList.size()==0){
			tvNoResults.setText("No results for "+cabType+". Try another cab type.");
			tvNoResults.setVisibility(View.VISIBLE);
		}
		else{
			tvNoResults.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {

		// onClick repeats the same null-or-empty check as setNoResultVisibility, once per tab,
		// with its own tab name in the text.
		TextView tvNoResults = (TextView) findViewById(R.id.tv_no_results);
		switch (v.getId()) {

			case R.id.tv_outst_hatchback:
				// This guard also keeps the code away from mOutstationSearchResultsListAdapter,
				// which exists only after a successful response.
				if (mSearchResults!=null){

					List<OutStationSearchResultsModel.OutstationVehicleModel> data = mSearchResults.getmHatchback();

					if (data == null || data.size() == 0) {
						tvNoResults.setText("No results for Hatchback. Try another cab type.");
						tvNoResults.setVisibility(View.VISIBLE);
					} else {
						tvNoResults.setVisibility(View.GONE);
					}
					// Exactly one tab is left selected. The item-click handler relies on this to
					// choose which list to index.
					findViewById(R.id.tv_outst_sedan).setSelected(false);
					findViewById(R.id.tv_outst_suv).setSelected(false);
					findViewById(R.id.tv_outst_tempo).setSelected(false);
					findViewById(R.id.tv_outst_hatchback).setSelected(true);
					// Swaps the data in the existing adapter instead of making a new one.
					// notifyDataSetChanged makes the ListView redraw the new rows.
					mOutstationSearchResultsListAdapter.setmDataList(data);
					mOutstationSearchResultsListAdapter.notifyDataSetChanged();

				}
				break;
			case R.id.tv_outst_sedan:
				if (mSearchResults!=null) {

					List<OutStationSearchResultsModel.OutstationVehicleModel> data = mSearchResults.getmSedan();

					if (data == null || data.size() == 0) {
						tvNoResults.setText("No results for Sedan. Try another cab type.");
						tvNoResults.setVisibility(View.VISIBLE);
					} else {
						tvNoResults.setVisibility(View.GONE);
					}
					findViewById(R.id.tv_outst_sedan).setSelected(true);
					findViewById(R.id.tv_outst_suv).setSelected(false);
					findViewById(R.id.tv_outst_tempo).setSelected(false);
					findViewById(R.id.tv_outst_hatchback).setSelected(false);
					mOutstationSearchResultsListAdapter.setmDataList(data);
					mOutstationSearchResultsListAdapter.notifyDataSetChanged();

				}
				break;
			case R.id.tv_outst_suv:
				if (mSearchResults!=null) {

					List<OutStationSearchResultsModel.OutstationVehicleModel> data = mSearchResults.getmSuv();

					if (data == null || data.size() == 0) {
						tvNoResults.setText("No results for SUV. Try another cab type.");
						tvNoResults.setVisibility(View.VISIBLE);
					} else {
						tvNoResults.setVisibility(View.GONE);
					}
					findViewById(R.id.tv_outst_sedan).setSelected(false);
					findViewById(R.id.tv_outst_suv).setSelected(true);
					findViewById(R.id.tv_outst_tempo).setSelected(false);
					findViewById(R.id.tv_outst_hatchback).setSelected(false);
					mOutstationSearchResultsListAdapter.setmDataList(data);
					mOutstationSearchResultsListAdapter.notifyDataSetChanged();

				}
				break;
			case R.id.tv_outst_tempo:
				if (mSearchResults!=null) {

					List<OutStationSearchResultsModel.OutstationVehicleModel> data = mSearchResults.getmTempo();

					if (data == null || data.size() == 0) {
						tvNoResults.setText("No results for Tempo. Try another cab type.");
						tvNoResults.setVisibility(View.VISIBLE);
					} else {
						tvNoResults.setVisibility(View.GONE);
					}
					findViewById(R.id.tv_outst_sedan).setSelected(false);
					findViewById(R.id.tv_outst_suv).setSelected(false);
					findViewById(R.id.tv_outst_tempo).setSelected(true);
					findViewById(R.id.tv_outst_hatchback).setSelected(false);
					mOutstationSearchResultsListAdapter.setmDataList(data);
					mOutstationSearchResultsListAdapter.notifyDataSetChanged();

				}
				break;
		}
	}



	public void startOutStationCabBookingActivity(OutStationSearchResultsModel.OutstationVehicleModel outstationVehicleModel){
		// Combines the chosen vehicle with this screen's trip fields, then sends both the booking
		// model and the raw vehicle to the details screen.
		MyBookingOutstation mMyBookingOutstation = getMyBookingModelOutstation(outstationVehicleModel,mPickupAddress,mSourceCity,country,mDestCity,mTravelDate,mTravelTime, mTravelType, mReturnDate);

		Intent i = new Intent(OutstationSearchResultsActivity.this, OutStationCabBookingDetailsActivity.class);
		i.putExtra("KEY_OUTSTATION_MY_BOOKING_MODEL", mMyBookingOutstation);
		i.putExtra("cabModel", outstationVehicleModel);

		// pass latitude and longitude on to the booking screen
		i.putExtra("LATITUDE", getIntent().getExtras().getDouble("LATITUDE"));
		i.putExtra("LONGITTUDE", getIntent().getExtras().getDouble("LONGITTUDE"));
		startActivity(i);
		// Called after startActivity so the transition applies to the screen being opened.
		Utils.animateActivity(OutstationSearchResultsActivity.this, "fadein");
	}

	private MyBookingOutstation getMyBookingModelOutstation(OutStationSearchResultsModel.OutstationVehicleModel outstationVehicleModel, String pickUpAddr, String fromCity, String country2, String destinationCity, String startDate, String pickUpTime, String travelType, String endDate) {
		MyBookingOutstation myBookingOutstation = new MyBookingOutstation();
		myBookingOutstation.setAdvanceFare(outstationVehicleModel.getAdvanceFare());
		myBookingOutstation.setFromCity(fromCity);
		myBookingOutstation.setCountry(country2);
		myBookingOutstation.setVendorName(outstationVehicleModel.getVendorName());
		myBookingOutstation.setPickUpAddr(pickUpAddr);
		myBookingOutstation.setPickUpTime(pickUpTime);
		myBookingOutstation.setDestinationCity(destinationCity);
		
		myBookingOutstation.setCabType(outstationVehicleModel.getCabType());
		myBookingOutstation.setCabModel(outstationVehicleModel.getCabModel());
		myBookingOutstation.setEndDate(endDate);
		myBookingOutstation.setInventoryId(outstationVehicleModel.getInventoryId());
		myBookingOutstation.setTravelType(travelType);
		myBookingOutstation.setStartDate(startDate);
		myBookingOutstation.setTotalFare(outstationVehicleModel.getTotalFare());

		// bookingId is set only when the vehicle has one; otherwise the new model keeps its own
		// default.
		if(outstationVehicleModel.getBookingId() != null){
			myBookingOutstation.setBookingId(outstationVehicleModel.getBookingId());
		}
		// Plain field assignment, so both models refer to the same extraParams object.
		myBookingOutstation.extraParams = outstationVehicleModel.extraParams;
		return myBookingOutstation;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Puts every extra into outState, which is what lets onCreate rebuild mExtras from
		// savedInstanceState.
		outState.putAll(mExtras);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's home button is disabled in setupToolbar. If a home item is still
			// delivered, the screen closes.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
