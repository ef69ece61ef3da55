/*
 * Holds one immutable Maps LatLng built from the two degree values and reads them back through
 * accessors.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point on the map, in degrees.
 */
public class TPLocation {

    public final LatLng latLng;

    public TPLocation(double latitude, double longitude) {
        this.latLng = new LatLng(latitude, longitude);
    }

    public double latitude() {
        return latLng.latitude;
    }

    public double longitude() {
        return latLng.longitude;
    }
}
