/*
 * UI tests for HTML documents, reading the URL each screen hands its web view. A remote page loads
 * from its server address; a local page loads from the server until its asset is downloaded, then
 * from the device copy. A second test restarts the server with pages set to open externally and
 * checks the custom-tab intent, then the path of an office file through an online viewer.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.zalnolin.fmslib.FMSDownloadManager;
import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import org.junit.Test;

public class HTMLDocumentTest extends DocumentTestCase {

    /**
     * Reads the URL most recently given to this screen's own web view.
     */
    private static String loaded(TPHTMLDocumentFragment screen) {
        return shadowOf((WebView) screen.getView().findViewById(R.id.WebView_Component)).getLastLoadedUrl();
    }

    @Test
    public void remoteAndLocalPagesLoadInTheWebView() {
        TPHTMLDocumentFragment remote = openFromLibrary(null, "Opening hours this season", TPHTMLDocumentFragment.class);
        assertEquals("http://localhost:8642/pages/remote-article.html", loaded(remote));

        // a local page: its file as the server serves it, or the copy on the device once there
        navigation().handleBackButton(false);
        // Kept before reopening so its download state and local URL can be checked later.
        TPAsset welcome = TPDocument.documentWithIdentifier("doc-welcome").content();
        later(1000);
        tap("Welcome");
        waitFor("the page", () -> visible() instanceof TPHTMLDocumentFragment
                && visible() != remote);
        // Not yet on the device, the local page is loaded from the server's asset address.
        assertEquals("http://localhost:8642/assets/sample-library/welcome.html",
                loaded((TPHTMLDocumentFragment) visible()));

        navigation().handleBackButton(false);
        // Downloads with default priority and no callbacks; completion is detected by polling
        // isDownloaded.
        welcome.downloadAsset(FMSDownloadManager.FMSDownloadPriority.FMSDownloadPriorityDefault, null, null, null);
        waitFor("the file on the device", () -> TPAsset.isDownloaded(welcome));
        later(1000);
        tap("Welcome");
        waitFor("the page", () -> visible() instanceof TPHTMLDocumentFragment);
        // Once downloaded, the same row opens the device copy.
        assertEquals(welcome.localURL().toString(), loaded((TPHTMLDocumentFragment) visible()));
    }

    @Test
    public void aPageToOpenExternallyGoesToACustomTabAndAnOfficeFileToTheDocsViewer() throws Exception {
        // Turns on the library flag that sends HTML pages outside the app.
        LibraryServerProcess.restart(LibraryServerProcess.changedData("libraries/sample-library/index.json",
                "\"html-document-open-externally\": false", "\"html-document-open-externally\": true"));
        onLibrary();
        tap("Opening hours this season");
        Intent tab = startedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("http://localhost:8642/pages/remote-article.html", tab.getDataString());
        // The session extra marks the intent as a custom tab rather than a plain browser view.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertFalse(visible() instanceof TPDocumentFragment);

        later(1000);
        tap("Reference");
        tap("Price list");
        TPHTMLDocumentFragment office = shownScreen(TPHTMLDocumentFragment.class);
        // The office file still opens inside the app, through the viewer with its address
        // percent-encoded (":" as %3A, "/" as %2F).
        assertEquals("http://drive.google.com/viewerng/viewer?embedded=true&url="
                + "http%3A%2F%2Flocalhost%3A8642%2Fassets%2Fsample-library%2Fprice-list.docx", loaded(office));
    }
}
