// Stand-in for Google Maps' BitmapDescriptorFactory: the real map library needs Google Play
// services, which this machine lacks.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
