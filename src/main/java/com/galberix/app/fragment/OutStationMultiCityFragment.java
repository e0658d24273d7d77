/*
 * Builds a multi-city outstation search form: source, destination, departure date and time, return
 * date, and a growing list of via rows inside ll_parent. Each via row is a key in viaMap, kept in
 * insertion order. Its value stays null until SetCityActivity returns a city for that row, and
 * rows removed with their cross move to discardedViaViewsList for reuse. Departure is picked in
 * two steps, a date dialog and then a time dialog, and each is checked against the activity's
 * current date and time. Search joins the chosen via cities and hands them to
 * OutStationSearchFormActivity, which also supplies the starting dates and formats the text shown.
 */
package com.galberix.app.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galberix.app.R;
import com.galberix.app.activity.OutStationSearchFormActivity;
import com.galberix.app.activity.SetCityActivity;
import com.galberix.app.model.CityModel;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.GalbeRixDate;
import com.galberix.app.utils.GalbeRixTime;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"ResourceAsColor"})
public class OutStationMultiCityFragment extends Fragment implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DatePicker.OnDateChangedListener {

	// Index in ll_parent where the first via row goes. positionOfNextViaViewInParent stays one
	// past the last via row, rising on each add and falling on each removal, so with three rows it
	// is 4.
	private static final int FIRST_POSITION_OF_VIA_VIEW_IN_PARENT = 1;
	private int positionOfNextViaViewInParent = FIRST_POSITION_OF_VIA_VIEW_IN_PARENT;

	private Activity activity;
	private DatePickerDialog datePickerDialog;
	private TextView mTvDepartureDateTime;
	private GalbeRixDate mCurrentDate;
	private GalbeRixTime mCurrentTime;
	// Set by selectDateAndShowTimeChooser when the picked date equals mCurrentDate; onTimeSet
	// reads it to decide whether the time must be later than now.
	private boolean isSameDay;

	private TextView mTvSource, mTvDest;

	private GalbeRixDate mReturnDate;
	private GalbeRixDate mSelectedDate;
	private GalbeRixTime mSelectedTime;
	// Date picked in the date dialog, applied only once the time is accepted.
	private GalbeRixDate mPendingDate;

	private TextView mTvReturnDate;

	private Bundle bundle;
	private TextView addCityTextView;
	// Rows removed with their cross, reused oldest first by addMultiCityViaView instead of
	// inflating new ones.
	private List<View> discardedViaViewsList;
	// Maps each via row to its chosen city, or null until one is picked. LinkedHashMap order is
	// row order, which the search string and the last-entry checks depend on.
	private Map<View, CityModel> viaMap;
	private double lat, lon;
	public static final int REQUEST_CODE_SET_CITY_ACTIVITY = 9999;
	// Row whose click opened SetCityActivity; onActivityResult writes the returned city into it.
	private View lastClickedViaView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps the selected dates and via tracking across configuration
		// changes, and onCreateView relies on that to tell a first view from a recreated one.
		setRetainInstance(true);

		// A saved state takes precedence over the arguments, and onSaveInstanceState writes the
		// same bundle back, so the keys survive repeated restores.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		}
		else {
			bundle = getArguments();
		}

		if (bundle != null) {
			lat = bundle.getDouble("LATITUDE");
			// Read under the same keys that startActivitySetCityActivity passes on; a missing key
			// leaves the value 0.0.
			lon = bundle.getDouble("LONGITTUDE");
		}

		viaMap = new LinkedHashMap<View, CityModel>();
		discardedViaViewsList = new ArrayList<View>();
	}

	// Coordinates set here are the ones passed to SetCityActivity on the next via row click.
	public void setLatLon(double latitude, double longitude) {
		this.lat = latitude;
		this.lon = longitude;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putAll(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;

		view = inflater.inflate(R.layout.outstation_roundtrip_fragment_layout, container, false);

		mTvSource = (TextView) view.findViewById(R.id.tv_outst_source);
		mTvSource.setOnClickListener(this);

		mTvDest = (TextView) view.findViewById(R.id.tv_outst_dest);
		mTvDest.setOnClickListener(this);

		// Source prefers pickUpAddr over fromCity, and destination is set only when its key
		// exists.
		if (activity instanceof OutStationSearchFormActivity) {
			if (bundle.getString("pickUpAddr") != null) {
				mTvSource.setText(bundle.getString("pickUpAddr"));
			}
			else {
				mTvSource.setText(bundle.getString("fromCity"));
			}
			if (bundle.containsKey("destinationCity")) {
				mTvDest.setText(bundle.getString("destinationCity"));
			}

		}

		mTvDepartureDateTime = (TextView) view.findViewById(R.id.tv_outst_departure);
		mTvDepartureDateTime.setOnClickListener(this);
		mTvDepartureDateTime.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		mTvReturnDate = (TextView) view.findViewById(R.id.tv_outst_return_date);
		mTvReturnDate.setOnClickListener(this);
		view.findViewById(R.id.btn_search).setOnClickListener(this);
		mTvReturnDate.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		// From here on the host must be an OutStationSearchFormActivity, whatever the check above
		// found.
		mCurrentDate = ((OutStationSearchFormActivity) activity).mCurrentDate;
		mCurrentTime = ((OutStationSearchFormActivity) activity).mCurrentTime;

		addCityTextView = (TextView) view.findViewById(R.id.textView4);
		// Hidden until checkStateOfAddCityView finds a city in the last via row.
		addCityTextView.setVisibility(View.GONE);
		addCityTextView.setOnClickListener(this);

		// Both are null only on the first view of this instance, so the dates are copied from the
		// activity and formatted there. On a recreated view of a retained instance the own fields
		// are kept, and empty text makes the setters format them.
		if ((mSelectedDate == null) && (mReturnDate == null)) {

			mSelectedDate = ((OutStationSearchFormActivity) activity).mSelectedDate;
			mSelectedTime = ((OutStationSearchFormActivity) activity).mSelectedTime;
			mReturnDate = ((OutStationSearchFormActivity) activity).mReturnDate;

			setDepartureDateAndTime(mSelectedTime, mSelectedDate, Utils.getDateTimeInFormat(mSelectedTime, mSelectedDate));
			setReturnDate(mReturnDate, ((OutStationSearchFormActivity) activity).updateReturnDateOutStationActivity(mReturnDate));

		}
		else {
			setDepartureDateAndTime(mSelectedTime, mSelectedDate, "");
			setReturnDate(mReturnDate, "");
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Adding a row needs getView(), which exists only after onCreateView, so the first via row
		// is added here.
		// Rows from an earlier layout are not part of this one, so tracking starts over.
		viaMap.clear();
		discardedViaViewsList.clear();
		lastClickedViaView = null;
		positionOfNextViaViewInParent = FIRST_POSITION_OF_VIA_VIEW_IN_PARENT;
		// The discarded list was just cleared and the position reset, so this row is newly
		// inflated with its cross hidden.
		addMultiCityViaView();
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.tv_outst_source:
			((OutStationSearchFormActivity) activity).startSetSourceActivity();
			break;

		case R.id.tv_outst_dest:
			((OutStationSearchFormActivity) activity).startSetDestinationActivity();
			break;

		case R.id.tv_outst_departure:
			// Opens on the current departure date, and the result goes through onDateSet to
			// selectDateAndShowTimeChooser.
			datePickerDialog = new DatePickerDialog(activity, this, mSelectedDate.getmYear(), mSelectedDate.getmMonth(),
					mSelectedDate.getmDay());

			datePickerDialog.show();

			break;

		case R.id.tv_outst_return_date:
			datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {

				@SuppressWarnings("deprecation")
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Date selectedDate = new Date(year, monthOfYear, dayOfMonth);
					Date prevDate = new Date(mSelectedDate.getmYear(), mSelectedDate.getmMonth(), mSelectedDate.getmDay());
					// The return date may equal the departure date but not precede it: with
					// departure on 10 March, 9 March is refused and 10 March accepted. Both Dates
					// are built with the same constructor, so only their order matters.
					if (prevDate.compareTo(selectedDate) <= 0) {
						mReturnDate = new GalbeRixDate(dayOfMonth, monthOfYear, year);
						String dateToShow = ((OutStationSearchFormActivity) activity).updateReturnDateOutStationActivity(mReturnDate);
						setReturnDate(mReturnDate, dateToShow);
						datePickerDialog.dismiss();
					}
					else {
						showDateTimeValidationErrorToast("Enter Valid Date");
					}
				}
			}, mReturnDate.getmYear(), mReturnDate.getmMonth(), mReturnDate.getmDay());

			datePickerDialog.show();

			break;

		case R.id.btn_search:
			String commaSeparatedCities = getCommaSeparatedCitiesFromMap();
			// An empty string means no via row has a city, so search needs at least one.
			if (!commaSeparatedCities.equals("")) {
				Utils.sendTrackingEvent("MAND_OUTSTATION_SEARCH_FORM", "MAND_SEARCH_MULTICITY",
						Utils.getDeviceId(getActivity()));
				((OutStationSearchFormActivity) activity).startOutstationSearchResultsActivityMultiCity(commaSeparatedCities);
			}
			else {
				Toast.makeText(activity, "You must add via city in multicity", Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.textView4:
			addMultiCityViaView();
			// The new row has no city yet, so the check hides the add link until one is picked.
			checkStateOfAddCityView();
		}
	}

	// Joins getPlaceNameUpper() of each row that has a city with ",", in row order. Rows with a null
	// value add nothing, and the result is "" when no row has a city.
	private String getCommaSeparatedCitiesFromMap() {
		String cities = "";
		Map<View, CityModel> map = viaMap;
		for (Map.Entry<View, CityModel> entry : map.entrySet()) {
			if (entry.getValue() != null) {
				cities += (cities.isEmpty() ? "" : ",") + entry.getValue().getPlaceNameUpper();
			}

		}
		return cities;
	}

	// Inserts one via row with no city at positionOfNextViaViewInParent, reusing the oldest
	// discarded row when there is one. It calls getView(), so it cannot run before onCreateView.
	private void addMultiCityViaView() {
		final LinearLayout parentLl = (LinearLayout) getView().findViewById(R.id.ll_parent);
		final View viaView;


		if (discardedViaViewsList != null && discardedViaViewsList.size() > 0) {
			viaView = discardedViaViewsList.remove(0);
			// A reused row keeps the cross visibility it had, and its text was cleared when it was
			// removed.
			viaView.setVisibility(View.VISIBLE);
		}
		else {
					viaView = LayoutInflater.from(activity).inflate(R.layout.outstation_dynamic_via, null);
					// The first via city cannot be removed
					if (positionOfNextViaViewInParent == FIRST_POSITION_OF_VIA_VIEW_IN_PARENT) {
						viaView.findViewById(R.id.iv_cross).setVisibility(View.GONE);
					}
		}
		parentLl.addView(viaView, positionOfNextViaViewInParent);
		// A null city makes the search skip the row and keeps the add link hidden until a city is
		// chosen.
		viaMap.put(viaView, null);
		positionOfNextViaViewInParent++;

		// Listeners are set again on each reuse, so they refer to the current parent layout.
		viaView.findViewById(R.id.iv_cross).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text and resetting the hint makes a reused row look new. Lowering
				// the next position keeps later inserts right after the remaining rows.
				viaView.setVisibility(View.GONE);
				((TextView) viaView.findViewById(R.id.tv_outst_via)).setText("");
				((TextView) viaView.findViewById(R.id.tv_outst_via)).setHint("via");
				parentLl.removeView(viaView);
				viaMap.remove(viaView);
				discardedViaViewsList.add(viaView);
				positionOfNextViaViewInParent--;
				checkStateOfAddCityView();

			}
		});

		viaView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remembered so that the result from SetCityActivity goes to this row.
				lastClickedViaView = v;
				startActivitySetCityActivity(lat, lon);
			}
		});
	}

	private void startActivitySetCityActivity(double lat, double lon) {
		Intent i = new Intent(activity, SetCityActivity.class);
		i.putExtra("LATITUDE", lat);
		i.putExtra("LONGITTUDE", lon);
		i.putExtra("KEY_SET_CITY_HINT_TEXT", "Set City");

		// Started from the fragment, so the result comes back to this fragment's onActivityResult.
		startActivityForResult(i, REQUEST_CODE_SET_CITY_ACTIVITY);
		Utils.animateActivity(activity, "fadein");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("OAR", "Inside fragment's OAR");
		if (resultCode == activity.RESULT_OK) {
			Log.e("OAR", "Inside resultCode == activity.RESULT_OK");
			if (requestCode == REQUEST_CODE_SET_CITY_ACTIVITY) {
				Log.e("OAR", "Inside requestCode == REQUEST_CODE_SET_CITY_ACTIVITY");
				CityModel placeObjectFromCityActivity = data.getParcelableExtra("placeObject");
				// If no row was recorded, or that row has since been removed, the city goes to the
				// last row in viaMap. With no rows there is no target and the result is dropped,
				// and a result whose isEmpty() is true changes nothing.
				View targetViaView = lastClickedViaView;
				if (targetViaView == null || !viaMap.containsKey(targetViaView)) {
					Map.Entry<?, ?> lastEntry = Utils.getLastEntry((LinkedHashMap<?, ?>) viaMap);
					targetViaView = (lastEntry != null) ? (View) lastEntry.getKey() : null;
				}
				if (targetViaView != null && !placeObjectFromCityActivity.isEmpty()) {

					viaMap.put(targetViaView, placeObjectFromCityActivity);
					((TextView) targetViaView.findViewById(R.id.tv_outst_via)).setText(placeObjectFromCityActivity
							.getPlaceNameUpper());
				}
				// Runs even when nothing was set, so the add link always matches the last row.
				checkStateOfAddCityView();
			}
		}
	}

	// "Add city" is shown only once the last via view has a city set
	private void checkStateOfAddCityView() {
		Map.Entry<?, ?> entry = Utils.getLastEntry((LinkedHashMap<?, ?>) viaMap);
		// With no rows the link keeps its current visibility.
		if (entry != null) {
			if (((CityModel) entry.getValue()) != null) {
				addCityTextView.setVisibility(View.VISIBLE);
			}
			else {
				addCityTextView.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// Picker changes and confirmed dates take the same path.
		selectDateAndShowTimeChooser(year, monthOfYear, dayOfMonth);

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		selectDateAndShowTimeChooser(year, monthOfYear, dayOfMonth);
	}

	@SuppressWarnings("deprecation")
	private void selectDateAndShowTimeChooser(int year, int monthOfYear, int dayOfMonth) {
		// Today or a later date is accepted: with today 5 May, 4 May shows an error, 5 May sets
		// isSameDay and 6 May clears it. The date waits in mPendingDate, so mSelectedDate changes
		// only once a time is accepted.
		Date prevDate = new Date(mCurrentDate.getmYear(), mCurrentDate.getmMonth(), mCurrentDate.getmDay());
		Date selectedDate = new Date(year, monthOfYear, dayOfMonth);
		int comparisonResult = prevDate.compareTo(selectedDate);
		if (comparisonResult == 0) {
			isSameDay = true;
		}
		else {
			isSameDay = false;
		}
		if (comparisonResult <= 0) {
			mPendingDate = new GalbeRixDate(dayOfMonth, monthOfYear, year);
			TimePickerDialog timePickerDialog;
			// The time dialog opens on the current time, not the previously selected one.
			timePickerDialog = new TimePickerDialog(activity, this, mCurrentTime.getmHour(), mCurrentTime.getmMinute(), false);
			timePickerDialog.show();
			datePickerDialog.dismiss();
		}
		else {
			showDateTimeValidationErrorToast("Enter Valid Date");
		}

	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		// A time passes when the day is later, when the hour is later, or when the hour matches
		// and the minute is later. At 14:30 today, 14:31 and 15:00 pass, while 14:30 and 13:59 are
		// refused.
		if ((isSameDay && hourOfDay == mCurrentTime.getmHour() && minute > mCurrentTime.getmMinute())
				|| hourOfDay > mCurrentTime.getmHour() || (!isSameDay)) {
			mSelectedTime = new GalbeRixTime(hourOfDay, minute);
			String dateTimeToShow = ((OutStationSearchFormActivity) activity).updateDateTimeOutStationActivity(mSelectedTime,
					mPendingDate);
			setDepartureDateAndTime(mSelectedTime, mPendingDate, dateTimeToShow);
		}
		else {

			showDateTimeValidationErrorToast("Enter Valid Time");
		}
	}

	private void showDateTimeValidationErrorToast(String string) {
		Utils.showToast(activity, string, Toast.LENGTH_LONG);
	}

	public void setDepartureDateAndTime(GalbeRixTime mSelectedTime, GalbeRixDate mSelectedDate, String dateTime) {
		this.mSelectedDate = mSelectedDate;
		this.mSelectedTime = mSelectedTime;
		// Empty text makes this method format the pair itself, which onCreateView uses for a
		// recreated view.
		if (dateTime.isEmpty()) {
			dateTime = Utils.getDateTimeInFormat(mSelectedTime, mSelectedDate);
		}
		mTvDepartureDateTime.setText(dateTime);
	}

	public void setDestination(String destination) {
		// Does nothing before onCreateView has found the view.
		if (mTvDest != null) {
			mTvDest.setText(destination);
		}
	}

	public void setSource(String source) {
		if (mTvSource != null) {
			mTvSource.setText(source);
		}

	}

	public void setReturnDate(GalbeRixDate mReturnDate, String dateToShow) {
		this.mReturnDate = mReturnDate;
		// Same empty-text rule as setDepartureDateAndTime, formatted with the return-date format.
		if (dateToShow.isEmpty()) {
			dateToShow = Utils.getReturnDateInFormat(mReturnDate);
		}
		mTvReturnDate.setText(dateToShow);
	}

}
