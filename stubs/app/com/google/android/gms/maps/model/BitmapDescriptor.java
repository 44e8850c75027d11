// Stand-in for Google Maps' BitmapDescriptor: the real map library needs Google Play services,
// which this machine lacks. It only remembers which drawable resource it names.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in accessor for tests: the drawable resource id given to fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
