/*
 * Lets the user pick a place as a city and returns it to the caller. Typing in the search box
 * filters CitySuggestionsAdapter once the text has stayed unchanged for DELAY ms. The keyboard's
 * search action instead fetches a Places text search through Volley and replaces the suggestions
 * with its results. Cities picked before are read from RecentCitiesDBHelper into a second list. A
 * click in either list builds the chosen CityModel, saves it as a recent city and finishes with
 * RESULT_OK and the model under placeObject.
 */
package com.galberix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import com.galberix.app.adapter.CitySuggestionsAdapter;
import com.galberix.app.adapter.RecentCitiesAdapter;
import com.galberix.app.application.AppController;
import com.galberix.app.db.RecentCitiesDBHelper;
import com.galberix.app.model.CityModel;
import com.galberix.app.model.PlaceAutoSuggestorModel;
import com.galberix.app.model.PlacesTextSearchAPIModel;
import com.galberix.app.utils.ExtendTextView;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SetCityActivity extends Activity implements AdapterView.OnItemClickListener, TextWatcher, View.OnClickListener {

    private ListView mListView;
    private CitySuggestionsAdapter mCitySuggestionsAdapter;
    private ExtendTextView mSearchBox;
    private double mLatFromBundle, mLonFromBundle;
    private CityModel mSelectedPlace;

    /**
     * Extra key under which callers pass the hint shown in the search box.
     */
    public static final String KEY_SET_CITY_HINT_TEXT = "KEY_SET_CITY_HINT_TEXT";
    private RecentCitiesDBHelper recentCitiesDBHelper;
    private RecentCitiesAdapter recentCitiesAdapter;

    // Auto suggest stuff
    // Timer used to delay filtering while the user types
    private Timer timer = new Timer();
    // Delay in milliseconds
    private final long DELAY = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_destination_layout);

        // The launching intent must carry extras, because b is used without a check. Missing
        // coordinates read as 0.0 and a missing hint as null.
        Bundle b = getIntent().getExtras();
        mLatFromBundle = b.getDouble("LATITUDE");
        mLonFromBundle = b.getDouble("LONGITTUDE");

        String mHintText = b.getString(KEY_SET_CITY_HINT_TEXT);

        mListView = (ListView) findViewById(R.id.destination_searchresults_lv);

        mCitySuggestionsAdapter = new CitySuggestionsAdapter(this, mLatFromBundle, mLonFromBundle);
        mListView.setAdapter(mCitySuggestionsAdapter);
        // Both lists use this activity as their click listener. onItemClick compares each list's
        // tag with the adapters to tell which list was clicked.
        mListView.setTag(mCitySuggestionsAdapter);
        mListView.setOnItemClickListener(this);

        recentCitiesDBHelper = new RecentCitiesDBHelper(this);
        setRecentCities();

        mSearchBox = (ExtendTextView) findViewById(R.id.destination_searchbox_etv);
        mSearchBox.setHint(mHintText);
        mSearchBox.addTextChangedListener(this);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open on entry; onPause and a selection hide it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
        mSearchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Filtering is switched off before the text-search results replace the list;
                    // the next keystroke switches it back on in onTextChanged.
                    mCitySuggestionsAdapter.setFilterable(false);
                    // Perform Google Places TEXT search API
                    performPlacesTextSearchAPI();
                    return true;
                }
                return false;
            }
        });

        // Add an onClick listener to the Cross icon
        findViewById(R.id.cross_iv).setOnClickListener(this);
    }

    private void performPlacesTextSearchAPI() {

        String searchTerm = mSearchBox.getText().toString();
        // The query is URL-encoded, so "New Delhi" becomes New%20Delhi. The request asks for
        // results within a 5000 m radius of the coordinates from the launching intent.
        String apiURL = com.galberix.app.utils.Constants.getGoogleApiBase() + "/maps/api/place/textsearch/json?query="
                + Uri.encode(searchTerm)
                + "&key=YOUR_GOOGLE_PLACES_API_KEY&location="
                + mLatFromBundle + "," + mLonFromBundle + "&radius=5000";

        Log.e("URL", "textsearch URL = " + apiURL);

        GsonRequest<PlacesTextSearchAPIModel> placesTextSearchRequest = new GsonRequest<>(
                Request.Method.GET,
                apiURL,
                PlacesTextSearchAPIModel.class,
                null,
                onSuccessPlacesTextSearchAPI(),
                onFailedPlacesTextSearchAPI()
        );

        // The request runs on the app-wide Volley queue, which reports its outcome to one of the
        // two listeners below.
        AppController.getInstance().addToRequestQueue(placesTextSearchRequest);
    }

    private Response.Listener<PlacesTextSearchAPIModel> onSuccessPlacesTextSearchAPI() {

        return new Response.Listener<PlacesTextSearchAPIModel>() {
            @Override
            public void onResponse(PlacesTextSearchAPIModel response) {

                // Only an OK status replaces the list; any other status, or a null one, leaves the
                // current suggestions as they are.
                if (response.getStatus() != null && response.getStatus().equals("OK")) {
                    List<PlacesTextSearchAPIModel.Result> resultArr = response.getResultArr();
                    List<PlaceAutoSuggestorModel> autoSuggestorModels = new ArrayList<>();
                    PlaceAutoSuggestorModel autoSuggestor;
                    for (PlacesTextSearchAPIModel.Result result : resultArr) {
                        // Each result maps its formatted address to the parent-name field, its
                        // name to the place name, and its place ID across, keeping the API's
                        // result order.
                        autoSuggestor = new PlaceAutoSuggestorModel();
                        // Set childName
                        autoSuggestor.setmPlaceNameParent(result.getFormattedAddress());
                        // Set parent name
                        autoSuggestor.setPlaceName(result.getName());
                        // Set Place ID
                        autoSuggestor.setPlaceId(result.getPlaceId());

                        autoSuggestorModels.add(autoSuggestor);
                    }
                    mCitySuggestionsAdapter.changeResultArr(autoSuggestorModels);
                }
            }
        };
    }

    private Response.ErrorListener onFailedPlacesTextSearchAPI() {

        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();
                // A failed request clears the suggestions.
                mCitySuggestionsAdapter.clearResultArr();
            }
        };
    }

    @Override
    public void afterTextChanged(Editable s) {


    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before,
                              int count) {

        // Any edit switches filtering back on. Non-empty text hides the recent section and shows
        // the results header and the cross icon; empty text hides the header and the icon.
        mCitySuggestionsAdapter.setFilterable(true);
        if (s.toString().length() > 0) {
            ((TextView) findViewById(R.id.suggestorText)).setText("Search results for \"" + s.toString() + "\"");
            findViewById(R.id.recent_destination).setVisibility(View.INVISIBLE);
            findViewById(R.id.set_destination).setVisibility(View.VISIBLE);
            findViewById(R.id.cross_iv).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.set_destination).setVisibility(View.INVISIBLE);
            findViewById(R.id.cross_iv).setVisibility(View.GONE);
        }

        // Filters the suggestions for the typed text
        final Runnable getSuggestedKeywords = new Runnable() {
            @Override
            public void run() {
                mCitySuggestionsAdapter.getFilter().filter(s.toString());
            }
        };

        // user is typing: reset already started timer (if existing)
        TimerTask autoComplete = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the timer's own thread, so the filter call is moved to the
                // UI thread.
                runOnUiThread(getSuggestedKeywords);
            }
        };

        // A cancelled java.util.Timer cannot schedule again. Each keystroke therefore cancels the
        // old timer, dropping its pending task, and makes a new one. Typing a, b and c 100 ms
        // apart filters only "abc", 500 ms after the c.
        timer.cancel();
        timer = new Timer();
        timer.schedule(autoComplete, DELAY);
    }

    private void setRecentCities() {
        List<CityModel> recentPlacesList = recentCitiesDBHelper.fetchCompleteData();
        // The recent list is set up only when the database returns at least one city.
        if (recentPlacesList != null && recentPlacesList.size() > 0) {
            setRecentPlacesAdapter(recentPlacesList);
        }
    }

    private void setRecentPlacesAdapter(List<CityModel> recentPlacesList) {

        recentCitiesAdapter = new RecentCitiesAdapter(this, recentPlacesList);
        ListView mRecentPlacesList = (ListView) findViewById(R.id.recent_places_list);
        ((RelativeLayout) findViewById(R.id.recent_destination)).setVisibility(View.VISIBLE);
        mRecentPlacesList.setAdapter(recentCitiesAdapter);
        mRecentPlacesList.setTag(recentCitiesAdapter);
        mRecentPlacesList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position,
                            long id) {

        // A suggestion is turned into a new CityModel that carries its place ID, while a recent
        // city is reused as stored.
        if (adapter.getTag() != null && adapter.getTag().equals(mCitySuggestionsAdapter)) {
            PlaceAutoSuggestorModel autoSuggestorModel = mCitySuggestionsAdapter.getClickedObject(position);

            // Get the Place ID
            String placeId = autoSuggestorModel.getPlaceId();

            // Create the Destination Place object
            mSelectedPlace = new CityModel();
            mSelectedPlace.setPlaceNameUpper(autoSuggestorModel.getPlaceName());
            mSelectedPlace.setPlaceNameLower(autoSuggestorModel.getmPlaceNameParent());
            mSelectedPlace.setPlaceID(placeId);
        } else if (adapter.getTag() != null && adapter.getTag().equals(recentCitiesAdapter)) {
            mSelectedPlace = recentCitiesAdapter.getClickedObject(position);
        }

        // The pick is saved to the recent-cities table before returning, so it appears in the
        // recent list next time.
        new RecentCitiesDBHelper(this).insertData(mSelectedPlace);
        ExtendTextView searchBox = (ExtendTextView) findViewById(R.id.destination_searchbox_etv);
        // Removing the watcher first keeps setText from starting another filter timer while the
        // screen closes.
        searchBox.removeTextChangedListener(this);
        searchBox.setText(mSelectedPlace.getPlaceNameUpper());
        finishActivity();
        Utils.hideKeyboard(this);
    }

    private void finishActivity() {
        Intent data = new Intent();
        // The caller reads the chosen CityModel under placeObject.
        data.putExtra("placeObject", mSelectedPlace);
        setResult(RESULT_OK, data);
        finish();
        Utils.animateActivity(this, "back");
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.cross_iv:
                // Clearing the text calls onTextChanged with empty text, which hides the cross and
                // restarts the timer.
                mSearchBox.getText().clear();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending filter task so it does not run after the activity is gone.
        timer.cancel();
        super.onDestroy();
    }
}
