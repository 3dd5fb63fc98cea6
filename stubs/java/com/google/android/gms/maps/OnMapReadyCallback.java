// Stand-in for Google Maps' OnMapReadyCallback: receives the map of MapView.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
