/*
 * Keeps one page address read from the item's JSON and, on a tap, logs telemetry and passes the
 * parsed Uri to the host main activity's browser.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;

/**
 * Toolbar item that opens a web page (key "url") in the in-app browser tab.
 */
public class TPURLItem extends TPActionBarItem implements View.OnClickListener {

    public static final String kURL = "url";
    /**
     * Starts as "" so onClick can call isEmpty without a null check before the JSON has been read.
     */
    private String url = "";

    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_url;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_url;
    }

    @Override
    public void fillSpecificKeys(JSONObject dict, JSONObject mediaSize, TPLibrary library) {
        // A missing key gives "", which turns the tap into telemetry only.
        url = dict.optString(kURL);
    }

    /**
     * An item without a URL does nothing.
     */
    @Override
    public void onClick(View view) {
        logTelemetry();
        Context c = view.getContext();
        // Both the main-activity context and a non-empty address are needed; for example, an item
        // built from {} never opens the browser.
        if (c instanceof TPMainActivity && !url.isEmpty()) {
            ((TPMainActivity) c).showWebBrowserWithArgs(Uri.parse(url));
        }
    }

    @Override
    public String itemType() {
        return URL_TYPE;
    }
}
