/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): map
 * helpers.
 */
package com.zalnolin.fmslib;

import com.google.android.gms.maps.model.LatLng;

/**
 * Static map helpers.
 */
public final class FMSMapUtils {

    /** Mean Earth radius in metres. */
    private static final double kEarthRadiusMetres = 6371008.8;

    private FMSMapUtils() {
    }

    /**
     * Great-circle (haversine) distance between two points, in metres.
     */
    public static double distance(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * kEarthRadiusMetres * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
