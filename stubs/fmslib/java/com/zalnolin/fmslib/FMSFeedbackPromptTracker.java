/*
 * Stand-in for the maker's library class of the same name (its own source cannot be had): counts
 * uses towards a prompt for feedback.
 */
package com.zalnolin.fmslib;

import android.net.Uri;

/**
 * Counts tracked uses per feedback URL, in preferences, and says when the prompt for feedback is
 * due: on every {@link #kPromptThreshold}-th counted use (the 3rd, 6th, 9th...).
 */
public class FMSFeedbackPromptTracker {

    /** The prompt is due on every third counted use. */
    private static final int kPromptThreshold = 3;

    private static final String kPreferences = "fms_preferences";
    private static final String kCountKeyBase = "fms_feedback_count_";

    private final Uri uri;

    private FMSFeedbackPromptTracker(Uri uri) {
        this.uri = uri;
    }

    /**
     * The feedback URL (R.string.fms_feedback_url).
     */
    public static Uri getUri() {
        return Uri.parse(FMSApplication.getInstance().getString(R.string.fms_feedback_url));
    }

    /**
     * The tracker that counts uses for the given feedback URL.
     */
    public static FMSFeedbackPromptTracker feedbackPromptTrackerWithURL(Uri uri) {
        return new FMSFeedbackPromptTracker(uri);
    }

    /**
     * Counts one use. True when the prompt is due (the count reached a multiple of the threshold).
     */
    public boolean incrementTrackingCount() {
        synchronized (FMSFeedbackPromptTracker.class) {
            String key = kCountKeyBase + uri;
            long count = FMSPreferences.preferenceLong(kPreferences, key) + 1;
            FMSPreferences.setPreferenceLong(kPreferences, key, count);
            return count % kPromptThreshold == 0;
        }
    }
}
