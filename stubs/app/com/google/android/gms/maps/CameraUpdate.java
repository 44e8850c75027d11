// Stand-in for Google Maps' CameraUpdate: the real map library needs Google Play services, which
// this machine lacks. It only remembers where the camera is asked to look, so tests can read it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** Stand-in accessor for tests: the point the camera centres on. */
    public LatLng getTarget() {
        return target;
    }

    /** Stand-in accessor for tests: the zoom level the camera moves to. */
    public float getZoom() {
        return zoom;
    }
}
