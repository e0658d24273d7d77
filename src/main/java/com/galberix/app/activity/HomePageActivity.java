/*
 * Builds the app's home screen: it works out a pickup location, fetches two layers of server cards
 * for that location, and sends taps on to booking, search and info screens. In onCreate the
 * coordinates come from the saved state or the launch extras. When they are absent, the location
 * detector is started, and onLocationDetected then refetches the first layer and starts reverse
 * geocoding. When geocoding finishes, onGeocoderProcessingComplete sets the city, updates the
 * greeting and requests the outstation layer. The place picker (request code 2), the floating
 * button and onResume all refetch through the same request methods. The fields lat, lng, mCityName
 * and sourceLocationName are shared state, and every launched screen reads its extras from them.
 */
package com.galberix.app.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.AnimatedNetworkImageView;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galberix.app.Factory.LocationDetectorFactory;
import com.galberix.app.R;
import com.galberix.app.adapter.OneWayPagerAdapter;
import com.galberix.app.application.AppController;
import com.galberix.app.asynctask.GeocoderAsyncTask;
import com.galberix.app.fragment.NavigationDrawerFragment;
import com.galberix.app.interfaces.LocationDetectorInterface;
import com.galberix.app.interfaces.OutstationLatLonInterface;
import com.galberix.app.interfaces.PagerItemClickListener;
import com.galberix.app.model.HomeDataOutStationLayerModel;
import com.galberix.app.model.HomeDataTopLayerModel;
import com.galberix.app.model.PlaceModel;
import com.galberix.app.model.ResponseMetaOye;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.LocationDetectorNew;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.GalbeRixDate;
import com.galberix.app.utils.GalbeRixTime;
import com.galberix.app.utils.TrackGalbeRix;
import com.galberix.app.utils.Utils;
import com.galberix.app.utils.VolleyImageManager;
import com.uber.sdk.android.rides.auth.AccessTokenManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class HomePageActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMapLoadedCallback, LocationDetectorNew.LocationDetectorNewCallback, OutstationLatLonInterface,
        GeocoderAsyncTask.GeocoderCallback, PagerItemClickListener {

    private static final String TAG = "HomePageActivity";
    private Bundle bundle = null;
    private GoogleMap mMap;
    /**
     * Set only by a place picker result. When it is non-null, startSetSourceActivity sends its
     * upper-case name back to the picker instead of sourceLocationName.
     */
    private PlaceModel mSelectedSourcePlace;
    /**
     * Pickup label put into every booking and search intent. It starts as the MY_LOCATION
     * placeholder, and onGeocoderProcessingComplete replaces it only while it is null, empty or
     * that placeholder, so a name chosen in the picker is kept.
     */
    private String sourceLocationName ="My Location";
    /**
     * Current pickup coordinates. onCreate treats a value of exactly 0 as missing, and the picker
     * result and each location fix overwrite them.
     */
    public double lat;
    public double lng;
    private SupportMapFragment mDummyMapInitializer;
    private int mPadding;
    public static final String MY_LOCATION = "My Location";
    private Toolbar mToolbar;
    /**
     * City used in the request URLs and intents. It stays null until geocoding or a picked place
     * supplies it, so the first-layer request from onCreate goes out without a city.
     */
    public String mCityName;
    private String mCountryName ="";
    /**
     * Days between the outbound and the return date of a round trip. It starts at 2, and
     * openDataOnClickOfPagerAdapter overwrites it with any nonzero getNoOfDays, so a later card
     * with 0 days keeps the last value set.
     */
    private int noOfDaysDifference =2;
    private TextView tvs;
    private LocationDetectorInterface locationDetector;
    private LatLng mCurPosition;
    private ScrollView sv;
    private boolean isSelectedSourcePlaceFavourite;
    /**
     * Last successful first-layer response. openUberBookingActivity reads its
     * getUberBookingAllowed flag, and the cards that call it are built in the same callback that
     * assigns this field.
     */
    private HomeDataTopLayerModel mHomeTopLayerData;
    private ImageLoader mImageLoader;
    private LayoutInflater mInflater;
    private Handler handler;
    private GalbeRixDate mSelectedDate;
    private GalbeRixTime mSelectedTime;
    private GalbeRixDate mReturnDate;
    /**
     * Makes the notification-open tracking in onGeocoderProcessingComplete run once per activity
     * instance, even though geocoding repeats after each location fix.
     */
    private boolean geocoderProcessingDoneFirstTime = true;
    /**
     * Outstation cards in pager order. openDataOnClickOfPagerAdapter indexes it by page position,
     * and while it is null a pager tap opens the plain search form instead.
     */
    private ArrayList<HomeDataOutStationLayerModel.HomeCardOutStationData> mOutstationData;

    @Override
    protected int getContentViewId() {
        return R.layout.new_home_page;
    }

    @Override
    public int getNavigationMenuItemId() {
        return R.id.nav_favourite;
    }

    /**
     * Views and listeners are wired before any data arrives, because the network and geocoder
     * callbacks look up these views. The coordinate source is settled before the detector or
     * geocoder starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();
        setNavigationDrawer();
        setClickListenersAndViews();
        setFabClickListener();

        mImageLoader = VolleyImageManager.getImageLoader(getApplicationContext());

        // Restored state wins over the launch intent, so a recreated activity reuses the keys that
        // onSaveInstanceState copied. The bundle is read directly below, so the activity needs one
        // of the two to be present.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }

        lat = bundle.getDouble(("LATITUDE"), 0);
        lng = bundle.getDouble(("LONGITTUDE"), 0);
        locationDetector = LocationDetectorFactory.getLocationDetector(this, this);

        // Coordinates supplied by the caller go straight to reverse geocoding. If either one is
        // exactly 0, live detection starts and the result arrives later in onLocationDetected.
        if (lat != 0 && lng != 0) {
            GeocoderAsyncTask geocoderAsyncTask = new GeocoderAsyncTask(this, this);
            geocoderAsyncTask.execute(new double[][]{{lat, lng}});
        } else {
            locationDetector.startUpdatesHandler();
        }

        // The first card layer is requested right away, whichever branch ran, so cards can show
        // before the city is known.
        callForHomePageFirstLayer();
    }

    /**
     * Shows an upgrade prompt from the response's flags. Exceptions from building or showing the
     * dialog are swallowed, so a failed prompt never interrupts the caller.
     */
    private void showUpgradeDialog(final ResponseMetaOye responseMetaOye) {
        try {
            // The optional flag is checked first, so a response with both flags set to 1 shows
            // only the dismissible dialog.
            if(responseMetaOye.getOptionalUpgrade()==1){
                Log.v("Service", "Success1");
                new AlertDialog.Builder(HomePageActivity.this)
                        .setTitle("Upgrade your app")
                        .setMessage("New version is available on play store. Please upgrade! ")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.openPlayStore(HomePageActivity.this, getPackageName());
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            else  if(responseMetaOye.getForceUpgrade()==1){
                Log.v("Service", "Success1");
                // The forced dialog cannot be cancelled and has only a positive button, which
                // opens the store listing and finishes this activity. The user cannot return to
                // the home screen without leaving it.
                new AlertDialog.Builder(HomePageActivity.this)
                        .setTitle("Mandatory app upgrade")
                        .setCancelable(false)
                        .setMessage("New version is available on play store. Please upgrade! ")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.openPlayStore(HomePageActivity.this, getPackageName());
                                finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        } catch (Exception e) {
        }
    }

    /**
     Server call to get the outstation layer cards and their data
     */
    private void callForHomePageOutStationLayer(){
        // Clears any pages already in the pager and shows the placeholder text. That text stays
        // visible until the success listener hides it or either listener replaces it with an error
        // message.
        ViewPager vp = (ViewPager) findViewById(R.id.one_way_cabs_pager);
        vp.removeAllViews();
        findViewById(R.id.pager_default_data).setVisibility(View.VISIBLE);
        GsonRequest<HomeDataOutStationLayerModel> jsonObjReq = new GsonRequest<HomeDataOutStationLayerModel>(Request.Method.GET
                , Constants.getHomePageOutstationLayerUrl(this,lat,lng, mCityName), HomeDataOutStationLayerModel.class,
                null, homePagOutstationeReqSuccessListener(), homePageOutStationReqErrorListener());

        // Volley's DefaultRetryPolicy with a 30000 ms start, 2 retries and multiplier 2.0: each
        // retry adds timeout × 2 to the current timeout, giving 30 s for the first try, 90 s for
        // the second and 270 s for the third before the error listener runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                2,
                2.0f));
        // The request runs off the main thread. Volley delivers both listeners on the main thread,
        // which is why they can touch views directly.
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    /**
     This is the main server call to get the main layer cards and their data
     */
    private void callForHomePageFirstLayer() {

        // The refresh link is hidden while the request is pending and shown again only in the
        // success branch, so it cannot start a second fetch during loading.
        findViewById(R.id.refresh_first_card).setVisibility(View.INVISIBLE);

        GsonRequest<HomeDataTopLayerModel> jsonObjReq = new GsonRequest<HomeDataTopLayerModel>(Request.Method.GET
                , Constants.getHomePageFirstLayerUrl(this,lat,lng, mCityName), HomeDataTopLayerModel.class,
                null, homePageReqSuccessListener(), homePageReqErrorListener());

        // Same retry schedule as the outstation request: 30 s, then 90 s, then 270 s.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(30000,
                2,
                2.0f));
        AppController.getInstance().addToRequestQueue(jsonObjReq);
    }

    private Response.Listener<HomeDataTopLayerModel> homePageReqSuccessListener() {

        return new Response.Listener<HomeDataTopLayerModel>() {
            @Override
            public void onResponse(HomeDataTopLayerModel response) {
                // Only a non-null response with status 1 counts as success. A null body or any
                // other status shows the same try-again state as a network error.
                if (response != null && response.getStatus() == 1) {
                    findViewById(R.id.refresh_first_card).setVisibility(View.VISIBLE);
                    findViewById(R.id.homepage_first_layer_loading_text).setVisibility(View.GONE);
                    // Tokens are stored before the cards are built, so a card tapped right away
                    // finds the preference values.
                    setTokens(response);
                    mHomeTopLayerData = response;
                    setDynamicCardsViews(response.getData());
                } else {
                    // Failure state: the loading text changes to the retry message with a refresh
                    // icon drawn above it. The cards area stays empty.
                    TextView tv = (TextView) findViewById(R.id.homepage_first_layer_loading_text);
                    tv.setText(getText(R.string.try_again));
                    tv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_refresh_black),null,null);
                }
            }
        };
    }

    private Response.ErrorListener homePageReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The network-error path gives the same visual result as a non-success response in
                // homePageReqSuccessListener.
                TextView tv = (TextView) findViewById(R.id.homepage_first_layer_loading_text);
                tv.setText(getText(R.string.try_again));
                tv.setCompoundDrawablesWithIntrinsicBounds(null,getResources().getDrawable(R.drawable.ic_refresh_black),null,null);
            }
        };
    }

    private Response.Listener<HomeDataOutStationLayerModel> homePagOutstationeReqSuccessListener() {

        return new Response.Listener<HomeDataOutStationLayerModel>() {
            @Override
            public void onResponse(HomeDataOutStationLayerModel response) {
                // The same placeholder TextView serves as the loading indicator and the error
                // message for the pager.
                TextView tv = (TextView) findViewById(R.id.pager_default_data);
                if (response != null && response.getStatus() == 1) {
                        tv.setVisibility(View.GONE);
                        // The upgrade prompt is only driven by the outstation response. The
                        // response type is passed as a ResponseMetaOye, so it must be one.
                        if (response.getOptionalUpgrade()==1||response.getForceUpgrade()==1){
                           showUpgradeDialog(response);
                        }
                    setOneWayCabsPager(response.getData());
                } else {
                    tv.setText("Facing Some Network Issues");
                    tv.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * With no token object in the response, the preferences keep whatever values were stored
     * earlier.
     */
    private void setTokens(HomeDataTopLayerModel response) {
        if (response.getToken() != null) {
            String tokenOLA = response.getToken().getIdFirst();
            String tokenUBER = response.getToken().getIdSecond();
            String tokenJUGNOO = response.getToken().getIdThird();
            // Each stored value is its source string with the character at index 2 removed:
            // "abcdef" becomes "abdef". A source shorter than three characters makes substring
            // throw.
            String tokenOlaDropped = tokenUBER.substring(0, 2) + tokenUBER.substring(3);
            String tokenUberDropped = tokenOLA.substring(0, 2) + tokenOLA.substring(3);
            String tokenJungnoo = tokenJUGNOO.substring(0, 2) + tokenJUGNOO.substring(3);
            Log.d("URL", "OLA TOKEN received");
            Log.d("URL", "UBER TOKEN received");
            Log.d("URL", "JUGNOO TOKEN received");
            // UBER_TOKEN receives the value derived from getIdFirst, and OLA_TOKEN the one derived
            // from getIdSecond. UBER_TOKEN is read back as the client_id in
            // openUberBookingActivity.
            AndroidUtils.setSharedPreference(this, "UBER_TOKEN", tokenUberDropped);
            AndroidUtils.setSharedPreference(this, "OLA_TOKEN", tokenOlaDropped);
            AndroidUtils.setSharedPreference(this, "JUGNOO_TOKEN", tokenJungnoo);
        }
    }

    private Response.ErrorListener homePageOutStationReqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                TextView tv = (TextView) findViewById(R.id.pager_default_data);
                tv.setText("Facing Some Network Issues");
                tv.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Keeps the list, because openDataOnClickOfPagerAdapter resolves page taps by index into this
     * same list after the adapter is installed.
     */
    private void setOneWayCabsPager(ArrayList<HomeDataOutStationLayerModel.HomeCardOutStationData> data) {
        mOutstationData = data;
        ViewPager vp = (ViewPager) findViewById(R.id.one_way_cabs_pager);
        OneWayPagerAdapter adapter = new OneWayPagerAdapter(this, HomePageActivity.this, mOutstationData);
        vp.setAdapter(adapter);
        // The pager sits inside the ScrollView sv. On a drag, the parent is told not to intercept,
        // so sideways swipes page the cards instead of scrolling the screen.
        vp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE && sv != null) {
                    sv.requestDisallowInterceptTouchEvent(true);
                }
                // Returning false leaves the event unconsumed, so the ViewPager still does its own
                // paging.
                return false;
            }
        });
    }

    /**
     * Rebuilds the first card layer from the list. A card type containing "Static" gives an image
     * card that routes by category; any other type gives a cab card that routes by cab service.
     */
    private void setDynamicCardsViews(final ArrayList<HomeDataTopLayerModel.HomeCardData> data) {
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        handler = new Handler();
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.homepage_first_layer);
        // Clearing first stops cards from a refresh being added after the old ones.
        viewGroup.removeAllViews();
        for (int i = 0, size = data.size(); i < size; i++) {
            // The contains check is case-sensitive, so a type such as "static" falls into the
            // cab-card branch.
            if (data.get(i).getCardType().contains("Static")) {
                final View childStatic = mInflater.inflate(R.layout.new_home_page_static_card_view, null);
                ((TextView) childStatic.findViewById(R.id.static_card_main_display)).setText(data.get(i).getMainDisplayText());
                AnimatedNetworkImageView statuCardBg = (AnimatedNetworkImageView) childStatic.findViewById(R.id.static_card_bg);
                statuCardBg.setDefaultImageResId(R.drawable.default_drawable);
                statuCardBg.setErrorImageResId(R.drawable.default_drawable);
                statuCardBg.setImageUrl(data.get(i).getImgUrl(), mImageLoader);
                statuCardBg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The list index is stored as both id and tag. The click handler reads the tag
                // back to find this card's entry in the captured data list.
                childStatic.setId(i);
                childStatic.setTag(i);
                childStatic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.sendTrackingEvent("MAND_HOMEPAGE_CARD", "MAND_"+data.get((int)childStatic.getTag()).getCardCategory() + "_TAP", Utils.getDeviceId(HomePageActivity.this));
                        // Categories other than nearBy and bestRoute, matched without regard to
                        // case, are only tracked and open nothing.
                        if (data.get((int)childStatic.getTag()).getCardCategory().equalsIgnoreCase("nearBy")) {
                            startNearbyActivity();
                        } else if (data.get((int)childStatic.getTag()).getCardCategory().equalsIgnoreCase("bestRoute")) {
                            startBestRouteActivity();
                        }
                    }
                });
                // The group was just cleared and i rises from 0, so inserting at i is the same as
                // appending in list order.
                viewGroup.addView(childStatic, i);
                Animation a1 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
                a1.setStartOffset(0);
                childStatic.startAnimation(a1);
            } else {


                // getColorCode must be in a format Color.parseColor accepts, such as "#RRGGBB", or
                // it throws IllegalArgumentException and the rest of the cards are not built.
                final View child = mInflater.inflate(R.layout.new_home_page_card_view, null);
                ((TextView) child.findViewById(R.id.card_type)).setText(data.get(i).getCardType());
                ((TextView) child.findViewById(R.id.card_type)).setBackgroundColor(Color.parseColor(data.get(i).getColorCode()));
                ((TextView) child.findViewById(R.id.card_bottom_display)).setText(data.get(i).getMainDisplaySubText());
                ((TextView) child.findViewById(R.id.card_main_display)).setText(data.get(i).getMainDisplayText());

                child.setId(i);
                child.setTag(i);
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Utils.sendTrackingEvent("MAND_HOMEPAGE_CARD", "MAND_"+data.get((int)child.getTag()).getCardType() + "_" + data.get((int)child.getTag()).getCabService() + "_" + data.get((int) child.getTag()).getCabType() + "_TAP", Utils
                                .getDeviceId(HomePageActivity.this));
                        // Routing compares getCabService without regard to case. A service that
                        // matches neither branch is only tracked.
                        if (data.get((int) child.getTag()).getCabService().equalsIgnoreCase("ola")) {
                            // Whether the ACCESS_TOKEN_VALUE preference is present decides which
                            // screen openOlaBookingActivity starts: BookingConfirmActivity when it
                            // is stored, OyeWebViewActivity when not.
                            if (AndroidUtils.getSharedPreference(HomePageActivity.this, "ACCESS_TOKEN_VALUE") != null) {
                                openOlaBookingActivity(BookingConfirmActivity.class, data.get((int)child.getTag()));


                            } else {

                                openOlaBookingActivity(OyeWebViewActivity.class, data.get((int)child.getTag()));
                            }
                        } else if(data.get((int) child.getTag()).getCabService().equalsIgnoreCase("Uber")) {
                            openUberBookingActivity(data.get((int)child.getTag()));
                        }
                    }
                });
                viewGroup.addView(child, i);
                Animation a1 = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
                a1.setStartOffset(0);
                child.startAnimation(a1);
            }
        }

    }


    /**
     * Two paths, chosen by the first-layer flag: in-app booking screens, or a deep link handed to
     * another app through ACTION_VIEW.
     */
    private void openUberBookingActivity(HomeDataTopLayerModel.HomeCardData data) {

        // Exactly 1 enables in-app booking. mHomeTopLayerData is set in the same success callback
        // that creates the cards which call this method.
        if (mHomeTopLayerData.getUberBookingAllowed() ==1) {

            Bundle bundle = new Bundle();
            bundle.putDouble("LATITUDE", lat);
            bundle.putDouble("LONGITTUDE", lng);
            bundle.putString("cab_type", data.getCabId());
            bundle.putString("CAB_SERVICE_SENT", "Uber");
            bundle.putString("SOURCE_ADDRESS", sourceLocationName);

            // The comparison is exact and case-sensitive, so only "Y" sends the user to pick a
            // destination first. The extra "Y" tells SetDestinationActivity that it was reached
            // this way.
            if (data.getIsDestinationRequired().equals("Y")) {
                Intent i = new Intent(this, SetDestinationActivity.class);
                bundle.putString("Y", "Y");
                i.putExtras(bundle);
                startActivity(i);
            } else {

                Intent i;
                i = new Intent(this, UberBookViewActivity.class);
                i.putExtras(bundle);
                startActivity(i);

            }
        }else{

            // Any stored SDK access token is removed before the deep link is fired.
            AccessTokenManager manager = new AccessTokenManager(getApplicationContext());
            if(manager.getAccessToken()!=null)
                manager.removeAccessToken();

            // The link is built only when a pickup name exists. Its client_id is the stored
            // UBER_TOKEN preference, and product_id comes from getCabType, not getCabId.
            String uberURI = "";
            if (!sourceLocationName.isEmpty())
                uberURI = "uber://?client_id="
                        + AndroidUtils.getSharedPreference(this, "UBER_TOKEN") + "&action=setPickup&pickup[latitude]="
                        + lat + "&pickup[longitude]="
                        + lng + "&product_id=" + data.getCabType()
                        + "&pickup[formatted_address]=" + sourceLocationName;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uberURI));
            startActivity(intent);
        }
    }

    /**
     * The caller chooses the target screen through name. A destination requirement overrides that
     * choice below.
     */
    private void openOlaBookingActivity(Class name, HomeDataTopLayerModel.HomeCardData data) {
        Bundle bundle = new Bundle();
        bundle.putDouble("LATITUDE", lat);
        bundle.putDouble("LONGITTUDE", lng);
        bundle.putString("CURRENCY", data.getCurrency());
        bundle.putString("pickup_mode", "NOW");
        bundle.putString("SOURCE_ADDRESS", sourceLocationName);
        bundle.putString("SOURCE_CITY", mCityName);
        bundle.putString("CAB_SERVICE_SENT", "ola");
        bundle.putString("cab_type", data.getCabType());
        bundle.putString("RATE_TEXT", data.getRateText());


        // The coupon text is added only for an exact "Y", and the null check comes first so a
        // missing flag skips it.
        if (data.getCouponAvailable() !=null && data.getCouponAvailable().equals("Y")) {
            bundle.putSerializable("COUPON_DESC", data.getCouponDesc());
        }
        // A "Share" display name, matched without regard to case, adds seat and promotional
        // extras.
        if (data.getCabUserDisplayName().equalsIgnoreCase("Share")) {
            bundle.putSerializable("OLA_SHARE_SEATS", data.getSeats());
            bundle.putString("OLA_SHARE_PROMOTIONAL_TEXT", data.getOlaSharePromotionalText());
        }
        bundle.putString("CAB_TYPE_DISPLAY", data.getCabUserDisplayName());
        bundle.putString("cab_eta", data.getEstimateTime());

        // When a destination is required, name is ignored and SetDestinationActivity receives the
        // same bundle plus the "Y" marker.
        if (data.getIsDestinationRequired().equals("Y")) {
            Intent i = new Intent(this, SetDestinationActivity.class);
            i.putExtra("Y", "Y");
            i.putExtras(bundle);
            startActivity(i);
        } else {
            Intent i = new Intent(this, name);
            i.putExtras(bundle);
            startActivity(i);
        }
    }

    /**
     * Copies the keys captured at creation into the saved state, so the savedInstanceState branch
     * of onCreate finds LATITUDE, LONGITTUDE and INTENT_KEY_SOURCE again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putAll(bundle);
    }

    /**
     * Sets the greeting and then always requests the outstation layer, so every city change, from
     * geocoding or from the picker, reloads the pager.
     */
    private void setLocationHeadingAndOutStationCards(String cityName) {
        TextView locationHead = (TextView) findViewById(R.id.location_heading);
        String mName = Utils.getUserName(this);


        // Four greetings: name and city, city only, name only, or a bare "Hi,". They depend on
        // whether the user name is non-null and the city is non-empty.
        if (cityName != null && !cityName.isEmpty()) {

            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(1200);
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setDuration(1200);


            if (mName != null) {
                locationHead.setText("Hi " + mName + ", Welcome to " + cityName);
            } else {
                locationHead.setText("Welcome to "+ cityName);
            }

        } else {
            if (mName != null) {
                locationHead.setText("Hi " + mName + ",");
            } else {
                locationHead.setText("Hi,");
            }
        }
      callForHomePageOutStationLayer();
    }

    /**
     * A missing toolbar is tolerated. The status bar is tinted separately, and only on Lollipop or
     * later.
     */
    private void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);

        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            mToolbar.setBackgroundColor(getResources().getColor(R.color.primaryColor));
        }

        if (AndroidUtils.isVersionPostLollipop()) {
            setStatusBarColor();

        }
    }

    /**
     * Called only behind the version check in setupToolbar.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor() {
        Window window = getWindow();
        // The translucent flag is cleared and the system-bar-background flag added, because the
        // window draws the status bar colour only in that state.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.primaryColorDark));
    }

    /**
     * The marker is placed only after the map has loaded. setMapMarker reads mCurPosition, which
     * onActivityResult sets when a place is picked.
     */
    @Override
    public void onMapLoaded() {
        setMapMarker();
    }

    private void setMapMarker() {
        // Zoom level 13.0 centres the camera on the pickup at a city-street scale.
        mMap.addMarker(new MarkerOptions()
                .icon(createMarkerIcon(R.drawable.nearby_propety_marker, true))
                .position(mCurPosition));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mCurPosition, 13.0f));
    }

    /**
     * Draws a marker layout to a bitmap for the map. If the view cannot be rendered, it falls back
     * to the plain drawable resource.
     */
    private BitmapDescriptor createMarkerIcon(int resource, boolean setSize) {
        ViewGroup parent = (ViewGroup) getLayoutInflater().inflate(R.layout.marker_generic, null);
        if (parent != null) {
            View markerIcon = parent.findViewById(R.id.marker_icon);
            markerIcon.setBackgroundResource(resource);
            if (setSize) {
                markerIcon = parent.findViewById(R.id.marker_icon);
                // With setSize, the icon is forced to 36 dp square in pixels for this screen's
                // density.
                int newSizeInPixels = Utils.getPixelsFromDp(36, this);
                markerIcon.setLayoutParams(new LinearLayout.LayoutParams(newSizeInPixels, newSizeInPixels));
            }
            parent.setDrawingCacheEnabled(true);
            // The layout is measured with no constraints and laid out at its natural size, so the
            // drawing cache has non-zero bounds to capture.
            parent.measure(View.MeasureSpec.makeMeasureSpec(
                    View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(
                            View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED));

            parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());

            parent.buildDrawingCache(true);

            // A null cache, for example from a zero-sized layout, returns the raw resource instead
            // of failing.
            if (parent.getDrawingCache() == null) {
                Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
                return BitmapDescriptorFactory.fromResource(resource);
            }

            // The cache bitmap is copied before the cache is disabled, since disabling it releases
            // the bitmap that getDrawingCache returned.
            Bitmap b = Bitmap.createBitmap(parent.getDrawingCache());

            if (b != null) {
                parent.setDrawingCacheEnabled(false);
                BitmapDrawable drawable = new BitmapDrawable(b);
                return BitmapDescriptorFactory.fromBitmap(drawable.getBitmap());
            }
        }

        return BitmapDescriptorFactory.fromResource(resource);
    }

    /**
     * Wires the refresh link, the source picker and the tiles. Tiles that need a pickup stay
     * blocked while the source address text is empty, as it is right after the floating button is
     * pressed and before geocoding refills it.
     */
    private void setClickListenersAndViews() {

        tvs = (TextView) findViewById(R.id.tv_source_address);
        TextView refreshButton = (TextView) findViewById(R.id.refresh_first_card);
        refreshButton.setPaintFlags(Paint.FAKE_BOLD_TEXT_FLAG);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual refresh drops the old cards, puts back the loading message without the
                // retry icon, and fetches again.
                ViewGroup iG = (ViewGroup) findViewById(R.id.homepage_first_layer);
                iG.removeAllViews();
                TextView tv = (TextView) findViewById(R.id.homepage_first_layer_loading_text);
                tv.setVisibility(View.VISIBLE);
                tv.setText(getText(R.string.getting_cabs));
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null,null,null);
                callForHomePageFirstLayer();
            }
        });

        findViewById(R.id.vg_source_place).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startSetSourceActivity();
            }
        });
        findViewById(R.id.ola_and_autos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tvs.getText().toString().isEmpty()) {
                  Utils.showToast(HomePageActivity.this,"Please Select your location",Toast.LENGTH_SHORT);
                }else {
                    Utils.sendTrackingEvent("MAND_HOMEPAGE", "MAND_CABS_AUTOS_TAP", Utils
                            .getDeviceId(HomePageActivity.this));
                    startTaxiListViewActivity();
                }
            }
        });

        // Despite its view id, this tile opens an external chat link in a browser or app. Like the
        // others, it needs a pickup address first.
        findViewById(R.id.one_way_cabs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tvs.getText().toString().isEmpty()) {
                    Utils.showToast(HomePageActivity.this,"Please Select your location",Toast.LENGTH_SHORT);
                }else {
                    Utils.sendTrackingEvent("MAND_HOMEPAGE", "MAND_CHATBOT_TAP", Utils
                            .getDeviceId(HomePageActivity.this));
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.me/examplebrand"));
                    startActivity(browserIntent);
                }
            }
        });
        findViewById(R.id.go_outstation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tvs.getText().toString().isEmpty()) {
                    Utils.showToast(HomePageActivity.this,"Please Select your location",Toast.LENGTH_SHORT);
                }else {
                    Utils.sendTrackingEvent("MAND_HOMEPAGE", "MAND_BEST_TAP", Utils
                        .getDeviceId(HomePageActivity.this));
                    startPicnticActivity();
                }

            }
        });

        findViewById(R.id.ride_uber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tvs.getText().toString().isEmpty()) {
                    Utils.showToast(HomePageActivity.this,"Please Select your location",Toast.LENGTH_SHORT);
                }else {
                    Utils.sendTrackingEvent("MAND_HOMEPAGE", "MAND_UBER_TAP", Utils
                            .getDeviceId(HomePageActivity.this));
                    startUberActivity();
                }
            }
        });

        // Favourites, bookings and offers open without the pickup check.
        findViewById(R.id.my_favourites).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
         startFavouritesActivity();
            }
        });

        findViewById(R.id.my_bookings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBookingsActivity();
            }
        });

        findViewById(R.id.offers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startOffersActivity();
            }
        });

    }
    /**
     * Opens the blank outstation search form on the given tab, prefilled with the current pickup
     * and city.
     */
    private void startOutstationActivity(int outstationTabNumber){
        Intent outStationSearchIntent = new Intent(this, OutStationSearchFormActivity.class);
        outStationSearchIntent.putExtra("LATITUDE", lat);
        outStationSearchIntent.putExtra("OUTSTATION_TAB_NUMBER", outstationTabNumber);
        outStationSearchIntent.putExtra("LONGITTUDE", lng);
        outStationSearchIntent.putExtra("pickUpAddr", sourceLocationName);
        outStationSearchIntent.putExtra("country", mCountryName);
        outStationSearchIntent.putExtra("fromCity", mCityName);
        startActivity(outStationSearchIntent);
        Utils.animateActivity(this, "fadein");
    }
    /**
     * Skips the form and opens results directly from a pager card. Here pickUpAddr is the card's
     * source city, not sourceLocationName.
     */
    private void startOutstationActivity(String travelType,String sourceCity,String destinationCity,String country,String cabType){
            Intent outStationSearchIntent = new Intent(this, OutstationSearchResultsActivity.class);
            outStationSearchIntent.putExtra("LONGITTUDE", lng);
            outStationSearchIntent.putExtra("LATITUDE", lat);
            outStationSearchIntent.putExtra("OUTSTATION_DIRECT_SEARCH_FROM_HOMEPAGE","Y");
            outStationSearchIntent.putExtra("fromCity",sourceCity);
            outStationSearchIntent.putExtra("pickUpAddr",sourceCity);
            outStationSearchIntent.putExtra("OUTSTATION_TRAVELTYPE", travelType);
            outStationSearchIntent.putExtra("destinationCity",destinationCity);
            outStationSearchIntent.putExtra("country",country);
            outStationSearchIntent.putExtra("cabType",cabType);
            // Must run before the three date fields are read below. It recomputes them on every
            // tap, so the dates are always relative to now.
            setCurrentDateAndTime();
            outStationSearchIntent.putExtra("DATE_TIME_IN_FORMAT", Utils
                        .getDateTimeInFormat(mSelectedTime, mSelectedDate));
            outStationSearchIntent.putExtra("startDate", mSelectedDate.getmDate());
            outStationSearchIntent.putExtra("pickUpTime", mSelectedTime.getmTime());

            // A case-insensitive "Roundtrip" adds the return date and selects tab 1. Any other
            // travel type selects tab 0.
            if (travelType.equalsIgnoreCase("Roundtrip")) {
                outStationSearchIntent.putExtra("endDate", mReturnDate.getmDate());
                outStationSearchIntent.putExtra("OUTSTATION_TAB_NUMBER", 1);
                outStationSearchIntent.putExtra("OUTSTATION_END_DATE_IN_FORMAT", Utils
                        .getReturnDateInFormat(mReturnDate));
            }else{
                outStationSearchIntent.putExtra("OUTSTATION_TAB_NUMBER", 0);
        }

        startActivity(outStationSearchIntent);
        Utils.animateActivity(this, "fadein");
    }
    /**
     * Outbound is tomorrow at the current hour and minute, and the return date is
     * noOfDaysDifference days after that. With today on day 10 and the default 2, outbound is day
     * 11 and return day 13. MONTH is zero-based, as Calendar gives it.
     */
    private void setCurrentDateAndTime() {

        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE,1);
        mSelectedDate = new GalbeRixDate(today.get(Calendar.DAY_OF_MONTH),
                today.get(Calendar.MONTH),
                today.get(Calendar.YEAR));
        mSelectedTime = new GalbeRixTime(today.getTime().getHours(), today.getTime().getMinutes());

        // The calendar already points at tomorrow, so the gap is counted from the outbound date,
        // not from today.
        today.add(Calendar.DATE,noOfDaysDifference);
        mReturnDate = new GalbeRixDate(today.get(Calendar.DAY_OF_MONTH),
                today.get(Calendar.MONTH),
                today.get(Calendar.YEAR));
    }


    private void startOffersActivity(){
        Utils.sendTrackingEvent("MAND_HOMEPAGE", "MAND_OFFERS_TAP", Utils.getDeviceId(HomePageActivity.this));
        Intent intent = new Intent(this, OffersActivity.class);
        intent.putExtra("LATITUDE", lat);
        intent.putExtra("LONGITTUDE", lng);
        intent.putExtra("SOURCE_CITY", mCityName);
        startActivity(intent);
        Utils.animateActivity(this, "fadein");
    }
    private void startFavouritesActivity(){
        Utils.sendTrackingEvent("MAND_HOMEPAGE", "MAND_MY_FAVOURITES_TAP", Utils.getDeviceId(HomePageActivity.this));
        Intent intent = new Intent(this, FavouritePlacesActivity.class);
        intent.putExtra("LATITUDE", lat);
        intent.putExtra("LONGITTUDE", lng);
        startActivity(intent);
        Utils.animateActivity(this, "fadein");
    }

    private void startBookingsActivity(){
        Utils.sendTrackingEvent("MAND_HOMEPAGE", "MAND_MY_BOOKINGS_TAP", Utils.getDeviceId(HomePageActivity.this));
        Intent intent = new Intent(this, MyBookingsActivity.class);
        startActivity(intent);
        Utils.animateActivity(this, "fadein");
    }
    private void startBestRouteActivity(){
        Utils.sendTrackingEvent("MAND_HOMEPAGE", "MAND_BEST_ROUTE_TAP", Utils.getDeviceId(HomePageActivity.this));
        Intent intent = new Intent(this, BestRouteActivity.class);
        intent.putExtra("LATITUDE", lat);
        intent.putExtra("LONGITTUDE", lng);
        intent.putExtra("SOURCE_CITY", mCityName);
        intent.putExtra("SOURCE_ADDRESS", sourceLocationName);
        startActivity(intent);
        Utils.animateActivity(this, "fadein");
    }
    /**
     * Hands a web address to whatever app handles ACTION_VIEW, typically a browser.
     */
    private void startPicnticActivity(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplebrand.example/cabs?click=Y"));
        startActivity(browserIntent);
        Utils.animateActivity(this, "fadein");
    }
    private void startTaxiListViewActivity(){
        Intent intent = new Intent(this, TaxiOnListViewActivity.class);
        intent.putExtra("LATITUDE", lat);
        intent.putExtra("LONGITTUDE", lng);
        intent.putExtra("SOURCE_CITY", mCityName);
        intent.putExtra("SOURCE_ADDRESS", sourceLocationName);
        startActivity(intent);
        Utils.animateActivity(this, "fadein");
    }
    private void startUberActivity(){
        Intent intent = new Intent(this, UberActivity.class);
        intent.putExtra("LATITUDE", lat);
        intent.putExtra("LONGITTUDE", lng);
        intent.putExtra("SOURCE_CITY", mCityName);
        intent.putExtra("SOURCE_ADDRESS", sourceLocationName);
        startActivity(intent);
        Utils.animateActivity(this, "fadein");
    }
    /**
     * Request code 2 pairs with the first branch of onActivityResult, which applies the picked
     * place.
     */
    private void startSetSourceActivity() {
        Intent searchPlacesIntent;
        searchPlacesIntent = new Intent(HomePageActivity.this, SetSourceActivityMaps.class);
        searchPlacesIntent.putExtra("LATITUDE", lat);
        searchPlacesIntent.putExtra("LONGITTUDE", lng);
        searchPlacesIntent.putExtra("KEY_HOME_SCREEN_SOURCE", mSelectedSourcePlace == null
                ? sourceLocationName : mSelectedSourcePlace.getPlaceNameUpper());
        startActivityForResult(searchPlacesIntent, 2);
        Utils.animateActivity(this, "fadein");
    }
    private void startNearbyActivity(){
        Utils.sendTrackingEvent("MAND_HOMEPAGE", "MAND_NEARBY_TAP", Utils.getDeviceId(HomePageActivity.this));
        // Without usable Play Services the nearby screen is not opened.
        if (Utils.checkGooglePlayServices(this)) {
            Intent transitStopsMapActivityIntent = new Intent(HomePageActivity.this, NearbyTransitStopsActivity.class);
            transitStopsMapActivityIntent.putExtra("LATITUDE", lat);
            transitStopsMapActivityIntent.putExtra("LONGITTUDE", lng);
            transitStopsMapActivityIntent.putExtra("NEARBY_TRANSIT_TYPE", 4);
            transitStopsMapActivityIntent.putExtra("SOURCE_ADDRESS", sourceLocationName);
            transitStopsMapActivityIntent.putExtra("SOURCE_CITY", mCityName);
            startActivity(transitStopsMapActivityIntent);
        }else {
            Utils.checkGooglePlayServices(this);
        }
    }

    /**
     * Used to add navigation drawer fragment in this activity
     *
     */
    private void setNavigationDrawer() {
        // The drawer is set up only when the fragment exists in this layout. The toolbar is set
        // again here with home and up disabled, so the fragment's setup controls the toolbar's
        // navigation.
        NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(
                        R.id.activity_navigation_drawer);

        mToolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
        }
        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.setup(R.id.activity_navigation_drawer,
                    (DrawerLayout) findViewById(R.id.activity_drawer_layout), mToolbar);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
           if (resultCode == RESULT_OK) {
                // Copies the chosen place into the shared location fields before any refresh, so
                // the requests below use its coordinates and city.
                mSelectedSourcePlace = data.getParcelableExtra("placeObject");
                lat = mSelectedSourcePlace.getLatitude();
                lng = mSelectedSourcePlace.getLongitude();
                sourceLocationName = mSelectedSourcePlace.getPlaceNameUpper();
                mCityName = mSelectedSourcePlace.getCity();
                mCountryName = mSelectedSourcePlace.getCountry();
                setSourceAddressText(sourceLocationName);

                // The heading update also requests the outstation layer. The first layer is then
                // cleared and refetched for the new coordinates.
                setLocationHeadingAndOutStationCards(mCityName);
                ViewGroup iG = (ViewGroup) findViewById(R.id.homepage_first_layer);
                iG.removeAllViews();
                findViewById(R.id.homepage_first_layer_loading_text).setVisibility(View.VISIBLE);
                callForHomePageFirstLayer();

                mCurPosition = new LatLng(lat, lng);
            }
        }else if (requestCode == 9999) {
            // Code 9999 is the location settings screen opened from the refusal dialog. The
            // detector decides what to do with the user's return.
            locationDetector.onActivityResult(resultCode,data);

        }
    }

    /**
     * Resets the pickup to the device location. The screen scrolls to the top, the address is
     * blanked under a hint, and detection restarts, so the geocoder will replace the MY_LOCATION
     * placeholder.
     */
    private void setFabClickListener() {
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        sv = (ScrollView) findViewById(R.id.home_scroll);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                sourceLocationName = MY_LOCATION;
                sv.fullScroll(ScrollView.FOCUS_UP);
                TextView locationTv =  ((android.widget.TextView)findViewById(R.id.tv_source_address));
                locationTv.setHint(getResources().getString(R.string.getting_location));
                setSourceAddressText("");
                getCurrentLocationAndUpdateResults();
            }
        });
    }

    private void setSourceAddressText(String locationName) {
        ((android.widget.TextView)findViewById(R.id.tv_source_address)).setText(locationName);
    }

    private void getCurrentLocationAndUpdateResults() {
        if(locationDetector!=null)
            locationDetector.startUpdatesHandler();
    }

    private void setTextInToolbar(String s){
        ((TextView) mToolbar.findViewById(R.id.place_name_tv)).setText(s);
        (((TextView) mToolbar.findViewById(R.id.place_name_tv))).setTextColor(getResources().getColor(R.color.white));
    }


    /**
     * Returning false keeps the map's default marker behaviour of centring and showing the info
     * window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Gives the current pickup to callers of OutstationLatLonInterface, as a new two-element array
     * each time.
     */
    @Override
    public double[] getLatLon() {
        return new double[]{lat,lng};
    }

    @Override
    public String getSourceAddress() {
        // The placeholder label is reported as an empty address.
        return sourceLocationName.equals(MY_LOCATION)?"":sourceLocationName;
    }

    @Override
    protected void onStart() {
        super.onStart();
        locationDetector.onActivityStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static refreshed flag triggers one reload and is reset to "N" first, so later
        // resumes do not refetch.
        if (Constants.getRefreshedValue().equals("Y")) {
            Constants.setRefreshedValue("N");
            ViewGroup iG = (ViewGroup) findViewById(R.id.homepage_first_layer);
            iG.removeAllViews();
            findViewById(R.id.homepage_first_layer_loading_text).setVisibility(View.VISIBLE);
            callForHomePageFirstLayer();
        }
        // Each lifecycle step is forwarded so the detector can follow the activity's start,
        // resume, pause and stop.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }
//region Location detection and geocoding
    @Override
    public void onLocationDetected(final Location loc) {
        // Updates stop after the first fix, making this a one-shot lookup until
        // startUpdatesHandler is called again. The work is posted to the UI thread because
        // handleLocation touches views.
        locationDetector.stopUpdatesHandler();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handleLocation(loc);
            }
        });
    }

    /**
     * A fix refreshes the first card layer and starts geocoding. The outstation layer follows
     * later, through the geocoder callback.
     */
    private void handleLocation(Location loc) {

        lat = loc.getLatitude();
        lng = loc.getLongitude();

        ViewGroup iG = (ViewGroup) findViewById(R.id.homepage_first_layer);
        iG.removeAllViews();
        findViewById(R.id.homepage_first_layer_loading_text).setVisibility(View.VISIBLE);
        callForHomePageFirstLayer();
        GeocoderAsyncTask geocoderAsyncTask = new GeocoderAsyncTask(this, this);
        geocoderAsyncTask.execute(new double[][]{{lat, lng}});
    }

    @Override
    public void onUserRefusalToChangeLocationSettings(String editLocationSettingsIntentDefaultOrNew) {
        // Updates stop whichever branch runs.
        locationDetector.stopUpdatesHandler();

        // For the LOCATION_DETECTOR_TYPE_NEW detector only a toast is shown. An activity opened
        // from a notification also finishes, and the toast still appears.
        if (editLocationSettingsIntentDefaultOrNew.equals("LOCATION_DETECTOR_TYPE_NEW")) {

            if (bundle.getString("INTENT_KEY_SOURCE") != null &&
                    bundle.getString("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                finish();
            }

            Utils.showToast(this, getResources().getString(R.string.gps_or_location_not_found_message), Toast.LENGTH_SHORT);

        } else {
            // Any other detector type gets a non-cancellable dialog posted to the UI thread. Yes
            // opens the system location settings with request code 9999, and No behaves like the
            // branch above.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(HomePageActivity.this);
                    builder.setTitle(R.string.location_not_found_title);
                    builder.setMessage(R.string.location_not_found_message);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 9999);
                            builder.create().dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (bundle.getString("INTENT_KEY_SOURCE") != null &&
                                    bundle.getString("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                                finish();
                            }

                            Utils.showToast(HomePageActivity.this, getResources().getString(R.string.gps_or_location_not_found_message), Toast.LENGTH_SHORT);

                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    // Turning off cancel stops back or outside taps from dismissing the dialog
                    // without a choice.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public void onLocationDetectorTimeout() {
        // The hint tells the user why the address is still empty. Detection is not restarted here.
        Utils.showToast(this, getResources().getString(R.string.location_detector_timeout), Toast.LENGTH_LONG);
        TextView locationTv =  ((android.widget.TextView)findViewById(R.id.tv_source_address));
        locationTv.setHint(getResources().getString(R.string.location_detector_timeout_source_hint));
    }

    /**
     * Runs after each reverse geocode and fills city and country from the result map's keys. A
     * missing key yields null.
     */
    @Override
    public void onGeocoderProcessingComplete(Map<String, String> resultsMap) {
        mCityName = resultsMap.get("MAP_KEY_CITY");
        mCountryName  = resultsMap.get("MAP_KEY_COUNTRY");
        setLocationHeadingAndOutStationCards(mCityName);
        // The geocoded address replaces the pickup label only while that label is empty or the
        // placeholder, and only then is it saved to preferences.
        if (sourceLocationName==null|| sourceLocationName.equals("")|| sourceLocationName.equals(MY_LOCATION)) {
            sourceLocationName = resultsMap.get("MAP_KEY_ADDRESS");
            setSourceAddressText(sourceLocationName);
            AndroidUtils.setSharedPreference(HomePageActivity.this, "SOURCE_ADDRESS",sourceLocationName);
        }
        AndroidUtils.setSharedPreference(HomePageActivity.this, "SOURCE_CITY",mCityName);
        if (geocoderProcessingDoneFirstTime) {
            // The notification-open event is sent at most once per instance, with the coordinates
            // and city just resolved.
            if (bundle.containsKey("INTENT_KEY_SOURCE") && bundle.getCharSequence("INTENT_KEY_SOURCE").equals("SOURCE_NOTIFICATION")) {
                TrackGalbeRix trackGalbeRix = new TrackGalbeRix(this);
                trackGalbeRix.sendOpenAppFromNotificationTrackingToServer("OPENED_APP", "SOURCE_NOTIFICATION", lat, lng,
                        mCityName, bundle.getString("MSG_ID"), bundle.getString("NOTIFICATION_KEY"));
            }
            geocoderProcessingDoneFirstTime = false;
        }
    }
//endregion
    @Override
    public void openDataOnClickOfPagerAdapter(View view,int index){

        // index is the pager position and is used directly on mOutstationData. A case-insensitive
        // "oneway" gives a one-way search, and every other travel type a round trip.
        if(mOutstationData!=null) {
            Utils.sendTrackingEvent("MAND_HOMEPAGE_CARD", "MAND_" + mOutstationData.get(index).getTravelType() + "_" + mOutstationData.get(index).getSrcCity() +
                    "_" + mOutstationData.get(index).getDestCity(), Utils.getDeviceId(this));
            if (mOutstationData.get(index).getTravelType().equalsIgnoreCase("oneway")) {
                startOutstationActivity("Oneway", mOutstationData.get(index).getSrcCity(), mOutstationData.get(index).getDestCity(), mOutstationData.get(index).getCountry(), mOutstationData.get(index).getCabType());
            } else {
                // A nonzero day count changes the return gap for this and later round-trip taps,
                // because the field is not reset.
                if(mOutstationData.get(index).getNoOfDays()!=0){
                    noOfDaysDifference =mOutstationData.get(index).getNoOfDays();
                }
                startOutstationActivity("Roundtrip", mOutstationData.get(index).getSrcCity(), mOutstationData.get(index).getDestCity(), mOutstationData.get(index).getCountry(), mOutstationData.get(index).getCabType());
            }
        }else{
            // No card data yet, so the tap opens the search form on tab 0.
            startOutstationActivity(0);
        }
    }
    /**
     * Takes a View argument it does not read. It clears the retry icon, shows the loading message
     * and repeats the first-layer request.
     */
    public void callHomePageOnRefreshAfterNetworkError(View view){
        TextView tv = (TextView) findViewById(R.id.homepage_first_layer_loading_text);
        tv.setText(getText(R.string.getting_cabs));
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null,null,null);
        callForHomePageFirstLayer();
    }
}
