package com.zalnolin.touchpoint.model.actionbar.locations;

import org.json.JSONObject;

/**
 * A store manager: a title (e.g. "Pharmacy manager") and a name. Parsed from
 * {"title": ..., "name": ...}.
 */
public class TPStoreManager {

    public static final String kTitle = "title";
    public static final String kName = "name";

    private final String title;
    private final String name;

    public TPStoreManager(JSONObject json) {
        this.title = json.optString(kTitle);
        this.name = json.optString(kName);
    }

    public String title() {
        return title;
    }

    public String name() {
        return name;
    }
}
