/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): an alert
 * or action sheet with any number of buttons.
 */
package com.zalnolin.fmslib.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;

/**
 * Builds a dialog from a title, a message, an optional content view and its actions. An alert is
 * centred, with its buttons side by side when there are two at most; an action sheet lists its
 * buttons one under the other, centred; a bottom action sheet does so along the bottom edge.
 * Tapping a button closes the dialog and then runs the action's handler. Back and a touch outside
 * cancel the dialog only when it has a Cancel action (whose handler then runs) or no action.
 */
public class FMSAlertController {

    public enum FMSAlertControllerStyle {
        FMSAlertControllerStyleAlert,
        FMSAlertControllerStyleActionSheet,
        FMSAlertControllerStyleBottomActionSheet
    }

    private final Context context;
    private final String title;
    private final String message;
    private final View contentView;
    private final FMSAlertControllerStyle style;
    private final ArrayList<FMSAlertAction> actions = new ArrayList<>();
    private Dialog dialog;

    public FMSAlertController(Context context, String title, String message, FMSAlertControllerStyle style) {
        this(context, title, message, null, style);
    }

    public FMSAlertController(Context context, int titleRes, int messageRes, FMSAlertControllerStyle style) {
        this(context, titleRes, messageRes, null, style);
    }

    public FMSAlertController(Context context, String title, View contentView, FMSAlertControllerStyle style) {
        this(context, title, null, contentView, style);
    }

    public FMSAlertController(Context context, int titleRes, int messageRes, View contentView,
                              FMSAlertControllerStyle style) {
        this(context,
                titleRes != 0 ? context.getString(titleRes) : null,
                messageRes != 0 ? context.getString(messageRes) : null,
                contentView, style);
    }

    public FMSAlertController(Context context, String title, String message, View contentView,
                              FMSAlertControllerStyle style) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.contentView = contentView;
        this.style = style;
    }

    public void addAction(FMSAlertAction action) {
        actions.add(action);
    }

    /**
     * Builds and shows the dialog.
     */
    public void show() {
        View root = LayoutInflater.from(context).inflate(R.layout.fms_alert, null, false);
        FrameLayout contentLayout = root.findViewById(R.id.fmsAlertContent);
        LinearLayout actionsLayout = root.findViewById(R.id.fmsAlertActions);

        setTextOrHide(root.findViewById(R.id.fmsAlertTitle), title);
        setTextOrHide(root.findViewById(R.id.fmsAlertMessage), message);
        if (contentView != null) {
            ViewParent parent = contentView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(contentView);
            }
            contentLayout.addView(contentView);
        } else {
            contentLayout.setVisibility(View.GONE);
        }
        boolean hasHeader = !TextUtils.isEmpty(title) || !TextUtils.isEmpty(message) || contentView != null;
        if (!hasHeader) {
            root.setPadding(0, 0, 0, 0);
        }
        if (actions.isEmpty() || !hasHeader) {
            root.findViewById(R.id.fmsAlertSeparator).setVisibility(View.GONE);
        }

        boolean sideBySide = style == FMSAlertControllerStyle.FMSAlertControllerStyleAlert && actions.size() <= 2;
        actionsLayout.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        int buttonHeight = context.getResources().getDimensionPixelSize(R.dimen.fms_alert_action_height);
        FMSAlertAction cancelAction = null;
        for (FMSAlertAction action : actions) {
            TextView button = new TextView(context);
            button.setText(action.getTitle(context));
            button.setGravity(Gravity.CENTER);
            button.setTextSize(16);
            button.setBackgroundResource(R.drawable.fms_action_background);
            boolean destructive = action.getStyle() == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive;
            button.setTextColor(context.getResources().getColorStateList(destructive
                    ? R.color.fms_alert_action_destructive_text : R.color.fms_alert_action_text));
            if (action.getStyle() == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel) {
                button.setTypeface(Typeface.DEFAULT_BOLD);
                if (cancelAction == null) {
                    cancelAction = action;
                }
            }
            button.setOnClickListener(v -> {
                dialog.dismiss();
                action.perform();
            });
            action.setButton(button);
            actionsLayout.addView(button, sideBySide
                    ? new LinearLayout.LayoutParams(0, buttonHeight, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight));
        }

        boolean bottom = style == FMSAlertControllerStyle.FMSAlertControllerStyleBottomActionSheet;
        if (bottom) {
            root.setBackgroundResource(R.drawable.fms_sheet_background);
        }

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        boolean cancelable = cancelAction != null || actions.isEmpty();
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        final FMSAlertAction onCancel = cancelAction;
        dialog.setOnCancelListener(d -> {
            if (onCancel != null) {
                onCancel.perform();
            }
        });
        // The actions forget their buttons when the dialog goes (a cancel dismisses it too).
        dialog.setOnDismissListener(d -> {
            for (FMSAlertAction action : actions) {
                action.setButton(null);
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            if (bottom) {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                int width = Math.min((int) (metrics.widthPixels * 0.85f), (int) (320 * metrics.density));
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }
        dialog.show();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * The dialog's window, or null before show().
     */
    public Window getWindow() {
        return dialog != null ? dialog.getWindow() : null;
    }

    /**
     * Shows the text in the view, or hides the view when there is none.
     */
    static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
