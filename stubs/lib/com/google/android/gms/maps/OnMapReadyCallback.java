// Stand-in for Play services maps' OnMapReadyCallback: told when the GoogleMap can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
