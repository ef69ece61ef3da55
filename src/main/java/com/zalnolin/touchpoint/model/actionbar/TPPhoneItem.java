package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;

/**
 * Toolbar item that dials a phone number (key "phone-number"); the user places the call.
 */
public class TPPhoneItem extends TPActionBarItem implements View.OnClickListener {

    public static final String kPhoneNumber = "phone-number";
    private String phoneNumber = "";

    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_phone;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_phone;
    }

    @Override
    public void fillSpecificKeys(JSONObject dict, JSONObject mediaSize, TPLibrary library) {
        phoneNumber = dict.optString(kPhoneNumber);
    }

    /**
     * Offers the dialers with the number filled in. A failure to start one is ignored.
     */
    @Override
    public void onClick(View view) {
        logTelemetry();
        Context c = view.getContext();
        try {
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
            c.startActivity(Intent.createChooser(callIntent, c.getString(getTitleRes())));
        } catch (Exception ex) {
        }
    }

    @Override
    public String itemType() {
        return PHONE_TYPE;
    }
}
