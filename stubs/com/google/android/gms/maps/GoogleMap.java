// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps). No map is drawn: the map keeps
// its markers and camera, and its SupportMapFragment shows them as text.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f);
    private boolean myLocationEnabled;
    private Runnable changeListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
        changed();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * There is no permission check here, while the real map throws SecurityException when no
     * location permission is granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        changed();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Stand-in only (not in the real API): the markers added so far.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Stand-in only: the map as text, one line per marker, then the camera.
     */
    public String describe() {
        StringBuilder text = new StringBuilder();
        for (Marker marker : markers) {
            text.append("Marker: ").append(marker).append('\n');
        }
        text.append("Camera: ").append(camera.target).append(" zoom ").append(camera.zoom);
        return text.toString();
    }

    void setChangeListener(Runnable listener) {
        changeListener = listener;
    }

    private void changed() {
        if (changeListener != null) {
            changeListener.run();
        }
    }
}
