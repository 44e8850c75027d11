// Stand-in for Google Maps' OnMapReadyCallback: the real map library needs Google Play services,
// which this machine lacks.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
