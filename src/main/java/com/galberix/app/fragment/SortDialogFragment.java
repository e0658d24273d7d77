/*
 * Shows a sort dialog with two options and reports the choice to a SortDialogListener. The first
 * option is labelled either fare or category, and the second sorts by time. onCreateDialog picks
 * the first label, and onClick reads it back to decide which callback to fire.
 */
package com.galberix.app.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.galberix.app.R;

public class SortDialogFragment extends DialogFragment implements
		OnClickListener {

	public SortDialogFragment() {
	}

	public interface SortDialogListener {
		public void onSortByFare();

		public void onSortByCategory();

		public void onSortByTime();

	}

	private SortDialogListener mSortDialogListener;
	private String mtextToChoose;
	View view;

	/**
	 * The text is also put in the arguments Bundle, so a dialog that the system recreates through
	 * the empty constructor gets it back, and its listener is then the host activity.
	 */
	public SortDialogFragment(SortDialogListener dialogListener,
			String textToChoose) {
		mSortDialogListener = dialogListener;
		mtextToChoose = textToChoose;
		Bundle args = new Bundle();
		args.putString("textToChoose", textToChoose);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A null listener means the system rebuilt the dialog through the empty constructor, so
		// the host activity must implement SortDialogListener and the text comes from the
		// arguments.
		if (mSortDialogListener == null) {
			mSortDialogListener = (SortDialogListener) getActivity();
			mtextToChoose = getArguments().getString("textToChoose");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The view is kept in a field so that onClick can read the current label back.
		view = getActivity().getLayoutInflater().inflate(
				R.layout.sort_dialog_fragment_layout, null);
		view.findViewById(R.id.sort_fare).setOnClickListener(this);
		view.findViewById(R.id.sort_time).setOnClickListener(this);
		TextView sortFareText = ((TextView) view.findViewById(R.id.sort_fare));
		// When the caller passes the nearby text, the first option reads category instead of fare.
		if (mtextToChoose.equals(getResources().getString(
				R.string.nearby_text))) {
			sortFareText.setText(getResources().getString(R.string.category));
		} else {
			sortFareText.setText(getResources().getString(R.string.fare));
		}

		builder.setView(view);

		return builder.create();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sort_fare:
			String sortFareText = ((TextView) this.view
					.findViewById(R.id.sort_fare)).getText().toString();
			// Any label other than the fare string, the category label included, leads to
			// onSortByCategory.
			if (sortFareText.equals(getResources().getString(R.string.fare))) {
				mSortDialogListener.onSortByFare();
			} else {
				mSortDialogListener.onSortByCategory();
			}
			// Cancelling closes the dialog after the listener has run.
			getDialog().cancel();
			break;
		case R.id.sort_time:
			mSortDialogListener.onSortByTime();
			getDialog().cancel();
			break;
		}
	}

	private void sortFare() {
		Toast.makeText(getActivity(), "sort fare", Toast.LENGTH_SHORT).show();
	}

	private void sortCategory() {
		Toast.makeText(getActivity(), "sort time", Toast.LENGTH_SHORT).show();
	}

	private void sortRate() {
		Toast.makeText(getActivity(), "sort rate", Toast.LENGTH_SHORT).show();
	}

}
