// Stand-in for Google Maps' Marker: the real map library needs Google Play services, which this
// machine lacks. It keeps what its MarkerOptions said and whether its info window is shown.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private boolean infoWindowShown;

    /** Used by the GoogleMap stand-in; app code gets markers from GoogleMap.addMarker. */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Stand-in accessor for tests: the icon from the MarkerOptions, or null. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
