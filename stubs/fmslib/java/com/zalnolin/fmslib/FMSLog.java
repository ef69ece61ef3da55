/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): debug
 * and verbose log wrappers.
 */
package com.zalnolin.fmslib;

import android.util.Log;

/**
 * Logs under {@link FMSApplication#APP_LOG_TAG}.
 */
public final class FMSLog {

    private FMSLog() {
    }

    /** Debug message. */
    public static void d(String message) {
        Log.d(FMSApplication.APP_LOG_TAG, String.valueOf(message));
    }

    /** Verbose message. */
    public static void v(String message) {
        Log.v(FMSApplication.APP_LOG_TAG, String.valueOf(message));
    }
}
