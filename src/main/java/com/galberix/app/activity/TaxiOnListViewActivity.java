/*
 * Shows a list of nearby cabs from several providers for a source point and an optional
 * destination, and routes a tapped row to a booking screen, a login screen or an external app.
 * onCreate reads coordinates from the launch extras or saved state and starts a reverse geocode.
 * Its callback either fetches cab data at once or, with zero coordinates, starts the location
 * detector, whose first fix also leads to a fetch. Each usable response replaces mData and
 * mCabDataList, stores provider tokens in shared preferences and renders through
 * setTaxiListAdapter; failures and empty results swap the list for a tappable message that
 * retries. The pickers report back through onActivityResult, and srcLat/srcLon keep a picked
 * source so pull-to-refresh reuses it instead of the detector.
 */
package com.galberix.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galberix.app.Factory.LocationDetectorFactory;
import com.galberix.app.R;
import com.galberix.app.adapter.CabProvidersListAdapter;
import com.galberix.app.application.AppController;
import com.galberix.app.asynctask.GeocoderAsyncTask;
import com.galberix.app.db.FavouritePlacesDBHelper;
import com.galberix.app.fragment.SortDialogFragment;
import com.galberix.app.fragment.TaxiOnListFragment;
import com.galberix.app.fragment.TaxiOnMapFragment;
import com.galberix.app.interfaces.LocationDetectorInterface;
import com.galberix.app.interfaces.MapViewClick;
import com.galberix.app.interfaces.OutstationLatLonInterface;
import com.galberix.app.model.OlaCabBookingData;
import com.galberix.app.model.OlaCabTracking;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.TaxiListResponse;
import com.galberix.app.model.TaxiListResponse.CabsData;
import com.galberix.app.ui.BookingDialog;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.LocationDetectorNew;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.GalbeRixGAHelper;
import com.galberix.app.utils.TrackGalbeRix;
import com.galberix.app.utils.Utils;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for list taps, pull-to-refresh, sort choices, location fixes and
 * geocoder results, so most flows re-enter this class through the overridden methods below rather
 * than through direct calls.
 */
public class TaxiOnListViewActivity extends BaseActivity implements MapViewClick, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
  android.view.View.OnClickListener, SortDialogFragment.SortDialogListener, LocationDetectorNew.LocationDetectorNewCallback, OutstationLatLonInterface, GeocoderAsyncTask.GeocoderCallback {
  /**
   * Created on the first render and reused afterwards; later renders hand it the current
   * mCabDataList object and call notifyDataSetChanged.
   */
  public CabProvidersListAdapter adapter;
  private Handler handler;
  private SwipeRefreshLayout mSwipeRefreshLayout;
  private String TAG = TaxiOnListViewActivity.class.getSimpleName();
  /**
   * Boxed source coordinates; 0 means no usable point yet, which onGeocoderProcessingComplete
   * tests before fetching, and performRefreshSwipe treats null the same way.
   */
  public Double lat;
  public Double lon;
  /**
   * Destination coordinates; a zero in either one is read by the booking intents as no
   * destination, and both the current-location button and a new source pick reset them to 0.0.
   */
  public Double destLat = 0.0;
  public Double destLon = 0.0;
  private ListView taxiListView;
  private TaxiViewAdapter mAdapter;
  private ViewPager mPager;

  /**
   * The last response that carried a data list, kept for flags read later such as fallback
   * settings, fare availability, driving distance and dialog messages.
   */
  private TaxiListResponse mData = new TaxiListResponse();
  private TaxiListResponse mSurgeData = new TaxiListResponse();

  /**
   * Rows the list shows; after a response this is the response's own list object, so sorting it
   * also reorders mData.getData().
   */
  private ArrayList<CabsData> mCabDataList = new ArrayList<CabsData>();
  private ArrayList<CabsData> mExtraCabDataList = new ArrayList<CabsData>();
  private ArrayList<CabsData> mSurgeDataList = new ArrayList<CabsData>();
  private boolean updateFare = false;
  /**
   * An empty string means no destination; the request builders, the success listeners and
   * performRefreshSwipe choose the destination variants only when it is non-empty.
   */
  private String mDestinationPlaceName = "";

  /**
   * Places returned by the pickers; null when the point came from launch extras or a location fix,
   * in which case the favourite dialogs build one with shownPlace.
   */
  private PlaceModel mSelectedSourcePlace;
  private PlaceModel mSelectedDestinationPlace;
  /**
   * Source name from the launch extras or the source picker; when null, setSourceAddress and
   * getSourcePlace fall back to reverse geocoding lat and lon.
   */
  private String mPlaceName;
  private String mCity;
  /**
   * Coordinates of a source picked in SetSourceActivityMaps; non-zero values make
   * performRefreshSwipe restore lat and lon from them, and getCurrentLocationAndUpdateResults sets
   * them back to 0.
   */
  private double srcLon = 0, srcLat = 0;
  /**
   * Read by onPrepareOptionsMenu: false after an error or empty result disables the
   * action_favorite item, and true again once a list is rendered.
   */
  private boolean enableButtonFlag = true;

  /**
   * Request codes passed to startActivityForResult; onActivityResult also handles 9999, used for
   * the system location settings screen.
   */
  public static final int REQUEST_CODE_SET_DESTINATION = 1;
  public static final int REQUEST_CODE_SET_SOURCE = 2;
  public static final int REQUEST_CODE_LOGIN = 3;
  private String address = "";
  /**
   * Sort code sent with each cab request: "0" by category, "1" by time and "3" by fare, as the
   * sort callbacks set it; picking a source or destination resets it to "0".
   */
  private String mSortBy = "0";
  public String mCityName = "";
  private String mCountryName;
  private Toolbar mToolbar;
  private Map<String, Integer> imageMap;

  /**
   * Set once in onCreate by saveAppVersionAndCheckIfUpdated and read by setFragmentData when
   * deciding whether a server-requested message dialog is shown.
   */
  private boolean isAppUpdated = false;

  /**
   * Launch extras or saved state; onCreate, the geocoder callback and the location callbacks read
   * keys from it, and onSaveInstanceState copies it whole.
   */
  Bundle bundle = null;

  /**
   * Each flag turns true only after the add dialog stored a non-null place for that side, and
   * every path that clears the matching place also clears the flag.
   */
  private Boolean isSelectedSourcePlaceFavourite = false;
  private Boolean isSelectedDestinationPlaceFavourite = false;
  private LinearLayout mSearchContainer;
  private GalbeRixGAHelper analytics;
  public static String PLACE_TYPE_SOURCE = "PLACE_TYPE_SOURCE";
  public static String PLACE_TYPE_DESTINATION = "PLACE_TYPE_DESTINATION";
  /**
   * Label sent as SOURCE_ADDRESS to the nearby-stops screen.
   */
  public String sourceLocationForTransitRoute = "My Location";
  private LocationDetectorInterface locationDetector;
  /**
   * Limits the notification-open tracking in handleLocation to the first fix after creation.
   */
  private boolean locationDetectedFirstTime = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The toolbar and the click listeners are wired before any data arrives, using views that must
    // already exist in the content view at this point.
    setupToolbar();
    setFabClickListener();
    setClickListeners();
    saveAppVersionAndCheckIfUpdated();
    // Saved state wins over the launch intent, so a recreated activity reads the keys written in
    // onSaveInstanceState; on a first launch the intent must carry extras because bundle is
    // dereferenced right below.
    if (savedInstanceState != null) {
      bundle = savedInstanceState;
    } else {
      bundle = getIntent().getExtras();
    }
    mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
    mSwipeRefreshLayout.setOnRefreshListener(this);
    // The key spelling "LONGITTUDE" must match the activities that put it; a missing key gives 0,
    // which later makes the geocoder callback start location detection instead of fetching.
    lat = bundle.getDouble("LATITUDE", 0);
    lon = bundle.getDouble("LONGITTUDE", 0);

    locationDetector = LocationDetectorFactory.getLocationDetector(this, this);
    // The detector is created before the geocoder starts because the geocoder's callback,
    // onGeocoderProcessingComplete, may call locationDetector.startUpdatesHandler.
    GeocoderAsyncTask geocoderAsyncTask = new GeocoderAsyncTask(this, this);
    geocoderAsyncTask.execute(new double[][]{{lat, lon}});
    mPlaceName = bundle.getString("SOURCE_ADDRESS");
    trackCurrentOlaBooking();
  }

  /**
   * The Ola booking kept by the booking page is tracked; an assigned driver opens BookingDialog.
   */
  private void trackCurrentOlaBooking() {
    // A null preference means there is nothing to track, so no request is queued.
    String json = AndroidUtils.getSharedPreference(this, "CURRENT_BOOKING_DATA");
    if (json == null) return;
    Map<String, String> headers = new HashMap<String, String>();
    // The app token is the one stored by setTokens; if a preference is missing, string
    // concatenation turns the authorization value into "Bearer null".
    headers.put("X-APP-TOKEN", AndroidUtils.getSharedPreference(this, "OLA_TOKEN"));
    headers.put("Authorization", "Bearer " + AndroidUtils.getSharedPreference(this, "ACCESS_TOKEN_VALUE"));
    // The booking reference for the tracking URL is parsed from the stored JSON with Gson; a
    // usable response goes to OlaTrackingReqSuccessListener.
    AppController.getInstance().addToRequestQueue(new GsonRequest<OlaCabTracking>(Method.GET,
            Constants.getCabsTrackingUrl(new Gson().fromJson(json, OlaCabBookingData.class).getCrn()), OlaCabTracking.class, headers,
            OlaTrackingReqSuccessListener(), OlaTrackingErrorListener()));
  }


  private void setFabClickListener() {

    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing the text and showing the timeout hint marks the source as pending while a new
        // fix is sought; getPickupLocationData and getSourceAddress read this same view.
        TextView tv_source_address = (TextView) findViewById(R.id.tv_source_address);
        ((TextView) findViewById(R.id.tv_source_address)).setHint(getResources().getString(R.string.location_detector_timeout_source_hint));
        tv_source_address.setText("");
        getCurrentLocationAndUpdateResults();
      }
    });

  }

  private void setClickListeners() {
    findViewById(R.id.vg_source_place).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startSetSourceActivity();
      }
    });
    // Each bookmark icon toggles: with its flag set it offers removal of the matching selected
    // place, otherwise it opens the add dialog for that side.
    findViewById(R.id.iv_source_favourite_bookmark).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isSelectedSourcePlaceFavourite) {
          showRemovePlaceFromFavouriteDialog(mSelectedSourcePlace, (ImageView) findViewById(R.id.iv_source_favourite_bookmark), PLACE_TYPE_SOURCE);
        } else {
          showAddSourcePlaceToFavouriteDialogAndAddPlaceToFavouriteDB();
        }
      }
    });
    findViewById(R.id.vg_card_view_destination).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        startSetDestinationActivity();
      }
    });
    findViewById(R.id.iv_destination_favourite_bookmark).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isSelectedDestinationPlaceFavourite) {
          showRemovePlaceFromFavouriteDialog(mSelectedDestinationPlace, (ImageView) findViewById(R.id.iv_destination_favourite_bookmark), PLACE_TYPE_DESTINATION);
        } else {
          showAddDestinationPlaceToFavouriteDialogAndAddPlaceToFavouriteDB();
        }
      }
    });
    // Sort and refresh share this activity's onClick, which switches on the view id.
    findViewById(R.id.cab_results_sort).setOnClickListener(this);
    findViewById(R.id.cab_results_refresh).setOnClickListener(this);
  }

  /**
   * Starts the nearby-transit screen with the current source point only when
   * Utils.checkGooglePlayServices returns true.
   */
  private void startNearbyActivity(int nearbyTransitType) {
    if (Utils.checkGooglePlayServices(this)) {
      Intent intent = new Intent(TaxiOnListViewActivity.this, NearbyTransitStopsActivity.class);
      intent.putExtra("LATITUDE", lat);
      intent.putExtra("LONGITTUDE", lon);
      intent.putExtra("NEARBY_TRANSIT_TYPE", nearbyTransitType);
      intent.putExtra("SOURCE_ADDRESS", sourceLocationForTransitRoute);
      startActivity(intent);
    } else {
      Utils.checkGooglePlayServices(this);
    }
  }


  /**
   * Confirms and removes a bookmarked place; OK deletes it through FavouritePlacesDBHelper,
   * empties the given icon and clears the flag named by placeType. place is non-null here because
   * the flags that lead to this dialog are set only after a place was stored.
   */
  private void showRemovePlaceFromFavouriteDialog(final PlaceModel place, final ImageView bookmarkIV, final String placeType) {
    final Dialog dialog = new Dialog(TaxiOnListViewActivity.this);
    dialog.setCancelable(false);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // The dialog cannot be cancelled, so it closes only through its OK or cancel button.
    dialog.setContentView(R.layout.dialog_remove_from_favourite);
    ((TextView) dialog.findViewById(R.id.dialog_prompt_tv)).setText("Remove '" + place.getPlaceNameUpper() + "' from favourites ?");


    // The dialog is shown only while the activity is alive; the button listeners are attached
    // either way.
    if (!isFinishing()) {
      dialog.show();
    }
    dialog.findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Taps that arrive while the activity is finishing do nothing.
        if (isFinishing() || dialog == null)
          return;
        FavouritePlacesDBHelper favouritePlacesDBHelper = new FavouritePlacesDBHelper(TaxiOnListViewActivity.this);
        favouritePlacesDBHelper.removeData(place);

        bookmarkIV.setImageResource(R.drawable.ic_favorite_empty);
        // placeType selects which flag to clear; any other value only updates the icon.
        if (placeType.equals(PLACE_TYPE_SOURCE)) {
          isSelectedSourcePlaceFavourite = false;
        } else if (placeType.equals(PLACE_TYPE_DESTINATION)) {
          isSelectedDestinationPlaceFavourite = false;
        }
        dialog.dismiss();
      }
    });
    dialog.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isFinishing() || dialog == null)
          return;
        dialog.dismiss();
      }
    });
  }


  /**
   * Asks for a bookmark name and stores the current source as a favourite. Unlike the destination
   * dialog it stays cancelable, so the back key can close it without the cancel button's keyboard
   * handling.
   */
  private void showAddSourcePlaceToFavouriteDialogAndAddPlaceToFavouriteDB() {
    final Dialog dialog = new Dialog(TaxiOnListViewActivity.this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_add_to_favourite);

    if (!isFinishing()) {
      dialog.show();
      com.galberix.app.utils.Utils.showKeyboard(this);
    }

    dialog.findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isFinishing() || dialog == null)
          return;

        String placeName = ((EditText) dialog.findViewById(R.id.place_name_et)).getText().toString();
        // Names need at least two characters: "H" is refused with a toast while "Ho" is stored.
        if (placeName.length() > 1) {
          // A source from the launch extras or a location fix has no picked place yet.
          if (mSelectedSourcePlace == null)
            mSelectedSourcePlace = shownPlace(lat, lon, ((TextView) findViewById(R.id.tv_source_address)).getText().toString());
          // The typed name becomes the upper name and, below, the text of the source view, so
          // getPickupLocationData reports the bookmark name from then on.
          mSelectedSourcePlace.setPlaceNameUpper(placeName);

          FavouritePlacesDBHelper favouritePlacesDBHelper = new FavouritePlacesDBHelper(TaxiOnListViewActivity.this);
          // insertData receives the whole place, including the coordinate-based id when shownPlace
          // built it.
          favouritePlacesDBHelper.insertData(mSelectedSourcePlace);
          ((ImageView) findViewById(R.id.iv_source_favourite_bookmark)).setImageResource(R.drawable.ic_favorite_fill);
          if (!(mSelectedSourcePlace.getPlaceNameUpper() == null || mSelectedSourcePlace.getPlaceNameUpper().isEmpty()))
            ((TextView) findViewById(R.id.tv_source_address)).setText(mSelectedSourcePlace.getPlaceNameUpper());
          isSelectedSourcePlaceFavourite = true;
          Utils.hideKeyboard(TaxiOnListViewActivity.this, dialog.findViewById(R.id.place_name_et));
          dialog.dismiss();
        } else {
          Utils.showToast(TaxiOnListViewActivity.this, "Enter minimum two characters", Toast.LENGTH_SHORT);
        }
      }
    });

    dialog.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isFinishing() || dialog == null)
          return;

        Utils.hideKeyboard(TaxiOnListViewActivity.this, dialog.findViewById(R.id.place_name_et));
        dialog.dismiss();
      }
    });
  }

  /** The place on screen, for bookmarking when it was not picked in a place picker. */
  private static PlaceModel shownPlace(double latitude, double longitude, String address) {
    // Only the lower name is filled here; both dialog callers set the upper name from the typed
    // text right after.
    PlaceModel place = new PlaceModel();
    // The id of a place known only by its coordinates, as GeocoderPlaceModelAsyncTask makes it.
    place.setPlaceID(latitude + "," + longitude);
    place.setLatitude(latitude);
    place.setLongitude(longitude);
    place.setPlaceNameLower(address);
    return place;
  }

  /**
   * Same flow as the source dialog for the destination side, but not cancelable, so one of its two
   * buttons must close it.
   */
  private void showAddDestinationPlaceToFavouriteDialogAndAddPlaceToFavouriteDB() {
    final Dialog dialog = new Dialog(TaxiOnListViewActivity.this);
    dialog.setCancelable(false);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_add_to_favourite);

    if (!isFinishing()) {
      dialog.show();
      com.galberix.app.utils.Utils.showKeyboard(this);
    }

    dialog.findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isFinishing() || dialog == null)
          return;

        String placeName = ((EditText) dialog.findViewById(R.id.place_name_et)).getText().toString();
        if (placeName.length() > 1) {
          // Without a picked place a destination can still exist when the launch extras supplied
          // its name; with no name there is nothing to bookmark, so the dialog closes with a
          // toast.
          if (mSelectedDestinationPlace == null) {
            if (mDestinationPlaceName.isEmpty()) {
              Utils.hideKeyboard(TaxiOnListViewActivity.this, dialog.findViewById(R.id.place_name_et));
              dialog.dismiss();
              Utils.showToast(TaxiOnListViewActivity.this, "Please choose destination first", Toast.LENGTH_SHORT);
              return;
            }
            // destLat and destLon come from the same launch extras as the name, copied in
            // onGeocoderProcessingComplete.
            mSelectedDestinationPlace = shownPlace(destLat, destLon, mDestinationPlaceName);
          }
          mSelectedDestinationPlace.setPlaceNameUpper(((EditText) dialog.findViewById(R.id.place_name_et)).getText().toString());
          FavouritePlacesDBHelper favouritePlacesDBHelper = new FavouritePlacesDBHelper(TaxiOnListViewActivity.this);
          favouritePlacesDBHelper.insertData(mSelectedDestinationPlace);
          ((ImageView) findViewById(R.id.iv_destination_favourite_bookmark)).setImageResource(R.drawable.ic_favorite_fill);
          if (!(mSelectedDestinationPlace.getPlaceNameUpper() == null || mSelectedDestinationPlace.getPlaceNameUpper().isEmpty()))
            ((TextView) findViewById(R.id.tv_destination_address)).setText(mSelectedDestinationPlace.getPlaceNameUpper());
          isSelectedDestinationPlaceFavourite = true;
          Utils.hideKeyboard(TaxiOnListViewActivity.this, dialog.findViewById(R.id.place_name_et));
          dialog.dismiss();
        } else {
          Utils.showToast(TaxiOnListViewActivity.this, "Enter minimum two characters", Toast.LENGTH_SHORT);
        }
      }
    });
    dialog.findViewById(R.id.dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (isFinishing() || dialog == null)
          return;

        Utils.hideKeyboard(TaxiOnListViewActivity.this, dialog.findViewById(R.id.place_name_et));
        dialog.dismiss();
      }
    });
  }


  /**
   * Records the app's version code in shared preferences and sets isAppUpdated for this run.
   */
  private void saveAppVersionAndCheckIfUpdated() {
    int versionCode = Utils.getAppVersionCode(this);
    // A stored 0 means no version was ever saved, so the current code is written first; the
    // comparison below then gets the same value on both sides.
    if (AndroidUtils.getIntSharedPreference(this, "VERSION_CODE") == 0) {
      AndroidUtils.setIntSharedPreference(this, "VERSION_CODE", versionCode);
    }
    boolean isAppUpdated = Utils.isAppUpdated(AndroidUtils.getIntSharedPreference(this, "VERSION_CODE"), versionCode);
    // When Utils.isAppUpdated reports a change, the new code is stored so the next launch compares
    // against it, and the flag is true only for this run.
    if (isAppUpdated) {
      AndroidUtils.setIntSharedPreference(this, "VERSION_CODE", versionCode);
      Log.v("URL", "true" + versionCode);
      this.isAppUpdated = true;
    } else {
      Log.v("URL", "false" + versionCode);
      this.isAppUpdated = false;
    }
  }

  /**
   * Shows an upgrade prompt chosen by the response flags.
   */
  private void showUpgradeDialog(TaxiListResponse mData2) {
    // Any exception while building or showing a dialog is caught and ignored, leaving the list on
    // screen.
    try {
      // The optional prompt is checked first, so a response with both flags at 1 shows only the
      // optional dialog, which the user can dismiss with its negative button.
      if (mData2.getOptionalUpgrade() == 1) {
        Log.v("Service", "Success1");
        new AlertDialog.Builder(this)
                .setTitle("Upgrade your app")
                .setMessage("New version is available on play store. Please upgrade! ")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog,
                                      int which) {
                    Utils.openPlayStore(TaxiOnListViewActivity.this, TaxiOnListViewActivity.this.getPackageName());
                  }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
      } else if (mData2.getForceUpgrade() == 1) {
        Log.v("Service", "Success1");
        // The mandatory dialog is not cancelable and has no negative button; its positive button
        // opens the store listing and finishes this activity.
        new AlertDialog.Builder(this)
                .setTitle("Mandatory app upgrade")
                .setCancelable(false)
                .setMessage("New version is available on play store. Please upgrade! ")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    Utils.openPlayStore(TaxiOnListViewActivity.this, TaxiOnListViewActivity.this.getPackageName());
                    TaxiOnListViewActivity.this.finish();
                  }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Derives the source label: empty while lat is 0, the stored place name when present, else a
   * reverse-geocoded address, with "Current Location" if getAddress throws, for example when the
   * geocoder finds no address. The result goes to the source view and the SOURCE_ADDRESS
   * preference.
   */
  private void setSourceAddress() {

    String sourceAddress = "";

    if (lat != 0) {

      if (mPlaceName != null) {

        sourceAddress = mPlaceName;
      } else {
        try {

          sourceAddress = getAddress();

        } catch (Exception e) {
          e.printStackTrace();
          sourceAddress = "Current Location";
        }
      }
    }

    ((TextView) findViewById(R.id.tv_source_address)).setText(sourceAddress);
    AndroidUtils.setSharedPreference(TaxiOnListViewActivity.this, "SOURCE_ADDRESS", sourceAddress);


  }

  /**
   * Runs only when the layout has this toolbar; the title and home affordances are turned off and
   * the custom place_name_tv shows a fixed label.
   */
  private void setupToolbar() {
    mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
    if (mToolbar != null) {
      setSupportActionBar(mToolbar);
      getSupportActionBar().setDisplayShowTitleEnabled(false);

      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setHomeButtonEnabled(false);
      setTextInToobar("Ola");
    }
  }

  private void setTextInToobar(String text) {
    TextView name = (TextView) mToolbar.findViewById(R.id.place_name_tv);
    name.setText(text);

  }

  /**
   * Puts the screen in a loading state and queues a request with the current lat, lon, destination
   * and sort code; a listener later replaces the loading state with the list or a message.
   */
  public void refreshCabResults() {
    showHideAfterRefreshingResults();
    fetchCabDataFromServer();

  }


  private void setDestinationName() {
    ((TextView) findViewById(R.id.tv_destination_address)).setText(mDestinationPlaceName);

  }

  /**
   * Builds the cab-list URL and queues it on the shared Volley queue held by AppController.
   */
  private void fetchCabDataFromServer() {
    String CabsLookupDataUrl;
    // An empty destination name selects the URL without destination coordinates; otherwise destLat
    // and destLon are sent as they are.
    if (mDestinationPlaceName.isEmpty()) {
      CabsLookupDataUrl = Constants.getCabsDataURL(getApplicationContext(), Utils.getDeviceId(this), lat, lon, mCityName, mSortBy, Utils.getAppVersionCode(this));
    } else {
      CabsLookupDataUrl = Constants.getCabsDataURLwithDestination(getApplicationContext(), Utils.getDeviceId(this), lat, lon, destLat, destLon, mCityName, mSortBy, Utils.getAppVersionCode(this));
    }
    Log.e("URLL", CabsLookupDataUrl);
    Class<TaxiListResponse> c = TaxiListResponse.class;
    Map<String, String> params = new HashMap<String, String>();
    // The fourth argument is the same kind of map that carries headers in trackCurrentOlaBooking;
    // here it is empty.
    GsonRequest<TaxiListResponse> jsObjRequest =
            new GsonRequest<TaxiListResponse>(Method.GET, CabsLookupDataUrl, c, params,
                    TaxiReqSuccessListener(),
                    TaxiReqErrorListener());
    // Volley's DefaultRetryPolicy starts at 30000 ms, allows two retries and grows the timeout by
    // the multiplier each time: 30 s, then 30 + 60 = 90 s, then 90 + 180 = 270 s.
    jsObjRequest.setRetryPolicy(
            new DefaultRetryPolicy(30000,
                    2,
                    2.0f
            )
    );
    AppController.getInstance().addToRequestQueue(jsObjRequest);
  }

  /**
   * Queues the secondary cab request with the same URL choice and retry policy as
   * fetchCabDataFromServer; the result reaches mExtraCabDataList through
   * extraTaxiReqSuccessListener.
   */
  private void callExtraCabsApi() {
    String CabsLookupDataUrl;
    if (mDestinationPlaceName.isEmpty()) {
      CabsLookupDataUrl = Constants.getExtraCabsDataURL(getApplicationContext(), Utils.getDeviceId(this), lat, lon, mCityName, mSortBy, Utils.getAppVersionCode(this));
    } else {
      CabsLookupDataUrl = Constants.getExtraCabsDataURLWithDestination(getApplicationContext(), Utils.getDeviceId(this), lat, lon, destLat, destLon, mCityName, mSortBy, Utils.getAppVersionCode(this));
    }

    Class<TaxiListResponse> c = TaxiListResponse.class;
    Map<String, String> params = new HashMap<String, String>();
    GsonRequest<TaxiListResponse> jsObjRequest =
            new GsonRequest<TaxiListResponse>(Method.GET, CabsLookupDataUrl, c, params,
                    extraTaxiReqSuccessListener(),
                    extraTaxiReqErrorListener());
    jsObjRequest.setRetryPolicy(
            new DefaultRetryPolicy(30000,
                    2,
                    2.0f
            )
    );
    AppController.getInstance().addToRequestQueue(jsObjRequest);

  }


  /**
   * Handles the main cab-list response on the main thread, as Volley delivers it.
   */
  private Response.Listener<TaxiListResponse> TaxiReqSuccessListener() {
    return new Response.Listener<TaxiListResponse>() {
      @Override
      public void onResponse(TaxiListResponse mData2) {
        // The pull-to-refresh spinner is stopped first, so every outcome below ends the refresh.
        if (mSwipeRefreshLayout.isRefreshing()) {
          mSwipeRefreshLayout.setRefreshing(false);
        }
        // Status 1 means usable data; a null body is reported as a server error, and any other
        // status shows the server's own message through zeroResultsHandling.
        if (mData2 != null && mData2.getStatus() == 1) {
          if (mData2.getOptionalUpgrade() == 1 || mData2.getForceUpgrade() == 1) {
            showUpgradeDialog(mData2);
          }
          // Tokens are stored before rendering, so a row tapped right after the render already
          // finds them in shared preferences.
          setTokens(mData2);
          // getCabDataList replaces mData and mCabDataList only when the response has a data list;
          // with a null list the previous rows are rendered again.
          getCabDataList(mData2);
          // The destination variant keeps the current source text and sets a fare heading; the
          // plain variant also refreshes the source label and may show a dialog.
          if (!mDestinationPlaceName.isEmpty()) {
            setFragmentDatawithDestination();
          } else {
            setFragmentData();
          }

        } else if (mData2 == null) {
          errorResultsHandling("Server Error. Please Try Again after some time");
        } else {
          zeroResultsHandling(mData2.getStatusMessage());
        }
      }
    };
  }

  /**
   * Unlike the main listener it touches neither the spinner nor the tokens; a usable response
   * re-renders from mCabDataList after storing the extra list.
   */
  private Response.Listener<TaxiListResponse> extraTaxiReqSuccessListener() {
    return new Response.Listener<TaxiListResponse>() {
      @Override
      public void onResponse(TaxiListResponse mData2) {
        if (mData2 != null && mData2.getStatus() == 1) {
          getExtraCabDataList(mData2);
          if (!mDestinationPlaceName.isEmpty()) {
            setFragmentDatawithDestination();
          } else {
            setFragmentData();
          }

        } else if (mData2 == null) {
          errorResultsHandling("Server Error. Please Try Again after some time");
        } else {
          zeroResultsHandling(mData2.getStatusMessage());
        }
      }
    };
  }

  /**
   * Stores the three ids from the response's token in shared preferences, each with the character
   * at index 2 removed: "abXcd" becomes "abcd". Each id needs at least three characters or
   * substring throws. The middle id is the one trackCurrentOlaBooking and the first tap branch
   * later read back; the first id supplies client_id in the second branch's deep link.
   */
  private void setTokens(TaxiListResponse mData2) {
    if (mData2.getToken() != null) {
      String uberIDstringFirst = mData2.getToken().getIdFirst();
      String olaIDstringSecond = mData2.getToken().getIdSecond();
      String uberIDstringThird = mData2.getToken().getIdThird();
      olaIDstringSecond = olaIDstringSecond.substring(0, 2) + olaIDstringSecond.substring(3);
      uberIDstringFirst = uberIDstringFirst.substring(0, 2) + uberIDstringFirst.substring(3);
      uberIDstringThird = uberIDstringThird.substring(0, 2) + uberIDstringThird.substring(3);
      AndroidUtils.setSharedPreference(TaxiOnListViewActivity.this, "UBER_TOKEN", uberIDstringFirst);
      AndroidUtils.setSharedPreference(TaxiOnListViewActivity.this, "OLA_TOKEN", olaIDstringSecond);
      AndroidUtils.setSharedPreference(TaxiOnListViewActivity.this, "JUGNOO_TOKEN", uberIDstringThird);
    }

  }

  /**
   * Maps the Volley error to a message and shows it in place of the list, stopping the spinner as
   * the success path does.
   */
  private Response.ErrorListener TaxiReqErrorListener() {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        if (mSwipeRefreshLayout.isRefreshing()) {
          mSwipeRefreshLayout.setRefreshing(false);
        }
        String errorMessage = errorExceptionHandling(error);
        errorResultsHandling(errorMessage);
      }
    };
  }

  private Response.ErrorListener extraTaxiReqErrorListener() {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

      }
    };
  }

  private Response.Listener<TaxiListResponse> TaxiSurgeSuccessListener() {
    return new Response.Listener<TaxiListResponse>() {
      @Override
      public void onResponse(TaxiListResponse mData3) {
        if (mData3 != null)
          mData3.getStatus();
      }

    };
  }

  private Response.ErrorListener TaxiSurgeErrorListener() {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
      }
    };
  }

  /**
   * Same handling as TaxiReqErrorListener, for the time-estimate request.
   */
  private Response.ErrorListener TimeEstimateReqErrorListener() {
    return new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (mSwipeRefreshLayout.isRefreshing()) {
          mSwipeRefreshLayout.setRefreshing(false);
        }
        String errorMessage = errorExceptionHandling(error);
        errorResultsHandling(errorMessage);
      }
    };
  }

  /**
   * Turns a Volley error into user text by type; any type not listed, including a plain
   * VolleyError, gets the server error text.
   */
  public String errorExceptionHandling(final VolleyError error) {
    String errorMessage = "";
    if (error instanceof TimeoutError) {
      errorMessage = "Connection Timeout. Please try again";
    } else if (error instanceof ServerError) {
      errorMessage = "Server Error. Please Try Again after some time";
    } else if (error instanceof NetworkError) {
      errorMessage = "Please check your internet connection and try again";
    } else if (error instanceof NoConnectionError) {
      errorMessage = "Please check your internet connection and try again";
    } else if (error instanceof ParseError) {
      errorMessage = "Application Error. Please Try Again";
    } else {
      errorMessage = "Server Error. Please Try Again after some time";
    }
    return errorMessage;
  }

  /**
   * Replaces the list with a message: hides list, heading and progress, disables the menu item
   * through enableButtonFlag, refreshes the source label and turns the message into a retry
   * button.
   */
  public void errorResultsHandling(String errorMessage) {
    invalidateOptionsMenu();
    setSourceAddress();
    enableButtonFlag = false;
    hideView(R.id.taxiList, "gone");
    hideView(R.id.taxi_list_view_heading, "gone");
    hideView(R.id.taxiProgress, "gone");
    final TextView noResponse = (TextView) findViewById(R.id.noResponseMessage);
    noResponse.setVisibility(View.VISIBLE);
    noResponse.setText(errorMessage);
    noResponse.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // A tap shows a waiting text and calls performRefreshSwipe, which chooses between the
        // picked source, the detector and the current lat and lon.
        noResponse.setText("Waiting for results .....");
        performRefreshSwipe();
      }
    });
  }

  /**
   * Same steps as errorResultsHandling; it receives the server's status message instead of a
   * mapped Volley error.
   */
  public void zeroResultsHandling(String errorMessage) {
    invalidateOptionsMenu();
    setSourceAddress();
    enableButtonFlag = false;
    hideView(R.id.taxiList, "gone");
    hideView(R.id.taxi_list_view_heading, "gone");
    hideView(R.id.taxiProgress, "gone");
    final TextView noResponse = (TextView) findViewById(R.id.noResponseMessage);
    noResponse.setVisibility(View.VISIBLE);
    noResponse.setText(errorMessage);
    noResponse.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        noResponse.setText("Waiting for results .....");
        performRefreshSwipe();
      }
    });
  }

  /**
   * Renders the list for a source with a destination; the source label is left as it is.
   */
  protected void setFragmentDatawithDestination() {
    invalidateOptionsMenu();
    enableButtonFlag = true;
    // The heading shows the driving distance when the stored response has one: a distance of "12
    // km" gives the cabs label, then " (12 km) - Fares".
    if (mData != null && mData.getDrivingDistance() != null) {
      setTextFromHeadingText(getResources().getString(R.string.cabs_autos) + " (" + mData.getDrivingDistance() + ") - Fares");
    } else {
      setTextFromHeadingText(getResources().getString(R.string.best_fare));
    }
    hideView(R.id.taxiProgress, "gone");
    hideView(R.id.noResponseMessage, "gone");
    showView(R.id.taxiList);
    showView(R.id.fab);

    setTaxiListAdapter();
  }

  /**
   * Renders the list for a source without a destination, refreshing the source label first.
   */
  protected void setFragmentData() {
    invalidateOptionsMenu();
    enableButtonFlag = true;
    setSourceAddress();
    hideView(R.id.taxiProgress, "gone");
    hideView(R.id.noResponseMessage, "gone");
    showView(R.id.taxiList);
    showView(R.id.fab);
    // The sliding dialog appears on the first render ever, because setSlidingDialog writes
    // SHOW_SLIDING_DIALOG, and later only when the server sets showMessageDialog to "Y" in a run
    // where the version code changed; either way it is posted 800 ms later.
    if (AndroidUtils.getSharedPreference(this, "SHOW_SLIDING_DIALOG") == null) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          setSlidingDialog();
        }
      }, 800);

    } else if (mData.getShowMessageDialog().equals("Y") && isAppUpdated) {

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          setSlidingDialog();
        }
      }, 800);
    }

    // A fareAvailable of "n" in any case hides the destination card; any other value, or null,
    // shows it.
    if (mData.getFareAvailable() != null && mData.getFareAvailable().equalsIgnoreCase("n")) {

      hideDestinationAndPublicLayer();
    } else {
      showDestinationAndPublicLayer();
    }

    // The default cancel reason is copied into a static field of Constants, so it outlives this
    // activity.
    if (mData != null && mData.getDefaultCancelReasonOla() != null)
      Constants.CANCEL_REASON_OLA = mData.getDefaultCancelReasonOla();

    setTaxiListAdapter();
  }

  private void hideDestinationAndPublicLayer() {
    hideView(R.id.vg_card_view_destination, "gone");
  }

  private void showDestinationAndPublicLayer() {
    showView(R.id.vg_card_view_destination);
    showPublicRouteOrNearbyTransportView();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the keys in bundle are saved; values changed later in fields such as lat, lon and
    // destLat are not written back into it, so a recreated activity starts from those keys.
    outState.putAll(bundle);
  }

  /**
   * Writes the SHOW_SLIDING_DIALOG preference before showing, so the first-run branch in
   * setFragmentData fires once; the body is the server's message when mData has one, else the
   * built-in text.
   */
  private void setSlidingDialog() {
    String message = "Now book Ola Cab directly from Galberix. Stay tuned, more to come soon.";
    AndroidUtils.setSharedPreference(this, "SHOW_SLIDING_DIALOG", "SHOW_SLIDING_DIALOG");
    final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
    dialog.setCancelable(false);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.slide_dialog);
    if (!isFinishing()) {
      dialog.show();
    }
    if (mData != null && mData.getMsgOla() != null) {
      message = mData.getMsgOla();
    }
    ((TextView) dialog.findViewById(R.id.body_dialog_text)).setText(message);
    dialog.findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        if (isFinishing() || dialog == null)
          return;
        dialog.dismiss();
      }
    });
  }

  /**
   * Binds mCabDataList to the list view, creating the adapter, footer and click listener on the
   * first call only.
   */
  private void setTaxiListAdapter() {
    showView(R.id.taxi_list_view_heading);
    // Later renders pass the list object again because getCabDataList swaps mCabDataList for the
    // response's list instead of refilling the old one.
    if (adapter != null) {
      adapter.setCabDataList(mCabDataList);
      adapter.notifyDataSetChanged();
    } else {
      adapter = new CabProvidersListAdapter(this, mCabDataList);
      adapter.setMapClick(this);
      taxiListView = (ListView) findViewById(R.id.taxiList);
      ViewGroup header = (ViewGroup) findViewById(R.id.taxi_list_view_heading);
      LayoutInflater headerInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      header = (ViewGroup) headerInflater.inflate(R.layout.list_header, null);
      // The footer is added as not selectable, so taps on it do not reach onItemClick and every
      // clicked position indexes mCabDataList; it is added before setAdapter, which older ListView
      // versions require.
      View footer = headerInflater.inflate(R.layout.footer_layout, null, false);
      taxiListView.addFooterView(footer, null, false);
      taxiListView.setAdapter(adapter);
      taxiListView.setOnItemClickListener(this);
    }
  }

  /**
   * Moves the refresh spinner below the search cards: its top is 100 dp when the destination card
   * is hidden and 250 dp when it shows, and it spans 50 dp, so with the card it runs from 250 to
   * 300 dp. It reads views inside taxiListView, so it needs the list set up by setTaxiListAdapter.
   */
  private void changeHeaderAndRefreshViewHeight() {
    int progressViewTop = 100;
    if (findViewById(R.id.vg_card_view_destination).getVisibility() != View.VISIBLE) {
      taxiListView.findViewById(R.id.header_view_space_second).setVisibility(View.VISIBLE);
      taxiListView.findViewById(R.id.header_view_space).setVisibility(View.GONE);
      progressViewTop = 100;
    } else {
      taxiListView.findViewById(R.id.header_view_space_second).setVisibility(View.GONE);
      taxiListView.findViewById(R.id.header_view_space).setVisibility(View.VISIBLE);
      progressViewTop = 250;
    }
    final int progressViewSize = (int) Utils.getPixelsFromDp(50, TaxiOnListViewActivity.this);
    final int start = (int) Utils.getPixelsFromDp(progressViewTop, TaxiOnListViewActivity.this);
    mSwipeRefreshLayout.setProgressViewOffset(true, start, start + progressViewSize);
  }

  /**
   * Dispatches a tapped row by substring tests on its service package, first match winning, then
   * logs the outcome; trackingState stays empty in branches that never set it.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    String packageName = mCabDataList.get(position).getCabServicePackage();
    String logCabName = mCabDataList.get(position).getUserDisplayName();
    String trackingState = "";
    String surgeValue = mCabDataList.get(position).getSurgeValue();
    // First branch: with an access token stored it opens BookingConfirmActivity through
    // openActivity; without one, the response's fallback flag chooses between a deep link into the
    // provider's app and OyeWebViewActivity.
    if (packageName.contains("ola")) {
      if (AndroidUtils.getSharedPreference(this, "ACCESS_TOKEN_VALUE") != null) {
        trackingState = "CLICK_TRACKING_OPENED_OLA_DIALOG";
        openActivity(BookingConfirmActivity.class, position);
      } else {
        if (!(mData.getFallbackola() == null) && mData.getFallbackola().equalsIgnoreCase("Y")) {
          String sourcePlace = getSourcePlace();
          // The deep link is built only when getSourcePlace returns text; otherwise nothing opens
          // and trackingState stays empty.
          if (sourcePlace != null && !sourcePlace.isEmpty()) {
            String url = "";

            String sourceAddress = "";
            String olaIDstringSecond = "";
            // The token and the category value are filled only when the token preference exists;
            // the category carries the row's URL-encoded display name and the address the value
            // from getSourcePlace.
            if (AndroidUtils.getSharedPreference(this, "OLA_TOKEN") != null) {
              olaIDstringSecond = AndroidUtils.getSharedPreference(this, "OLA_TOKEN");
              sourceAddress = Utils.getEncodedString(mCabDataList.get(position).getDisplayName());
            }
            url = "olacabs://app/launch?lat=" + lat + "&lng=" + lon + "&category=" +
                    sourceAddress + "&utm_source=galberix&landing_page=bk&authorization_token=" + olaIDstringSecond + "&address=" + sourcePlace;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (Utils.openAppwithIntent(intent, TaxiOnListViewActivity.this, packageName)) {
              trackingState = "CLICK_TRACKING_OPENED_TAXI_APP";
            } else {
              trackingState = "CLICK_TRACKING_OPENED_PLAY_STORE";
            }
          }
        } else {//fall back to web view
          trackingState = "CLICK_TRACKING_OPENED_OLA_WEBVIEW";
          openActivity(OyeWebViewActivity.class, position);
        }
      }
    } else if (packageName.contains("uber")) {
      // The cab id comes from mData.getData(), the same list object as mCabDataList after
      // getCabDataList, so positions agree even after a local sort.
      String productID = mData.getData().get(position).getCabId();
      String sourceAddress = getSourcePlace();
      String destinationAddress = getDestinationPlaceForUber();
      String stringurl = "";
      // With an empty source the URI stays empty and the intent still goes to
      // Utils.openAppwithIntent; drop-off parameters are added only when both a source and an
      // encoded destination name exist.
      if (!sourceAddress.isEmpty()) {
        stringurl = "uber://?client_id=" + AndroidUtils.getSharedPreference(this, "UBER_TOKEN")
                + "&action=setPickup" +
                "&pickup[latitude]=" + lat + "&pickup[longitude]=" + lon +
                "&product_id=" + productID +
                "&pickup[formatted_address]=" + sourceAddress;
        if (!destinationAddress.isEmpty()) {
          stringurl = stringurl + "&dropoff[latitude]=" + destLat + "&dropoff[longitude]=" + destLon + "&dropoff[formatted_address]=" + destinationAddress;
        }
      }

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(stringurl));
      if (Utils.openAppwithIntent(intent, TaxiOnListViewActivity.this, packageName)) {
        trackingState = "CLICK_TRACKING_OPENED_TAXI_APP";
      } else {
        trackingState = "CLICK_TRACKING_OPENED_PLAY_STORE";
      }
    } else if (packageName.contains("jugnoo")) {
      // With the fallback flag "Y" the package string itself is parsed as the URI to view;
      // otherwise login state picks between the booking screen and the login screen, which gets a
      // prepared booking URL.
      if (!(mData.getFallbackJugnoo() == null) && mData.getFallbackJugnoo().equalsIgnoreCase("Y")) {
        trackingState = "CLICK_TRACKING_OPENED_JUGNOO_APP";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(packageName));
        startActivity(intent);
      } else {
        if (Utils.isUserLoggedIn(this)) {
          trackingState = "CLICK_TRACKING_OPENED_LOGIN_JUGNOO_CONFIRMATION";
          openJugnooBookingActivity(position);
        } else {
          trackingState = "CLICK_TRACKING_OPENED_JUGNOO_CONFIRMATION";
          openLoginActivityForJugnoo(Constants.makeBookingUrlForJugnooBeforeLogin(lat, lon, mCityName, getPickupLocationData(), mCabDataList.get(position).getSurgeValue()), position);
        }
      }

    } else if (packageName.contains("com.selfdrive.activity")) {
      if (Utils.isUserLoggedIn(this)) {
        trackingState = "CLICK_TRACKING_OPENED_LOGIN_EASY_CONFIRMATION";
        openEasyBookingActivity(position);
      } else {
        String easyCabURL = Constants.makeCabsBookingUrlForEasyBeforeLogin(lat, lon, getPickupLocationData(), mCabDataList.get(position).getEasyCityId(), mCabDataList.get(position).getZone(), mCabDataList.get(position).getSubZone());
        trackingState = "CLICK_TRACKING_OPENED_EASY_CONFIRMATION";
        openLoginActivityForEasy(easyCabURL, position);
      }
    } else if (packageName.contains("com.megacabs")) {
      if (Utils.isUserLoggedIn(this)) {
        trackingState = "CLICK_TRACKING_OPENED_LOGIN_MEGA_CONFIRMATION";
        openMegaBookingActivity(position);
      } else {
        String easyCabURL = Constants.makeCabsBookingUrlForMegaBeforeLogin(lat, lon, destLat, destLon, getPickupLocationData(), mDestinationPlaceName, mCityName);
        trackingState = "CLICK_TRACKING_OPENED_MEGA_CONFIRMATION";
        openLoginActivityForMega(easyCabURL, position);
      }
    } else if (packageName.contains("autoncab.com")) {
      if (Utils.isUserLoggedIn(this)) {
        String AutoNcabURL = Constants.getAutoNCabUrl(packageName, getApplicationContext());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AutoNcabURL));
        startActivity(intent);
      } else {
        openLoginActivityForAutonCab(packageName);
      }
    } else {

      // Any other package is opened by Utils.openApp; a false result is logged as a store visit.
      if (Utils.openApp(TaxiOnListViewActivity.this, packageName)) {
        trackingState = "CLICK_TRACKING_OPENED_TAXI_APP";
      } else {
        trackingState = "CLICK_TRACKING_OPENED_PLAY_STORE";
      }
    }
    // Both trackers run for every tap, including taps where no screen opened.
    Utils.sendTrackingEvent("MAND_CAB_AUTO", "MAND_" + trackingState + "_" + logCabName, Utils.getDeviceId(this));
    new TrackGalbeRix(this).sendTrackingtoServer(trackingState, packageName, lat, lon, mCityName, logCabName, surgeValue);
  }

  /**
   * Packs the source text, destination name, city and the row's surge, ETA and user-facing name
   * for the confirmation screen; the coupon text goes along only when couponAvailable is exactly
   * "Y".
   */
  private void openJugnooBookingActivity(int pos) {
    Intent openEasyConfirmBookingActvity = new Intent(this, BookingConfirmActivityForJugnoo.class);
    // This local bundle shadows the field of the same name, so the launch extras are left
    // untouched.
    Bundle bundle = new Bundle();
    bundle.putDouble("LATITUDE", lat);
    bundle.putDouble("LONGITTUDE", lon);
    bundle.putString("JUGNOO_CITY", mCityName);
    bundle.putString("SOURCE_ADDRESS", getPickupLocationData());
    bundle.putString("DESTINATION_ADDRESS", mDestinationPlaceName);
    bundle.putString("SURGE_BOOKING_FACTOR", mCabDataList.get(pos).getSurgeValue());
    bundle.putString("cab_eta", mCabDataList.get(pos).getEstimateTime());
    bundle.putString("cab_type", mCabDataList.get(pos).getUserDisplayName());
    if (mCabDataList.get(pos).getCouponAvailable() != null && mCabDataList.get(pos).getCouponAvailable().equals("Y")) {
      bundle.putSerializable("COUPON_DESC", mCabDataList.get(pos).getCouponDesc());
    }
    openEasyConfirmBookingActvity.putExtras(bundle);
    startActivity(openEasyConfirmBookingActvity);
    Utils.animateActivity(this, "fadein");
  }

  /**
   * Sends the user to login with the prepared URL under EASY_CAB_URL_IN_INTENT and a flag naming
   * this flow, plus the row's ETA and name; unlike the booking screen it gets no surge or city.
   */
  private void openLoginActivityForJugnoo(String jugnooURL, int pos) {
    Intent openEasyConfirmBookingActvity = new Intent(this, LoginActivityNewFlow.class);
    Bundle bundle = new Bundle();
    bundle.putDouble("LATITUDE", lat);
    bundle.putDouble("LONGITTUDE", lon);
    bundle.putString("SOURCE_ADDRESS", getPickupLocationData());
    bundle.putString("DESTINATION_ADDRESS", mDestinationPlaceName);
    bundle.putString("cab_eta", mCabDataList.get(pos).getEstimateTime());
    bundle.putString("cab_type", mCabDataList.get(pos).getUserDisplayName());
    bundle.putString("EASY_CAB_URL_IN_INTENT", jugnooURL);
    bundle.putBoolean("KEY_INTENT_JUGNOO_BOOKING", true);
    if (mCabDataList.get(pos).getCouponAvailable() != null && mCabDataList.get(pos).getCouponAvailable().equals("Y")) {
      bundle.putSerializable("COUPON_DESC", mCabDataList.get(pos).getCouponDesc());
    }
    openEasyConfirmBookingActvity.putExtras(bundle);
    startActivity(openEasyConfirmBookingActvity);
  }

  /**
   * Passes only the package string as the URL and the flow flag; no coordinates travel with it.
   */
  private void openLoginActivityForAutonCab(String cabUrl) {
    Intent openEasyConfirmBookingActvity = new Intent(this, LoginActivityNewFlow.class);
    Bundle bundle = new Bundle();
    bundle.putString("EASY_CAB_URL_IN_INTENT", cabUrl);
    bundle.putBoolean("KEY_INTENT_AUTO_N_CAB_BOOKING", true);
    openEasyConfirmBookingActvity.putExtras(bundle);
    startActivity(openEasyConfirmBookingActvity);
  }

  /**
   * Login hand-off for the self-drive flow, carrying the row's city id and the prepared URL under
   * EASY_CAB_URL_IN_INTENT.
   */
  private void openLoginActivityForEasy(String easyCabURL, int pos) {
    Intent openEasyConfirmBookingActvity = new Intent(this, LoginActivityNewFlow.class);
    Bundle bundle = new Bundle();
    bundle.putDouble("LATITUDE", lat);
    bundle.putDouble("LONGITTUDE", lon);
    if (mCabDataList.get(pos).getCouponAvailable() != null && mCabDataList.get(pos).getCouponAvailable().equals("Y")) {
      bundle.putSerializable("COUPON_DESC", mCabDataList.get(pos).getCouponDesc());
    }
    // A zero in either destination coordinate counts as no destination: destLat 12.9 with destLon
    // 0 sends no destination coordinates.
    if (!(destLat == 0 || destLon == 0)) {
      bundle.putDouble("DEST_LATITUDE", destLat);
      bundle.putDouble("DEST_LONGITTUDE", destLon);
      bundle.putString("DESTINATION_ADDRESS", mDestinationPlaceName);
    }

    bundle.putString("EASY_CITY", mCabDataList.get(pos).getEasyCityId());
    bundle.putString("SOURCE_ADDRESS", getPickupLocationData());
    // DESTINATION_ADDRESS is written again here without the check, so the key is always present,
    // holding "" when no destination is set.
    bundle.putString("DESTINATION_ADDRESS", mDestinationPlaceName);
    bundle.putString("cab_eta", mCabDataList.get(pos).getEstimateTime());
    bundle.putString("cab_type", mCabDataList.get(pos).getUserDisplayName());
    bundle.putString("EASY_CAB_URL_IN_INTENT", easyCabURL);
    bundle.putBoolean("KEY_INTENT_EASY_CABS_BOOKING", true);
    openEasyConfirmBookingActvity.putExtras(bundle);
    startActivity(openEasyConfirmBookingActvity);
  }

  /**
   * Same pattern for its flow; here the destination name travels only with non-zero coordinates.
   */
  private void openLoginActivityForMega(String easyCabURL, int pos) {
    Intent openEasyConfirmBookingActvity = new Intent(this, LoginActivityNewFlow.class);
    Bundle bundle = new Bundle();
    bundle.putDouble("LATITUDE", lat);
    bundle.putDouble("LONGITTUDE", lon);
    bundle.putString("MEGA_CITY", mCityName);
    bundle.putString("SOURCE_ADDRESS", getPickupLocationData());
    if (!(destLat == 0 || destLon == 0)) {
      bundle.putDouble("DEST_LATITUDE", destLat);
      bundle.putDouble("DEST_LONGITTUDE", destLon);
      bundle.putString("DESTINATION_ADDRESS", mDestinationPlaceName);
    }
    if (mCabDataList.get(pos).getCouponAvailable() != null && mCabDataList.get(pos).getCouponAvailable().equals("Y")) {
      bundle.putSerializable("COUPON_DESC", mCabDataList.get(pos).getCouponDesc());
    }
    bundle.putString("cab_eta", mCabDataList.get(pos).getEstimateTime());
    bundle.putString("cab_type", mCabDataList.get(pos).getUserDisplayName());
    bundle.putString("EASY_CAB_URL_IN_INTENT", easyCabURL);
    bundle.putBoolean("KEY_INTENT_MEGA_CABS_BOOKING", true);
    openEasyConfirmBookingActvity.putExtras(bundle);
    startActivity(openEasyConfirmBookingActvity);


  }

  /**
   * Adds the row's zone, sub-zone, city id and surge on top of the shared place details for the
   * self-drive confirmation screen.
   */
  private void openEasyBookingActivity(int pos) {
    Intent openEasyConfirmBookingActvity = new Intent(this, BookingConfirmActivityForEasy.class);
    Bundle bundle = new Bundle();
    bundle.putDouble("LATITUDE", lat);
    bundle.putDouble("LONGITTUDE", lon);
    if (mCabDataList.get(pos).getCouponAvailable() != null && mCabDataList.get(pos).getCouponAvailable().equals("Y")) {
      bundle.putSerializable("COUPON_DESC", mCabDataList.get(pos).getCouponDesc());
    }
    bundle.putString("SOURCE_ADDRESS", getPickupLocationData());

    if (!(destLat == 0 || destLon == 0)) {
      bundle.putDouble("DEST_LATITUDE", destLat);
      bundle.putDouble("DEST_LONGITTUDE", destLon);
      bundle.putString("DESTINATION_ADDRESS", mDestinationPlaceName);
    }

    bundle.putString("EASY_ZONE", mCabDataList.get(pos).getZone());
    bundle.putString("EASY_SUBZONE", mCabDataList.get(pos).getSubZone());
    bundle.putString("EASY_CITY", mCabDataList.get(pos).getEasyCityId());
    bundle.putString("SURGE_BOOKING_FACTOR", mCabDataList.get(pos).getSurgeValue());
    bundle.putString("cab_eta", mCabDataList.get(pos).getEstimateTime());
    bundle.putString("cab_type", mCabDataList.get(pos).getUserDisplayName());
    openEasyConfirmBookingActvity.putExtras(bundle);
    startActivity(openEasyConfirmBookingActvity);
    Utils.animateActivity(this, "fadein");
  }

  /**
   * Confirmation extras: coordinates, the destination when both coordinates are non-zero, the
   * coupon, the city and the source text read from the view.
   */
  private void openMegaBookingActivity(int pos) {
    Intent openMegaConfirmBookingActvity = new Intent(this, BookingConfirmActivityForMega.class);
    Bundle bundle = new Bundle();
    bundle.putDouble("LATITUDE", lat);
    bundle.putDouble("LONGITTUDE", lon);

    if (!(destLat == 0 || destLon == 0)) {
      bundle.putDouble("DEST_LATITUDE", destLat);
      bundle.putDouble("DEST_LONGITTUDE", destLon);
      bundle.putString("DESTINATION_ADDRESS", mDestinationPlaceName);
    }
    if (mCabDataList.get(pos).getCouponAvailable() != null && mCabDataList.get(pos).getCouponAvailable().equals("Y")) {
      bundle.putSerializable("COUPON_DESC", mCabDataList.get(pos).getCouponDesc());
    }
    bundle.putString("MEGA_CITY", mCityName);
    bundle.putString("SOURCE_ADDRESS", getPickupLocationData());
    bundle.putString("cab_eta", mCabDataList.get(pos).getEstimateTime());
    bundle.putString("cab_type", mCabDataList.get(pos).getUserDisplayName());
    openMegaConfirmBookingActvity.putExtras(bundle);
    startActivity(openMegaConfirmBookingActvity);
    Utils.animateActivity(this, "fadein");
  }

  /**
   * Asks for confirmation before openActivity; the dialog is dismissed after the activity starts
   * and only while this activity is not finishing.
   */
  private void setConfirmationDialog(final Class actName, final int pos, String cabName) {
    final Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.confirm_dialog);

    ((TextView) dialog.findViewById(R.id.confirm_text)).setText("Confirm OLA " + cabName);
    dialog.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openActivity(actName, pos);
        if (!isFinishing()) {
          dialog.dismiss();
        }
      }
    });
    dialog.show();
  }

  /**
   * Builds the extras for the booking confirmation screen passed in, or refuses with a toast for
   * types that need a destination.
   */
  private void openActivity(Class openConfirmBookingActvity, int pos) {
    Intent openConfirmBookingActivity = new Intent(this, openConfirmBookingActvity);
    Bundle bundle = new Bundle();
    bundle.putDouble("LATITUDE", lat);
    bundle.putDouble("LONGITTUDE", lon);

    // With a destination, the row's user display name adds extras: a marker for the Auto type, and
    // seats plus promotional text for the Share type.
    if (!(destLat == 0 || destLon == 0)) {
      bundle.putDouble("DEST_LATITUDE", destLat);
      bundle.putDouble("DEST_LONGITTUDE", destLon);
      bundle.putString("DESTINATION_ADDRESS", mDestinationPlaceName);
      if (mCabDataList.get(pos).getUserDisplayName().equalsIgnoreCase("Auto")) {
        bundle.putString("OLA_AUTO", "OLA_AUTO");
      } else if (mCabDataList.get(pos).getUserDisplayName().equalsIgnoreCase("Share")) {
        bundle.putSerializable("OLA_SHARE_SEATS", mCabDataList.get(pos).getSeats());
        bundle.putString("OLA_SHARE_PROMOTIONAL_TEXT", mCabDataList.get(pos).getOlaSharePromotionalText());
      }
    } else {
      // Without a destination these three types cannot be booked, so a toast explains and no
      // screen opens; onItemClick still logs the attempt.
      if (mCabDataList.get(pos).getUserDisplayName().equalsIgnoreCase("Auto") ||
              mCabDataList.get(pos).getUserDisplayName().equalsIgnoreCase("Micro") ||
              mCabDataList.get(pos).getUserDisplayName().equalsIgnoreCase("Share")) {
        Utils.showToast(TaxiOnListViewActivity.this, "Please choose destination to book " +
                mCabDataList.get(pos).getUserDisplayName(), Toast.LENGTH_LONG);
        return;
      }
    }

    bundle.putString("CURRENCY", mCabDataList.get(pos).getCurrency());
    bundle.putString("pickup_mode", "now");
    bundle.putString("SOURCE_ADDRESS", getPickupLocationData());
    bundle.putString("SOURCE_CITY", mCityName);
    bundle.putString("SURGE_BOOKING_FACTOR", mCabDataList.get(pos).getSurgeValue());
    // cab_type gets the internal display name while CAB_TYPE_DISPLAY gets the user-facing one;
    // pickup_mode is always "now".
    bundle.putString("cab_type", mCabDataList.get(pos).getDisplayName());
    bundle.putString("CAB_TYPE_DISPLAY", mCabDataList.get(pos).getUserDisplayName());
    bundle.putString("cab_eta", mCabDataList.get(pos).getEstimateTime());

    if (mCabDataList.get(pos).getCouponAvailable() != null && mCabDataList.get(pos).getCouponAvailable().equals("Y")) {
      bundle.putSerializable("COUPON_DESC", mCabDataList.get(pos).getCouponDesc());
    }
    openConfirmBookingActivity.putExtras(bundle);
    startActivity(openConfirmBookingActivity);
    Utils.animateActivity(this, "fadein");
  }

  /**
   * Returns the source for deep links: the picked name URL-encoded as UTF-8, or the geocoded
   * address as getAddress builds it; any exception leaves "", which the deep-link branches treat
   * as no source.
   */
  private String getSourcePlace() {
    String encodedAddress = "";
    try {
      if (mPlaceName == null) {
        encodedAddress = getAddress();
      } else {
        encodedAddress = URLEncoder.encode(mPlaceName, "utf-8");
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return encodedAddress;
  }

  /**
   * Reads the label on screen, so after a bookmark is added it returns the bookmark name rather
   * than the address.
   */
  private String getPickupLocationData() {
    return ((TextView) findViewById(R.id.tv_source_address)).getText().toString();
  }

  /**
   * URL-encodes the destination name; an empty name gives "", which keeps drop-off parameters out
   * of the deep link.
   */
  private String getDestinationPlaceForUber() {
    String encodedAddress = "";
    try {
      encodedAddress = URLEncoder.encode(mDestinationPlaceName, "utf-8");
    } catch (Exception e) {
    }
    return encodedAddress;
  }

  @Override
  public void onRefresh() {
    Log.v("URL", "onrefresh");
    performRefreshSwipe();
  }

  @Override
  public void onLocationDetected(final Location loc) {
    // Updates stop at the first fix, so another fix needs a new startUpdatesHandler call; the
    // handling is posted to the UI thread because it changes fields read by views and queues
    // requests.
    locationDetector.stopUpdatesHandler();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        handleLocation(loc);
      }
    });
  }

  private void handleLocation(final Location loc) {
    lat = loc.getLatitude();
    lon = loc.getLongitude();
    // The city is looked up for the new point before the fetch, since the request URL carries
    // mCityName.
    mCityName = Utils.getCityNameAndSetInPreference(this, lat, lon);

    fetchCabDataFromServer();
    // Only the first fix of an activity opened from a notification reports the open, with the
    // message id and key from the launch extras.
    if (locationDetectedFirstTime && bundle.containsKey("INTENT_KEY_SOURCE") &&
            bundle.getCharSequence("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
      TrackGalbeRix trackGalbeRix = new TrackGalbeRix(this);
      trackGalbeRix.sendOpenAppFromNotificationTrackingToServer("OPENED_APP", "SOURCE_NOTIFICATION", lat, lon, mCityName, bundle.getString("MSG_ID"), bundle.getString("NOTIFICATION_KEY"));
    }
    locationDetectedFirstTime = false;
  }

  @Override
  public void onUserRefusalToChangeLocationSettings(String CHANGE_SETTINGS_TPYE) {
    locationDetector.stopUpdatesHandler();
    // For the new detector type the refusal is final: an activity opened from a notification
    // finishes, and in every case a toast appears and both spinners stop.
    if (CHANGE_SETTINGS_TPYE.equals("LOCATION_DETECTOR_TYPE_NEW")) {
      if (bundle.getString("INTENT_KEY_SOURCE") != null) {
        if (bundle.getString("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
          finish();
        }
      }
      Utils.showToast(TaxiOnListViewActivity.this, getResources().getString(R.string.gps_or_location_not_found_message), Toast.LENGTH_SHORT);
      if (mSwipeRefreshLayout.isRefreshing()) {
        mSwipeRefreshLayout.setRefreshing(false);
      }
      if (findViewById(R.id.taxiProgress).getVisibility() == View.VISIBLE) {
        findViewById(R.id.taxiProgress).setVisibility(View.INVISIBLE);
      }
    } else {
      // Other types ask the user to open the system location settings; the answer returns through
      // onActivityResult with request code 9999, which is forwarded to locationDetector.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          final AlertDialog.Builder builder = new AlertDialog.Builder(TaxiOnListViewActivity.this);
          builder.setTitle(R.string.location_not_found_title);
          builder.setMessage(R.string.location_not_found_message);
          builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface d, int option) {
                      startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 9999);
                      builder.create().dismiss();
                    }
                  }
          );
          builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int option) {
                      if (bundle.getString("INTENT_KEY_SOURCE") != null) {
                        if (bundle.getString("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                          finish();
                        }
                      }
                      Utils.showToast(TaxiOnListViewActivity.this, getResources().getString(R.string.gps_or_location_not_found_message), Toast.LENGTH_SHORT);

                      if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                      }
                      if (findViewById(R.id.taxiProgress).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.taxiProgress).setVisibility(View.INVISIBLE);
                      }
                    }
                  }
          );
          AlertDialog dialog = builder.create();
          // Not cancelable, so the user must pick one of the two buttons.
          dialog.setCancelable(false);
          dialog.show();
        }
      });
    }
  }


  @Override
  public void onLocationDetectorTimeout() {
    // Only informs the user and sets the source hint; it neither stops the detector nor fetches
    // data.
    Utils.showToast(TaxiOnListViewActivity.this, getResources().getString(R.string.location_detector_timeout), Toast.LENGTH_LONG);
    ((TextView) findViewById(R.id.tv_source_address)).setHint(getResources().getString(R.string.location_detector_timeout_source_hint));
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.cab_results_sort:
        onSort();
        break;
      case R.id.cab_results_refresh:
        onRefresh();
        break;
    }

  }

  /**
   * Reverse-geocodes lat and lon to one result, keeps the text in the address field as well as
   * returning it, and throws when the geocoder fails or returns nothing, which every caller
   * catches.
   */
  public String getAddress() throws Exception {
    address = "";
    Geocoder geocoder;
    geocoder = new Geocoder(TaxiOnListViewActivity.this, Locale.getDefault());
    List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
    int size = addresses.get(0).getMaxAddressLineIndex();
    // At most two address lines are joined, each followed by a comma. For example "12 Road" and
    // "City" give "12 Road,City," before removelastchar is applied. The line at
    // getMaxAddressLineIndex() is the last one.
    for (int i = 0; i < 2 && i <= size; i++) {
      address += addresses.get(0).getAddressLine(i)
              + ",";
    }
    address = Utils.removelastchar(address);
    return address;
  }

  @Override
  public double[] getLatLon() {
    // Supplies the current source point to OutstationLatLonInterface callers; both boxed values
    // are unboxed here.
    return new double[]{lat, lon};
  }

  @Override
  public String getSourceAddress() {
    return ((TextView) findViewById(R.id.tv_source_address)).getText().toString();
  }

  @Override
  public void onGeocoderProcessingComplete(Map<String, String> resultMap) {
    // City and country come from the result map's keys; a missing key leaves null.
    mCityName = resultMap.get("MAP_KEY_CITY");
    mCountryName = resultMap.get("MAP_KEY_COUNTRY");
    setSourceAddress();
    // With both coordinates set, a destination from bundle is restored first so the first fetch
    // already uses the destination URL; with either one at 0 the detector is started and
    // handleLocation will fetch.
    if (lat != 0 && lon != 0) {
      if (lat != 0) {
        if (bundle.containsKey("DESTINATION_ADDRESS")) {
          mDestinationPlaceName = bundle.getString("DESTINATION_ADDRESS");
          destLat = bundle.getDouble("DEST_LATITUDE");
          destLon = bundle.getDouble("DEST_LONGITTUDE");
          setDestinationName();
        }
        fetchCabDataFromServer();
      } else {
        Utils.showToast(this, "Server Error. Please Try Again after some time", Toast.LENGTH_SHORT);
      }
    } else {
      locationDetector.startUpdatesHandler();
    }
  }

  @Override
  public void onMapClick(ArrayList<CabsData> mapMarker, int pos) {
    // Opens the map screen with the whole marker list converted by
    // Utils.getDeSeriallizedDataArray, the tapped row's service and package, the source point and
    // the index.
    Intent intent = new Intent(TaxiOnListViewActivity.this, TaxiOnMapViewActivity.class);
    intent.putExtra("mapMarker", Utils.getDeSeriallizedDataArray(mapMarker));
    intent.putExtra("cabServicePackage", mapMarker.get(pos).getCabServicePackage());
    intent.putExtra("cabService", mapMarker.get(pos).getCabService());
    intent.putExtra("latitude", lat);
    intent.putExtra("longitude", lon);
    intent.putExtra("pos", pos);

    startActivity(intent);

  }

  public void startSetDestinationActivity() {

    // The picked destination comes back to onActivityResult under REQUEST_CODE_SET_DESTINATION.
    Intent intent = new Intent(TaxiOnListViewActivity.this, SetDestinationActivity.class);
    intent.putExtra("LATITUDE", lat);
    intent.putExtra("LONGITTUDE", lon);
    startActivityForResult(intent, REQUEST_CODE_SET_DESTINATION);
    Utils.animateActivity(this, "fadein");
  }

  public void startSetSourceActivity() {
    Intent intent = new Intent(TaxiOnListViewActivity.this, SetSourceActivityMaps.class);
    intent.putExtra("LATITUDE", lat);
    intent.putExtra("LONGITTUDE", lon);
    // The source picker is pre-filled with the picked place's name when there is one, else with
    // the name from the launch extras, which may be null.
    intent.putExtra("KEY_HOME_SCREEN_SOURCE", mSelectedSourcePlace == null ? mPlaceName : mSelectedSourcePlace.getPlaceNameUpper());
    startActivityForResult(intent, REQUEST_CODE_SET_SOURCE);
    Utils.animateActivity(this, "fadein");
  }

  private void clearSourceBookmark() {
    isSelectedSourcePlaceFavourite = false;
    ((ImageView) findViewById(R.id.iv_source_favourite_bookmark)).setImageResource(R.drawable.ic_favorite_empty);
  }

  private void clearDestinationBookmark() {
    isSelectedDestinationPlaceFavourite = false;
    ((ImageView) findViewById(R.id.iv_destination_favourite_bookmark)).setImageResource(R.drawable.ic_favorite_empty);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    if (requestCode == REQUEST_CODE_SET_DESTINATION) {
      if (resultCode == Activity.RESULT_OK) {
        // A new destination resets sorting to category and clears the destination bookmark, whose
        // flag belonged to the previous place.
        mSortBy = "0";
        // The picker must return placeObject on RESULT_OK; its upper name becomes the destination
        // text used by the request builders and booking screens.
        mSelectedDestinationPlace = (PlaceModel) intent.getParcelableExtra("placeObject");
        clearDestinationBookmark();
        destLat = mSelectedDestinationPlace.getLatitude();
        destLon = mSelectedDestinationPlace.getLongitude();
        mDestinationPlaceName = mSelectedDestinationPlace.getPlaceNameUpper();
        setDestinationName();
        setTextFromHeadingText(getResources().getString(R.string.best_fare));
        refreshCabResults();
      }
    } else if (requestCode == REQUEST_CODE_SET_SOURCE) {

      if (resultCode == Activity.RESULT_OK) {
        mSortBy = "0";
        // A new source drops the destination and both bookmarks, then stores the point in srcLat
        // and srcLon so pull-to-refresh keeps using it.
        mDestinationPlaceName = "";
        destLat = 0.0;
        destLon = 0.0;
        setDestinationName();
        mSelectedDestinationPlace = null;
        clearDestinationBookmark();
        clearSourceBookmark();
        mSelectedSourcePlace = (PlaceModel) intent.getParcelableExtra("placeObject");
        lat = mSelectedSourcePlace.getLatitude();
        lon = mSelectedSourcePlace.getLongitude();
        srcLat = lat;
        srcLon = lon;
        mPlaceName = mSelectedSourcePlace.getPlaceNameUpper();
        // The city is recomputed for the picked point before setSourceAddress and the fetch, since
        // both the label and the URL depend on these fields.
        mCityName = Utils.getCityNameAndSetInPreference(this, lat, lon);
        setSourceAddress();
        setTextFromHeadingText(getResources().getString(R.string.nearby_text));
        refreshCabResults();
      }
    } else if (requestCode == 9999) {
      locationDetector.onActivityResult(resultCode, intent);
    }
  }

  private void setTextFromHeadingText(String text) {
    ((TextView) findViewById(R.id.taxi_list_view_heading_text)).setText(text);
  }

  private String getTextFromHeadingText() {
    String headingText = ((TextView) findViewById(R.id.taxi_list_view_heading_text)).getText().toString();
    return headingText != null ? headingText : "";
  }

  /**
   * Uses invisible rather than gone for the message, so its space stays reserved while loading.
   */
  private void showHideAfterRefreshingResults() {
    showView(R.id.taxiProgress);
    hideView(R.id.noResponseMessage, "invisible");
  }

  /**
   * Builds {"cabs": [...], "city": mCity} from mData's rows with the rate fields of each cab; a
   * JSONException on one cab leaves that object partly filled but still added, and any other
   * failure returns what was built so far.
   */
  private JSONObject createJSONobject() {
    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    try {
      for (CabsData cabData : mData.getData()) {
        JSONObject jObject = new JSONObject();  // an individual object
        try {
          jObject.put("cabServiceDisplayName", cabData.getCabServiceDisplayName()); // populate the request parameters
          jObject.put("displayName", cabData.getDisplayName());
          jObject.put("baseFare", cabData.getBaseFare());
          jObject.put("baseDistance", cabData.getBaseDistance());
          jObject.put("perMinCharge", cabData.getPerMinCharge());
          jObject.put("ratePerKm", cabData.getRatePerKm());
          jObject.put("waitingCharges", cabData.getWaitingCharges());
          jObject.put("surgeMultiplier", cabData.getSurgeValue());
        } catch (JSONException ex) {
          ex.printStackTrace();
        }
        jsonArray.put(jObject);
      }
      jsonObject.put("cabs", jsonArray);
      jsonObject.put("city", mCity);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return jsonObject;
  }

  /**
   * On status 1 with data, copies new fares into the shown rows and re-renders in the destination
   * layout; other statuses show a fixed message. The parameter shadows the mData field, so the
   * stored response is not replaced.
   */
  private Response.Listener<TaxiListResponse> TimeEstimateReSuccessListener() {
    return new Response.Listener<TaxiListResponse>() {
      @Override
      public void onResponse(TaxiListResponse mData) {
        if (mData.getStatus() == 1) {
          if (mData.getData() != null) {
            updateCabDataList(mData);
            setFragmentDatawithDestination();
          }
        } else {
          zeroResultsHandling("Some error happened . Please try again");
        }
      }
    };
  }

  /**
   * Matches rows by service display name and display name, both exactly; each old row takes the
   * fare of every matching new row, so with duplicates the last match wins. An old row ("A", "X")
   * and a new row ("A", "X") with fare "250" leave the old row at "250".
   */
  private void updateCabDataList(TaxiListResponse mData) {
    for (CabsData cabsDataOld : mCabDataList) {
      for (CabsData cabsDataNew : mData.getData()) {
        if (cabsDataNew.getCabServiceDisplayName().equals(cabsDataOld.getCabServiceDisplayName()) &&
                cabsDataNew.getDisplayName().equals(cabsDataOld.getDisplayName())) {
          cabsDataOld.setFare(cabsDataNew.getFare());
        }
      }
    }
  }

  /**
   * Ignores a response with no data list; otherwise the old list object is emptied and the field
   * then points at the response's list, so anything still holding the old object sees it empty.
   */
  private void getCabDataList(final TaxiListResponse mData) {
    if (mData.getData() != null) {
      this.mData = mData;
      mCabDataList.clear();
      mCabDataList = mData.getData();
    }
  }

  private void getExtraCabDataList(final TaxiListResponse mData) {
    if (mData.getData() != null) {
      mExtraCabDataList = mData.getData();
    }
  }

  /**
   * Same pairing as updateCabDataList but case-insensitive, copying the surge value instead of the
   * fare.
   */
  private void updateListWithSurgeData() {
    if (mSurgeDataList != null) {
      Log.v("surge", "::" + mSurgeDataList.toString());

      for (CabsData cabsDataOld : mCabDataList) {
        for (CabsData cabsDataNew : mSurgeDataList) {
          if (cabsDataNew.getCabServiceDisplayName().equalsIgnoreCase(cabsDataOld.getCabServiceDisplayName()) &&
                  cabsDataNew.getDisplayName().equalsIgnoreCase(cabsDataOld.getDisplayName())) {
            cabsDataOld.setSurge(cabsDataNew.getSurgeValue());
          }
        }
      }
    }
  }

  /**
   * Public with a View parameter, the signature android:onClick handlers declared in a layout
   * need.
   */
  public void setDestination(View view) {
    startSetDestinationActivity();
  }

  public void setSource(View view) {
    startSetSourceActivity();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs after invalidateOptionsMenu, so the render and error paths decide through
    // enableButtonFlag whether action_favorite is enabled.
    menu.findItem(R.id.action_favorite).setEnabled(enableButtonFlag);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    switch (id) {
      case android.R.id.home:
        onBackPressed();
        return true;
      // Opens the activity named in the intent with the same source and, when a destination name
      // exists, the destination, then finishes this one.
      case R.id.action_favorite:
        Utils.sendTrackingEvent("MAND_CAB_AUTO", "MAND_SWITCH_TO_UBER", Utils.getDeviceId(TaxiOnListViewActivity.this));
        Intent intent = new Intent(TaxiOnListViewActivity.this, UberActivity.class);
        intent.putExtra("LATITUDE", lat);
        intent.putExtra("LONGITTUDE", lon);
        intent.putExtra("SOURCE_ADDRESS", mPlaceName);
        intent.putExtra("SOURCE_CITY", mCityName);
        if (mDestinationPlaceName != null && !mDestinationPlaceName.isEmpty()) {
          intent.putExtra("DESTINATION_ADDRESS", mDestinationPlaceName);
          intent.putExtra("DEST_LATITUDE", destLat);
          intent.putExtra("DEST_LONGITTUDE", destLon);
        }

        startActivity(intent);
        finish();
        Utils.animateActivity(this, "fadein");
        return true;

    }
    return super.onOptionsItemSelected(item);
  }

  private void onSort() {
    // The dialog receives the current heading text and reports back through onSortByTime,
    // onSortByFare or onSortByCategory.
    SortDialogFragment sortDialogFragment = new SortDialogFragment(this, getTextFromHeadingText());
    if (!isFinishing())
      sortDialogFragment.show(getSupportFragmentManager(), "NoticeDialogFragment");
  }

  @Override
  public void onSortByTime() {
    // The sort code changes before sorting, so a later refresh requests this order from the server
    // even if the local sort throws and is swallowed, for example on a non-numeric estimate.
    mSortBy = "1";
    try {
      // Sorting mCabDataList in place also reorders mData.getData(), the same object, which the
      // second branch of onItemClick indexes by position.
      Collections.sort(mCabDataList, new TimeComparator());
      taxiListView.smoothScrollToPosition(0);
      adapter.setCabDataList(mCabDataList);
      adapter.notifyDataSetChanged();
    } catch (Exception ex) {
    }
  }

  @Override
  public void onSortByFare() {
    mSortBy = "3";
    try {
      Collections.sort(mCabDataList, new FareComparator());
      taxiListView.smoothScrollToPosition(0);
      adapter.setCabDataList(mCabDataList);
      adapter.notifyDataSetChanged();
    } catch (Exception ex) {
    }
  }

  @Override
  public void onSortByCategory() {
    mSortBy = "0";
    try {
      Collections.sort(mCabDataList, new CategoryComparator());
      taxiListView.smoothScrollToPosition(0);
      adapter.setCabDataList(mCabDataList);
      adapter.notifyDataSetChanged();
    } catch (Exception ex) {
    }
  }

  /**
   * Shows BookingDialog only for the two statuses tested, and shows it before passing the status;
   * exceptions, such as a null status, are caught and ignored.
   */
  private Response.Listener<OlaCabTracking> OlaTrackingReqSuccessListener() {
    return new Response.Listener<OlaCabTracking>() {
      @Override
      public void onResponse(OlaCabTracking mData) {
        try {
          if (mData != null && (mData.getBookingStatus().equals("CLIENT_LOCATED") || mData.getBookingStatus().equals("CALL_DRIVER"))) {
            BookingDialog dialog = new BookingDialog(TaxiOnListViewActivity.this);
            if (!isFinishing()) {
              dialog.show();
              dialog.setCurrentBookingData(mData.getBookingStatus());
            }
          }
        } catch (Exception ex) {
        }
      }
    };
  }

  private Response.ErrorListener OlaTrackingErrorListener() {
    return null;
  }

  private void performRefreshSwipe() {
    mSwipeRefreshLayout.setRefreshing(true);
    // A picked source wins: lat and lon are restored from srcLat and srcLon. Without one, a
    // missing or zero lat starts the detector, whose fix leads to handleLocation and a fetch;
    // otherwise the current point is fetched.
    if (srcLat != 0 && srcLon != 0) {
      lat = srcLat;
      lon = srcLon;
      fetchCabDataFromServer();
    } else {
      if (lat == null || lat == 0) {
        locationDetector.startUpdatesHandler();
      } else {
        fetchCabDataFromServer();
      }
    }

    // The heading matches the request just made: fare wording with a destination, nearby wording
    // without.
    if (!mDestinationPlaceName.isEmpty()) {
      setTextFromHeadingText(getResources().getString(R.string.best_fare));
    } else {
      setTextFromHeadingText(getResources().getString(R.string.nearby_text));
    }
  }

  private void getCurrentLocationAndUpdateResults() {
    // The progress view appears 400 ms later, while the resets below run at once.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        findViewById(R.id.taxiProgress).setVisibility(View.VISIBLE);
      }
    }, 400);
    mSortBy = "0";
    // Zeroing srcLat and srcLon hands later refreshes back to detected coordinates; the
    // destination, names, selected places and both bookmarks are cleared so nothing from the old
    // point carries over.
    srcLat = 0;
    srcLon = 0;
    destLat = 0.0;
    destLon = 0.0;
    mDestinationPlaceName = "";
    setDestinationName();
    setTextFromHeadingText(getResources().getString(R.string.nearby_text));
    mPlaceName = null;
    mSelectedSourcePlace = null;
    clearSourceBookmark();
    mSelectedDestinationPlace = null;
    clearDestinationBookmark();
    // lat and lon keep their old values until the detector reports a fix.
    if (locationDetector != null) {
      locationDetector.startUpdatesHandler();
    }
  }

  /**
   * Any string other than "gone" makes the view invisible.
   */
  private void hideView(int id, String goneORInVisible) {
    if (goneORInVisible.equals("gone")) {
      findViewById(id).setVisibility(View.GONE);
    } else
      findViewById(id).setVisibility(View.INVISIBLE);
  }

  private void showView(int id) {
    findViewById(id).setVisibility(View.VISIBLE);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // locationDetector is created in onCreate, so it is set before this and the other lifecycle
    // forwards run.
    locationDetector.onActivityStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The shared refresh flag in Constants is reset before refreshing, so one "Y" causes one
    // refresh.
    if (Constants.getRefreshedValue().equals("Y")) {
      Constants.setRefreshedValue("N");
      performRefreshSwipe();
    }
    locationDetector.onActivityResume();
  }

  /**
   * Pager adapter that builds TaxiOnListFragment for position 0 and TaxiOnMapFragment for position
   * 1 from mData; getCount returns 1, so a pager asks only for the list fragment, and
   * POSITION_NONE makes each notifyDataSetChanged recreate it.
   */
  public class TaxiViewAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds the last fragment built; for a position other than 0 or 1 getItem returns that
     * previous fragment.
     */
    private Fragment fragment = null;

    public TaxiViewAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {

      switch (position) {
        case 0:
          fragment = TaxiOnListFragment.init(position, mData);
          break;

        case 1:
          fragment = TaxiOnMapFragment.init(position, mData, lat, lon);
          break;
      }
      return fragment;
    }

    @Override
    public int getCount() {
      return 1;
    }

    @Override
    public int getItemPosition(Object object) {
      return POSITION_NONE;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    try {
      // Closes the navigation drawer when leaving; a layout without the drawer throws inside the
      // try and is ignored.
      DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_drawer_layout);
      mDrawerLayout.closeDrawer(Gravity.LEFT);
    } catch (Exception ex) {
    }
    locationDetector.onActivityPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
    locationDetector.onActivityStop();
  }

  @Override
  public void onBackPressed() {
    // Reads the live intent rather than bundle; when opened from a notification, HomePageActivity
    // is started with NEW_TASK and CLEAR_TOP and the current point, and every path finishes this
    // activity.
    String INTENT_KEY_SOURCE = getIntent().getStringExtra("INTENT_KEY_SOURCE");
    if (INTENT_KEY_SOURCE != null)
      if (INTENT_KEY_SOURCE.equals("SOURCE_NOTIFICATION")) {
        Intent intent = new Intent(this, HomePageActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("LATITUDE", lat);
        intent.putExtra("LONGITTUDE", lon);
        startActivity(intent);
      }
    finish();
    Utils.animateActivity(this, "fadein");
  }

  private void showPublicRouteOrNearbyTransportView() {
  }

  @Override
  protected int getContentViewId() {
    return R.layout.taxi_main_view;
  }

  @Override
  protected int getNavigationMenuItemId() {
    return R.id.nav_ola;
  }

  /**
   * Sorts by estimate time parsed as integers, ascending: "5" and "12" give 5 - 12 = -7, so the
   * row with 5 comes first. A null or non-numeric value throws, which the sort callbacks catch.
   */
  public class TimeComparator implements Comparator<CabsData> {
    @Override
    public int compare(CabsData mCabData, CabsData mCabData2) {
      return Integer.valueOf(mCabData.getEstimateTime()) - Integer.valueOf(mCabData2.getEstimateTime());
    }
  }


  /**
   * Sorts by fare parsed as an integer, ascending; a fare such as "120.5" throws
   * NumberFormatException and leaves the callback's sort unfinished.
   */
  public class FareComparator implements Comparator<CabsData> {
    @Override
    public int compare(CabsData mCabData, CabsData mCabData2) {
      return Integer.valueOf(mCabData.getFare()) - Integer.valueOf(mCabData2.getFare());
    }
  }

  /**
   * Sorts by the server's relevance value, ascending, with the same integer parsing as the other
   * comparators.
   */
  public class CategoryComparator implements Comparator<CabsData> {
    @Override
    public int compare(CabsData mCabData, CabsData mCabData2) {
      return Integer.valueOf(mCabData.getRelevance()) - Integer.valueOf(mCabData2.getRelevance());
    }
  }
}
