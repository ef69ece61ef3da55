/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): device
 * helpers (a stable device id, dp conversion, phone or tablet, soft keyboard).
 */
package com.zalnolin.fmslib;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

/**
 * Static device helpers.
 */
public final class FMSDevice {

    private static final String kPreferences = "fms_preferences";
    private static final String kSubscriptionIdKey = "fms_subscription_id";

    /** Smallest screen width, in dp, from which a device counts as a tablet. */
    private static final int kTabletSmallestWidthDp = 600;

    private FMSDevice() {
    }

    /**
     * A random id made on first use and kept in preferences, so it stays the same for this
     * installation.
     */
    public static synchronized String getSubscriptionId() {
        String subscriptionId = FMSPreferences.preferenceString(kPreferences, kSubscriptionIdKey);
        if (subscriptionId.isEmpty()) {
            subscriptionId = UUID.randomUUID().toString();
            FMSPreferences.setPreferenceString(kPreferences, kSubscriptionIdKey, subscriptionId);
        }
        return subscriptionId;
    }

    /**
     * dp to whole pixels at the context's display density.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * True on a phone-size screen (smallest width under 600 dp), false on a tablet.
     */
    public static boolean isPhone() {
        return FMSApplication.getInstance().getResources().getConfiguration().smallestScreenWidthDp
                < kTabletSmallestWidthDp;
    }

    /**
     * Hides the soft keyboard shown for the view's window.
     */
    public static void hideVirtualKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
