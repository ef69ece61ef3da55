/*
 * Gives the toolbar a bookmarks entry with its title, icon and type key, and turns a tap into a
 * request to the main activity to show the bookmarks screen.
 */
package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.view.View;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;

/**
 * Toolbar item that opens the bookmarks.
 */
public class TPBookmarksItem extends TPActionBarItem implements View.OnClickListener {

    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_bookmarks;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_bookmarks;
    }

    /**
     * This item reads no extra keys from its JSON.
     */
    @Override
    public void fillSpecificKeys(JSONObject dict, JSONObject mediaSize, TPLibrary library) {
    }

    @Override
    public void onClick(View view) {
        logTelemetry();
        Context c = view.getContext();
        // Telemetry is logged before this check, so a tap from a view outside TPMainActivity is
        // still counted even though nothing opens.
        if (c instanceof TPMainActivity) {
            ((TPMainActivity) c).showBookmarksFragment();
        }
    }

    @Override
    public String itemType() {
        return BOOKMARKS_TYPE;
    }
}
