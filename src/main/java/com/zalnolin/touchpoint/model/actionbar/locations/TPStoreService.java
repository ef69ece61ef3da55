package com.zalnolin.touchpoint.model.actionbar.locations;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A service a store offers, with its name in several languages. Parsed from
 * {"id": ..., "names": {"en": ..., "fr": ...}}.
 */
public class TPStoreService {

    public static final String kIdentifier = "id";
    public static final String kNames = "names";

    private final String identifier;
    private final Map<String, String> names = new HashMap<>();

    public TPStoreService(JSONObject json) throws JSONException {
        this.identifier = json.optString(kIdentifier);
        JSONObject localized = json.getJSONObject(kNames);
        Iterator<String> languages = localized.keys();
        while (languages.hasNext()) {
            String language = languages.next();
            names.put(language, localized.getString(language));
        }
    }

    public String identifier() {
        return identifier;
    }

    /**
     * The name in the language (e.g. "en"), or "" when the service has none in it.
     */
    public String name(String languageCode) {
        String name = names.get(languageCode);
        return name != null ? name : "";
    }
}
