package com.zalnolin.touchpoint.controls.actionbar.locations;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A store's marker on the map. The map builds it with the store's data (phone, title, snippet,
 * location, id); nothing reads that data back, so only the marker is kept.
 */
public class CustomMarker {

    public final Marker marker;

    public CustomMarker(Marker marker, String phone, String title, String snippet, LatLng location, String storeID) {
        this.marker = marker;
    }

    /**
     * Opens the marker's info window (title and snippet).
     */
    public void showInfoWindow() {
        marker.showInfoWindow();
    }
}
