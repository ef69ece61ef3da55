package com.zalnolin.touchpoint.model;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.fragments.TPHTMLDocumentFragment;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Document completion (TPDocumentCompletionTracker) between the app and the server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPDocumentCompletionTest extends TPAppTestCase {

    /** A call another device of reader@example.com makes to the server; its reply. */
    private static String otherDevice(String call, String request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://localhost:8642/mobldocs/sample-library/2/en/phone/2/" + call).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("{\"environment\": {\"identifier\": \"user-1\", \"deviceid\": \"other\"}, \"request\": "
                        + request + "}").getBytes(StandardCharsets.UTF_8));
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean serverHolds(String documentId) {
        return otherDevice("document-completions", "{}").contains("\"" + documentId + "\"");
    }

    @Test
    public void aCompletionIsUploadedOnTheNextSyncAndTheServersListReplacesTheLocalSet() {
        signedIn();
        FMSPreferences.setPreferenceBoolean("sample-library", "favoriteLocationPrompt", true);
        launch();
        tap("Welcome");
        waitFor("the document", () -> ((FMSNavigationController) activity.getRootFragment())
                .getVisibleFragment() instanceof TPHTMLDocumentFragment);

        // Marked complete while offline: nothing reaches the server.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapImage(R.drawable.tp_toolbar_complete);
        runFor(500);
        assertFalse(serverHolds("doc-welcome"));

        // Online again, the app's next resume syncs: the completion is uploaded.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        controller.pause().resume();
        waitFor("the upload", () -> serverHolds("doc-welcome"));

        // Another device completes the guide and un-completes the page; the next sync takes the server's list.
        otherDevice("document-completion", "{\"complete\": [\"doc-guide\"], \"incomplete\": [\"doc-welcome\"]}");
        controller.pause().resume();
        waitFor("the server's list", () -> TPDocument.documentWithIdentifier("doc-guide").isCompleted());
        assertFalse(TPDocument.documentWithIdentifier("doc-welcome").isCompleted());
    }
}
