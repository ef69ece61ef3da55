/*
 * UI tests for the document toolbar of the "Welcome" HTML page. Each test opens the page from the
 * library, then taps toolbar buttons found by their icon pictures and checks library state,
 * preferences, the server's completions, analytics entries or the share intent. A button's icon
 * changes with its state, so the second tap on a toggle looks the button up by its selected icon.
 * The last test restarts the server with changed metadata before opening a different page.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.RatingBar;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.analytics.FMSAnalyticsEntry;
import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPBookmark;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The toolbar of the "Welcome" page: a completable ("scene") document of a library that shares. */
public class DocumentToolbarTest extends DocumentTestCase {

    /**
     * Set by openWelcome only after the screen is open, so the library has already loaded the
     * document.
     */
    private TPDocument welcome;

    private void openWelcome() {
        openFromLibrary(null, "Welcome", TPHTMLDocumentFragment.class);
        welcome = TPDocument.documentWithIdentifier("doc-welcome");
    }

    @Test
    public void bookmarkAndLikeAreKeptInTheLibrary() {
        openWelcome();
        TPLibrary library = welcome.library();
        tapToolbar(R.drawable.tp_toolbar_bookmark);
        assertNotNull(TPBookmark.bookmarkForDocumentInLibrary(welcome, library));
        // A bookmark is persisted as a preference of the library "sample-library" with the key
        // "bookmark_" plus the document identifier.
        assertTrue(FMSPreferences.preferenceExists("sample-library", "bookmark_doc-welcome"));
        tapToolbar(R.drawable.tp_toolbar_bookmark_selected);
        assertNull(TPBookmark.bookmarkForDocumentInLibrary(welcome, library));
        assertFalse(FMSPreferences.preferenceExists("sample-library", "bookmark_doc-welcome"));
        // After removal the button is back to its unselected icon.
        assertNotNull(toolbarButton(R.drawable.tp_toolbar_bookmark));

        tapToolbar(R.drawable.tp_toolbar_like);
        assertTrue(library.getUserLikeForDocumentId("doc-welcome"));
        // A like counts once: the count goes 0 to 1 here and back to 0 on the second tap.
        assertEquals(1, library.getLikesCountForDocumentId("doc-welcome"));
        tapToolbar(R.drawable.tp_toolbar_like_selected);
        assertFalse(library.getUserLikeForDocumentId("doc-welcome"));
        assertEquals(0, library.getLikesCountForDocumentId("doc-welcome"));
    }

    @Test
    public void markCompleteReachesTheServer() {
        openWelcome();
        tapToolbar(R.drawable.tp_toolbar_complete);
        assertTrue(welcome.isCompleted());
        // Completion is sent to the server asynchronously, so the test polls the server instead of
        // asserting right away.
        waitFor("the server's completions", () -> completedOnServer("doc-welcome"));
        tapToolbar(R.drawable.tp_toolbar_complete_selected);
        // (a download of the server's list still under way may mark it complete again a moment)
        waitFor("the server's completions", () -> !completedOnServer("doc-welcome") && !welcome.isCompleted());
    }

    @Test
    public void rateRecordsTheRatingAndShareSendsThePageAddress() {
        List<FMSAnalyticsEntry> entries = new ArrayList<>();
        // Registered before opening, so every analytics event of the test is collected; the last
        // one is taken after rating.
        FMSAnalyticsManager.getInstance().register(entries::add);
        openWelcome();
        tapToolbar(R.drawable.tp_toolbar_rate);
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.tp_rate_rating_bar)).setRating(4);
        tap(string(R.string.tp_rate_document_rate));
        // Relies on the rating being the newest event logged when the dialog's rate button is
        // tapped.
        FMSAnalyticsEntry rated = entries.get(entries.size() - 1);
        assertEquals("document was rated", rated.event);
        // The rating is logged as the string "4", not as a number.
        assertEquals(Map.of("identifier", "doc-welcome", "rating", "4"), rated.data);

        tapToolbar(R.drawable.tp_toolbar_share);
        // Sharing starts a chooser; the send intent it wraps sits in its EXTRA_INTENT.
        Intent send = startedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("http://localhost:8642/assets/sample-library/welcome.html", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Welcome", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void sharingNoneInTheMetadataTakesTheShareButtonAway() throws Exception {
        // Adds a "sharing" value of "print,none" to the library metadata; the share button then
        // disappears while rate stays.
        LibraryServerProcess.restart(LibraryServerProcess.changedData("libraries/sample-library/index.json",
                "\"metadata\": {\"html-document-open-externally\": false}",
                "\"metadata\": {\"html-document-open-externally\": false, \"sharing\": \"print,none\"}"));
        openFromLibrary(null, "Opening hours this season", TPHTMLDocumentFragment.class);
        assertNotNull(toolbarButton(R.drawable.tp_toolbar_rate));
        assertNull(toolbarButton(R.drawable.tp_toolbar_share));
    }
}
