package com.zalnolin.touchpoint.model.actionbar;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;

/**
 * Toolbar item that starts an e-mail to an address (key "email-address"), with an optional
 * subject (key "subject").
 */
public class TPEmailItem extends TPActionBarItem implements View.OnClickListener {

    public static final String kEmailAddress = "email-address";
    public static final String kSubject = "subject";
    private String emailAddress = "";
    private String subject = "";

    @Override
    public int getTitleRes() {
        return R.string.tp_toolbar_item_title_email;
    }

    @Override
    public int getIcon() {
        return R.drawable.ic_menu_email;
    }

    @Override
    public void fillSpecificKeys(JSONObject dict, JSONObject mediaSize, TPLibrary library) {
        emailAddress = dict.optString(kEmailAddress);
        subject = dict.optString(kSubject);
    }

    /**
     * Offers the mail apps with the address (and the subject, when set) filled in. A failure to
     * start one is ignored.
     */
    @Override
    public void onClick(View view) {
        logTelemetry();
        Context c = view.getContext();
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            if (!subject.isEmpty()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            c.startActivity(Intent.createChooser(intent, c.getString(getTitleRes())));
        } catch (Exception ex) {
        }
    }

    @Override
    public String itemType() {
        return EMAIL_TYPE;
    }
}
