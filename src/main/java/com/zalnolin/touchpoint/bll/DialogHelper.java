package com.zalnolin.touchpoint.bll;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalnolin.fmslib.ui.FMSAlertAction;
import com.zalnolin.fmslib.ui.FMSAlertController;
import com.zalnolin.touchpoint.R;

/**
 * The app's plain error and message windows: an alert with a text and one button.
 * They may be asked for from any thread; the window is always shown on the main thread.
 * Without a context (a screen already detached) nothing is shown.
 */
public class DialogHelper {

    /**
     * Shows an error window titled with the standard error title.
     */
    public static void showErrorWindow(Context context, String message, String buttonTitle) {
        if (context == null)
            return;
        showErrorWindow(context.getString(R.string.dialog_title_error), message, buttonTitle, context, null);
    }

    /**
     * Shows an error window. When its button is pressed, an empty message is sent to
     * onCloseHandler (if any), so the caller can react to the closing, e.g. leave the screen.
     *
     * @param title          may be null for a window without a title
     * @param onCloseHandler may be null
     */
    public static void showErrorWindow(String title, String message, String buttonTitle, Context context,
                                       final Handler onCloseHandler) {
        if (context == null)
            return;
        runOnMainThread(() -> {
            FMSAlertController alertController = new FMSAlertController(context, title, message,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alertController.addAction(new FMSAlertAction(buttonTitle,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                    action -> {
                        if (onCloseHandler != null)
                            onCloseHandler.sendEmptyMessage(0);
                    }));
            alertController.show();
        });
    }

    /**
     * Shows an information window with an OK button.
     *
     * @param title may be null for a window without a title
     */
    public static void showMessageWindow(Context context, String title, String message) {
        if (context == null)
            return;
        runOnMainThread(() -> {
            FMSAlertController alertController = new FMSAlertController(context, title, message,
                    FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);
            alertController.addAction(new FMSAlertAction(R.string.dialog_button_ok,
                    FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault, null));
            alertController.show();
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }
}
