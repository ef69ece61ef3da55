package com.zalnolin.touchpoint.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.fragments.TPHTMLDocumentFragment;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Document completion (TPDocumentCompletionTracker) between the app and the server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPDocumentCompletionTest extends TPAppTestCase {

    @Test
    public void aCompletionIsUploadedOnTheNextSyncAndTheServersListReplacesTheLocalSet() {
        signedInAndAsked();
        launch();
        tap("Welcome");
        waitFor("the document", () -> visible() instanceof TPHTMLDocumentFragment);

        // Marked complete while offline: nothing reaches the server.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapImage(R.drawable.tp_toolbar_complete);
        runFor(500);
        assertFalse(completedOnServer("doc-welcome"));

        // Online again, the app's next resume syncs: the completion is uploaded, then the server's list read.
        FMSPreferences.setPreferenceString("fms_preferences", "tpDocumentCompletionsLastCheck", "");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.pause().resume();
        waitFor("the upload", () -> completedOnServer("doc-welcome")
                && !FMSPreferences.preferenceString("fms_preferences", "tpDocumentCompletionsLastCheck").isEmpty());

        // Another device completes the guide and un-completes the page; the next sync takes the server's list.
        otherDevice("document-completion", "{\"complete\": [\"doc-guide\"], \"incomplete\": [\"doc-welcome\"]}");
        controller.pause().resume();
        waitFor("the server's list", () -> TPDocument.documentWithIdentifier("doc-guide").isCompleted());
        assertFalse(TPDocument.documentWithIdentifier("doc-welcome").isCompleted());
    }

    /** The list the server sends after one upload keeps a completion made while that upload was on its way. */
    @Test
    public void aCompletionMadeDuringAnUploadOutlivesTheServersList() {
        onLibrary();
        waitFor("the first sync", () -> serverSaid().contains("/document-completions -> 200"));
        runFor(500);
        FMSPreferences.setPreferenceString("fms_preferences", "tpDocumentCompletionsLastCheck", "");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        TPDocumentCompletionTracker tracker = TPDocumentCompletionTracker.getInstance();
        tracker.setCompletion("doc-welcome", true);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tracker.setCompletion("doc-guide", true);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        waitFor("the server's list", () -> !FMSPreferences.preferenceString("fms_preferences", "tpDocumentCompletionsLastCheck").isEmpty());
        assertTrue(tracker.getCompletion("doc-guide"));

        controller.pause().resume();
        waitFor("the later upload", () -> completedOnServer("doc-guide"));
    }
}
