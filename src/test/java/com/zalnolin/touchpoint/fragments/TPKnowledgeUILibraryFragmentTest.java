/*
 * Checks the knowledge-style library root and its category screens by tapping buttons and rows
 * against the local library server. One test stands a bare socket in for the server to count how
 * often a missing thumbnail is requested. Another restarts the server with an edited library
 * index. The mcc005 case reads the two-line title through title(), which returns an empty string
 * until that title is shown.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.model.TPCategory;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

/** The knowledge-UI library (TPKnowledgeUILibraryFragment), the root of the build with library_use_ppd_style (mcc003). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "mcc003")
public class TPKnowledgeUILibraryFragmentTest extends TPAppTestCase {

    @Test
    public void theLibraryButtonsOpenCategoryScreensWhoseRowsOpenDocuments() {
        // The test walks every level in turn: the root's buttons, a category screen, a subcategory
        // screen, and finally a document.
        signedInAndAsked();
        launch();
        waitFor("the library buttons", () -> shows("Photo gallery"));
        assertTrue(visible() instanceof TPKnowledgeUILibraryFragment);
        assertTrue(shows("Guides, pages, media and forms about our stores."));

        tap("Getting started");
        waitFor("the category screen", () -> visible() instanceof TPKnowledgeUICategoryFragment && shows("Reference"));
        tap("Reference");
        waitFor("the subcategory screen", () -> shows("News digest"));
        tap("Price list");
        waitFor("the document", () -> visible() instanceof TPDocumentFragment);
    }

    /** A thumbnail that cannot be fetched is asked for once, not again and again. */
    @Test
    public void aThumbnailThatCannotBeFetchedIsNotAskedForOverAndOver() throws Exception {
        signedInAndAsked();
        launch();
        waitFor("the library buttons", () -> shows("Getting started"));
        // Deletes the cached thumbnail of the Reference category. The assertion proves the file
        // existed, so it now has to be fetched again.
        assertTrue(new File(TPCategory.categoryWithIdentifier("cat-reference").thumbnail().localURL().getPath()).delete());
        // In place of the server, a port that takes each connection and closes it at once.
        LibraryServerProcess.stop();
        // The accept thread and the test thread both touch this counter, so it is atomic.
        AtomicInteger connections = new AtomicInteger();
        // Stopping the server frees port 8642 for this socket. Closing the socket at the end of
        // the try makes the blocked accept throw, which ends the thread's loop.
        try (ServerSocket port = new ServerSocket(8642)) {
            new Thread(() -> {
                try {
                    while (true) {
                        port.accept().close();
                        connections.incrementAndGet();
                    }
                } catch (IOException closed) {
                }
            }).start();
            tap("Getting started");
            waitFor("the category screen", () -> shows("Reference"));
            // Gives the app two seconds to retry. A request repeated in a tight loop would pass 20
            // connections well within that time.
            runFor(2000);
        }
        // On failure, the message reports how many connections were made.
        assertTrue(connections.get() + " connections", connections.get() < 20);
    }

    @Test
    public void aCategoryScreenShowsAndOpensWhatAnActivationCodeAdds() {
        signedInAndAsked();
        launch();
        tap("Getting started");
        tap("Reference");
        waitFor("the subcategory screen", () -> shows("News digest"));
        // Opening the activation link adds content while the subcategory screen is up. OK
        // dismisses the confirmation, and the new note then appears on that screen.
        open("https://app.sample-publisher.example/sample-library/activatecode?code=FIELD-GUIDE");
        tap(string(R.string.fms_ok));
        tap("A note for field guide members");
        // The note is identified by its document id, not only by the fragment type.
        waitFor("the note", () -> visible() instanceof TPDocumentFragment
                && ((TPDocumentFragment) visible()).getDocument().identifier().equals("doc-members-note"));
    }

    @Test
    public void aCategoryOfOneDocumentOpensTheDocument() throws Exception {
        // Restarts the server with the library index edited so that the Audio and video category
        // holds a single document. Tapping the category then skips the category screen and opens
        // that audio document directly.
        LibraryServerProcess.restart(LibraryServerProcess.changedData("libraries/sample-library/index.json",
                "\"items\": [\"doc-intro-video\", \"doc-chime\"]", "\"items\": [\"doc-chime\"]"));
        signedInAndAsked();
        launch();
        tap("Audio and video");
        waitFor("the document", () -> visible() instanceof TPAudioDocumentFragment);
    }

    /** mcc005: the same build with two-line titles (tp_use_twoline_title_view). */
    @Test
    @Config(qualifiers = "mcc005")
    public void titlesShowOnTwoLines() {
        signedInAndAsked();
        launch();
        waitFor("the library buttons", () -> shows("Photo gallery"));
        // title() joins the two lines with a slash. At the root, the lines are the two halves of
        // the library name.
        assertEquals(string(R.string.tp_twoline_library_top_name) + "/" + string(R.string.tp_twoline_library_bottom_name), title());

        tap("Getting started");
        // On a category screen, the first line becomes the library name and the second the
        // category's name.
        waitFor("the category's title", () -> title().equals(string(R.string.tp_twoline_library_name) + "/Getting started"));
    }

    private String title() {
        // The lines are looked up on each call, because each screen has its own title view.
        TextView line1 = activity.findViewById(R.id.line1);
        TextView line2 = activity.findViewById(R.id.line2);
        // Returns an empty string while the first line is missing or hidden, so that waiting
        // predicates can compare without null checks. The second line is read only when the first
        // one is shown.
        return line1 == null || !line1.isShown() ? "" : line1.getText() + "/" + line2.getText();
    }
}
