/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): a modal
 * "busy" indicator.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.zalnolin.fmslib.R;

/**
 * A spinner with an optional title and message in a dialog that blocks the screen while shown.
 */
public class FMSActivityIndicator {

    private final Context context;
    private final String title;
    private final String message;
    private Dialog dialog;

    public FMSActivityIndicator(Context context) {
        this(context, null, null);
    }

    public FMSActivityIndicator(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    public void show() {
        if (dialog == null) {
            View view = LayoutInflater.from(context).inflate(R.layout.fms_activity_indicator, null, false);
            FMSAlertController.setTextOrHide(view.findViewById(R.id.fmsIndicatorTitle), title);
            FMSAlertController.setTextOrHide(view.findViewById(R.id.fmsIndicatorMessage), message);

            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(view);
            dialog.setCancelable(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Hides the indicator; show() brings it back.
     */
    public void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.hide();
        }
    }

    /**
     * Closes the indicator (nothing happens if it was never shown).
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
