/*
 * Lets the user pick a destination by typing into a search box, which feeds debounced autocomplete
 * filtering or, on the keyboard's search action, a Google Places text search, or by tapping a
 * recent or favourite place. Every path ends by storing a PlaceModel in mSelectedPlace and calling
 * onPlaceSelected, which records it as recent. It then either returns it to the caller as an
 * activity result or, when the incoming extras hold key "Y", moves on to a booking screen,
 * sometimes after a taxi-list request. The intent extras in bundle carry the origin coordinates in
 * and are extended with the destination before being passed on.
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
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
import com.galberix.app.model.TaxiListResponse;
import com.galberix.app.ui.NNAcresProgressWheel;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.ExtendTextView;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SetDestinationActivity extends Activity implements AdapterView.OnItemClickListener, TextWatcher, View.OnClickListener {
    private ExtendTextView mSearchBox;
    private ListView mListView;
    private CitySuggestion mAutocompleteAdapter;
    private RecentPlacesAdapter mRecentPlacesAdapter;
    private FavouritePlacesAdapter mFavouritePlacesAdapter;

    /**
     * Replaced on every keystroke, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    /**
     * Debounce window: filtering only runs once typing has paused this long.
     */
    private final long DELAY = 500; // in ms
    private FavouritePlacesDBHelper mFavouritePlacesDbHelper;
    /**
     * Shared between onItemClick, the coordinate callback, onPlaceSelected and the taxi-list
     * callbacks; it must be set before any of the later ones run.
     */
    private PlaceModel mSelectedPlace;
    private boolean isFavouritePlaceSelected = false;
    private double mLatFromBundle;
    private double mLonFromBundle;
    /**
     * Kept as a field so the same extras can be read later and extended with destination values
     * before being forwarded.
     */
    Bundle bundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_destination_layout);
        bundle = getIntent().getExtras();
        // The origin coordinates bias both autocomplete and text search toward the user's
        // location.
        mLatFromBundle = bundle.getDouble ("LATITUDE");
        mLonFromBundle = bundle.getDouble ("LONGITTUDE");

        mListView = (ListView) findViewById(R.id.destination_searchresults_lv);
        mAutocompleteAdapter = new CitySuggestion(this,mLatFromBundle,mLonFromBundle);
        mListView.setAdapter(mAutocompleteAdapter);
        // Each list's tag is its adapter, which lets onItemClick tell the three lists apart with
        // one shared listener.
        mListView.setTag(mAutocompleteAdapter);
        mListView.setOnItemClickListener(this);

        mFavouritePlacesDbHelper = new FavouritePlacesDBHelper(this);
        setRecentPlaces();
        setFavouritePlaces();

        mSearchBox = (ExtendTextView) findViewById(R.id.destination_searchbox_etv);
        mSearchBox.setHint("Enter your destination");
        mSearchBox.addTextChangedListener(this);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open so the user can type at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        mSearchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Turns off adapter filtering so the text-search results below are not
                    // replaced by filtered suggestions; onTextChanged turns it back on.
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
        String apiKey = "YOUR_GOOGLE_PLACES_API_KEY";
        // The query is URI-encoded and the search is limited to a 5000 m radius around the origin.
        String url = Constants.getGoogleApiBase() + "/maps/api/place/textsearch/json?query=" + Uri.encode(mSearchBox.getText().toString()) +
                "&key=" + apiKey + "&location=" + mLatFromBundle + "," + mLonFromBundle
                + "&radius=5000";
        // The key is replaced with asterisks so it never reaches the log.
        Log.e("URL", "textsearch URL = " + url.replace(apiKey, "***"));

        GsonRequest gsonObjReq = new GsonRequest<PlacesTextSearchAPIModel>(Request.Method.GET,
                url, PlacesTextSearchAPIModel.class, null, onSuccessPlacesTextSearchAPI(), onFailedPlacesTextSearchAPI());

        AppController.getInstance().addToRequestQueue(gsonObjReq);
    }

    private Response.Listener<PlacesTextSearchAPIModel> onSuccessPlacesTextSearchAPI() {
        return new Response.Listener<PlacesTextSearchAPIModel>() {
            @Override
            public void onResponse(PlacesTextSearchAPIModel response) {
                // Only an "OK" status replaces the list; any other status leaves the previous
                // suggestions on screen.
                if (response.getStatus() != null && response.getStatus().equals("OK")) {
                    List<PlaceAutoSuggestorModel> allPlaces = new ArrayList<>();
                    // Each result is mapped to the same model the autocomplete adapter uses: name
                    // as the main line, formatted address as the parent line, plus the place id
                    // used later for lookup.
                    for (PlacesTextSearchAPIModel.Result result : response.getResultArr()) {
                        PlaceAutoSuggestorModel autoSuggestorModel = new PlaceAutoSuggestorModel();
                        autoSuggestorModel.setmPlaceNameParent(result.getFormattedAddress());
                        autoSuggestorModel.setPlaceName(result.getName());
                        autoSuggestorModel.setPlaceId(result.getPlaceId());

                        allPlaces.add(autoSuggestorModel);
                    }
                    mAutocompleteAdapter.changeResultArr(allPlaces);
                }
            }
        };
    }

    private Response.ErrorListener onFailedPlacesTextSearchAPI() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A failed search empties the suggestion list rather than leaving stale results.
                mAutocompleteAdapter.clearResultArr();
            }
        };
    }

    private void setRecentPlaces() {
        List<PlaceModel> recentPlaceModels = new RecentPlacesDb(this).fetchCompleteData();
        // The recent section stays hidden when there is no data; mRecentPlacesAdapter then stays
        // null, which onTextChanged and onItemClick allow for.
        if (recentPlaceModels != null && recentPlaceModels.size() > 0)
            setRecentPlacesAdapter(recentPlaceModels);
    }

    private void setRecentPlacesAdapter(List<PlaceModel> recentPlaceModels) {
        mRecentPlacesAdapter = new RecentPlacesAdapter(this, recentPlaceModels);
        ListView rvRecentPlaces = (ListView) findViewById(R.id.recent_places_list);
        findViewById(R.id.recent_destination).setVisibility(View.VISIBLE);
        rvRecentPlaces.setAdapter(mRecentPlacesAdapter);
        rvRecentPlaces.setTag(mRecentPlacesAdapter);
        rvRecentPlaces.setOnItemClickListener(this);
    }

    private void setFavouritePlaces() {
        List<PlaceModel> favouritePlaceModels = mFavouritePlacesDbHelper.fetchCompleteData();
        if (favouritePlaceModels != null && favouritePlaceModels.size() > 0)
            setFavouritePlacesAdapter(favouritePlaceModels);
    }

    private void setFavouritePlacesAdapter(final List<PlaceModel> favouritePlaceModels) {
        mFavouritePlacesAdapter = new FavouritePlacesAdapter(this);
        // At most five favourites are shown at first. With eight, the first five appear and the
        // footer is shown; tapping it hides the footer and shows all eight.
        if (favouritePlaceModels.size() <= 5) {
            mFavouritePlacesAdapter.setData(favouritePlaceModels);
        } else {
            // subList is a view of the full list, so the full list is still at hand when the
            // footer expands.
            mFavouritePlacesAdapter.setData(favouritePlaceModels.subList(0, 5));
            findViewById(R.id.favourite_places_footer).setVisibility(View.VISIBLE);
            findViewById(R.id.favourite_places_footer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.favourite_places_footer).setVisibility(View.GONE);
                    mFavouritePlacesAdapter.setData(favouritePlaceModels);
                    mFavouritePlacesAdapter.notifyDataSetChanged();
                }
            });
        }
        findViewById(R.id.favourite_places_parent).setVisibility(View.VISIBLE);
        ListView rvFavouritePlaces = (ListView) findViewById(R.id.lv_favourite_places);
        rvFavouritePlaces.setAdapter(mFavouritePlacesAdapter);
        rvFavouritePlaces.setTag(mFavouritePlacesAdapter);
        rvFavouritePlaces.setOnItemClickListener(this);
    }

    public SetDestinationActivity() {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // Filtering comes back on with the next keystroke after a keyboard search turned it off.
        mAutocompleteAdapter.setFilterable(true);
        // Non-empty text swaps the recent section for the results header and shows the clear
        // button. Empty text brings back the recent section, but only if it has items, and hides
        // the results and clear button.
        if (s.toString().length() > 0) {
            ((TextView) findViewById(R.id.suggestorText)).setText("Search results for \"" + s.toString() + "\"");
            // INVISIBLE rather than GONE keeps the layout space of the recent section.
            findViewById(R.id.recent_destination).setVisibility(View.INVISIBLE);
            findViewById(R.id.set_destination).setVisibility(View.VISIBLE);
            findViewById(R.id.cross_iv).setVisibility(View.VISIBLE);
        } else {
            if (mRecentPlacesAdapter != null && mRecentPlacesAdapter.getCount() > 0) {
                findViewById(R.id.recent_destination).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.set_destination).setVisibility(View.INVISIBLE);
            findViewById(R.id.cross_iv).setVisibility(View.GONE);
        }

        // Filtering touches the adapter, so the timer thread hands it to the UI thread.
        final Runnable getSuggestedKeywords = new Runnable() {
            public void run() {
                mAutocompleteAdapter.getFilter().filter(s.toString());
            }
        };

        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(getSuggestedKeywords);
            }
        };

        // Debounce: each keystroke cancels the pending filter. Typing "a" at 0 ms and "ab" at 200
        // ms cancels the first task, so one filter runs at 700 ms.
        timer.cancel();
        timer = new Timer();
        timer.schedule(task, DELAY);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked list is found by comparing its tag with each adapter; for a list whose
        // adapter was never created the comparison with null fails, so that branch is skipped.
        if (parent.getTag() != null && parent.getTag().equals(mAutocompleteAdapter)) {
            PlaceAutoSuggestorModel mPlaceAutoSuggestorModel = mAutocompleteAdapter.getClickedObject(position);
            final String placeId = mPlaceAutoSuggestorModel.getPlaceId();

            // A suggestion already saved as a favourite is used as stored, with its own
            // coordinates, so no coordinate lookup is needed.
            mSelectedPlace = mFavouritePlacesDbHelper.getPlaceObject(placeId);
            if (mSelectedPlace != null) {
                isFavouritePlaceSelected = true;
                onPlaceSelected();
            } else {
                // Otherwise the place has a name and id but no coordinates yet; they arrive
                // through onLatLongAutosuggestorResponse before onPlaceSelected runs.
                mSelectedPlace = new PlaceModel();
                mSelectedPlace.setPlaceNameUpper(mPlaceAutoSuggestorModel.getPlaceName());
                mSelectedPlace.setPlaceNameLower(mPlaceAutoSuggestorModel.getmPlaceNameParent());
                mSelectedPlace.setPlaceID(placeId);
                LatlongAutosuggestor mPlaceAutoSuggestor = new LatlongAutosuggestor(this, placeId);
                mPlaceAutoSuggestor.execute();
            }
        } else if (parent.getTag() != null && parent.getTag().equals(mFavouritePlacesAdapter)) {
            // Favourites are taken as stored and marked as favourite for the result.
            mSelectedPlace = mFavouritePlacesAdapter.getClickedObject(position);
            isFavouritePlaceSelected = true;
            new RecentPlacesDb(this).insertData(mSelectedPlace);
            onPlaceSelected();
        } else if (parent.getTag() != null && parent.getTag().equals(mRecentPlacesAdapter)) {
            mSelectedPlace = mRecentPlacesAdapter.getClickedObject(position);
            // A recent place that is also a favourite is replaced by the favourite record so the
            // result carries the favourite data and flag.
            PlaceModel mPlace = mFavouritePlacesDbHelper.getPlaceObject(mSelectedPlace.getPlaceID());
            if (mPlace != null) {
                mSelectedPlace = mPlace;
                isFavouritePlaceSelected = true;
            } else {
                new RecentPlacesDb(this).insertData(mSelectedPlace);
            }
            onPlaceSelected();
        }
        com.galberix.app.utils.Utils.hideKeyboard(SetDestinationActivity.this);
    }

    /**
     * Completes an autocomplete selection. It relies on mSelectedPlace having been created in
     * onItemClick, then fills its coordinates and continues the normal selection path.
     */
    public void onLatLongAutosuggestorResponse(double lat, double lng) {
        mSelectedPlace.setLatitude(lat);
        mSelectedPlace.setLongitude(lng);
        onPlaceSelected();
    }

    private void onPlaceSelected() {
        new RecentPlacesDb(this).insertData(mSelectedPlace);
        ExtendTextView tvDestination = (ExtendTextView) findViewById(R.id.destination_searchbox_etv);
        // The listener is removed first so that putting the chosen name in the box does not
        // restart filtering or show the results header again.
        tvDestination.removeTextChangedListener(this);
        tvDestination.setText(mSelectedPlace.getPlaceNameUpper());


        // Key "Y" in the incoming extras selects the booking flow; without it the place is simply
        // returned to the caller.
        if(bundle.containsKey("Y"))
        {
            // When the cab-service string contains this marker, the booking screen opens at once
            // with the destination added to the forwarded extras; any other service needs the
            // taxi-list request first.
            if (bundle.getString("CAB_SERVICE_SENT").contains("Uber")){
                Intent i = new Intent(this, UberBookViewActivity.class);
                bundle.putDouble("DEST_LATITUDE", mSelectedPlace.getLatitude());
                bundle.putDouble("DEST_LONGITTUDE", mSelectedPlace.getLongitude());
                bundle.putString("DESTINATION_ADDRESS", mSelectedPlace.getPlaceNameUpper());
                i.putExtras(bundle);
                startActivity(i);
                finish();

            }else {
                callTaxiListViewAPI();
            }

        }
        else {
            finishActivity();
        }

    }

    /**
     * The loader stays visible until one of the two callbacks hides it. The URL combines the
     * origin from the extras, the chosen destination, source city, cab type, device id and app
     * version code.
     */
    private void callTaxiListViewAPI() {
        showLoader();
        String strURL = Constants.getOlaCabsDataURLwithDestination(getApplicationContext(), com.galberix.app.utils.Utils.getDeviceId(this),
                bundle.getDouble("LATITUDE"), bundle.getDouble("LONGITTUDE"),mSelectedPlace.getLatitude(),mSelectedPlace
                        .getLongitude(),bundle.getString("SOURCE_CITY"), bundle.getString("cab_type"),com.galberix.app.utils.Utils.getAppVersionCode(this));

        GsonRequest gsonObjReq = new GsonRequest<TaxiListResponse>(com.android.volley.Request.Method.GET, strURL, TaxiListResponse.class, null, TaxiReqSuccessListener(), TaxiReqErrorListener());
        // Volley timeout is 30000 ms with 2 retries and a backoff multiplier of 2, so attempts
        // wait 30 s, then 90 s, then 270 s before failing.
        gsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2));
        AppController.getInstance().addToRequestQueue(gsonObjReq);
    }

    private Response.Listener<TaxiListResponse> TaxiReqSuccessListener() {
        return new Response.Listener<TaxiListResponse>() {
            @Override
            public void onResponse(TaxiListResponse response) {
                hideLoader();
                // Only status 1 moves on; any other status, or a null response, closes the screen
                // without setting a result.
                if (response != null && response.getStatus() == 1) {
                    // When the first entry's display name is "share", ignoring case, its seats and
                    // promotional text go into the extras for the next screen; an empty data list
                    // skips this check.
                    if(!response.getData().isEmpty() && response.getData().get(0).getUserDisplayName().equalsIgnoreCase("share")){
                        bundle.putSerializable("OLA_SHARE_SEATS",response.getData().get(0).getSeats());
                        bundle.putString("OLA_SHARE_PROMOTIONAL_TEXT",response.getData().get(0).getOlaSharePromotionalText());
                    }

                    Intent i;
                    // A stored access token sends the user to booking confirmation; without one
                    // the web-view screen opens instead.
                    if (AndroidUtils.getSharedPreference(
                            SetDestinationActivity.this, "ACCESS_TOKEN_VALUE") != null) {
                        i = new Intent(SetDestinationActivity.this,
                                BookingConfirmActivity.class);
                    } else {
                        i = new Intent(SetDestinationActivity.this,
                                OyeWebViewActivity.class);
                    }
                    // The destination is added to the same extras that already carry the origin,
                    // so the next screen receives both.
                    bundle.putDouble("DEST_LATITUDE",mSelectedPlace.getLatitude());
                    bundle.putDouble("DEST_LONGITTUDE",mSelectedPlace.getLongitude());
                    bundle.putString("DESTINATION_ADDRESS",mSelectedPlace.getPlaceNameUpper());
                    i.putExtras(bundle);
                    startActivity(i);
                    finish();

                }
                else
                {
                    finish();
                }
            }
        };
    }

    private Response.ErrorListener TaxiReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoader();
                error.printStackTrace();
                // The error is shown as a short toast before the screen closes, so the user learns
                // why the flow stopped.
                Utils.showToast(SetDestinationActivity.this, AndroidUtils.errorExceptionHandling(error),Toast.LENGTH_SHORT);
                finish();
            }
        };
    }

    /**
     * Returns the place and the favourite flag to the caller under the keys "placeObject" and
     * "placeFavourite" with RESULT_OK.
     */
    private void finishActivity() {
        Intent intent = new Intent();
        intent.putExtra("placeObject", mSelectedPlace);
        intent.putExtra("placeFavourite", isFavouritePlaceSelected);
        setResult(Activity.RESULT_OK, intent);
        finish();
        Utils.animateActivity(this, "back");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cross_iv:
                // Clearing the text fires onTextChanged with empty text, which restores the recent
                // section and hides this button.
                mSearchBox.getText().clear();
                break;
        }
    }

    public void showLoader() {
        NNAcresProgressWheel progressBar = (NNAcresProgressWheel) this.findViewById(R.id.source_destination_progressBar);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        NNAcresProgressWheel  progressBar = (NNAcresProgressWheel) this.findViewById(R.id.source_destination_progressBar);
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard that onCreate forced open so it does not stay up after the screen
        // loses focus.
        Utils.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending debounced filter so it cannot run after the activity is destroyed.
        timer.cancel();
        super.onDestroy();
    }
}
