/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): one
 * button of an FMSAlertController.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.view.View;

/**
 * A title (text or a string resource), a style and the handler run when the button is tapped.
 * The enabled state may change while the alert is showing; the button follows it.
 */
public class FMSAlertAction {

    /**
     * The role of the button: Cancel is shown bold and also runs when the alert is cancelled (back
     * key, touch outside); Destructive is shown in red.
     */
    public enum FMSAlertActionStyle {
        FMSAlertActionStyleDefault,
        FMSAlertActionStyleCancel,
        FMSAlertActionStyleDestructive
    }

    /**
     * Runs when the button is tapped, after the alert has closed.
     */
    public interface FMSAlertActionHandler {
        void handler(FMSAlertAction action);
    }

    private final String title;
    private final int titleRes;
    private final FMSAlertActionStyle style;
    private final FMSAlertActionHandler handler;
    private boolean enabled = true;

    /** The button showing this action while its alert is showing. */
    private View button;

    public FMSAlertAction(int titleRes, FMSAlertActionStyle style, FMSAlertActionHandler handler) {
        this.title = null;
        this.titleRes = titleRes;
        this.style = style;
        this.handler = handler;
    }

    public FMSAlertAction(String title, FMSAlertActionStyle style, FMSAlertActionHandler handler) {
        this.title = title;
        this.titleRes = 0;
        this.style = style;
        this.handler = handler;
    }

    /**
     * The title text (the string resource read from context).
     */
    public String getTitle(Context context) {
        if (title != null) {
            return title;
        }
        return titleRes != 0 ? context.getString(titleRes) : "";
    }

    public FMSAlertActionStyle getStyle() {
        return style;
    }

    /**
     * Enables or disables the button, also while the alert is showing.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    void setButton(View button) {
        this.button = button;
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * Runs the handler, if any.
     */
    void perform() {
        if (handler != null) {
            handler.handler(this);
        }
    }
}
