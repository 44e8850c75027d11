// Stand-in for Google Maps' BitmapDescriptor: the real map library needs Google Play services,
// which this machine lacks. Nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
