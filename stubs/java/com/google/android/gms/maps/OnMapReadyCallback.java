// Stand-in for Google Maps' OnMapReadyCallback: called by MapView.getMapAsync on the main thread.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
