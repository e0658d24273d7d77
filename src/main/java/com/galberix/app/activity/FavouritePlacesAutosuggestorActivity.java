/*
 * Lets the user search for a place and save the chosen one as a favourite. Each keystroke restarts
 * a 500 ms timer that then runs the adapter's filter on the UI thread. The keyboard's search
 * action instead sends a Places text search near the coordinates from the intent extras, and its
 * results replace the adapter's list. Tapping a suggestion fills mSelectedPlace and starts
 * LatlongAutosuggestor with the place id. onLatLongAutosuggestorResponse then adds the
 * coordinates, stores the place in FavouritePlacesDBHelper and closes the screen with RESULT_OK
 * after 800 ms.
 */
package com.galberix.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galberix.app.R;
import com.galberix.app.adapter.CitySuggestion;
import com.galberix.app.application.AppController;
import com.galberix.app.asynctask.LatlongAutosuggestor;
import com.galberix.app.db.FavouritePlacesDBHelper;
import com.galberix.app.model.PlaceAutoSuggestorModel;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.PlacesTextSearchAPIModel;
import com.galberix.app.ui.NNAcresProgressWheel;
import com.galberix.app.utils.ExtendTextView;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own listener for three things: list item taps, search box text changes and taps on
 * the cross icon.
 */
public class FavouritePlacesAutosuggestorActivity extends Activity
        implements OnItemClickListener, TextWatcher, OnClickListener {

    private static final String PLACES_API_KEY = "YOUR_API_KEY";

    private ListView mListView;
    private ExtendTextView mSearchBox;
    private CitySuggestion mAutocompleteAdapter;
    /**
     * Read once from the intent extras; they bias both the adapter's suggestions and the text
     * search location.
     */
    private double mLatFromBundle, mLonFromBundle;
    /**
     * Shared between onItemClick, which sets the name and id, and onLatLongAutosuggestorResponse,
     * which adds coordinates, so the click must come first.
     */
    private PlaceModel mSelectedPlace;

    /**
     * Replaced on every keystroke, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    /**
     * Debounce window: a filter runs only once typing pauses for this long.
     */
    private final long DELAY = 500; // milliseconds

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_destination_layout);

        // The starting intent must carry extras, since getExtras() returns null when there are
        // none; a missing key reads as 0.0. The longitude key is spelled "LONGITTUDE", and the
        // sender must use that same spelling.
        Bundle b = getIntent().getExtras();
        mLatFromBundle = b.getDouble("LATITUDE");
        mLonFromBundle = b.getDouble("LONGITTUDE");

        mListView = (ListView) findViewById(R.id.destination_searchresults_lv);
        mAutocompleteAdapter = new CitySuggestion(this, mLatFromBundle, mLonFromBundle);
        mListView.setAdapter(mAutocompleteAdapter);
        mListView.setOnItemClickListener(this);
        // The tag is the adapter itself, and onItemClick compares against it before treating a tap
        // as a suggestion pick.
        mListView.setTag(mAutocompleteAdapter);
        mListView.setOnItemClickListener(this);

        mSearchBox = (ExtendTextView) findViewById(R.id.destination_searchbox_etv);
        mSearchBox.setHint("Enter your location");
        mSearchBox.addTextChangedListener(this);

        final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type at once.
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
        mSearchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchBox.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Turns the adapter's filtering off so the text search results are shown; the
                    // next keystroke turns it back on in onTextChanged.
                    mAutocompleteAdapter.setFilterable(false);
                    performPlacesTextSearchAPI();
                    return true;
                }
                return false;
            }
        });
        // The cross icon clears the box through onClick.
        View viewForCancelEDT = findViewById(R.id.cross_iv);
        viewForCancelEDT.setOnClickListener(this);
    }

    /**
     * The query is escaped with Uri.encode, so "city park" is sent as "city%20park". The location
     * is the intent's lat,lon and the radius is 5000 metres. The request runs on the shared Volley
     * queue and its result arrives in one of the two listeners below.
     */
    private void performPlacesTextSearchAPI() {
        String url = com.galberix.app.utils.Constants.getGoogleApiBase() + "/maps/api/place/textsearch/json?query="
                + Uri.encode(mSearchBox.getText().toString()) + "&key=" + PLACES_API_KEY
                + "&location=" + mLatFromBundle + "," + mLonFromBundle
                + "&radius=5000";
        // The API key is masked so it never reaches the log
        Log.e("URL", "textsearch URL = " + url.replace(PLACES_API_KEY, "<hidden>"));
        GsonRequest<PlacesTextSearchAPIModel> request = new GsonRequest<>(
                Request.Method.GET, url, PlacesTextSearchAPIModel.class, null,
                onSuccessPlacesTextSearchAPI(), onFailedPlacesTextSearchAPI());
        AppController.getInstance().addToRequestQueue(request);
    }

    private Response.Listener<PlacesTextSearchAPIModel> onSuccessPlacesTextSearchAPI() {
        return new Response.Listener<PlacesTextSearchAPIModel>() {
            @Override
            public void onResponse(PlacesTextSearchAPIModel response) {
                // Only an "OK" status updates the list; any other status, or a null one, leaves
                // the current suggestions as they are.
                if (response.getStatus() != null && response.getStatus().equals("OK")) {
                    List<PlaceAutoSuggestorModel> arrlist = new ArrayList<>();
                    // Each result maps its formatted address to the parent name, and its name and
                    // place id to the matching fields, which is the shape the adapter shows and
                    // onItemClick reads back.
                    for (PlacesTextSearchAPIModel.Result eachModel : response.getResultArr()) {
                        PlaceAutoSuggestorModel transformedModel = new PlaceAutoSuggestorModel();
                        transformedModel.setmPlaceNameParent(eachModel.getFormattedAddress());
                        transformedModel.setmPlaceNameParent(eachModel.getFormattedAddress());
                        transformedModel.setPlaceName(eachModel.getName());
                        transformedModel.setPlaceId(eachModel.getPlaceId());
                        arrlist.add(transformedModel);
                    }
                    mAutocompleteAdapter.changeResultArr(arrlist);
                }
            }
        };
    }

    private Response.ErrorListener onFailedPlacesTextSearchAPI() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // On a network or parse failure the list is emptied rather than left showing stale
                // suggestions.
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
        // Cancelling here stops a pending filter task from running after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Re-enables filtering on every edit, undoing the search action's setFilterable(false).
        mAutocompleteAdapter.setFilterable(true);

        // With text present, the header and cross icon are shown. With empty text the header goes
        // INVISIBLE, keeping its space, while the cross goes GONE.
        if (s.toString().length() > 0) {
            TextView suggestorTxtV = (TextView) findViewById(R.id.suggestorText);
            suggestorTxtV.setText("Searching results for \"" + s.toString() + "\"");
            findViewById(R.id.set_destination).setVisibility(View.VISIBLE);
            findViewById(R.id.cross_iv).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.set_destination).setVisibility(View.INVISIBLE);
            findViewById(R.id.cross_iv).setVisibility(View.GONE);
        }
        final Runnable getSuggestedKeywords = new Runnable() {
            public void run() {
                mAutocompleteAdapter.getFilter().filter(s.toString());
            }
        };

        // TimerTask runs on the Timer's own thread, so the filter call is posted back to the UI
        // thread.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(getSuggestedKeywords);
            }
        };
        // The previous pending task is dropped first. For example, typing "a" at 0 ms schedules a
        // filter at 500 ms; typing "b" at 200 ms cancels that and schedules "ab" at 700 ms, so
        // only "ab" is filtered.
        timer.cancel();
        timer = new Timer();
        timer.schedule(timerTask, DELAY);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Acts only when the tapped list carries this adapter as its tag, as set in onCreate.
        if (adapterView.getTag() != null && adapterView.getTag().equals(mAutocompleteAdapter)) {
            PlaceAutoSuggestorModel clickedObject = mAutocompleteAdapter.getClickedObject(i);
            String placeID = clickedObject.getPlaceId();
            mSelectedPlace = new PlaceModel();
            mSelectedPlace.setPlaceNameUpper(clickedObject.getPlaceName());
            mSelectedPlace.setPlaceNameLower(clickedObject.getmPlaceNameParent());
            mSelectedPlace.setPlaceID(placeID);
            // The place id is the only input the coordinate lookup gets; names are already held in
            // mSelectedPlace.
            LatlongAutosuggestor latlongAutosuggestorObj = new
                    LatlongAutosuggestor(this, placeID);
            latlongAutosuggestorObj.execute();
        }
        // Hides the keyboard even when the tag check fails.
        Utils.hideKeyboard(this);
    }

    /**
     * Expects mSelectedPlace from a prior onItemClick. Each call inserts one row, so picking the
     * same place twice stores it twice unless insertData prevents it.
     */
    public void onLatLongAutosuggestorResponse(double latitude, double longitude) {
        mSelectedPlace.setLatitude(latitude);
        mSelectedPlace.setLongitude(longitude);
        new FavouritePlacesDBHelper(this).insertData(mSelectedPlace);
        onPlaceSelected();
    }

    private void onPlaceSelected() {
        // Waits 800 ms, shows the chosen name in the search box, then finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((ExtendTextView) findViewById(R.id.destination_searchbox_etv)).
                        setText(mSelectedPlace.getPlaceNameUpper());
                finishActivity();
            }
        }, 800L);
    }

    private void finishActivity() {
        // The result intent has no extras; the chosen place reaches storage only through the
        // database insert before this.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
        // Runs the "back" transition after finish() has been requested.
        Utils.animateActivity(this, "back");

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cross_iv) {
            // Clearing fires onTextChanged with empty text, which hides the header and the cross
            // icon.
            mSearchBox.getText().clear();
        }
    }

    public void showLoader() {
        // Shows the progress wheel; hideLoader below makes it INVISIBLE, so the layout does not
        // shift between the two states.
        NNAcresProgressWheel progressWheel = (NNAcresProgressWheel) findViewById(R.id.source_destination_progressBar);
        progressWheel.setVisibility(View.VISIBLE);

    }

    public void hideLoader() {
        NNAcresProgressWheel progressWheel = (NNAcresProgressWheel) findViewById(R.id.source_destination_progressBar);
        progressWheel.setVisibility(View.INVISIBLE);
    }
}
