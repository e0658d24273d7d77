/*
 * Drives the round-trip form of an outstation search. It shows the source, destination, departure
 * date-time and return date, and lets the user change each one through the host
 * OutStationSearchFormActivity. The fragment casts to that activity directly and reads today's
 * date and time and the first selections from it. Picking a departure runs a date dialog and then
 * a time dialog; the picked day waits in mPendingDate and isSameDay until onTimeSet accepts the
 * time. The return date is checked against the departure date, and the search button hands off to
 * the activity.
 */
package com.galberix.app.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galberix.app.R;
import com.galberix.app.activity.OutStationSearchFormActivity;
import com.galberix.app.utils.GalbeRixDate;
import com.galberix.app.utils.GalbeRixTime;
import com.galberix.app.utils.Utils;

import java.util.Date;

public class OutStationRoundTripFragment extends Fragment implements OnClickListener,
		OnDateSetListener, OnTimeSetListener, OnDateChangedListener {

	TextView mTvSource, mTvDest, mTvDepartureDateTime, mTvReturnDate;
	DatePickerDialog datePickerDialog;
	/**
	 * Set by selectDateAndShowTimeChooser when the picked departure day is today, and read by
	 * onTimeSet to decide whether the time must come after the current time.
	 */
	private boolean isSameDay;
	private GalbeRixTime mCurrentTime, mSelectedTime;
	private GalbeRixDate mSelectedDate, mCurrentDate, mReturnDate;
	// Date picked in the date dialog, applied only once the time is accepted.
	private GalbeRixDate mPendingDate;
	private Activity activity;
	private Bundle bundle = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps the selected dates and times across configuration changes,
		// which is why onCreateView loads them from the activity only while both are still null.
		setRetainInstance(true);
		// Saved state wins over the arguments; either way the same bundle is written back in
		// onSaveInstanceState, so the source and destination keys carry over.
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		} else {
			bundle = this.getArguments();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putAll(bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.outstation_roundtrip_fragment_layout,
						container, false);
		mTvSource = (TextView) view.findViewById(R.id.tv_outst_source);
		mTvSource.setOnClickListener(this);

		mTvDest = (TextView) view.findViewById(R.id.tv_outst_dest);
		mTvDest.setOnClickListener(this);

		// A pick-up address, when present, replaces the origin city as the source label.
		if (bundle.getString("pickUpAddr") != null) {
			mTvSource.setText(bundle.getString("pickUpAddr"));
		} else {
			mTvSource.setText(bundle.getString("fromCity"));
		}

		if (bundle.containsKey("destinationCity")) {
			mTvDest.setText(bundle.getString("destinationCity"));
		}

		mTvDepartureDateTime = (TextView) view
				.findViewById(R.id.tv_outst_departure);
		mTvDepartureDateTime.setOnClickListener(this);
		mTvDepartureDateTime.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		mTvReturnDate = (TextView) view.findViewById(R.id.tv_outst_return_date);
		mTvReturnDate.setOnClickListener(this);
		view.findViewById(R.id.btn_search).setOnClickListener(this);
		mTvReturnDate.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		mCurrentDate = ((OutStationSearchFormActivity) activity).mCurrentDate;
		mCurrentTime = ((OutStationSearchFormActivity) activity).mCurrentTime;

		// On first creation the selections come from the activity and are formatted by its
		// helpers; after a retained recreation the fields are reused, and an empty string makes
		// the setters format them locally.
		if (mSelectedDate == null && mReturnDate == null) {
			mSelectedDate = ((OutStationSearchFormActivity) activity).mSelectedDate;
			mSelectedTime = ((OutStationSearchFormActivity) activity).mSelectedTime;
			mReturnDate = ((OutStationSearchFormActivity) activity).mReturnDate;

			setDepartureDateAndTime(mSelectedTime, mSelectedDate,
					Utils.getDateTimeInFormat(mSelectedTime, mSelectedDate));
			setReturnDate(
					mReturnDate,
					((OutStationSearchFormActivity) activity)
							.updateReturnDateOutStationActivity(mReturnDate));
		} else {
			setDepartureDateAndTime(mSelectedTime, mSelectedDate, "");
			setReturnDate(mReturnDate, "");
		}
		view.findViewById(R.id.textView4).setVisibility(View.GONE);

		return view;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_outst_source:
			((OutStationSearchFormActivity) activity)
					.startSetSourceActivity();
			break;
		case R.id.tv_outst_dest:
			((OutStationSearchFormActivity) activity)
					.startSetDestinationActivity();
			break;
		case R.id.tv_outst_departure:
			// The dialog opens on the current departure date and reports back to onDateSet on this
			// fragment.
			datePickerDialog = new DatePickerDialog(activity, this,
					mSelectedDate.getmYear(), mSelectedDate.getmMonth(),
					mSelectedDate.getmDay());
			datePickerDialog.show();
			break;
		case R.id.tv_outst_return_date:
			datePickerDialog = new DatePickerDialog(activity,
					new OnDateSetListener() {
						@SuppressWarnings("deprecation")
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							Date oldDate = new Date(
									mSelectedDate.getmYear(),
									mSelectedDate.getmMonth(),
									mSelectedDate.getmDay());
							Date newDate = new Date(year, monthOfYear,
									dayOfMonth);

							// The return day may equal the departure day; an earlier day shows a
							// toast and leaves the dialog open. Both Dates are built with the same
							// deprecated constructor, so comparing them gives the right order.
							if (oldDate.compareTo(newDate) <= 0) {
								mReturnDate = new GalbeRixDate(dayOfMonth,
										monthOfYear, year);
								String returnDateTime = ((OutStationSearchFormActivity) activity)
										.updateReturnDateOutStationActivity(mReturnDate);
								setReturnDate(mReturnDate, returnDateTime);
								datePickerDialog.dismiss();
							} else {
								showDateTimeValidationErrorToast("Enter Valid Date");
							}

						}
					}, mReturnDate.getmYear(), mReturnDate.getmMonth(),
					mReturnDate.getmDay());
			datePickerDialog.show();
			break;
		case R.id.btn_search:
			// Logs a tracking event with the device id before asking the activity to open the
			// results screen.
			Utils.sendTrackingEvent("MAND_OUTSTATION_SEARCH_FORM",
					"MAND_SEARCH_ROUNDTRIP", Utils.getDeviceId(getActivity()));
			((OutStationSearchFormActivity) activity).startOutstationSearchResultsActivity(1);
			break;
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		selectDateAndShowTimeChooser(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		selectDateAndShowTimeChooser(year, monthOfYear, dayOfMonth);

	}

	private void selectDateAndShowTimeChooser(int year, int monthOfYear,
			int dayOfMonth) {
		// Compares the picked day with today's date from the activity. For today or a later day it
		// opens a 12-hour time picker preset to the current time; for an earlier day it shows a
		// toast and keeps the date dialog open.
		Date oldDate = new Date(mCurrentDate.getmYear(),
				mCurrentDate.getmMonth(), mCurrentDate.getmDay());
		Date newDate = new Date(year, monthOfYear, dayOfMonth);

		if (oldDate.compareTo(newDate) == 0) {
			isSameDay = true;
		} else {
			isSameDay = false;
		}
		if (oldDate.compareTo(newDate) <= 0) {
			mPendingDate = new GalbeRixDate(dayOfMonth, monthOfYear, year);
			TimePickerDialog tpd = new TimePickerDialog(activity, this,
					mCurrentTime.getmHour(), mCurrentTime.getmMinute(), false);
			tpd.show();
			datePickerDialog.dismiss();
		} else {
			showDateTimeValidationErrorToast("Enter Valid Date");
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Any time is accepted on a later day; on today the hour must be later, or the hour the
		// same and the minute later. With the current time at 14:30, 14:45 and 16:05 pass, while
		// 14:30, 14:20 and 13:50 are refused.
		boolean isTimeCorrect = false;
		if ((isSameDay && hourOfDay == mCurrentTime.getmHour()
				&& minute > mCurrentTime.getmMinute())
				|| hourOfDay > mCurrentTime.getmHour() || !isSameDay) {
			isTimeCorrect = true;
		}
		if (isTimeCorrect) {
			mSelectedTime = new GalbeRixTime(hourOfDay, minute);
			// The pending date becomes the selected departure date only here, after the activity
			// has stored and formatted it.
			String dateTime = ((OutStationSearchFormActivity) activity)
					.updateDateTimeOutStationActivity(mSelectedTime,
							mPendingDate);

			setDepartureDateAndTime(mSelectedTime, mPendingDate, dateTime);
		} else {
			showDateTimeValidationErrorToast("Enter Valid Time");
		}
	}

	private void showDateTimeValidationErrorToast(String message) {
		Utils.showToast(activity, message, Toast.LENGTH_LONG);
	}

	public void setDepartureDateAndTime(GalbeRixTime time,
			GalbeRixDate galbeRixDate, String dateTime) {
		this.mSelectedDate = galbeRixDate;
		this.mSelectedTime = time;
		// An empty string asks for local formatting with Utils; a non-empty one is shown as given.
		dateTime = dateTime.isEmpty() ? Utils.getDateTimeInFormat(time,
				mSelectedDate) : dateTime;
		mTvDepartureDateTime.setText(dateTime);
	}

	public void setDestination(String stringExtra) {
		// The source and destination setters may be called before onCreateView has run, while the
		// label is still null; the text is then dropped.
		if (mTvDest != null) {
			mTvDest.setText(stringExtra);
		}

	}

	public void setSource(String stringExtra) {
		if (mTvSource != null) {
			mTvSource.setText(stringExtra);
		}

	}

	public void setReturnDate(GalbeRixDate date, String dateTime) {
		mReturnDate = date;
		dateTime = dateTime.isEmpty() ? Utils.getReturnDateInFormat(date)
				: dateTime;
		mTvReturnDate.setText(dateTime);
	}
}
