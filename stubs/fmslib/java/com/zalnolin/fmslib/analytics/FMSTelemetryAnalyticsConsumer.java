/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): keeps
 * analytics entries as telemetry records.
 */
package com.zalnolin.fmslib.analytics;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDate;
import com.zalnolin.fmslib.FMSLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Makes each entry a telemetry record, together with the application's additional telemetry
 * information at that moment:
 * {"event": "...", "date": FMSDate string, "data": {...}, "info": {...}}.
 * No telemetry destination is known, so the record goes to the verbose log only.
 */
public class FMSTelemetryAnalyticsConsumer implements FMSAnalyticsConsumer {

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
            FMSLog.v("Telemetry: " + record);
        } catch (JSONException e) {
            // A null key cannot be kept in JSON; such an entry is dropped.
        }
    }
}
