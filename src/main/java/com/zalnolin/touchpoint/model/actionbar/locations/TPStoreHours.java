package com.zalnolin.touchpoint.model.actionbar.locations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One named set of weekly opening hours. Parsed from {"name": ..., "hours": [7 strings]}: one text
 * per day, Monday first, e.g. "9:00 - 18:00" or "Closed".
 */
public class TPStoreHours {

    public static final String kName = "name";
    public static final String kHours = "hours";

    private final String name;
    private final ArrayList<String> hours = new ArrayList<>();

    public TPStoreHours(JSONObject json) throws JSONException {
        this.name = json.optString(kName);
        JSONArray days = json.getJSONArray(kHours);
        for (int i = 0; i < days.length(); i++) {
            hours.add(days.getString(i));
        }
    }

    public String name() {
        return name;
    }

    /**
     * The hours of each day, Monday first.
     */
    public ArrayList<String> hours() {
        return hours;
    }
}
