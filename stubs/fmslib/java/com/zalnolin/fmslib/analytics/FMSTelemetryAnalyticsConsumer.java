/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): keeps
 * analytics entries as telemetry records.
 */
package com.zalnolin.fmslib.analytics;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps each entry as a telemetry record, together with the application's additional telemetry
 * information at that moment:
 * {"event": "...", "date": FMSDate string, "data": {...}, "info": {...}}.
 * It sends the records nowhere (no telemetry destination is known); they stay in memory.
 */
public class FMSTelemetryAnalyticsConsumer implements FMSAnalyticsConsumer {

    private final List<JSONObject> records = new ArrayList<>();

    public FMSTelemetryAnalyticsConsumer() {
    }

    @Override
    public void consumeEntry(FMSAnalyticsEntry entry) {
        try {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, String> pair : entry.data.entrySet()) {
                data.put(pair.getKey(), pair.getValue());
            }
            JSONObject record = new JSONObject();
            record.put("event", entry.event);
            record.put("date", FMSDate.stringFromDate(entry.date));
            record.put("data", data);
            record.put("info", FMSApplication.getInstance().getAdditionalTelemetryInformation());
            synchronized (records) {
                records.add(record);
            }
        } catch (JSONException e) {
            // A null key cannot be kept in JSON; such an entry is dropped.
        }
    }
}
