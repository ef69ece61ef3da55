/*
 * Stand-in for the maker's library analytics consumer type (its own source cannot be had).
 */
package com.zalnolin.fmslib.analytics;

/**
 * Receives every entry added to {@link FMSAnalyticsManager} after it was registered.
 */
public interface FMSAnalyticsConsumer {
    void consumeEntry(FMSAnalyticsEntry entry);
}
