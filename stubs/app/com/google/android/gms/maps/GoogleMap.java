// Stand-in for Google Maps' GoogleMap: the real map needs Google Play services and a renderer,
// which this machine lacks. It keeps the markers and camera it is given so tests can inspect them,
// and clickMarker lets a test tap a marker.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private CameraUpdate camera;
    private OnMarkerClickListener markerClickListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** There is no animation: the camera is at its target at once, then the callback finishes. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = update;
        if (callback != null) {
            callback.onFinish();
        }
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Stand-in accessor for tests: the markers added so far, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Stand-in accessor for tests: the last camera move, or null if the camera never moved. */
    public CameraUpdate getCameraUpdate() {
        return camera;
    }

    /**
     * Stand-in hook for tests: a tap on the marker. The listener is called; if it returns false
     * (or there is none), the default happens: the camera centres on the marker at the current
     * zoom (0 if it never moved) and the marker's info window is shown. Returns what the listener
     * returned.
     */
    public boolean clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        camera = new CameraUpdate(marker.getPosition(), camera == null ? 0f : camera.getZoom());
        marker.showInfoWindow();
        return false;
    }
}
