/*
 * Lets the user pick a place, either from saved recent and favourite lists or from search
 * suggestions, and returns it to the caller as an activity result. Typing drives a debounced
 * filter on the suggestion adapter, while the keyboard search action runs a Places text search
 * whose results are pushed into the same adapter. The three lists share one click handler that
 * tells them apart by the adapter stored as each list's tag. Depending on the list, a pick may
 * also be written to the recent-places database, and a suggestion not among favourites waits for
 * onLatLongAutosuggestorResponse to supply coordinates, city and country before the result is
 * returned.
 */
package com.galberix.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.adapter.CitySuggestion;
import com.galberix.app.adapter.FavouritePlacesAdapter;
import com.galberix.app.adapter.RecentPlacesAdapter;
import com.galberix.app.application.AppController;
import com.galberix.app.asynctask.LatlongAutosuggestor;
import com.galberix.app.db.FavouritePlacesDBHelper;
import com.galberix.app.db.RecentPlacesDb;
import com.galberix.app.model.PlaceAutoSuggestorModel;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.PlacesTextSearchAPIModel;
import com.galberix.app.ui.NNAcresProgressWheel;
import com.galberix.app.utils.ExtendTextView;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SetSourceActivity extends Activity implements
		AdapterView.OnItemClickListener, TextWatcher, View.OnClickListener {

	public final static String SOURCE = "Source";

	private CitySuggestion mAutocompleteAdapter;

	private RecentPlacesAdapter mRecentPlacesAdapter;

	private FavouritePlacesAdapter mFavouritePlacesAdapter;

	private ListView mListView;

	private ExtendTextView mSearchBox;

	/**
	 * Position taken from the launching intent; it goes to the suggestion adapter and is the
	 * centre of text searches with a 5000 m radius. If a key is absent, Bundle.getDouble yields
	 * 0.0.
	 */
	private double mLatFromBundle, mLonFromBundle;

	private FavouritePlacesDBHelper mFavouritePlacesDbHelper;

	private PlaceModel mSelectedPlace;

	/**
	 * Sent back as the "placeFavourite" extra; set only when the chosen place comes from the
	 * favourites database or list.
	 */
	private boolean isFavouritePlaceSelected;

	/**
	 * The favourites list starts with at most this many rows; a footer reveals the rest.
	 */
	public static final int MAX_NO_OF_FAVOURITE_PLACES_TO_SHOW = 5;

	/** Timer to delay the suggestion query while the user is typing */
	private Timer timer = new Timer();

	/**
	 * Quiet period after the last keystroke before the suggestion filter runs.
	 */
	private final long DELAY = 500; // milliseconds

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_destination_layout);

		isFavouritePlaceSelected = false;

		Bundle mFromBundle = getIntent().getExtras();
		mLatFromBundle = mFromBundle.getDouble("LATITUDE");
		mLonFromBundle = mFromBundle.getDouble("LONGITTUDE");
		mListView = (ListView) findViewById(R.id.destination_searchresults_lv);
		mAutocompleteAdapter = new CitySuggestion(this, mLatFromBundle,
				mLonFromBundle);
		mListView.setAdapter(mAutocompleteAdapter);
		mListView.setOnItemClickListener(this);
		// The tag identifies this list in onItemClick, which compares the clicked parent's tag
		// against each adapter.
		mListView.setTag(mAutocompleteAdapter);

		mFavouritePlacesDbHelper = new FavouritePlacesDBHelper(this);

		// Each saved-list section becomes visible only if its database returns rows.
		setRecentPlaces();
		setFavouritePlaces();

		mSearchBox = (ExtendTextView) findViewById(R.id.destination_searchbox_etv);
		mSearchBox.setHint("Enter your location");
		mSearchBox.addTextChangedListener(this);

		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Forces the soft keyboard open so typing can start at once; onPause hides it again.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		mSearchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

		mSearchBox.setOnEditorActionListener(new TextView
				.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The search action turns off filtering on the suggestion adapter before the text
				// search fills it; the next keystroke turns filtering back on in onTextChanged.
				// Returning true consumes the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					mAutocompleteAdapter.setFilterable(false);
					performPlacesTextSearchAPI();
					return true;
				}
				return false;
			}
		});

		findViewById(R.id.cross_iv).setOnClickListener(this);
	}

	private void performPlacesTextSearchAPI() {

		String searchedPlace;
		// The query is URL-encoded so spaces and symbols survive in the query string, e.g. "MG
		// Road" becomes "MG+Road"; the fallback only replaces spaces.
		try {
			searchedPlace = URLEncoder.encode(mSearchBox.getText().toString(),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			searchedPlace = mSearchBox.getText().toString().replaceAll(" ",
					"+");
		}

		// The URL combines the query, the launch position as location bias and a 5000 m radius.
		String placesSearchAPIURL = com.galberix.app.utils.Constants.getGoogleApiBase() + "/maps/api/place/textsearch/json?query="
				+ searchedPlace
				+ "&key=YOUR_API_KEY&location="
				+ mLatFromBundle + "," + mLonFromBundle + "&radius=5000";

		// The API key is masked before logging
		Log.e("URL", "textsearch URL = "
				+ placesSearchAPIURL.replaceAll("key=[^&]*", "key=***"));

		// Volley delivers either the parsed PlacesTextSearchAPIModel to the success listener or a
		// VolleyError to the failure listener, on the main thread.
		GsonRequest<PlacesTextSearchAPIModel> placesSearchGsonRequest = new
				GsonRequest<PlacesTextSearchAPIModel>(Request.Method.GET,
				placesSearchAPIURL, PlacesTextSearchAPIModel.class, null,
				onSuccessPlacesTextSearchAPI(), onFailedPlacesTextSearchAPI());

		AppController.getInstance().addToRequestQueue
				(placesSearchGsonRequest);
	}

	private Response.Listener<PlacesTextSearchAPIModel>
	onSuccessPlacesTextSearchAPI() {
		return new Response.Listener<PlacesTextSearchAPIModel>() {
			@Override
			public void onResponse(PlacesTextSearchAPIModel placesSearchModel) {
				// Only an "OK" status replaces the adapter's results; any other status leaves the
				// current list as it is.
				if (placesSearchModel.getStatus() != null
							&& placesSearchModel.getStatus().equals("OK")) {

					List<PlaceAutoSuggestorModel> placeAutoSuggestorModelArr =
							new ArrayList<PlaceAutoSuggestorModel>();

					for (PlacesTextSearchAPIModel.Result result :
							placesSearchModel.getResultArr()) {

						// Each result becomes a suggestion row: name as the main line, formatted
						// address as the parent line, and place ID for the later lookup.
						PlaceAutoSuggestorModel placeAutoSuggestorModel =
								new PlaceAutoSuggestorModel();
						placeAutoSuggestorModel
								.setmPlaceNameParent(result
										.getFormattedAddress());
						placeAutoSuggestorModel
								.setPlaceName(result.getName());
						placeAutoSuggestorModel
								.setPlaceId(result.getPlaceId());

						placeAutoSuggestorModelArr
								.add(placeAutoSuggestorModel);

					}
					mAutocompleteAdapter.changeResultArr
							(placeAutoSuggestorModelArr);
				}
			}
		};
	}

	private Response.ErrorListener onFailedPlacesTextSearchAPI() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// A failed request empties the suggestion list rather than leaving old rows.
				mAutocompleteAdapter.clearResultArr();
			}
		};
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.hideKeyboard(this);
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps a pending debounced filter from running after the activity is
		// destroyed.
		timer.cancel();
		super.onDestroy();
	}

	private void setRecentPlaces() {
		RecentPlacesDb recentPlacesDb = new RecentPlacesDb(this);
		List<PlaceModel> recentPlacesArr = recentPlacesDb.fetchCompleteData();

		// With no recent rows the section stays hidden and mRecentPlacesAdapter stays null, which
		// onTextChanged and onItemClick allow for.
		if (recentPlacesArr != null && recentPlacesArr.size() > 0) {
			setRecentPlacesAdapter(recentPlacesArr);
		}
	}

	private void setRecentPlacesAdapter(List<PlaceModel> recentPlacesArr) {
		mRecentPlacesAdapter = new RecentPlacesAdapter(this, recentPlacesArr);
		ListView recentPlacesListView = (ListView) findViewById(R.id
				.recent_places_list);
		RelativeLayout recentPlacesParent = (RelativeLayout)
				findViewById(R.id.recent_destination);
		recentPlacesParent.setVisibility(View.VISIBLE);
		recentPlacesListView.setAdapter(mRecentPlacesAdapter);
		recentPlacesListView.setTag(mRecentPlacesAdapter);
		recentPlacesListView.setOnItemClickListener(this);
	}

	private void setFavouritePlaces() {
		List<PlaceModel> favouritePlacesArr = mFavouritePlacesDbHelper
				.fetchCompleteData();

		if (favouritePlacesArr != null && favouritePlacesArr.size() > 0) {
			setFavouritePlacesAdapter(favouritePlacesArr);
		}
	}

	private void setFavouritePlacesAdapter(final List<PlaceModel>
			favouritePlacesArr) {
		mFavouritePlacesAdapter = new FavouritePlacesAdapter(this);
		// Example: with 8 favourites the adapter first gets subList(0, 5) and the footer is shown;
		// tapping the footer hides it and swaps in all 8. The list is final so the click listener
		// can hold it.
		if (favouritePlacesArr.size() <= MAX_NO_OF_FAVOURITE_PLACES_TO_SHOW) {
			mFavouritePlacesAdapter.setData(favouritePlacesArr);
		} else {
			mFavouritePlacesAdapter.setData(favouritePlacesArr.subList(0,
					MAX_NO_OF_FAVOURITE_PLACES_TO_SHOW));

			findViewById(R.id.favourite_places_footer).setVisibility(View
					.VISIBLE);

			findViewById(R.id.favourite_places_footer).setOnClickListener(new
					View.OnClickListener() {
						@Override
						public void onClick(View view) {
							findViewById(R.id.favourite_places_footer)
									.setVisibility(View.GONE);

							mFavouritePlacesAdapter.setData(favouritePlacesArr);
							mFavouritePlacesAdapter.notifyDataSetChanged();
						}
					});
		}
		findViewById(R.id.favourite_places_parent).setVisibility(View.VISIBLE);
		final ListView favouritePlacesListView =
				(ListView) findViewById(R.id.lv_favourite_places);
		favouritePlacesListView.setAdapter(mFavouritePlacesAdapter);
		favouritePlacesListView.setTag(mFavouritePlacesAdapter);
		favouritePlacesListView.setOnItemClickListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int
			count) {

		// Any edit turns filtering back on after the search action turned it off.
		mAutocompleteAdapter.setFilterable(true);
		// Non-empty text hides the saved lists and shows the results area and the clear button.
		if (s.toString().length() > 0) {
			((TextView) findViewById(R.id.suggestorText))
					.setText("Search results for \"" + s.toString() + "\"");
			findViewById(R.id.favourite_and_recent_places_parent)
					.setVisibility(View.INVISIBLE);
			findViewById(R.id.set_destination).setVisibility(View.VISIBLE);
			findViewById(R.id.cross_iv).setVisibility(View.VISIBLE);
		} else {
			// With the text empty, the saved lists come back when there are recent or favourite places.
			if ((mRecentPlacesAdapter != null && mRecentPlacesAdapter.getCount()
					> 0) || (mFavouritePlacesAdapter != null
					&& mFavouritePlacesAdapter.getCount() > 0)) {
				findViewById(R.id.favourite_and_recent_places_parent)
						.setVisibility(View.VISIBLE);
			}
			findViewById(R.id.set_destination).setVisibility(View.INVISIBLE);
			findViewById(R.id.cross_iv).setVisibility(View.GONE);

		}

		// The TimerTask runs on the Timer's background thread, so it posts this filter back to the
		// UI thread.
		final Runnable getSuggestedKeywords = new Runnable() {
			public void run() {
				mAutocompleteAdapter.getFilter().filter(s
						.toString());
			}
		};
		// Schedule the query
		TimerTask timerTask = new TimerTask() {
			public void run() {
				runOnUiThread(getSuggestedKeywords);
			}
		};
		// A cancelled Timer takes no new tasks, so each keystroke cancels the previous one,
		// dropping its pending task, and creates a fresh Timer. Typing "abc" quickly thus filters
		// only "abc", 500 ms after the last key. Empty text is filtered too.
		timer.cancel();
		timer = new Timer();
		timer.schedule(timerTask, DELAY);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The tapped list is found through the tag set in onCreate or the set…Adapter methods. A
		// suggestion whose place ID is a stored favourite returns that favourite at once, without
		// adding it to recents.
		if (parent.getTag() != null && parent.getTag().equals
				(mAutocompleteAdapter)) {
			PlaceAutoSuggestorModel kpp = mAutocompleteAdapter
					.getClickedObject(position);
			String placeID = kpp.getPlaceId();

			mSelectedPlace = mFavouritePlacesDbHelper.getPlaceObject(placeID);

			if (mSelectedPlace != null) {
				isFavouritePlaceSelected = true;
				onPlaceSelected();
			} else {
				mSelectedPlace = new PlaceModel();
				mSelectedPlace.setPlaceNameUpper(kpp.getPlaceName());
				mSelectedPlace.setPlaceNameLower(kpp.getmPlaceNameParent());
				mSelectedPlace.setPlaceID(placeID);
				// No result is returned here; onLatLongAutosuggestorResponse adds coordinates,
				// city and country to this mSelectedPlace, records it as recent and then finishes.
				new LatlongAutosuggestor(this, placeID).execute();
			}
		} else	if (parent.getTag() != null && parent.getTag().equals
				(mFavouritePlacesAdapter)) {
			mSelectedPlace = mFavouritePlacesAdapter.getClickedObject(position);
			isFavouritePlaceSelected = true;
			// A tapped favourite is always recorded as recent as well.
			new RecentPlacesDb(this).insertData(mSelectedPlace);
			onPlaceSelected();
		} else if (parent.getTag() != null && parent.getTag().equals
				(mRecentPlacesAdapter)) {
			mSelectedPlace = mRecentPlacesAdapter.getClickedObject(position);
			// A recent place that is also a favourite is replaced by the stored favourite object
			// and is not inserted into recents again.
			PlaceModel placeModel = mFavouritePlacesDbHelper.getPlaceObject
					(mSelectedPlace.getPlaceID());

			if (placeModel != null) {
				mSelectedPlace = placeModel;
				isFavouritePlaceSelected = true;
			} else {
				new RecentPlacesDb(this).insertData(mSelectedPlace);
			}
			onPlaceSelected();
		}
		Utils.hideKeyboard(this);
	}

	//When Asynch response comes
	public void onLatLongAutosuggestorResponse(double latitude, double
			longitude, String city, String country) {
		// Requires mSelectedPlace set by the suggestion branch of onItemClick.
		mSelectedPlace.setLatitude(latitude);
		mSelectedPlace.setLongitude(longitude);
		mSelectedPlace.setCity(city);
		mSelectedPlace.setCountry(country);

		new RecentPlacesDb(this).insertData(mSelectedPlace);

		onPlaceSelected();

	}

	private void onPlaceSelected() {
		// Hidden saved lists mean the user was searching, so the box shows the chosen name while
		// the activity closes.
		if (findViewById(R.id.favourite_and_recent_places_parent)
				.getVisibility() != View.VISIBLE) {
			ExtendTextView textView = (ExtendTextView) findViewById(R.id
							.destination_searchbox_etv);
			textView.setText(mSelectedPlace.getPlaceNameUpper());
		}
		finishActivity();
	}

	private void finishActivity() {
		Intent intent = new Intent();
		// The caller reads the place from "placeObject" and the favourite flag from
		// "placeFavourite".
		intent.putExtra("placeObject", mSelectedPlace);
		intent.putExtra("placeFavourite", isFavouritePlaceSelected);
		setResult(RESULT_OK, intent);
		finish();
		Utils.animateActivity(this, "back");
	}

	private void finishActivityWithoutResult() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
		Utils.animateActivity(this, "back");
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.cross_iv) {
				// Clearing fires onTextChanged with empty text, which restores the saved lists and
				// hides this button.
				mSearchBox.getText().clear();
		}
	}

	/**
	 * Shows the progress wheel; hideLoader hides it with INVISIBLE, which keeps its layout space.
	 */
	public void showLoader() {
		NNAcresProgressWheel loader =
				(NNAcresProgressWheel) findViewById(R.id
				.source_destination_progressBar);
		loader.setVisibility(View.VISIBLE);
	}

	public void hideLoader() {
		NNAcresProgressWheel loader =
				(NNAcresProgressWheel) findViewById(R.id
						.source_destination_progressBar);
		loader.setVisibility(View.INVISIBLE);
	}

}
