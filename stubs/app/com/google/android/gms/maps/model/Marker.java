// Stand-in for Google Maps' Marker: the real map library needs Google Play services, which this
// machine lacks. It keeps the position its MarkerOptions gave.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;

    /** Used by the GoogleMap stand-in; app code gets markers from GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void showInfoWindow() {
    }
}
