package com.zalnolin.touchpoint.controls.actionbar.locations;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A store's marker on the map together with the store's data.
 */
public class CustomMarker {

    public final Marker marker;
    public final String phone;
    public final String title;
    public final String snippet;
    public final LatLng location;
    public final String storeID;

    public CustomMarker(Marker marker, String phone, String title, String snippet, LatLng location, String storeID) {
        this.marker = marker;
        this.phone = phone;
        this.title = title;
        this.snippet = snippet;
        this.location = location;
        this.storeID = storeID;
    }

    /**
     * Opens the marker's info window (title and snippet).
     */
    public void showInfoWindow() {
        marker.showInfoWindow();
    }
}
