/*
 * Stand-in for the maker's library analytics entry (its own source cannot be had): one recorded
 * event.
 */
package com.zalnolin.fmslib.analytics;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An analytics event: its name, its data and when it happened.
 */
public class FMSAnalyticsEntry {

    public final String event;
    /** The event's key/values, in the order they were given. */
    public final Map<String, String> data;
    public final Date date;

    public FMSAnalyticsEntry(String event, Map<String, String> data, Date date) {
        this.event = event;
        this.data = Collections.unmodifiableMap(
                data != null ? new LinkedHashMap<>(data) : new LinkedHashMap<String, String>());
        this.date = date;
    }
}
