package com.zalnolin.touchpoint.model.actionbar;

import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's toolbar: its items in the order of the library's "toolbar-chrome" array.
 */
public class TPActionBar {

    private final ArrayList<TPActionBarItem> items = new ArrayList<>();

    /**
     * Builds one item per element through TPActionBarItem.createItemByType; an element of an
     * unknown type is left out. The items read their asset sizes from assetSizes; the
     * miscellaneous assets are the library's own (none of the items uses one).
     */
    public static TPActionBar getToolbarFromJson(JSONArray toolbarChrome, JSONObject miscellaneousAssets,
                                                 JSONObject assetSizes, TPLibrary library) throws JSONException {
        TPActionBar actionBar = new TPActionBar();
        JSONObject sizes = assetSizes != null ? assetSizes : new JSONObject();
        for (int i = 0; i < toolbarChrome.length(); i++) {
            TPActionBarItem item = TPActionBarItem.createItemByType(toolbarChrome.getJSONObject(i), sizes, library);
            if (item != null) {
                actionBar.items.add(item);
            }
        }
        return actionBar;
    }

    public List<TPActionBarItem> getItems() {
        return items;
    }
}
