/*
 * Lets the user pick a place, either by panning a map or by searching, and returns the chosen
 * PlaceModel to the caller through setResult. The screen switches between a map mode and a
 * suggestion mode by changing the visibility of two view lists, and isMapVisible records which
 * mode is current. In map mode each camera move is debounced and reverse-geocoded, so the search
 * box shows the address under the centre marker; the select button or the back key geocodes once
 * more and finishes with that place. In suggestion mode, typing feeds a debounced autocomplete
 * filter and the keyboard search action runs a Places text search over Volley. Tapping a
 * suggestion, recent or favourite row resolves to a place and finishes. A detector handles
 * location lookup for the floating button, and the activity forwards its lifecycle callbacks to
 * that detector.
 */
package com.galberix.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.galberix.app.Factory.LocationDetectorFactory;
import com.galberix.app.R;
import com.galberix.app.adapter.CitySuggestion;
import com.galberix.app.adapter.FavouritePlacesAdapter;
import com.galberix.app.adapter.RecentPlacesAdapter;
import com.galberix.app.application.AppController;
import com.galberix.app.asynctask.GeocoderPlaceModelAsyncTask;
import com.galberix.app.asynctask.LatlongAutosuggestor;
import com.galberix.app.db.FavouritePlacesDBHelper;
import com.galberix.app.db.RecentPlacesDb;
import com.galberix.app.interfaces.LocationDetectorInterface;
import com.galberix.app.model.PlaceAutoSuggestorModel;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.PlacesTextSearchAPIModel;
import com.galberix.app.ui.NNAcresProgressWheel;
import com.galberix.app.utils.ExtendTextView;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.LocationDetectorNew;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the callbacks for map readiness, camera moves, clicks, location detection, geocoding
 * results, list taps and text edits, so this one instance is passed as the listener to each of
 * them.
 */
public class SetSourceActivityMaps extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraChangeListener,
        View.OnClickListener, LocationDetectorNew.LocationDetectorNewCallback, GeocoderPlaceModelAsyncTask.GeocoderPlaceModelCallback,
        AdapterView.OnItemClickListener, TextWatcher {

    private SupportMapFragment mapFragment;
    private TextView selectPlaceButton;
    private GoogleMap googleMap;
    private static final String GETTING_YOUR_LOCATION = "Getting your location ...";
    private ExtendTextView searchBoxET;
    private CitySuggestion autocompleteAdapter;
    private FavouritePlacesAdapter favouritePlacesAdapter;
    private RecentPlacesAdapter recentPlacesAdapter;
    /**
     * Starts in map mode; onClickSearch and onClickSwitch flip it, and geocoder results only
     * update the search box while it is true.
     */
    private boolean isMapVisible = true;
    private LocationDetectorInterface locationDetector;
    /**
     * The current target coordinates start as the intent extras and every camera move overwrites
     * them. They are used for geocoding, for the text-search location bias and by the autocomplete
     * adapter.
     */
    private double latitude, longitude;
    private Bundle bundle;
    /**
     * Each list holds views that are shown in one mode and hidden in the other; the map fragment's
     * view, the centre marker, the select button and the location button belong to map mode.
     */
    private List<View> mapSpecificViews, suggestorSpecificViews;
    public static final String KEY_HOME_SCREEN_SOURCE = "KEY_HOME_SCREEN_SOURCE";
    /**
     * Created at once so onTextChanged and onDestroy can cancel it without a null check; a
     * cancelled Timer cannot schedule again, so each edit replaces it with a new one.
     */
    private Timer autosuggestorTimer = new Timer();
    /**
     * Debounce windows in milliseconds: typing waits 500 before filtering, and camera movement
     * waits 800 before geocoding.
     */
    private final long AUTOSUGGESTOR_TIMER_DELAY = 500, MAP_TIMER_DELAY = 800;
    /**
     * Stays null until startMapTimer first runs, so every cancel of it is null-checked.
     */
    private Timer mapTimer;
    /**
     * Holds the place picked from any of the three lists while its coordinates may still be
     * fetched asynchronously; onLatLongAutosuggestorResponse fills in the rest.
     */
    private PlaceModel autosuggestorSelectedPlace;
    private boolean isFavouritePlaceSelected = false;
    private FavouritePlacesDBHelper mFavouritePlacesDbHelper;
    /**
     * Tells onGeocoderProcessingComplete which request a result belongs to. It is true after the
     * select button or the back key, which finish with the place, and false after a debounced
     * camera move, which only updates the search box.
     */
    private boolean geocoderCallResponseOnClickSelectPlace = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_source_maps);

        // Bundle.getDouble returns 0.0 for an absent key, so missing extras centre the map at 0,0;
        // the keys must match the caller's spelling exactly, including "LONGITTUDE".
        bundle = getIntent().getExtras();
        latitude = bundle.getDouble("LATITUDE");
        longitude = bundle.getDouble("LONGITTUDE");
        Log.e("MAPS", "location in onCreate() -> latitude = " + latitude + " ; longitude = " + longitude);

        // Created before the views so the lifecycle forwarding from onStart onward always has a
        // detector.
        locationDetector = LocationDetectorFactory.getLocationDetector(this, this);

        initLayoutsAndViews();
    }

    private void initLayoutsAndViews() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady arrives later; until then googleMap is null.
        mapFragment.getMapAsync(this);

        suggestorSpecificViews = new ArrayList<>();
        suggestorSpecificViews.add(findViewById(R.id.suggestor_layout_lower_part));
        suggestorSpecificViews.add(findViewById(R.id.powered_by_google));
        // The screen opens in map mode, so the suggestion views are hidden first.
        hideViewsInList(suggestorSpecificViews);

        selectPlaceButton = (TextView) findViewById(R.id.button_select_source);

        mapSpecificViews = new ArrayList<>();
        mapSpecificViews.add(mapFragment.getView());
        mapSpecificViews.add(findViewById(R.id.marker));
        mapSpecificViews.add(selectPlaceButton);
        mapSpecificViews.add(findViewById(R.id.fab));

        findViewById(R.id.button_select_source).setOnClickListener(this);

        searchBoxET = (ExtendTextView) findViewById(R.id.destination_searchbox_etv);
        // Prefills the box with a label passed by the caller; like any edit, this runs
        // onTextChanged.
        if (bundle != null && bundle.containsKey(KEY_HOME_SCREEN_SOURCE)) {
            searchBoxET.setText(bundle.getString(KEY_HOME_SCREEN_SOURCE));
        }
        // Giving the box focus switches to suggestion mode; onClickSearch does nothing when that
        // mode is already showing.
        searchBoxET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onClickSearch();
                }
            }
        });

        findViewById(R.id.switch_icon).setOnClickListener(this);

        ListView autosuggestorResultLV = (ListView) findViewById(R.id.destination_searchresults_lv);
        autocompleteAdapter = new CitySuggestion(this, latitude, longitude);
        autosuggestorResultLV.setAdapter(autocompleteAdapter);
        autosuggestorResultLV.setOnItemClickListener(this);
        // Each list stores its adapter as its tag, and onItemClick compares the tag with the three
        // adapters to tell which list was tapped.
        autosuggestorResultLV.setTag(autocompleteAdapter);

        // Must exist before setFavouritePlaces reads from it; onItemClick also uses it later to
        // look up favourites by place id.
        mFavouritePlacesDbHelper = new FavouritePlacesDBHelper(this);
        setRecentPlaces();
        setFavouritePlaces();

        searchBoxET.setHint("Choose your location.");
        searchBoxET.addTextChangedListener(this);
        searchBoxET.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBoxET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // Turns off the adapter's filterable flag before the text search fills it with
                    // results; onTextChanged turns the flag back on at the next edit.
                    autocompleteAdapter.setFilterable(false);

                    performPlacesTextSearchAPI();

                    return true;
                }
                // Other editor actions are not consumed and keep their default handling.
                return false;
            }
        });


        // The clear icon is visible at start; onTextChanged hides it whenever the text becomes
        // empty.
        findViewById(R.id.cross_iv).setVisibility(View.VISIBLE);
        findViewById(R.id.cross_iv).setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Jumps without animation, at zoom 15, to the coordinates passed in the intent.
        gotoLocation(latitude, longitude);

        this.googleMap.setOnCameraChangeListener(this);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Every camera movement, including the animated one from the location button, updates the
        // shared coordinates first, so the debounced geocode uses the final target.
        LatLng latLngForTarget = cameraPosition.target;
        latitude = latLngForTarget.latitude;
        longitude = latLngForTarget.longitude;
        Log.e("MAPS", "location in onCameraChange() -> latitude = " + latitude + " ; longitude = " + longitude);

        // Placeholder shown while geocoding is pending; onClickSearch clears it if the user
        // switches to search. Setting it also runs onTextChanged.
        searchBoxET.setText(GETTING_YOUR_LOCATION);

        // Hides the select button while the map moves; it slides back once the geocoder answers in
        // map mode.
        if (selectPlaceButton.getVisibility() == View.VISIBLE) {
            slideDownButtonView();
        }
        startMapTimer();
    }

    private void slideDownButtonView() {
        // Moves the button down by its height plus its bottom margin so it leaves the screen
        // entirely; fillAfter keeps it at the end position, and INVISIBLE keeps its layout space.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, selectPlaceButton.getHeight() + Utils.getBottomMargin(selectPlaceButton));
        animation.setDuration(500);
        animation.setFillAfter(true);
        selectPlaceButton.startAnimation(animation);
        selectPlaceButton.setVisibility(View.INVISIBLE);
    }

    private void slideUpButtonView() {
        Log.e("ANIMATION", "selectPlaceButton.top = " + selectPlaceButton.getTop());
        // Reverses slideDownButtonView, animating from the off-screen offset back to the view's
        // current translationY.
        TranslateAnimation animation = new TranslateAnimation(0, 0, selectPlaceButton.getHeight() + Utils.getBottomMargin(selectPlaceButton), selectPlaceButton.getTranslationY());
        animation.setDuration(500);
        animation.setFillAfter(true);
        selectPlaceButton.startAnimation(animation);
        selectPlaceButton.setVisibility(View.VISIBLE);
    }

    /**
     * Debounce: cancelling the previous timer drops its pending geocode, so a burst of camera
     * moves yields one request. For example, moves at 0, 300 and 600 ms leave only the last task,
     * which fires at 1400 ms.
     */
    private void startMapTimer() {
        if (mapTimer != null) {
            mapTimer.cancel();
        }
        mapTimer = new Timer();
        mapTimer.schedule(getMapTimerTask(), MAP_TIMER_DELAY);
    }

    private TimerTask getMapTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's background thread; it marks the request as a camera
                // update before starting the reverse geocode.
                geocoderCallResponseOnClickSelectPlace = false;
                // The double[][] wraps a single latitude/longitude pair.
                new GeocoderPlaceModelAsyncTask(SetSourceActivityMaps.this, SetSourceActivityMaps.this).execute(new double[][]{{latitude, longitude}});
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; an id with no case is ignored.
        switch (v.getId()) {
            case R.id.button_select_source:
                onClickSelectPlace();
                break;

            case R.id.destination_searchbox_etv:
                onClickSearch();
                break;

            case R.id.switch_icon:
                onClickSwitch();
                break;

            case R.id.cross_iv:
                onClickCross();
                break;

            case R.id.fab:
                onClickFAB();
                break;
        }
    }

    /**
     * In map mode this opens the suggestions. Otherwise it restores the map views, shows the
     * search icon, hides the keyboard and clears focus, so a later tap on the box fires the focus
     * listener again.
     */
    private void onClickSwitch() {
        if (isMapVisible) {
            onClickSearch();
        } else {
            hideViewsInList(suggestorSpecificViews);
            showViewsInList(mapSpecificViews);
            ((ImageView) findViewById(R.id.switch_icon)).setImageDrawable(getResources().getDrawable(R.drawable.search_icon));

            Utils.hideKeyboard(this);
            searchBoxET.clearFocus();

            isMapVisible = true;
        }
    }

    private void onClickSelectPlace() {
        // Geocodes the current centre once more and asks onGeocoderProcessingComplete to finish
        // with the result rather than just display it.
        geocoderCallResponseOnClickSelectPlace = true;
        new GeocoderPlaceModelAsyncTask(this, this).execute(new double[][]{{latitude, longitude}});
    }

    private void onClickSearch() {
        if (isMapVisible) {
            // Drops a pending camera geocode, whose result is only used in map mode.
            if (mapTimer != null) {
                mapTimer.cancel();
            }
            hideViewsInList(mapSpecificViews);
            showViewsInList(suggestorSpecificViews);

            // Clears only the placeholder, so an address already shown stays in the box for
            // editing.
            if (searchBoxET.getText().toString().equals(GETTING_YOUR_LOCATION)) {
                searchBoxET.setText("");
            }

            ((ImageView) findViewById(R.id.switch_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_map_black));

            isMapVisible = false;
        }
    }

    /**
     * Switches to suggestion mode if needed and empties the box. Through onTextChanged, the empty
     * box brings back the recent and favourite panel. The keyboard is then forced open.
     */
    private void onClickCross() {
        if (isMapVisible) {
            onClickSearch();
        }
        searchBoxET.getText().clear();
        searchBoxET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void onClickFAB() {
        getCurrentLocationAndUpdateResults();
    }

    private void hideViewsInList(List<View> toBeHiddenViews) {
        // TextViews become INVISIBLE and keep their space, while other views become GONE; the
        // select button is a TextView, so hiding it leaves the surrounding layout unchanged.
        for (View criteriaSpecificView : toBeHiddenViews) {
            if (criteriaSpecificView instanceof TextView) {
                Log.e("TV", "text  of tv = " + ((TextView) criteriaSpecificView).getText());
                criteriaSpecificView.setVisibility(View.INVISIBLE);
            } else {
                criteriaSpecificView.setVisibility(View.GONE);
            }
        }
    }

    private void showViewsInList(List<View> toBeShownViews) {
        for (View criteriaSpecificView : toBeShownViews) {
            criteriaSpecificView.setVisibility(View.VISIBLE);
        }
    }

    private void finishActivityWithResult(PlaceModel placeModel) {
        Intent intent = new Intent();

        // The place goes in as an extra, which compiles only because PlaceModel is Parcelable or
        // Serializable; the flag tells the caller whether the place came from favourites.
        intent.putExtra("placeObject", placeModel);
        intent.putExtra("placeFavourite", isFavouritePlaceSelected);

        setResult(Activity.RESULT_OK, intent);
        finish();
        // The back transition is applied after finish so it replaces the default exit animation.
        Utils.animateActivity(SetSourceActivityMaps.this, "back");
    }

    @Override
    public void onGeocoderProcessingComplete(PlaceModel placeModel) {
        // Four cases. A place found after a select finishes with it. A place found after a camera
        // move shows its upper name and slides the button up, in map mode only. No place after a
        // select shows a toast and stays. No place after a camera move shows fallback text in map
        // mode.
        if (placeModel != null) {
            if (geocoderCallResponseOnClickSelectPlace) {
                finishActivityWithResult(placeModel);
            } else {
                if (isMapVisible) {
                    //  set searchbox text
                    searchBoxET.setText(placeModel.getPlaceNameUpper());
                    slideUpButtonView();
                }
            }
        } else {
            if (geocoderCallResponseOnClickSelectPlace) {
                Utils.showToast(this, "Can't detect your address at this moment. Kindly set address by typing into the search bar on the top.", Toast.LENGTH_LONG);
            } else if (isMapVisible) {
                //  set searchbox text
                searchBoxET.setText("Location not available");
                slideUpButtonView();
            }
        }
    }

    /**
     * Builds a Places text search URL biased to a 5000 m radius around the current centre and
     * queues it on the app's shared Volley queue.
     */
    private void performPlacesTextSearchAPI() {
        String query;
        try {
            // Encoding keeps spaces and symbols from breaking the URL; "a b&c" becomes "a+b%26c".
            query = URLEncoder.encode(searchBoxET.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The fallback only turns spaces into plus signs.
            query = searchBoxET.getText().toString().replaceAll(" ", "+");
        }
        String url = com.galberix.app.utils.Constants.getGoogleApiBase() + "/maps/api/place/textsearch/json?query="
                + query
                + "&key=YOUR_PLACES_API_KEY"
                + "&location=" + latitude + "," + longitude + "&radius=5000";

        //  the URL carries the API key, so only the query is logged
        Log.e("URL", "textsearch query = " + query);

        GsonRequest<PlacesTextSearchAPIModel> parser = new GsonRequest<PlacesTextSearchAPIModel>(Request.Method.GET, url, PlacesTextSearchAPIModel.class,
                null, onSuccessPlacesTextSearchAPI(), onFailedPlacesTextSearchAPI());

        AppController.getInstance().addToRequestQueue(parser);
    }

    private Response.Listener<PlacesTextSearchAPIModel> onSuccessPlacesTextSearchAPI() {
        return new Response.Listener<PlacesTextSearchAPIModel>() {
            @Override
            public void onResponse(PlacesTextSearchAPIModel response) {
                // Only a status of exactly "OK" updates the list; other statuses leave the
                // previous suggestions in place.
                if (response.getStatus() != null && response.getStatus().equals("OK")) {
                    List<PlaceAutoSuggestorModel> allResults = new ArrayList<PlaceAutoSuggestorModel>();
                    for (PlacesTextSearchAPIModel.Result result : response.getResultArr()) {
                        PlaceAutoSuggestorModel placeAutoSuggestorModel = new PlaceAutoSuggestorModel();
                        //  set complete address
                        placeAutoSuggestorModel.setmPlaceNameParent(result.getFormattedAddress());
                        // The full address goes in the parent field, and the name is the first two
                        // comma parts. For example, "12 Main St, Springfield, IL" gives "12 Main
                        // St,  Springfield", since the second part keeps its leading space. An
                        // address without a comma is used whole.
                        String[] completeAddressSplit = result.getFormattedAddress().split(",");
                        //  set first two elements of the split (or the only one) as PLACE NAME
                        placeAutoSuggestorModel.setPlaceName(completeAddressSplit.length > 1
                                ? completeAddressSplit[0] + ", " + completeAddressSplit[1]
                                : completeAddressSplit[0]);
                        //  set place Id
                        placeAutoSuggestorModel.setPlaceId(result.getPlaceId());

                        allResults.add(placeAutoSuggestorModel);
                    }
                    // Replaces the adapter's results with the text-search hits.
                    autocompleteAdapter.changeResultArr(allResults);
                }
            }
        };
    }

    private Response.ErrorListener onFailedPlacesTextSearchAPI() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or parse failure the suggestion list is emptied rather than left
                // showing old results.
                error.printStackTrace();
                autocompleteAdapter.clearResultArr();
            }
        };
    }

    private void setRecentPlaces() {
        List<PlaceModel> placesList = new RecentPlacesDb(this).fetchCompleteData();
        // The recent list and its panel appear only when the database returns at least one place;
        // otherwise recentPlacesAdapter stays null, which onTextChanged and onItemClick allow for.
        if (placesList != null && placesList.size() > 0) {
            setRecentPlacesAdapter(placesList);
        }
    }

    private void setRecentPlacesAdapter(List<PlaceModel> placesList) {
        recentPlacesAdapter = new RecentPlacesAdapter(SetSourceActivityMaps.this, placesList);
        ListView recentPlacesLV = (ListView) findViewById(R.id.recent_places_list);

        RelativeLayout recentDestination = (RelativeLayout) findViewById(R.id.recent_destination);
        recentDestination.setVisibility(View.VISIBLE);
        recentPlacesLV.setAdapter(recentPlacesAdapter);
        recentPlacesLV.setTag(recentPlacesAdapter);
        recentPlacesLV.setOnItemClickListener(this);
    }

    private void setFavouritePlaces() {
        List<PlaceModel> placesList = mFavouritePlacesDbHelper.fetchCompleteData();
        if (placesList != null && placesList.size() > 0) {
            setFavouritePlacesAdapter(placesList);
        }
    }

    private void setFavouritePlacesAdapter(final List<PlaceModel> favouritePlaces) {
        favouritePlacesAdapter = new FavouritePlacesAdapter(SetSourceActivityMaps.this);
        // Shows at most five favourites at first, and with more a footer expands the list. For
        // example, eight favourites show rows 0 to 4, and tapping the footer hides it and shows
        // all eight. The parameter is final so the footer click can use it.
        if (favouritePlaces.size() <= 5) {
            favouritePlacesAdapter.setData(favouritePlaces);
        } else {
            favouritePlacesAdapter.setData(favouritePlaces.subList(0, 5));

            findViewById(R.id.favourite_places_footer).setVisibility(View.VISIBLE);
            findViewById(R.id.favourite_places_footer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.favourite_places_footer).setVisibility(View.GONE);
                    favouritePlacesAdapter.setData(favouritePlaces);
                    favouritePlacesAdapter.notifyDataSetChanged();
                }
            });
        }

        findViewById(R.id.favourite_places_parent).setVisibility(View.VISIBLE);
        ListView favouritePlacesLV = (ListView) findViewById(R.id.lv_favourite_places);
        favouritePlacesLV.setAdapter(favouritePlacesAdapter);
        favouritePlacesLV.setTag(favouritePlacesAdapter);
        favouritePlacesLV.setOnItemClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        // Runs on every edit, including the setText calls made by the camera and geocoder paths.
        autocompleteAdapter.setFilterable(true);

        //  set visibility of recent and favorites views and the setDestinationTV
        if (s.toString().length() > 0) {
            // For non-empty text: label the results with the query, hide the recent/favourite
            // panel, and show the results header and the clear icon.
            TextView suggestorText = ((TextView) findViewById(R.id.suggestorText));
            suggestorText.setText("Search results for \"" + s.toString() + "\"");
            findViewById(R.id.favourite_and_recent_places_parent).setVisibility(View.INVISIBLE);
            findViewById(R.id.set_destination).setVisibility(View.VISIBLE);
            findViewById(R.id.cross_iv).setVisibility(View.VISIBLE);
        } else {
            // On empty text the recent and favourite panel comes back when at least one recent or
            // favourite place exists.
            if ((recentPlacesAdapter != null && recentPlacesAdapter.getCount() > 0)
                    || (favouritePlacesAdapter != null && favouritePlacesAdapter.getCount() > 0))
                findViewById(R.id.favourite_and_recent_places_parent).setVisibility(View.VISIBLE);
            // For empty text the results header is hidden and the clear icon removed from layout.
            findViewById(R.id.set_destination).setVisibility(View.INVISIBLE);
            findViewById(R.id.cross_iv).setVisibility(View.GONE);
        }

        // Captures this edit's text; the filter is posted to the UI thread because Timer tasks run
        // on a background thread.
        final Runnable getSuggestedKeywords = new Runnable() {
            @Override
            public void run() {
                autocompleteAdapter.getFilter().filter(s.toString());
            }
        };

        TimerTask autosuggestorTimerTask = new TimerTask() {
            @Override
            public void run() {
                SetSourceActivityMaps.this.runOnUiThread(getSuggestedKeywords);
            }
        };

        // Debounce: replacing the timer drops the task from the previous keystroke, so quickly
        // typing "pune" filters once, 500 ms after the last letter.
        autosuggestorTimer.cancel();
        autosuggestorTimer = new Timer();
        autosuggestorTimer.schedule(autosuggestorTimerTask, AUTOSUGGESTOR_TIMER_DELAY);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getTag() != null && parent.getTag().equals(autocompleteAdapter)) {
            PlaceAutoSuggestorModel clickedObject = autocompleteAdapter.getClickedObject(position);

            String selectedPlaceID = clickedObject.getPlaceId();
            // A suggestion that is already a saved favourite is returned straight from the
            // favourites database with the favourite flag set. Otherwise a new PlaceModel gets the
            // names and id, and its coordinates are looked up by place id before finishing.
            autosuggestorSelectedPlace = mFavouritePlacesDbHelper.getPlaceObject(selectedPlaceID);
            if (autosuggestorSelectedPlace != null) {
                isFavouritePlaceSelected = true;
                onPlaceSelected();
            } else {
                autosuggestorSelectedPlace = new PlaceModel();
                autosuggestorSelectedPlace.setPlaceNameUpper(clickedObject.getPlaceName());
                autosuggestorSelectedPlace.setPlaceNameLower(clickedObject.getmPlaceNameParent());
                autosuggestorSelectedPlace.setPlaceID(selectedPlaceID);
                new LatlongAutosuggestor(this, selectedPlaceID).execute();
            }
        } else if (parent.getTag() != null && parent.getTag().equals(favouritePlacesAdapter)) {
            // A tapped favourite is also recorded as a recent place before finishing.
            autosuggestorSelectedPlace = favouritePlacesAdapter.getClickedObject(position);
            isFavouritePlaceSelected = true;
            new RecentPlacesDb(this).insertData(autosuggestorSelectedPlace);
            onPlaceSelected();
        } else if (parent.getTag() != null && parent.getTag().equals(recentPlacesAdapter)) {
            autosuggestorSelectedPlace = recentPlacesAdapter.getClickedObject(position);
            String selectedPlaceID = autosuggestorSelectedPlace.getPlaceID();
            // A recent place that is also a favourite is swapped for the stored favourite and is
            // not inserted into the recent list again.
            PlaceModel favPlaceModel = mFavouritePlacesDbHelper.getPlaceObject(selectedPlaceID);
            if (favPlaceModel != null) {
                autosuggestorSelectedPlace = favPlaceModel;
                isFavouritePlaceSelected = true;
            } else {
                new RecentPlacesDb(this).insertData(autosuggestorSelectedPlace);
            }
            onPlaceSelected();
        }

        // Runs for every tap, even while a coordinate lookup is still pending.
        Utils.hideKeyboard(this);
    }

    /**
     * Completes the pending autocomplete selection with coordinates, city and country, records it
     * as recent and finishes; onItemClick must have set autosuggestorSelectedPlace first.
     */
    public void onLatLongAutosuggestorResponse(double latitude, double longitude, String city, String country) {
        autosuggestorSelectedPlace.setLatitude(latitude);
        autosuggestorSelectedPlace.setLongitude(longitude);
        autosuggestorSelectedPlace.setCity(city);
        autosuggestorSelectedPlace.setCountry(country);
        new RecentPlacesDb(this).insertData(autosuggestorSelectedPlace);
        onPlaceSelected();
    }

    private void onPlaceSelected() {
        // The panel is hidden only while the box has text, so in that case the box shows the
        // chosen name before finishing.
        if (findViewById(R.id.favourite_and_recent_places_parent).getVisibility() != View.VISIBLE) {
            ((ExtendTextView) findViewById(R.id.destination_searchbox_etv)).setText(autosuggestorSelectedPlace.getPlaceNameUpper());
        }
        finishActivityWithResult(autosuggestorSelectedPlace);
    }

    public void showLoader() {
        ((NNAcresProgressWheel) findViewById(R.id.source_destination_progressBar)).setVisibility(View.VISIBLE);
    }

    public void hideLoader() {
        ((NNAcresProgressWheel) findViewById(R.id.source_destination_progressBar)).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // In map mode, back selects the place under the marker and finishes only if geocoding
        // succeeds; in suggestion mode it leaves without a result.
        if (isMapVisible) {
            onClickSelectPlace();
        } else {
            super.onBackPressed();
        }
    }

    private void getCurrentLocationAndUpdateResults() {
        // The detector reports back through onLocationDetected,
        // onUserRefusalToChangeLocationSettings or onLocationDetectorTimeout.
        if (locationDetector != null) {
            locationDetector.startUpdatesHandler();
        }
    }

    @Override
    public void onLocationDetected(final Location loc) {
        // Stops updates after the first fix so the map moves once per button press; the animated
        // move then fires onCameraChange and its debounced geocode.
        locationDetector.stopUpdatesHandler();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Camera calls are posted to the UI thread, as the Maps API requires.
                gotoLocationWithAnimation(loc.getLatitude(), loc.getLongitude());
            }
        });
    }

    @Override
    public void onUserRefusalToChangeLocationSettings(String detectorType) {
        locationDetector.stopUpdatesHandler();
        // The "LOCATION_DETECTOR_TYPE_NEW" detector gets no dialog: a toast is shown, and the
        // activity also closes if it was opened from a notification. Other detector types get a
        // dialog offering the system location settings.
        if (detectorType.equals("LOCATION_DETECTOR_TYPE_NEW")) {
            if (bundle.getString("INTENT_KEY_SOURCE") != null && bundle.getString("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                finish();
            }
            Utils.showToast(SetSourceActivityMaps.this, getResources().getString(R.string.gps_or_location_not_found_message), Toast.LENGTH_SHORT);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SetSourceActivityMaps.this);
                    builder.setTitle(R.string.location_not_found_title);
                    builder.setMessage(R.string.location_not_found_message);

                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Request code 9999 is matched in onActivityResult, which
                                    // passes the outcome to the detector.
                                    startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 9999);
                                    builder.create().dismiss();
                                }
                            });

                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (bundle.getString("INTENT_KEY_SOURCE") != null && bundle.getString("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                                        finish();
                                    }
                                    Utils.showToast(SetSourceActivityMaps.this, getResources().getString(R.string.gps_or_location_not_found_message), Toast.LENGTH_SHORT);
                                }
                            });

                    AlertDialog alert = builder.create();
                    // The user must answer yes or no; back or an outside tap does not dismiss the
                    // dialog.
                    alert.setCancelable(false);
                    alert.show();
                }
            });
        }
    }

    @Override
    public void onLocationDetectorTimeout() {
        Utils.showToast(SetSourceActivityMaps.this, getResources().getString(R.string.location_detector_timeout), Toast.LENGTH_LONG);
    }

    private void gotoLocation(double latitude, double longitude) {
        // Uses the same zoom 15 as gotoLocationWithAnimation, so both paths show the same scale.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(15).build();

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition((cameraPosition)));
    }

    private void gotoLocationWithAnimation(double latitude, double longitude) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(15).build();

        // If the location button is used before onMapReady, googleMap is still null; the 500 ms
        // animation is then skipped and the trace logged.
        try {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition((cameraPosition)), 500, null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings request is forwarded to the detector.
        if (requestCode == 9999) {
            locationDetector.onActivityResult(resultCode, data);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle step is forwarded so the detector can start and stop its own updates
        // along with the activity.
        locationDetector.onActivityStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        locationDetector.onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationDetector.onActivityPause();
        Utils.hideKeyboard(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationDetector.onActivityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both timers keeps pending filter and geocode tasks from running after the
        // activity is gone.
        autosuggestorTimer.cancel();
        if (mapTimer != null) {
            mapTimer.cancel();
        }
    }
}
