package com.zalnolin.touchpoint.model.actionbar.locations;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * A store search around a location: stores farther than the radius (metres) are left out; a
 * radius of 0 or less keeps every store.
 */
public class TPStoreSearchRequest {

    private final TPLocation location;
    private final int radius;

    public TPStoreSearchRequest(TPLocation location, int radius) {
        this.location = location;
        this.radius = radius;
    }

    public TPLocation location() {
        return location;
    }

    public int radius() {
        return radius;
    }

    /**
     * The request as telemetry key/values: "latitude", "longitude" (6 decimals) and "radius".
     */
    public LinkedHashMap<String, String> toTelemetryDetails() {
        LinkedHashMap<String, String> details = new LinkedHashMap<>();
        details.put("latitude", String.format(Locale.US, "%.6f", location.latitude()));
        details.put("longitude", String.format(Locale.US, "%.6f", location.longitude()));
        details.put("radius", String.valueOf(radius));
        return details;
    }
}
