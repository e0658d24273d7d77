// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps Android API), which no registry
// serves. SupportMapFragment.getMapAsync calls it with the fragment's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
