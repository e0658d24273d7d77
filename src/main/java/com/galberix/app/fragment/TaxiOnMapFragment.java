/*
 * Shows cabs on a Google map around a given point. init packs the cab list, as a string, and the
 * point into the arguments; onCreateView restores them and asks the map fragment in its layout for
 * the map asynchronously. When onMapReady fires, the map is cleared and redrawn. It gets one
 * marker at the given point, with the camera zoomed onto it, and then one marker per cab that has
 * a latitude, titled with the cab's service and display name and showing its estimated time.
 */
package com.galberix.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galberix.app.R;
import com.galberix.app.model.TaxiListResponse;
import com.galberix.app.model.TaxiListResponse.CabsData;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;

public class TaxiOnMapFragment extends Fragment implements OnMapReadyCallback {

	private View rootView;
	private Context ctx;
	private GoogleMap googleMap;

	private String cabData;
	private Double lat;
	private Double lon;
	private TaxiListResponse cabDataList;
	/**
	 * Scratch values, overwritten for each cab while its marker is placed.
	 */
	private double latitude = 0;
	private double longitude = 0;

	public static TaxiOnMapFragment init(int val,
			TaxiListResponse cabDataItemList, Double latitude, Double longitude) {
		TaxiOnMapFragment truitonSample = new TaxiOnMapFragment();
		Bundle args = new Bundle();
		args.putInt("num", val);
		args.putString("cabData",
				Utils.getDeSeriallizedData(cabDataItemList));
		args.putDouble("lat", latitude);
		args.putDouble("lon", longitude);
		truitonSample.setArguments(args);
		return truitonSample;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = super.getActivity();
	}

	public FragmentActivity getFragementActivity() {
		return (FragmentActivity) ctx;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The map view may be kept from an earlier call; detach it from its old parent first
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		try {

			// If inflation fails, the error is only logged and rootView keeps the view from a
			// previous call.
			rootView = inflater.inflate(R.layout.fragment_map_view, container,
					false);
		} catch (InflateException e) {
			e.printStackTrace();
		}
		Bundle arguments = getArguments();
		// Arguments take priority over saved state; getDouble yields 0.0 for a missing key, which
		// would centre the map on 0,0.
		if (arguments != null) {
			cabData = arguments.getString("cabData");
			cabDataList = Utils.getSeriallizedData(cabData);
			lat = arguments.getDouble("lat");
			lon = arguments.getDouble("lon");
		} else if (savedInstanceState != null) {
			cabData = savedInstanceState.getString("cabData");
			cabDataList = Utils.getSeriallizedData(cabData);
			lat = savedInstanceState.getDouble("lat");
			lon = savedInstanceState.getDouble("lon");
		}
		// The map fragment is looked up by id through the activity's fragment manager, and
		// getMapAsync calls onMapReady on the main thread once the map can be used.
		SupportMapFragment currentMapFragment = (SupportMapFragment) getFragementActivity()
				.getSupportFragmentManager().findFragmentById(
						R.id.mapFragmentView);

		currentMapFragment.getMapAsync(this);

		return rootView;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		// Without a cab list nothing is drawn, not even the marker at the given point.
		if (cabDataList != null) {
			populateMarkersOnMap(cabDataList.getData());
		}

	}

	private void populateMarkersOnMap(ArrayList<CabsData> dataList) {
		if(googleMap!=null) {
			// Clearing first keeps markers from piling up when the map is drawn again.
			googleMap.clear();
		}
		LatLng source = new LatLng(lat, lon);

		googleMap
				.addMarker(new MarkerOptions()
						.position(source)
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_launcher)));

		// The camera centres on the given point at zoom 12.5, not on the cabs.
		googleMap.animateCamera((CameraUpdateFactory.newLatLngZoom(source,
				12.5f)));
		if(dataList!=null){
			int dataArrayLength = dataList.size();
			for (int i = 0; i < dataArrayLength; i++) {
				// A provider with no cab list counts as zero cabs and is skipped.
				int cabDetailArrayLength = dataList.get(i).getCabs() != null ? dataList
						.get(i).getCabs().size() : 0;
				for (int j = 0; j < cabDetailArrayLength; j++) {
					// Cabs whose latitude string is empty are skipped. Any other text is parsed as
					// a number, and parseDouble throws NumberFormatException if it is not one.
					if (!dataList.get(i).getCabs().get(j).getLatitude()
							.isEmpty()) {
						latitude = Double.parseDouble(dataList.get(i).getCabs()
								.get(j).getLatitude());
						longitude = Double.parseDouble(dataList.get(i)
								.getCabs().get(j).getLongitude());
						LatLng dest = new LatLng(latitude, longitude);
						// The title joins the service and the display name with a space, and the
						// snippet under it is the cab's estimated time.
						googleMap
								.addMarker(
										new MarkerOptions()
												.position(dest)
												.title(dataList.get(i)
														.getCabService()
														+ " "
														+ dataList
																.get(i)
																.getCabs()
																.get(j)
																.getDisplayName())
												.icon(BitmapDescriptorFactory
														.fromResource(R.drawable.taxi))
												.snippet(
														dataList.get(i)
																.getCabs()
																.get(j)
																.getEstimateTime()));
					}
				}
			}}	

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}

}
