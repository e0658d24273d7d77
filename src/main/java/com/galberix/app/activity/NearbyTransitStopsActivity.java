/*
 * Shows a map centred on a location taken from the launch extras and lets the user pick one of
 * eight place categories. Each pick fetches nearby places over Volley and drops one marker per
 * result. onMapLoaded adds the location marker and issues the first category request, and
 * drawTransitMarkers then auto-selects the first result. Selecting a marker requests a driving
 * route from the location to it, draws the route as a polyline and puts its distance and duration
 * in the marker's info window; clicking that window opens TaxiOnListViewActivity. Two request
 * counters let only the latest nearby and path responses change the map.
 */
package com.galberix.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galberix.app.R;
import com.galberix.app.application.AppController;
import com.galberix.app.model.NearbyPathResponseModel;
import com.galberix.app.model.NearbyResultsModel;
import com.galberix.app.model.NearbyTransitResultsModel;
import com.galberix.app.ui.NNAcresProgressWheel;
import com.galberix.app.utils.AndroidUtils;
import com.galberix.app.utils.Constants;
import com.galberix.app.utils.GsonRequest;
import com.galberix.app.utils.Log;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NearbyTransitStopsActivity extends AppCompatActivity implements
		GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLoadedCallback {
	private GoogleMap mMap;
	private LatLng mCurPosition;
	private double lng, lat;

	private Marker currentPosMarker, selectedMarker;
	/**
	 * Base of the directions request; requestPath appends the origin, destination and query
	 * parameters to it.
	 */
	private String mUrlForServer = Constants.getGoogleApiBase() + "/maps/api/directions/json?origin=";
	/**
	 * Edge padding in pixels (60 dp, set in initialize) kept around the bounds when the camera
	 * fits all markers.
	 */
	private int mPadding;
	private NNAcresProgressWheel mProgressWheel;
	private Toolbar mToolbar;
	/**
	 * Extras the screen runs on: the launch intent extras, or the saved state after recreation,
	 * which onSaveInstanceState refills from this same bundle.
	 */
	private Bundle mBundle = null;
	private ViewGroup markerSnippetLayout;
	private int mPathWidth;
	// 0 - Bus stops
	// 1 - Trains
	// 2 - Metro station
	// 3 - Airports
	// 4 - Restaurants
	// 5 - Theatres
	// 6 - Hospitals
	// 7 - Atms
	private int selectedTransitModeIndex = -1;

	/**
	 * mTransitType is the place type string sent with the nearby request and used as the imageMap
	 * key; mTransitName is the label used in the not-found toast.
	 */
	private String mTransitType, mTransitName;
	private List<Marker> mMarkerList;
	/**
	 * Maps each place type string to the red icon drawn on that category's result markers.
	 */
	private HashMap<String, Integer> imageMap;
	/**
	 * Steps of the first leg of the latest route; drawNewPath joins their polylines.
	 */
	private List<NearbyPathResponseModel.Routes.Legs.Steps> mPathStepsList = new ArrayList<NearbyPathResponseModel.Routes.Legs.Steps>();
	/**
	 * Polylines now on the map for the current route; clearPreviousPath removes them before a new
	 * category or marker is shown.
	 */
	private List<Polyline> mDrawnStepsList = new ArrayList<Polyline>();
	/**
	 * Counters raised before each request. Each listener keeps its own request's value and ignores
	 * the response once a newer request has raised the counter. Example: pick bus (id 1), then
	 * train (id 2) before bus answers, and the bus result is dropped.
	 */
	private int mNearbyRequestId = 0;
	private int mPathRequestId = 0;

	/**
	 * Search radius sent with the nearby request; requestNearbyTransit overwrites it for each
	 * category.
	 */
	private int mRadius = 2000;
	private int initialtransitModeVal;
	/**
	 * Most airport markers drawn from one result list.
	 */
	private int mAirportLimit = 4;
	private Object pathAndShowInfoWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_nearby_transit_stops);
		// Saved state wins over the intent, so a recreated screen keeps the extras it started
		// with.
		if (savedInstanceState != null) {
			mBundle = savedInstanceState;
		} else {
			mBundle = getIntent().getExtras();
		}

		initialize();

		setupToolbar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the starting extras back, so a recreated activity reads the same location,
		// address and initial category.
		outState.putAll(mBundle);
	}

	private void setupToolbar() {
		mToolbar = (Toolbar) this.findViewById(R.id.activity_main_toolbar);
		if (null != mToolbar) {
			setSupportActionBar(mToolbar);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			String srcAddress = mBundle.getString("SOURCE_ADDRESS");
			setTextInToobar("Places Near " + srcAddress);
		}
	}

	private void setTextInToobar(String srcAddress) {
		TextView titleTextView = (TextView) mToolbar
				.findViewById(R.id.place_name_tv);
		titleTextView.setText(srcAddress);
	}

	private void initialize() {

		imageMap = new HashMap<String, Integer>();
		imageMap.put(getResources().getString(R.string.commute_st_bus),
				R.drawable.ic_bus_nearby_red);
		imageMap.put(getResources().getString(R.string.commute_st_subway),
				R.drawable.ic_metro_nearby_red);
		imageMap.put(getResources().getString(R.string.commute_st_train),
				R.drawable.ic_train_nearby_red);
		imageMap.put(getResources().getString(R.string.commute_st_airport),
				R.drawable.ic_airport_red);
		imageMap.put(getResources().getString(R.string.nearby_st_atm),
				R.drawable.ic_atm_red);
		imageMap.put(getResources().getString(R.string.nearby_st_restaurants),
				R.drawable.ic_nearby_restaurant_red);
		imageMap.put(getResources().getString(R.string.nearby_st_theatres),
				R.drawable.ic_nearby_mall_red);
		imageMap.put(getResources().getString(R.string.nearby_st_medical),
				R.drawable.ic_nearby_hospital_red);

		// A missing coordinate reads as 0.0. If either value is 0.0, mCurPosition stays null.
		lat = mBundle.getDouble("LATITUDE", 0.0);
		lng = mBundle.getDouble("LONGITTUDE", 0.0);
		// Index of the category to load once the map is ready. -1 loads none, and a missing key
		// reads as 0, the bus category.
		initialtransitModeVal = mBundle.getInt("NEARBY_TRANSIT_TYPE");

		if (lat != 0.0 && lng != 0.0) {
			mCurPosition = new LatLng(lat, lng);
		}

		if (mMap == null) {
			// The map is taken straight from the fragment, and zoom buttons are hidden.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			mMap.getUiSettings().setZoomControlsEnabled(false);
		}

		mMap.setOnMarkerClickListener(this);
		mMap.setOnMapLoadedCallback(this);

		mPadding = Utils.getPixelsFromDp(60, this);
		mProgressWheel = (NNAcresProgressWheel) findViewById(R.id.loaderview_transit_map);

		mMarkerList = new ArrayList<Marker>();
		// Needs mMap already set, since it installs the info window adapter on it.
		inititializeMarkerSnippets();

		mPathWidth = Utils.getPixelsFromDp(4, this);

	}

	private void requestNearbyTransit(int type) {
		// Picking the category already shown only refits the camera and sends nothing. The index
		// is -1 before the first pick and after a failed search, so those cases always send a
		// request.
		if (selectedTransitModeIndex != -1 && selectedTransitModeIndex == type) {
			// Transit mode is already chosen, show that and exit
			zoomAndIncludeAllMarkers();
			return;
		}
		selectedTransitModeIndex = type;
		// The old route is cleared because the new results replace the marker it led to.
		clearPreviousPath();
		mProgressWheel.setVisibility(View.VISIBLE);
		// Each branch sets the place type, label, highlighted option and radius: 4500 for bus and
		// metro, 12000 for train, 50000 for airport, 2000 for ATM and 8000 for restaurants,
		// theatres and hospitals. An index outside 0 to 7 keeps the previous type and radius.
		if (selectedTransitModeIndex == 0) {
			mTransitType = getResources().getString(R.string.commute_st_bus);
			mTransitName = getResources().getString(R.string.commute_bus);
			setTransitViewAndName(R.id.transit_option_bus);
			mRadius = 4500;
		} else if (selectedTransitModeIndex == 1) {
			mTransitType = getResources().getString(R.string.commute_st_train);
			mTransitName = getResources().getString(R.string.commute_train);
			mRadius = 12000;
			setTransitViewAndName(R.id.transit_option_train);
		} else if (selectedTransitModeIndex == 2) {
			mRadius = 4500;
			setTransitViewAndName(R.id.transit_option_subway);
			mTransitType = getResources().getString(R.string.commute_st_subway);
			mTransitName = getResources().getString(R.string.commute_subway);
		} else if (selectedTransitModeIndex == 3) {
			mRadius = 50000;
			setTransitViewAndName(R.id.transit_option_airport);
			mTransitType = getResources().getString(
					R.string.commute_st_airport);
			mTransitName = getResources().getString(R.string.commute_airport);
		} else if (selectedTransitModeIndex == 7) {
			mRadius = 2000;
			setTransitViewAndName(R.id.nearby_option_atm);
			mTransitType = getResources().getString(
					R.string.nearby_st_atm);
			mTransitName = getResources().getString(R.string.nearby_atm);
		} else if (selectedTransitModeIndex == 4) {
			mRadius = 8000;
			setTransitViewAndName(R.id.nearby_option_restaurant);
			mTransitType = getResources().getString(
					R.string.nearby_st_restaurants);
			mTransitName = getResources().getString(
					R.string.nearby_restaurants);
		} else if (selectedTransitModeIndex == 5) {
			mRadius = 8000;
			setTransitViewAndName(R.id.nearby_option_theatre);
			mTransitType = getResources().getString(
					R.string.nearby_st_theatres);
			mTransitName = getResources().getString(
					R.string.nearby_theatres);
		} else if (selectedTransitModeIndex == 6) {
			mRadius = 8000;
			setTransitViewAndName(R.id.nearby_option_hospitals);
			mTransitType = getResources().getString(
					R.string.nearby_st_medical);
			mTransitName = getResources().getString(
					R.string.nearby_medical);
		}

		String url = Constants.getNearbyPlacesApiUrl(mCurPosition,
				mTransitType, mRadius, "YOUR_PLACES_API_KEY");
		// Raised before the listeners are built, so they capture this request's id.
		mNearbyRequestId++;
		GsonRequest<NearbyTransitResultsModel> nearbyRequest = new GsonRequest<NearbyTransitResultsModel>(
				Request.Method.GET, url, NearbyTransitResultsModel.class, null,
				nearbyTransitSuccessListener(), nearbyTransitErrorListener());
		// Sets a 30 s first timeout and up to two retries with backoff multiplier 2, so Volley
		// waits 30 s, then 90 s, then 270 s.
		nearbyRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2f));
		AppController.getInstance().addToRequestQueue(nearbyRequest);
	}

	/**
	 * Marks the view with the given id as selected and clears the other seven. An id not in the
	 * list leaves all eight unselected.
	 */
	public void setTransitViewAndName(Integer transitViewId) {
		ArrayList<Integer> viewList = new ArrayList<Integer>();
		viewList.add(R.id.transit_option_bus);
		viewList.add(R.id.transit_option_train);
		viewList.add(R.id.transit_option_subway);
		viewList.add(R.id.transit_option_airport);

		viewList.add(R.id.nearby_option_atm);
		viewList.add(R.id.nearby_option_restaurant);
		viewList.add(R.id.nearby_option_theatre);
		viewList.add(R.id.nearby_option_hospitals);

		for (Integer view : viewList) {
			// equals compares the boxed values; == on two Integer objects would compare
			// references.
			if (view.equals(transitViewId)) {
				findViewById(view).setSelected(true);
			} else {
				findViewById(view).setSelected(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow closes the screen and then plays the fade-in transition.
			finish();
			Utils.animateActivity(this, "fadein");
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Removes each route polyline from the map before forgetting it; clearing the list alone would
	 * leave the lines drawn.
	 */
	private void clearPreviousPath() {
		if (mDrawnStepsList != null && !mDrawnStepsList.isEmpty()) {
			for (int i = 0; i < mDrawnStepsList.size(); i++) {
				mDrawnStepsList.get(i).remove();
			}
			mDrawnStepsList.clear();
		}
	}

	private void zoomAndIncludeAllMarkers() {
		// Zoom and include all Markers
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// With at least one result marker, fits the camera to the markers plus the location
		// marker, with mPadding around them. With no results it centres on the location marker at
		// zoom 13, and with neither marker it leaves the camera as it is.
		if (currentPosMarker != null) {
			builder.include(currentPosMarker.getPosition());
		}
		if (mMarkerList != null && mMarkerList.size() > 0) {
			for (int i = 0; i < mMarkerList.size(); i++) {
				builder.include(mMarkerList.get(i).getPosition());
			}
			// Only reached with a non-empty list, so build() always has at least one point.
			mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
					mPadding));
		} else {
			if (currentPosMarker != null) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						currentPosMarker.getPosition(), 13));
			}
		}
	}

	private Response.Listener<NearbyTransitResultsModel> nearbyTransitSuccessListener() {
		final int requestId = mNearbyRequestId;
		return new Response.Listener<NearbyTransitResultsModel>() {
			@Override
			public void onResponse(NearbyTransitResultsModel response) {
				// A response to an older nearby request is ignored and leaves the loader as it is.
				if (requestId != mNearbyRequestId) {
					return;
				}
				mProgressWheel.setVisibility(View.GONE);
				List<NearbyResultsModel> resultList = response
						.getNearbyResultsList();
				// A null or empty list counts as no results. The camera is refitted either way, so
				// after a miss it returns to the location marker.
				if (resultList != null && resultList.size() > 0) {
					drawTransitMarkers(resultList);
				} else {
					showNoTransitFoundError();
				}
				zoomAndIncludeAllMarkers();
			}
		};
	}

	private void showNoTransitFoundError() {
		removeMarkers();
		Utils.showToast(NearbyTransitStopsActivity.this, "No " + mTransitName
				+ " found near your location", Toast.LENGTH_SHORT);
	}

	private void drawTransitMarkers(List<NearbyResultsModel> transitResultsList) {

		// Forgets the selection, so the first new marker, even one at the old marker's spot,
		// counts as a new pick and gets a route.
		selectedMarker = null;

		// clear current markers
		removeMarkers();

		int maxMarkerCnt = transitResultsList.size();
		if (mTransitType.equals(getResources().getString(
				R.string.commute_st_airport))) {
			// Example: nine airport results give four markers; other categories draw every result.
			if (maxMarkerCnt > mAirportLimit) {
				maxMarkerCnt = mAirportLimit;
			}
		}

		NearbyResultsModel newMarkerResult;
		LatLng markerLatLng;

		for (int i = 0; i < maxMarkerCnt; i++) {
			newMarkerResult = transitResultsList.get(i);
			markerLatLng = new LatLng(newMarkerResult.getGeometry()
					.getLocation().getLat(), newMarkerResult.getGeometry()
					.getLocation().getLng());

			// Build a Marker Layout
			MarkerOptions markerOptions = new MarkerOptions()
					.icon(createMarkerIcon(imageMap.get(mTransitType), false))
					.position(markerLatLng);

			// The title is the place name shown by the info window adapter; the snippet is filled
			// in later by the path response.
			Marker mNewMark = mMap.addMarker(markerOptions);
			mNewMark.setTitle(newMarkerResult.getName());

			// Keep track of the marker
			mMarkerList.add(mNewMark);
		}

		try {

			// Auto-selects the first result, so a route to it is requested at once; any exception
			// from that call is caught and dropped.
			if (mMarkerList != null && mMarkerList.size() > 0) {
				getPathAndShowInfoWindowAndReturn(mMarkerList.get(0));

			}
		} catch (Exception e) {

		}

	}

	private void removeMarkers() {
		// Clear the List after removing the current Markers
		for (Marker marker : mMarkerList) {
			// First remove the markers from Map
			marker.remove();
		}

		mMarkerList.clear();

	}

	private Response.ErrorListener nearbyTransitErrorListener() {
		final int requestId = mNearbyRequestId;
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				// Stale errors are printed but change nothing on screen.
				if (requestId != mNearbyRequestId) {
					return;
				}
				// Lets the same option be chosen again to repeat the search.
				selectedTransitModeIndex = -1;
				// Markers are cleared but the camera is not refitted, so the view stays where it
				// was while the toast shows the message built from the Volley error.
				removeMarkers();
				String errMsg = AndroidUtils.errorExceptionHandling(error);
				Utils.showToast(NearbyTransitStopsActivity.this, errMsg,
						Toast.LENGTH_SHORT);
				mProgressWheel.setVisibility(View.GONE);
			}
		};
	}

	/**
	 * Click handlers that take a View; each passes its category index to requestNearbyTransit,
	 * matching the index table above selectedTransitModeIndex.
	 */
	public void showNearbyMetroStations(View view) {
		requestNearbyTransit(2);
	}

	public void showNearbyTrainStations(View view) {
		requestNearbyTransit(1);
	}

	public void showNearbyBusStops(View view) {
		requestNearbyTransit(0);
	}

	public void showNearbyAtm(View view) {
		requestNearbyTransit(7);
	}

	public void showNearbyAirports(View view) {
		requestNearbyTransit(3);
	}

	public void showNearbyRestaurants(View view) {
		requestNearbyTransit(4);
	}

	public void showNearbyTheatres(View view) {
		requestNearbyTransit(5);
	}

	public void showNearbyHospitals(View view) {
		requestNearbyTransit(6);
	}

	/**
	 * Inflates one info window view and reuses it for every marker. getInfoWindow returns null, so
	 * the map draws its default frame around the view that getInfoContents returns.
	 */
	private void inititializeMarkerSnippets() {
		// Create the markerInfoLayout
		final View v = getLayoutInflater().inflate(
				R.layout.marker_snippet_layout, null);

		final TextView title = (TextView) v
				.findViewById(R.id.marker_snippet_title);
		markerSnippetLayout = (ViewGroup) v
				.findViewById(R.id.marker_snippet_layout_group);
		final TextView info = (TextView) v
				.findViewById(R.id.marker_snippet_info);

		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoContents(Marker marker) {

				// The title and snippet rows are hidden when the marker has none and shown again
				// otherwise, because the same view is reused across markers.
				if (marker.getTitle() != null) {
					if (title.getVisibility() == View.GONE) {
						title.setVisibility(View.VISIBLE);
					}
					title.setText(marker.getTitle());
				} else {
					title.setVisibility(View.GONE);
				}

				if (marker.getSnippet() != null) {
					if (info.getVisibility() == View.GONE) {
						info.setVisibility(View.VISIBLE);
					}

					info.setText(marker.getSnippet());
				} else {

					info.setVisibility(View.GONE);
				}
				return v;
			}

			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}
		});

	}

	/**
	 * Treats markers as equal when their coordinates match exactly, so two distinct markers at one
	 * spot count as the same.
	 */
	private boolean compareMarkers(Marker previousSellerMarker,
			Marker sellerMarker) {
		if ((previousSellerMarker.getPosition().latitude == sellerMarker
				.getPosition().latitude)
				&& (previousSellerMarker.getPosition().longitude == sellerMarker
						.getPosition().longitude)) {
			return true;
		}
		return false;
	}

	// Create your custom marker the function will return it as bitmapDescriptor
	private BitmapDescriptor createMarkerIcon(int type, boolean isSellerMarker) {
		// type is a drawable resource id, drawn as the background of the icon view in the
		// marker_generic layout.
		ViewGroup markerView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.marker_generic, null);
		if (null != markerView) {
			// Set the background image for the marker based on the ID of
			// the drawable
			markerView.findViewById(R.id.marker_icon).setBackgroundResource(
					type);

			// When true, the icon is forced to a 36 dp square; onMapLoaded passes true for the
			// location marker, while result markers pass false.
			if (isSellerMarker) {
				// Fix the size of the marker
				View markerIcon = markerView.findViewById(R.id.marker_icon);

				int markerIconSide = Utils.getPixelsFromDp(36, this);
				markerIcon.setLayoutParams(new LinearLayout.LayoutParams(markerIconSide,
						markerIconSide));
			}
			markerView.setDrawingCacheEnabled(true);

			// measure and layout the view
			markerView.measure(View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED));
			// Measuring with UNSPECIFIED lets the view take its natural size, and layout gives it
			// bounds so the drawing cache has something to render.
			markerView.layout(0, 0, markerView.getMeasuredWidth(),
					markerView.getMeasuredHeight());

			// Now create the bitmap
			markerView.buildDrawingCache(true);
			// If rendering fails, the raw drawable itself becomes the marker icon.
			if (markerView.getDrawingCache() == null) {
				Log.d("CustomMapMarkers",
						"Item * generateMarker *** getDrawingCache is null");
				return BitmapDescriptorFactory.fromResource(type);
			}
			Bitmap b = Bitmap.createBitmap(markerView.getDrawingCache());
			if (b != null) {
				// IMPORTANT - Disable the Drawing cache
				markerView.setDrawingCacheEnabled(false);
				BitmapDrawable bmDrawable = new BitmapDrawable(b);
				return BitmapDescriptorFactory.fromBitmap(bmDrawable
						.getBitmap());
			}
		}
		// Reached when inflation or bitmap creation yields null; falls back to the drawable
		// resource.
		Log.d("CustomMapMarkers", "Item * generateMarker *** returning null");
		return BitmapDescriptorFactory.fromResource(type);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Always returns true, which stops the map's default click handling; the info window is
		// shown later by the path response.
		return getPathAndShowInfoWindowAndReturn(marker);
	}

	private void requestPath(final LatLng src, final LatLng dest) {

		// Show the Loader Wheel
		mProgressWheel.setVisibility(View.VISIBLE);

		// Builds a driving route request from src to dest in metric units, with each end written
		// as a decimal latitude,longitude pair.
		String mUrlPart = mUrlForServer + src.latitude + ","
				+ src.longitude + "&destination=" + dest.latitude + ","
				+ dest.longitude
				+ "&sensor=false&units=metric&mode=driving&key="
				+ "YOUR_DIRECTIONS_API_KEY";

		// When InfoWindow is clicked, show Cab Options Screen
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// src and dest are fixed for this request, while the title is read from
				// selectedMarker at click time. The listener is replaced on every new path
				// request.
				startCabRoutesActivity(src, dest, selectedMarker.getTitle());
			}
		});

		// Raised before the listeners are built, so they capture this request's id.
		mPathRequestId++;
		GsonRequest<NearbyPathResponseModel> pathRequest = new GsonRequest<NearbyPathResponseModel>(
				Request.Method.GET, mUrlPart, NearbyPathResponseModel.class, null,
				pathSuccessListener(), pathErrorListener());
		pathRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 2f));
		AppController.getInstance().addToRequestQueue(pathRequest);
	}

	private void startCabRoutesActivity(final LatLng src, final LatLng dest,
			String destinationTitle) {
		// Passes both ends of the route and the place name, plus the city and address copied from
		// this screen's extras.
		Intent intent = new Intent(NearbyTransitStopsActivity.this,
				TaxiOnListViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putDouble("LATITUDE", src.latitude);
		bundle.putDouble("LONGITTUDE", src.longitude);
		bundle.putDouble("DEST_LATITUDE", dest.latitude);
		bundle.putDouble("DEST_LONGITTUDE", dest.longitude);
		bundle.putString("DESTINATION_ADDRESS", destinationTitle);

		bundle.putString("SOURCE_CITY",
				mBundle.getString("SOURCE_CITY"));
		bundle.putString("SOURCE_ADDRESS",
				mBundle.getString("SOURCE_ADDRESS"));

		intent.putExtras(bundle);
		startActivity(intent);
	}

	private Response.Listener<NearbyPathResponseModel> pathSuccessListener() {
		final int requestId = mPathRequestId;
		return new Response.Listener<NearbyPathResponseModel>() {
			@Override
			public void onResponse(NearbyPathResponseModel response) {
				// A response to an older path request is ignored, so only the last selected marker
				// gets a route.
				if (requestId != mPathRequestId) {
					return;
				}
				mProgressWheel.setVisibility(View.GONE);
				try {

					if (response != null) {
						if (response.getmRouteList() != null
								&& response.getmRouteList().size() > 0) {
							if (response.getmRouteList().get(0).getmLegsList() != null
									&& response.getmRouteList().get(0)
											.getmLegsList().size() > 0) {
								// Only the first leg of the first route is used.
								NearbyPathResponseModel.Routes.Legs legs = response
										.getmRouteList().get(0).getmLegsList()
										.get(0);
								mPathStepsList = legs.getmStepsList();
								if (mPathStepsList.size() > 0) {
									drawNewPath();
								}

								// The snippet joins the leg's distance and duration values with "
								// | ".
								selectedMarker.setSnippet(legs.getmDistance()
										.getmDistanceValue()
										+ " | "
										+ legs.getmDuration()
												.getmDurationValue());
							}

						}
					}
					// Shown even when the response has no route, so the marker still opens its
					// window. An exception thrown earlier is printed, and then the window is not
					// shown.
					selectedMarker.showInfoWindow();
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	private void drawNewPath() {

		List<LatLng> decodedPathLatLngList = new ArrayList<LatLng>();
		// Decodes each step's encoded polyline and joins the points in order, so the whole leg is
		// drawn as one polyline mPathWidth pixels (4 dp) wide.
		for (int i = 0; i < mPathStepsList.size(); i++) {
			decodedPathLatLngList.addAll(Utils.decodePoly(mPathStepsList.get(i)
					.getmPolyline().getPoints()));
		}

		if (decodedPathLatLngList.size() > 0) {
			int mTransparentBlue = Color.rgb(0, 139, 255);
			Polyline newPath = mMap.addPolyline(new PolylineOptions()
					.addAll(decodedPathLatLngList).color(mTransparentBlue)
					.width(mPathWidth));
			mDrawnStepsList.add(newPath);

		}
	}

	private Response.ErrorListener pathErrorListener() {
		final int requestId = mPathRequestId;
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				if (requestId != mPathRequestId) {
					return;
				}

				// selectedMarker stays set after a failure, so clicking the same marker again only
				// reopens its info window and sends no new request.
				String errMsg = AndroidUtils.errorExceptionHandling(error);
				Utils.showToast(NearbyTransitStopsActivity.this, errMsg,
						Toast.LENGTH_SHORT);
				mProgressWheel.setVisibility(View.GONE);
			}
		};
	}

	@Override
	public void onMapLoaded() {

		// Set Padding for the map
		mMap.setPadding(0, 0, 0, Utils.getPixelsFromDp(70, this));

		// The loader is hidden once the map has loaded; the 70 dp bottom padding set just before
		// leaves room at the bottom for the options list that slides up there.
		mProgressWheel.setVisibility(View.GONE);

		// Add the current location marker
		currentPosMarker = mMap.addMarker(new MarkerOptions()
				.icon(createMarkerIcon(R.drawable.nearby_propety_marker, true))
				.position(mCurPosition));

		// Animate the transit view as the map is completed
		final ViewGroup vg = (ViewGroup) findViewById(R.id.transit_options_list);
		// After 800 ms the options list is made visible and slides up from its own height to its
		// place over 500 ms.
		Handler myHandler = new Handler();
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TranslateAnimation slidingUpAnim = new TranslateAnimation(0, 0,
						vg.getHeight(), 0);
				vg.setVisibility(View.VISIBLE);
				slidingUpAnim.setDuration(500);
				slidingUpAnim.setInterpolator(new AccelerateInterpolator(0.5f));
				vg.startAnimation(slidingUpAnim);

			}
		}, 800);

		// Runs after currentPosMarker is added, so every camera fit includes it. With -1 it only
		// fits the camera to the location marker.
		if (initialtransitModeVal != -1) {
			requestNearbyTransit(initialtransitModeVal);
		} else {
			zoomAndIncludeAllMarkers();
		}

	}

	public boolean getPathAndShowInfoWindowAndReturn(Marker marker) {
		// Clicks on the location marker do nothing.
		if (currentPosMarker != null
				&& compareMarkers(currentPosMarker, marker)== true) {
			return true;
		}
		// Reselecting the current marker reopens its window without a new route request.
		if (selectedMarker != null && compareMarkers(selectedMarker,
						marker) == true) {
			selectedMarker.showInfoWindow();
			return true;
		}
		selectedMarker = marker;

		// The old route is removed before the new one is requested, so at most one route per
		// request is drawn.
		clearPreviousPath();

		requestPath(mCurPosition, selectedMarker.getPosition());

		return true;
	}

}
