/*
 * Stand-in for the maker's fmslib class of the same name (its own source cannot be had): a click
 * listener that ignores quick repeated clicks.
 */
package com.zalnolin.fmslib.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * Calls doClick for a click, except for clicks that come less than half a second after the last
 * one it passed on (a double tap opens one screen, not two).
 */
public abstract class FMSDebouncingOnClickListener implements View.OnClickListener {

    private static final long kMinimumIntervalMs = 500;

    /** Time of the last click passed on; at first, far enough back for any click to pass. */
    private long lastClickTime = -kMinimumIntervalMs;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < kMinimumIntervalMs) {
            return;
        }
        lastClickTime = now;
        doClick(v);
    }

    public abstract void doClick(View v);
}
