/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): records
 * analytics events and hands them to the registered consumers.
 */
package com.zalnolin.fmslib.analytics;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each added entry to every registered {@link FMSAnalyticsConsumer}, on the caller's thread.
 */
public class FMSAnalyticsManager {

    private static final FMSAnalyticsManager instance = new FMSAnalyticsManager();

    private final List<FMSAnalyticsConsumer> consumers = new CopyOnWriteArrayList<>();

    private FMSAnalyticsManager() {
    }

    public static FMSAnalyticsManager getInstance() {
        return instance;
    }

    /**
     * Adds a consumer for the entries added from now on.
     */
    public void register(FMSAnalyticsConsumer consumer) {
        consumers.add(consumer);
    }

    /**
     * Records an event with its data.
     */
    public static void addEntry(String event, Map<String, String> data) {
        FMSAnalyticsEntry entry = new FMSAnalyticsEntry(event, data, new Date());
        for (FMSAnalyticsConsumer consumer : instance.consumers) {
            consumer.consumeEntry(entry);
        }
    }

    /**
     * Records an event with one key/value.
     */
    public static void addEntry(String event, String key, String value) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put(key, value);
        addEntry(event, data);
    }
}
