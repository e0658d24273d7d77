/*
 * Shows on a Google map the user's position and the cabs of one taxi service, picked by index from
 * a list passed as a serialized string. onCreate decodes the list, reads the service name,
 * package, index and coordinates from the intent, and asks for the map asynchronously. onMapReady
 * then stores the map and draws the markers. A button opens the taxi service's own app by package
 * name.
 */
package com.galberix.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galberix.app.R;
import com.galberix.app.model.TaxiListResponse;
import com.galberix.app.utils.Utils;

import java.util.ArrayList;

public class TaxiOnMapViewActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap googleMap;
    /**
     * Index into taxiDataMapList of the service whose cabs are drawn; it defaults to 0 when the
     * "pos" extra is missing.
     */
    private int pos;
    /**
     * The user's coordinates from the intent; each defaults to 0 when its extra is missing.
     */
    private double lat, lon;
    private String cabService, cabServicePackage;
    ArrayList<TaxiListResponse.CabsData> taxiDataMapList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_view);


        String str = getIntent().getStringExtra("mapMarker");
        taxiDataMapList = Utils.getSeriallizedDataArray(str);
        cabServicePackage = getIntent().getStringExtra("cabServicePackage");
        cabService = getIntent().getStringExtra("cabService");
        pos = getIntent().getIntExtra("pos", 0);
        lat = getIntent().getDoubleExtra("latitude", 0);
        lon = getIntent().getDoubleExtra("longitude", 0);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // googleMap stays null until onMapReady, so populateMarkersOnMap must not run before that
        // callback.
        mapFragment.getMapAsync(this);

        TextView landOnTaxiApp = (TextView) findViewById(R.id.landOnTaxiApp);
        landOnTaxiApp.setText("Book from " + cabService);
        landOnTaxiApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.openApp(TaxiOnMapViewActivity.this, cabServicePackage);
            }
        });

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The decoded list can be null; then no markers are drawn at all, not even the user's own.
        if (taxiDataMapList != null) {
            populateMarkersOnMap(taxiDataMapList, "");
        }
    }

    /**
     * Adds the user's marker with the launcher icon and zooms to 12.5 around it, then adds one
     * taxi marker per cab of entry pos. Each taxi marker is titled with the cab's display name and
     * uses its estimated time as the snippet.
     */
    protected void populateMarkersOnMap(ArrayList<TaxiListResponse.CabsData> taxiDataMapList, String address) {
        LatLng ll = new LatLng(lat, lon);
        googleMap.addMarker(new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher)));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 12.5f));

        if (taxiDataMapList != null) {
            // A null cab list counts as zero cabs, so only the user's marker is shown.
            int cabCount = taxiDataMapList.get(pos).getCabs() != null ? taxiDataMapList.get(pos).getCabs().size() : 0;
            for (int i = 0; i < cabCount; i++) {
                // These locals shadow the lat and lon fields, which were already used for the
                // user's marker. The cab coordinates are strings, so a value that is not a number
                // throws NumberFormatException and the remaining cabs get no marker.
                Double lat = Double.parseDouble(taxiDataMapList.get(pos).getCabs().get(i).getLatitude());
                Double lon = Double.parseDouble(taxiDataMapList.get(pos).getCabs().get(i).getLongitude());
                LatLng latLng = new LatLng(lat, lon);
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title((taxiDataMapList.get(pos).getCabs().get(i).getDisplayName()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi))
                        .snippet(taxiDataMapList.get(pos).getCabs().get(i).getEstimateTime())
                );
            }
        }
    }
}
