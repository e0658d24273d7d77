/*
 * Shows the one-way outstation search form, reusing the round-trip layout with the return date
 * fields and the add-city link hidden. The view is wired in onViewCreated. Source and destination
 * text come from the saved or argument bundle, and the current and selected date and time come
 * from OutStationSearchFormActivity on every view creation. Departure is picked with a date dialog
 * followed by a time dialog, and each choice is refused with a toast if it is earlier than the
 * activity's current date and time.
 */
package com.galberix.app.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galberix.app.R;
import com.galberix.app.activity.OutStationSearchFormActivity;
import com.galberix.app.utils.GalbeRixDate;
import com.galberix.app.utils.GalbeRixTime;
import com.galberix.app.utils.Utils;

import java.util.Date;

public class OutStationOneWayFragment extends Fragment implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DatePicker.OnDateChangedListener {

	private Activity activity;
	DatePickerDialog datePickerDialog;
	private GalbeRixDate mSelectedDate;
	private GalbeRixTime mSelectedTime;
	TextView mTvDepartureDateTime;

	private GalbeRixDate mCurrentDate;
	private GalbeRixTime mCurrentTime;
	private boolean isSameDay;

	private View mView;
	TextView mTvSource, mTvDest;

	private Bundle bundle = null;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the saved or argument bundle back so onCreate finds the same keys after a
		// restore.
		outState.putAll(bundle);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields survive configuration changes, but onViewCreated reloads the dates from the
		// activity anyway.
		setRetainInstance(true);
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		}
		else {
			bundle = getArguments();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.outstation_roundtrip_fragment_layout, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mView = view;
		mTvSource = (TextView) mView.findViewById(R.id.tv_outst_source);
		mTvSource.setOnClickListener(this);

		mTvDest = (TextView) mView.findViewById(R.id.tv_outst_dest);
		mTvDest.setOnClickListener(this);

		// The bundle supplies text only for this host, and pickUpAddr wins over fromCity.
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

		mTvDepartureDateTime = (TextView) mView.findViewById(R.id.tv_outst_departure);
		mTvDepartureDateTime.setOnClickListener(this);
		mTvDepartureDateTime.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		// One-way has no return leg, so the return label and value are hidden.
		mView.findViewById(R.id.tv_outst_return_date).setVisibility(View.GONE);
		mView.findViewById(R.id.tv_label_return_date).setVisibility(View.GONE);
		mView.findViewById(R.id.btn_search).setOnClickListener(this);

		mCurrentDate = ((OutStationSearchFormActivity) activity).mCurrentDate;
		mCurrentTime = ((OutStationSearchFormActivity) activity).mCurrentTime;

		mSelectedDate = ((OutStationSearchFormActivity) activity).mSelectedDate;
		mSelectedTime = ((OutStationSearchFormActivity) activity).mSelectedTime;

		setDepartureDateAndTime(mSelectedTime, mSelectedDate, Utils.getDateTimeInFormat(mSelectedTime, mSelectedDate));
		// The add-city link serves only the multi-city form.
		mView.findViewById(R.id.textView4).setVisibility(View.GONE);

	}

	@Override
	public void onResume() {
		super.onResume();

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
			// Opens on the current selection, and the result returns through onDateSet.
			datePickerDialog = new DatePickerDialog(activity, this, mSelectedDate.getmYear(), mSelectedDate.getmMonth(),
					mSelectedDate.getmDay());

			datePickerDialog.show();

			break;

		case R.id.btn_search:
			Utils.sendTrackingEvent("MAND_OUTSTATION_SEARCH_FORM", "MAND_SEARCH_ONEWAY", Utils.getDeviceId(getActivity()));
			((OutStationSearchFormActivity) activity)
					.startOutstationSearchResultsActivity(0);
			break;
		}

	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		selectDateAndShowTimeChooser(year, monthOfYear, dayOfMonth);

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		selectDateAndShowTimeChooser(year, monthOfYear, dayOfMonth);

	}

	@SuppressWarnings("deprecation")
	public void selectDateAndShowTimeChooser(int year, int monthOfYear, int dayOfMonth) {
		// Today or later is accepted. The chosen date replaces mSelectedDate right away, before
		// any time is picked, and onTimeSet pairs the new time with it.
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
			mSelectedDate = new GalbeRixDate(dayOfMonth, monthOfYear, year);
			TimePickerDialog timePickerDialog;
			// The time dialog starts at the current time.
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

		// At 09:15 today, 09:16 and 10:00 pass and 09:15 is refused; on a later day any time
		// passes.
		if ((isSameDay && hourOfDay == mCurrentTime.getmHour() && minute > mCurrentTime.getmMinute())
				|| hourOfDay > mCurrentTime.getmHour() || (!isSameDay)) {
			mSelectedTime = new GalbeRixTime(hourOfDay, minute);
			String dateTimeToShow = ((OutStationSearchFormActivity) activity).updateDateTimeOutStationActivity(mSelectedTime,
					mSelectedDate);
			setDepartureDateAndTime(mSelectedTime, mSelectedDate, dateTimeToShow);
		}
		else {

			showDateTimeValidationErrorToast("Enter Valid Time");
		}
	}

	public void showDateTimeValidationErrorToast(String string) {
		Utils.showToast(activity, string, Toast.LENGTH_LONG);
	}

	public void setDepartureDateAndTime(GalbeRixTime mSelectedTime, GalbeRixDate mSelectedDate, String dateTime) {
		this.mSelectedDate = mSelectedDate;
		this.mSelectedTime = mSelectedTime;
		// Empty text makes this method format the pair itself.
		if (dateTime.isEmpty()) {
			dateTime = Utils.getDateTimeInFormat(mSelectedTime, mSelectedDate);
		}
		mTvDepartureDateTime.setText(dateTime);
	}

	public void setDestination(String destination) {
		// Does nothing before onViewCreated has found the view.
		if (mTvDest != null) {
			mTvDest.setText(destination);
		}
	}

	public void setSource(String source) {
		if (mTvSource != null) {
			mTvSource.setText(source);
		}

	}
}
