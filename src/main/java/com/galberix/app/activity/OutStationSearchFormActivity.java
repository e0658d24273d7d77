/*
 * Collects an outstation trip request across three tabbed fragments: source, destination,
 * departure date and time, and, for round and multi-city trips, a return date. It then launches
 * the search results screen. All form state lives in this activity's fields, and fragments receive
 * values through setters when a tab is selected or a picker returns. On start, coordinates and
 * names are read from the saved state or launch extras; when they are zero or absent, location
 * detection runs, the fix is reverse geocoded on a worker thread, and the GeocoderAsyncTask result
 * rebuilds the pager through init. Picker results arrive in onActivityResult by request code and
 * are copied into the working bundle so onSaveInstanceState can restore them.
 */
package com.galberix.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.galberix.app.Factory.LocationDetectorFactory;
import com.galberix.app.R;
import com.galberix.app.asynctask.GeocoderAsyncTask;
import com.galberix.app.fragment.OutStationMultiCityFragment;
import com.galberix.app.fragment.OutStationOneWayFragment;
import com.galberix.app.fragment.OutStationRoundTripFragment;
import com.galberix.app.interfaces.LocationDetectorInterface;
import com.galberix.app.model.CityModel;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.utils.LocationDetectorNew;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.GalbeRixDate;
import com.galberix.app.utils.GalbeRixTime;
import com.galberix.app.utils.TrackGalbeRix;
import com.galberix.app.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Takes location fixes and refusals from the detector, page selections from the pager and
 * geocoding results from GeocoderAsyncTask, and all three feed the same shared fields.
 */
public class OutStationSearchFormActivity extends BaseActivity implements LocationDetectorNew.LocationDetectorNewCallback, ViewPager.OnPageChangeListener, GeocoderAsyncTask.GeocoderCallback {
    /**
     * Request code for the destination picker; the source picker uses 2 and the location settings
     * screen uses 9999, and onActivityResult dispatches on these values.
     */
    public static final int REQUEST_CODE_SET_CITY_ACTIVITY = 123;
    /**
     * Mode values double as tab positions in the adapter and pick the travel type string sent to
     * the results screen.
     */
    public static final int MODE_ONE_WAY = 0;
    public static final int MODE_ROUND_TRIP = 1;
    public static final int MODE_MULTI_CITY = 2;
    /**
     * Coordinates used for searches and passed to the pickers; init fills them from the bundle and
     * handleLocation overwrites them with each detected fix. A value of exactly 0 is treated as
     * missing.
     */
    public double mLatFromBundle;
    public double mLonFromBundle;
    /**
     * Destination city name; it must be non-empty before either search launcher builds an intent.
     */
    public String mDestCity;
    /**
     * Source city and country come from the bundle, a picked place, or reverse geocoding; only the
     * city is checked before a search, and the country is passed along as it is.
     */
    public String mSourceCity;
    public String mSourceCountry;
    public String mPickupAddress;

    public GalbeRixDate mSelectedDate;

    public GalbeRixTime mSelectedTime;
    /**
     * Display text for the departure date and time, rebuilt whenever either changes and again just
     * before a search.
     */
    public String mSelectedDateTimeInFormat;

    public GalbeRixDate mReturnDate;
    String mReturnDateInFormat;
    /**
     * Today's date and time as captured in onCreate, before the calendar is moved forward.
     */
    public GalbeRixDate mCurrentDate;
    public GalbeRixTime mCurrentTime;
    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private CityModel mSelectedDestinationPlace;
    private PlaceModel mSelectedSourcePlace;
    private LocationDetectorInterface locationDetector;
    /**
     * Read from the bundle only to decide whether location detection must start.
     */
    private double lat;
    private double lon;
    /**
     * Tab shown when the pager is built: 1 (round trip) by default, overridden by the bundle, and
     * forced to 0 by the bundle the geocoder callback builds.
     */
    private int mtabNumber = 1;
    /**
     * Working bundle: the launch extras or saved state, later replaced by the bundle built after
     * geocoding; picks write into it and onSaveInstanceState copies it out.
     */
    Bundle bundle = null;
    /**
     * Gates notification tracking in onGeocoderProcessingComplete; handleLocation sets it to
     * false.
     */
    private boolean locationDetectedFirstTime = true;
    /**
     * Fragment instances are created in init and kept here so the form setters reach them directly
     * rather than through the adapter.
     */
    private OutStationOneWayFragment mOutStationOneWayFragment;
    private OutStationRoundTripFragment mOutStationRoundTripFragment;
    private OutStationMultiCityFragment mOutStationMultiCityFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationDetector = LocationDetectorFactory.getLocationDetector(this, this);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based and is passed to GalbeRixDate as is. The current date and
        // time are read before the calendar is moved.
        this.mCurrentDate = new GalbeRixDate(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        this.mCurrentTime = new GalbeRixTime(calendar.getTime().getHours(), calendar.getTime().getMinutes());
        // Departure defaults to tomorrow at the current hour and minute; Calendar.add rolls months
        // and years, so 31 January becomes 1 February.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        this.mSelectedDate = new GalbeRixDate(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        this.mSelectedTime = new GalbeRixTime(calendar.getTime().getHours(), calendar.getTime().getMinutes());
        this.mSelectedDateTimeInFormat = Utils.getDateTimeInFormat(this.mSelectedTime, this.mSelectedDate);
        // Two more days puts the default return three days after today, for example today the 10th
        // gives a departure on the 11th and a return on the 13th.
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        this.mReturnDate = new GalbeRixDate(calendar.get(Calendar.DATE), calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
        this.mReturnDateInFormat = Utils.getReturnDateInFormat(this.mReturnDate);
        // The toolbar does not depend on the bundle, so it is set up on both launch paths.
        setupToolbar();
        // Saved state wins over the launch extras, so a recreated activity restores the bundle
        // written in onSaveInstanceState, including picks made before recreation.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }
        init(bundle);
    }

    /**
     * Two paths: with no bundle, only location detection starts and the pager is not built; it
     * appears later when onGeocoderProcessingComplete calls init with a bundle it assembles. With
     * a bundle, the fragments, pager and tabs are built at once, and detection also starts when
     * either coordinate is zero.
     */
    private void init(Bundle bundle) {
        if (bundle == null) {
            locationDetector = LocationDetectorFactory.getLocationDetector(OutStationSearchFormActivity.this, OutStationSearchFormActivity.this);
            locationDetector.startUpdatesHandler();
        } else {
            lat = bundle.getDouble("LATITUDE", 0);
            lon = bundle.getDouble("LONGITTUDE", 0);
            // getDouble returns the default 0 when a key is absent, so a missing coordinate and a
            // coordinate of exactly 0 both start detection; for example a latitude of 12.9 with no
            // longitude does.
            if (lat == 0 || lon == 0){
                locationDetector.startUpdatesHandler();
            }
            if (bundle.containsKey("OUTSTATION_TAB_NUMBER")) {
                mtabNumber = bundle.getInt("OUTSTATION_TAB_NUMBER");
            }
            // Only a non-null destination replaces the field, so a destination already held
            // survives a bundle without the key.
            if (bundle.getString("destinationCity") != null) {
                mDestCity = bundle.getString("destinationCity");
            }
            mLatFromBundle = bundle.getDouble("LATITUDE");
            mLonFromBundle = bundle.getDouble("LONGITTUDE");
            // These three are assigned unconditionally, so a bundle without them sets any earlier
            // value to null.
            mSourceCity = bundle.getString("fromCity");
            mSourceCountry = bundle.getString("country");
            mPickupAddress = bundle.getString("pickUpAddr");

            // When the coordinates exist but a name is missing, the geocoder runs directly on the
            // current thread and overwrites city and country, or sets both to empty strings if it
            // fails.
            if (mLatFromBundle == 0 || mLonFromBundle == 0) {
                locationDetector.startUpdatesHandler();
            } else if (mSourceCity == null || mSourceCountry == null || mSourceCity.isEmpty() || mSourceCountry.isEmpty()) {
                // Look up city and country again if either is missing
                setSourceCityAndCountry(mLatFromBundle, mLonFromBundle);
            }
            // Every call with a bundle builds new fragment instances and a new adapter, replacing
            // those from any earlier call.
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // With three pages, a limit of 2 keeps all fragment views alive, so the form
            // setters also reach the tabs that are not shown.
            viewPager.setOffscreenPageLimit(2);
            //ROUND_TRIP
            mOutStationRoundTripFragment = new OutStationRoundTripFragment();
            // All fragments get the same bundle as their arguments.
            mOutStationRoundTripFragment.setArguments(bundle);
            //ONE_WAY
            mOutStationOneWayFragment = new OutStationOneWayFragment();
            mOutStationOneWayFragment.setArguments(bundle);
            //MULTI_CITY
            mOutStationMultiCityFragment = new OutStationMultiCityFragment();
            mOutStationMultiCityFragment.setArguments(bundle);

            // Adapter order fixes the tab indices: 0 is one way, 1 is round trip and 2 is multi
            // city, matching MODE_ONE_WAY, MODE_ROUND_TRIP and MODE_MULTI_CITY.
            setupViewPager(viewPager);
            viewPager.setOnPageChangeListener(this);
            // If this changes the page, onPageSelected fills the form for the start tab, and its
            // setters skip fragments whose views do not exist yet.
            viewPager.setCurrentItem(mtabNumber);
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            // setupWithViewPager takes the tab labels from the adapter's getPageTitle.
            tabLayout.setupWithViewPager(viewPager);
            this.bundle = bundle;
        }
    }

    /**
     * Hides the action bar title, home and up affordances and writes the screen name into the
     * toolbar's own text view; nothing is done when the layout has no toolbar.
     */
    private void setupToolbar() {
        //Toolbar
        toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Get a support ActionBar corresponding to this toolbar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            TextView toolbarPlaceNameTv = (TextView) toolbar.findViewById(R.id.place_name_tv);
            toolbarPlaceNameTv.setText("Outstation");
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The titles given here are the labels the tab layout shows.
        adapter.addFragment(mOutStationOneWayFragment, "ONE WAY");
        adapter.addFragment(mOutStationRoundTripFragment, "ROUND TRIP");
        adapter.addFragment(mOutStationMultiCityFragment, "MULTI CITY");
        viewPager.setAdapter(adapter);
    }

    /**
     * Opens the city picker with the current coordinates and a hint; its result comes back under
     * REQUEST_CODE_SET_CITY_ACTIVITY as a CityModel in the placeObject extra.
     */
    public void startSetDestinationActivity() {
        Intent intent = new Intent(this, SetCityActivity.class);
        intent.putExtra("LATITUDE", mLatFromBundle);
        intent.putExtra("LONGITTUDE", mLonFromBundle);
        intent.putExtra("KEY_SET_CITY_HINT_TEXT", "Set Destination City");
        startActivityForResult(intent, OutStationSearchFormActivity.REQUEST_CODE_SET_CITY_ACTIVITY);
        Utils.animateActivity(this, "fadein");
    }

    /**
     * Opens the source picker; its result comes back under request code 2 as a PlaceModel in the
     * placeObject extra.
     */
    public void startSetSourceActivity() {
        Intent intent = new Intent(this, SetSourceActivity.class);
        intent.putExtra("LATITUDE", mLatFromBundle);
        intent.putExtra("LONGITTUDE", mLonFromBundle);
        startActivityForResult(intent, 2);
        Utils.animateActivity(this, "fadein");
    }

    /**
     * Stores the new departure time and date and returns the rebuilt display text so the caller
     * can show it.
     */
    public String updateDateTimeOutStationActivity(GalbeRixTime time, GalbeRixDate outStationDate) {
        this.mSelectedTime = time;
        this.mSelectedDate = outStationDate;
        this.mSelectedDateTimeInFormat = Utils.getDateTimeInFormat(this.mSelectedTime, this.mSelectedDate);
        return mSelectedDateTimeInFormat;
    }

    /**
     * Stores the new return date and returns its display text; it is not compared with the
     * departure here, only when a search starts.
     */
    public String updateReturnDateOutStationActivity(GalbeRixDate returnDate) {
        this.mReturnDate = returnDate;
        this.mReturnDateInFormat = Utils.getReturnDateInFormat(this.mReturnDate);
        return mReturnDateInFormat;
    }

    /**
     * Multi-city search: checks the source city, then the destination, then the date order,
     * showing a toast for the first failure only. It then packs the form and the comma-separated
     * city list into the results intent. Unlike the other launcher, it always sends the return
     * date and also passes the coordinates.
     */
    public void startOutstationSearchResultsActivityMultiCity(String citiesCommaSeparated) {
        Log.d("outstation:ACTIVITY", "Open SEarch Results" + mSourceCity + "  :  " + mDestCity + mSelectedTime + " : " + mSelectedDate);
        if (this.mSourceCity == null || this.mSourceCity.equals("")) {
            Toast.makeText(this, "You must add source city", Toast.LENGTH_LONG).show();
        } else if (this.mDestCity == null || this.mDestCity.equals("")) {
            Toast.makeText(this, "You must add destination city", Toast.LENGTH_LONG).show();
        } else {
            // Only a positive compareTo stops the search, so a return on the same day as departure
            // passes.
            if (mSelectedDate.compareTo(mReturnDate) > 0) {
                Toast.makeText(this, "Return date must be after Departure date", Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, OutstationSearchResultsActivity.class);
            Bundle bundle = new Bundle();

            bundle.putString("fromCity", mSourceCity);
            bundle.putString("pickUpAddr", mPickupAddress);
            bundle.putString("destinationCity", this.mDestCity);
            bundle.putString("country", mSourceCountry);
            bundle.putString("OUTSTATION_TRAVELTYPE", "Multicity");
            bundle.putString("OUTSTATION_COMMA_SEPARATED_MULTICITIES", citiesCommaSeparated);

            // Display text is recomputed from the current date and time so it matches the
            // startDate and pickUpTime values sent beside it.
            mSelectedDateTimeInFormat = Utils.getDateTimeInFormat(mSelectedTime, mSelectedDate);
            bundle.putString("DATE_TIME_IN_FORMAT", mSelectedDateTimeInFormat);
            bundle.putString("startDate", mSelectedDate.getmDate());
            bundle.putString("pickUpTime", mSelectedTime.getmTime());
            bundle.putString("endDate", mReturnDate.getmDate());
            bundle.putString("OUTSTATION_END_DATE_IN_FORMAT", Utils.getReturnDateInFormat(mReturnDate));

            intent.putExtras(bundle);
            intent.putExtra("LATITUDE", mLatFromBundle);
            intent.putExtra("LONGITTUDE", mLonFromBundle);
            startActivity(intent);
            Utils.animateActivity(this, "fadein");
        }

    }

    /**
     * Search for the given mode. One-way skips the return check and sends no end date, while the
     * other modes send both. A mode outside the three cases gets no travel type but still
     * launches.
     */
    public void startOutstationSearchResultsActivity(int mode) {
        Log.d("outstation:ACTIVITY", "Open SEarch Results" + mSourceCity + "  :  " + mDestCity + mSelectedTime + " : " + mSelectedDate);
        if (this.mSourceCity == null || this.mSourceCity.equals("")) {
            Toast.makeText(this, "You must add source city", Toast.LENGTH_LONG).show();
        } else if (this.mDestCity == null || this.mDestCity.equals("")) {
            Toast.makeText(this, "You must add destination city", Toast.LENGTH_LONG).show();
        } else {
            if (mode != MODE_ONE_WAY && mSelectedDate.compareTo(mReturnDate) > 0) {
                Toast.makeText(this, "Return date must be after Departure date", Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, OutstationSearchResultsActivity.class);
            Bundle bundle = new Bundle();

            bundle.putString("fromCity", mSourceCity);
            bundle.putString("country", mSourceCountry);
            bundle.putString("pickUpAddr", mPickupAddress);
            bundle.putString("destinationCity", this.mDestCity);
            // The travel type strings here are the same ones the multi-city launcher uses, so
            // results screens see one vocabulary.
            switch (mode) {
                case MODE_ONE_WAY:
                    bundle.putString("OUTSTATION_TRAVELTYPE", "Oneway");
                    break;
                case MODE_ROUND_TRIP:
                    bundle.putString("OUTSTATION_TRAVELTYPE", "Roundtrip");
                    break;
                case MODE_MULTI_CITY:
                    bundle.putString("OUTSTATION_TRAVELTYPE", "Multicity");
                    break;
            }
            mSelectedDateTimeInFormat = Utils.getDateTimeInFormat(mSelectedTime, mSelectedDate);
            // Cab type is fixed to Sedan for every mode.
            bundle.putString("cabType", "Sedan");
            bundle.putString("DATE_TIME_IN_FORMAT", mSelectedDateTimeInFormat);
            bundle.putString("startDate", mSelectedDate.getmDate());
            bundle.putString("pickUpTime", mSelectedTime.getmTime());
            if (mode != MODE_ONE_WAY) {
                bundle.putString("endDate", mReturnDate.getmDate());
                bundle.putString("OUTSTATION_END_DATE_IN_FORMAT", Utils.getReturnDateInFormat(mReturnDate));
            }
            intent.putExtras(bundle);
            startActivity(intent);
            Utils.animateActivity(this, "fadein");
        }

    }

    /**
     * Required by the page listener; scroll progress is not used.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Fills fragments from the activity's fields when a tab is selected, so values changed while
     * another tab was showing appear on arrival.
     */
    @Override
    public void onPageSelected(int position) {
        // Cases fall through so later tabs are filled as well
        switch (position) {
            // Selecting tab 0 refreshes all three tabs, tab 1 refreshes round trip and multi city,
            // and tab 2 only multi city.
            case 0:
                //ONE_WAY
                setOneWayFormData();
            case 1:
                //ROUNDTRIP
                setRoundTripFormData();
            case 2:
                //MultiCity
                setMultiCityFormData();
                break;
        }
    }

    /**
     * Pushes departure, return, destination and source into the multi-city tab; it is skipped
     * until the fragment's view exists.
     */
    private void setMultiCityFormData() {
        if (mOutStationMultiCityFragment != null && mOutStationMultiCityFragment.getView() != null) {
            //set formdata
            mOutStationMultiCityFragment.setDepartureDateAndTime(mSelectedTime, mSelectedDate, mSelectedDateTimeInFormat);
            mOutStationMultiCityFragment.setReturnDate(mReturnDate, mReturnDateInFormat);
            if (mDestCity != null) {
                mOutStationMultiCityFragment.setDestination(mDestCity);
            }
            // Source text prefers the picked place's upper name and falls back to the pickup
            // address; with neither, the field keeps what it had.
            if (mSelectedSourcePlace != null && mSelectedSourcePlace.getPlaceNameUpper() != null) {
                mOutStationMultiCityFragment.setSource(mSelectedSourcePlace.getPlaceNameUpper());
            } else if (mPickupAddress != null) {
                mOutStationMultiCityFragment.setSource(mPickupAddress);
            }

        }
    }

    /**
     * Same fields as the multi-city setter, applied to the round-trip tab once its view exists.
     */
    private void setRoundTripFormData() {
        if (mOutStationRoundTripFragment.getView() != null) {
            //set formdata
            mOutStationRoundTripFragment.setDepartureDateAndTime(mSelectedTime, mSelectedDate, mSelectedDateTimeInFormat);
            mOutStationRoundTripFragment.setReturnDate(mReturnDate, mReturnDateInFormat);
            if (mDestCity != null) {
                mOutStationRoundTripFragment.setDestination(mDestCity);
            }

            if (mSelectedSourcePlace != null && mSelectedSourcePlace.getPlaceNameUpper() != null) {
                mOutStationRoundTripFragment.setSource(mSelectedSourcePlace.getPlaceNameUpper());
            } else if (mPickupAddress != null) {
                mOutStationRoundTripFragment.setSource(mPickupAddress);
            }
        }
    }

    /**
     * The one-way form gets no return date, matching the one-way search, which sends none.
     */
    private void setOneWayFormData() {
        if (mOutStationOneWayFragment.getView() != null) {
            //set formdata
            mOutStationOneWayFragment.setDepartureDateAndTime(mSelectedTime, mSelectedDate, mSelectedDateTimeInFormat);
            if (mDestCity != null) {
                mOutStationOneWayFragment.setDestination(mDestCity);
            }
            if (mSelectedSourcePlace != null && mSelectedSourcePlace.getPlaceNameUpper() != null) {
                mOutStationOneWayFragment.setSource(mSelectedSourcePlace.getPlaceNameUpper());
            } else if (mPickupAddress != null) {
                mOutStationOneWayFragment.setSource(mPickupAddress);
            }

        }
    }

    /**
     * Applies a picked source: the pickup address becomes the upper name, a space and the lower
     * name. City and country come from the place when both are non-empty, or from reverse
     * geocoding its coordinates otherwise, and all three go into the working bundle. Only the
     * current tab's field is set here; other tabs pick it up in onPageSelected.
     */
    private void setCurrentPagerSource(int currentItem) {
        if (mSelectedSourcePlace != null) {
            mPickupAddress = mSelectedSourcePlace.getPlaceNameUpper() + " " + mSelectedSourcePlace.getPlaceNameLower();
            //get city from place
            if (mSelectedSourcePlace.getCity() != null && !mSelectedSourcePlace.getCity().equals("") && mSelectedSourcePlace.getCountry() != null && !mSelectedSourcePlace.getCountry().equals("")) {
                mSourceCity = mSelectedSourcePlace.getCity();
                mSourceCountry = mSelectedSourcePlace.getCountry();
            } else {
                // On failure the geocoder sets city and country to empty strings, which the search
                // launchers then reject as a missing source city.
                setSourceCityAndCountry(mSelectedSourcePlace.getLatitude(), mSelectedSourcePlace.getLongitude());
            }
            // keep the saved state in sync with the chosen source
            bundle.putString("pickUpAddr", mPickupAddress);
            bundle.putString("fromCity", mSourceCity);
            bundle.putString("country", mSourceCountry);
            switch (currentItem) {
                case 0:
                    mOutStationOneWayFragment.setSource(mSelectedSourcePlace.getPlaceNameUpper());
                    break;
                case 1:
                    mOutStationRoundTripFragment.setSource(mSelectedSourcePlace.getPlaceNameUpper());
                    break;
                case 2:
                    mOutStationMultiCityFragment.setSource(mSelectedSourcePlace.getPlaceNameUpper());
                    break;
            }
        }
    }

    /**
     * Applies a picked destination: its upper name becomes mDestCity, goes into the working
     * bundle, and is shown on the current tab only.
     */
    private void setCurrentPagerDest(int currentItem) {
        if (mSelectedDestinationPlace != null) {
            mDestCity = mSelectedDestinationPlace.getPlaceNameUpper();
            bundle.putString("destinationCity", mDestCity);
            switch (currentItem) {
                case 0:
                    mOutStationOneWayFragment.setDestination(mDestCity);
                    break;
                case 1:
                    mOutStationRoundTripFragment.setDestination(mDestCity);
                    break;
                case 2:
                    mOutStationMultiCityFragment.setDestination(mDestCity);
            }
        }
    }

    /**
     * Reverse geocodes one result into city, country and a pickup address of at most two address
     * lines. The address changes only when a result is found; failures empty city and country but
     * keep the previous address.
     */
    private void setSourceCityCountryAndAddress(double latitude, double longitude) {
        Geocoder geocoder;
        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                mSourceCity = addresses.get(0).getLocality();
                mSourceCountry = addresses.get(0).getCountryName();
                //Place Address
                int maxAddressLineIndex = addresses.get(0).getMaxAddressLineIndex();
                String fullAddress = "";
                // set 2 line address
                for (int index = 0; index <= maxAddressLineIndex && index < 2; index++) {
                    fullAddress = fullAddress + addresses.get(0).getAddressLine(index) + ",";
                }
                //Set Address
                mPickupAddress = Utils.removelastchar(fullAddress);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mSourceCity = "";
            mSourceCountry = "";
        } catch (Exception ex) {
            mSourceCity = "";
            mSourceCountry = "";
        }
    }

    /**
     * Like setSourceCityCountryAndAddress but leaves the pickup address alone; init and
     * setCurrentPagerSource call it, and it runs on the caller's thread.
     */
    public void setSourceCityAndCountry(double latitude, double longitude) {
        Geocoder geocoder;
        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                mSourceCity = addresses.get(0).getLocality();
                mSourceCountry = addresses.get(0).getCountryName();
            }
        } catch (IOException e) {
            e.printStackTrace();
            mSourceCity = "";
            mSourceCountry = "";
        } catch (Exception ex) {
            mSourceCity = "";
            mSourceCountry = "";
        }

    }

    /**
     * Returns the locality of the first result, or an empty string when there is no result or
     * geocoding throws; getLocality itself may return null.
     */
    public String getCityName(double latitude, double longitude) {
        String cityName = "";
        Geocoder geocoder;
        geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Get City by coordinate
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0) {
                cityName = addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            e.printStackTrace();
            cityName = "";
        } catch (Exception ex) {
        }
        return cityName;
    }

    @Override
    public void onGeocoderProcessingComplete(Map<String, String> data) {
        String sourceCity = data.get("MAP_KEY_CITY");
        String sourceCountry = data.get("MAP_KEY_COUNTRY");

        if (locationDetectedFirstTime) {
            // Tracking needs both the flag and a working bundle whose INTENT_KEY_SOURCE marks a
            // notification launch; the message id and key come from that same bundle.
            if (this.bundle != null && this.bundle.containsKey("INTENT_KEY_SOURCE") && this.bundle.getCharSequence("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                // track app opened from a notification
                new TrackGalbeRix(this).sendOpenAppFromNotificationTrackingToServer("OPENED_APP", "SOURCE_NOTIFICATION", mLatFromBundle, mLonFromBundle, mSourceCity, this.bundle.getString("MSG_ID"), this.bundle.getString("NOTIFICATION_KEY"));
            }
        }
        // This bundle replaces the working one, so keys it lacks, such as destinationCity, drop
        // out of the saved state; mDestCity itself keeps its value because init replaces it only
        // when present.
        Bundle bundle = new Bundle();
        bundle.putDouble("LATITUDE", mLatFromBundle);
        bundle.putInt("OUTSTATION_TAB_NUMBER", 0);
        bundle.putDouble("LONGITTUDE", mLonFromBundle);
        // The saved pickUpAddr is the geocoded address that handleLocation worked out.
        bundle.putString("pickUpAddr", mPickupAddress);
        bundle.putString("country", sourceCountry);
        bundle.putString("fromCity", sourceCity);
        init(bundle);
        setSourceAddressForAllFragments();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.d("outstation:ACTIVITY", "RESULT#######");
        if (requestCode == 9999) {
            locationDetector.onActivityResult(resultCode, intent);
        } else if (intent != null && intent.hasExtra("placeObject")) {
            if (requestCode == REQUEST_CODE_SET_CITY_ACTIVITY) {
                mSelectedDestinationPlace = (CityModel) intent.getParcelableExtra("placeObject");
                // The current tab decides which fragment shows the new destination.
                setCurrentPagerDest(viewPager.getCurrentItem());
            }
            if (requestCode == 2) {
                mSelectedSourcePlace = (PlaceModel) intent.getParcelableExtra("placeObject");
                setCurrentPagerSource(viewPager.getCurrentItem());
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.bundle != null) {
            outState.putAll(this.bundle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onLocationDetected(final Location loc) {
        locationDetector.stopUpdatesHandler();
        // The reverse geocode for the source address blocks, so it runs on a worker thread.
        // handleLocation starts an AsyncTask, and AsyncTask.execute is meant to be called from the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Set Source Address
                setSourceCityCountryAndAddress(loc.getLatitude(), loc.getLongitude());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleLocation(loc);
                    }
                });
            }
        }).start();
    }

    /**
     * Stores the fix as the search coordinates and starts the asynchronous geocode whose result
     * arrives in onGeocoderProcessingComplete.
     */
    private void handleLocation(Location location) {
        mLatFromBundle = location.getLatitude();
        mLonFromBundle = location.getLongitude();
        new GeocoderAsyncTask(this, this).execute(new double[][]{{mLatFromBundle, mLonFromBundle}});
        locationDetectedFirstTime = false;
    }

    /**
     * The multi-city tab is not set here; it reads mPickupAddress later in setMultiCityFormData.
     */
    private void setSourceAddressForAllFragments() {
        //set source names for the one way and round trip fragments
        mOutStationOneWayFragment.setSource(mPickupAddress);
        mOutStationRoundTripFragment.setSource(mPickupAddress);
    }

    @Override
    public void onUserRefusalToChangeLocationSettings(String msg) {
        locationDetector.stopUpdatesHandler();

        if (msg.equals("LOCATION_DETECTOR_TYPE_NEW")) {
            Utils.showToast(this, "Kindly enter your source address manually", Toast.LENGTH_SHORT);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(OutStationSearchFormActivity.this);

                    builder.setTitle(R.string.location_not_found_title);
                    builder.setMessage(R.string.location_not_found_message);
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    //Open location settings
                                    Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(callGPSSettingIntent, 9999);
                                    builder.create().dismiss();

                                }
                            });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Utils.showToast(OutStationSearchFormActivity.this, "Kindly enter your source address manually", Toast.LENGTH_SHORT);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setCancelable(false);
                    alert.show();

                }
            });
        }

    }

    @Override
    public void onLocationDetectorTimeout() {
        Utils.showToast(this, getResources().getString(R.string.location_detector_timeout), Toast.LENGTH_LONG);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.layout_outstation_activity;
    }

    @Override
    protected int getNavigationMenuItemId() {
        return R.id.nav_outstation;
    }

    @Override
    public void onBackPressed() {
        String fromNotification=getIntent().getStringExtra("INTENT_KEY_SOURCE");
        if (fromNotification!=null && fromNotification.equals("SOURCE_NOTIFICATION")) {
            Intent intent = new Intent(this, HomePageActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LATITUDE", mLatFromBundle);
            intent.putExtra("LONGITTUDE", mLonFromBundle);
            startActivity(intent);
        }
        finish();
        Utils.animateActivity(this, "fadein");
    }

    @Override
    protected void onStart() {
        super.onStart();
        locationDetector.onActivityStart();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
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
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationDetector.onActivityStop();
    }

    /**
     * Serves the prebuilt fragments by position. The two lists stay the same length because
     * addFragment is the only place that adds to them, so a position valid for getItem is also
     * valid for getPageTitle.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
