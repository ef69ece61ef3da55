/*
 * Drives the feedback prompt through document opens on a signed-in library. After each open the
 * test checks whether a prompt activity was started. It then rewrites the stored track times in
 * the preferences to move the counting window.
 */
package com.zalnolin.touchpoint.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** TPMainActivity.openDocument counts at most tp_pff_trigger_max (3) opens per tp_pff_trigger_length (24 h). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackPromptTest extends TPAppTestCase {

    /**
     * Opens the same document, lets 400 ms pass, then takes the next started activity. None means
     * no prompt; otherwise it must be the feedback prompt carrying the tracker's URI.
     */
    private boolean promptAfterAnOpen() {
        activity.openDocument(TPDocument.documentWithIdentifier("doc-hours"), "cat-start");
        later(400);
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null)
            return false;
        assertEquals(FMSPromptForFeedbackActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FMSFeedbackPromptTracker.getUri().toString(), started.getStringExtra("uri"));
        return true;
    }

    @Test
    public void everyThirdCountedOpenPromptsAndOnlyThreeOpensADayCount() {
        signedIn();
        launch();
        waitFor("the library", () -> activity.getRootFragment() instanceof FMSNavigationController
                && TPDocument.documentWithIdentifier("doc-hours") != null);
        // Opens one to three are counted and the third prompts; the fourth is past the three
        // allowed in a day and does not prompt.
        assertEquals(Arrays.asList(false, false, true, false),
                Arrays.asList(promptAfterAnOpen(), promptAfterAnOpen(), promptAfterAnOpen(), promptAfterAnOpen()));

        // 25 × 60 × 60 × 1000 = 90,000,000 ms, one hour older than the 24-hour window.
        long aDayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        // Backdating the three stored track times (keys ending 0 to 2) frees every slot, so
        // counting starts again and the third open prompts once more.
        for (int i = 0; i < 3; i++)
            FMSPreferences.setPreferenceLong("fms_preferences", "fmsfeedback-last-track-ms-" + i, aDayAgo);
        assertEquals(Arrays.asList(false, false, true),
                Arrays.asList(promptAfterAnOpen(), promptAfterAnOpen(), promptAfterAnOpen()));
    }
}
