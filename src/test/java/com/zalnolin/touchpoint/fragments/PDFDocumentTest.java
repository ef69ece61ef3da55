/*
 * UI tests for the PDF screen: page counter, swipes, thumbnails, sharing, annotation merging and
 * editing. openGuide opens the three-page guide, waits for "1 / 3" and dismisses the tutorial
 * shown for the first PDF opened. Some tests restart or stop the local server first to serve a PDF
 * with no pages or none at all. The editing test swaps in a target that allows PDF editing, and
 * swipe drives pages through raw touch events.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.jreader.controls.EditToolBarManager;
import com.zalnolin.jreader.editingTools.DrawingSurface;
import com.zalnolin.jreader.pdf.PageView;
import com.zalnolin.jreader.views.ReaderView;
import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.bll.BaseTargetInstance;
import com.zalnolin.touchpoint.model.TP;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class PDFDocumentTest extends DocumentTestCase {

    /**
     * Most tests start here; tapping "Got it" before the page shows would miss the tutorial.
     */
    private TPPDFDocumentFragment openGuide() {
        TPPDFDocumentFragment pdf = openFromLibrary(null, "Getting started guide", TPPDFDocumentFragment.class);
        waitFor("the first page", () -> shows("1 / 3"));
        tap("Got it"); // the tutorial of the first PDF opened
        return pdf;
    }

    @Test
    public void downloadsPagesAndGoesToAPageFromTheThumbnails() {
        TPPDFDocumentFragment pdf = openGuide();
        // The PDF is read from a downloaded local file.
        assertTrue(new File(pdf.pdfPath).isFile());
        ReaderView reader = find(pdf.getView(), ReaderView.class);
        View strip = pdf.getView().findViewById(R.id.PreviewBarHolder);
        assertFalse(strip.isShown());

        // Direction -1 moves to the next page; the message view shows the current page number
        // alone.
        swipe(reader, -1);
        assertTrue(shows("2 / 3"));
        assertEquals("2", ((TextView) pdf.getView().findViewById(R.id.TextViewMessage)).getText().toString());
        swipe(reader, 1);
        assertTrue(shows("1 / 3"));

        // The thumbnail strip opens from the toolbar; picking a thumbnail goes to that page and
        // closes the strip.
        tapToolbar(R.drawable.tp_toolbar_gotopages);
        assertTrue(strip.isShown());
        tap("3");
        assertTrue(shows("3 / 3"));
        assertFalse(strip.isShown());
        // the standalone target does not allow PDF editing
        assertNull(toolbarButton(R.drawable.tp_toolbar_annotate));
    }

    @Test
    public void sharesACopyInTheShareableFolder() {
        TPPDFDocumentFragment pdf = openGuide();
        tapToolbar(R.drawable.tp_toolbar_share);
        // Sharing offers several ways; the email option starts a chooser around a send intent.
        tap(string(R.string.fpa_email_this_document));

        Intent chooser = startedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Getting started guide", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        File copy = new File(TP.getShareableDir(), "guide.pdf");
        // The attachment is a copy named after the file in the shareable folder, with the same
        // content as the downloaded PDF.
        assertEquals(FMSFile.stringFromFile(new File(pdf.pdfPath)), FMSFile.stringFromFile(copy));
    }

    @Test
    public void aMergeOfTheAnnotationsThatFailsSaysSo() {
        TPPDFDocumentFragment pdf = openGuide();
        // the merge reads the PDF file, which is gone
        assertTrue(new File(pdf.pdfPath).delete());
        String error = string(R.string.fpa_error_during_merge);

        pdf.mergeAnnotationWithPdf();
        waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shows(string(R.string.fpa_processing)));

        // Clears the toasts so the next wait sees a new one and not the merge's error again.
        ShadowToast.reset();
        pdf.printWithAnnotation();
        waitFor("the error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shows(string(R.string.fpa_processing)));
    }

    /** A PDF with no pages cannot be opened: there are no page thumbnails to show. */
    @Test
    public void aPdfThatCannotBeOpenedShowsNoThumbnails() throws Exception {
        // Empties the page tree's kids and sets its count to 0 in the served PDF.
        LibraryServerProcess.restart(LibraryServerProcess.changedData("libraries/sample-library/assets/guide.pdf",
                "/Kids [5 0 R 7 0 R 9 0 R] /Count 3", "/Kids [] /Count 0"));
        TPPDFDocumentFragment pdf = openFromLibrary(null, "Getting started guide", TPPDFDocumentFragment.class);
        tap("Got it"); // the tutorial of the first PDF opened
        // With no pages there are no thumbnails, so the strip stays hidden.
        tapToolbar(R.drawable.tp_toolbar_gotopages);
        assertFalse(pdf.getView().findViewById(R.id.PreviewBarHolder).isShown());
    }

    @Test
    public void aPdfThatCouldNotBeDownloadedSaysSoAndItsMailHasNoAttachment() throws Exception {
        onLibrary();
        // Stopped after the library loads, so the row is listed but its PDF cannot be fetched.
        LibraryServerProcess.stop();
        tap("Getting started guide");
        TPPDFDocumentFragment pdf = shownScreen(TPPDFDocumentFragment.class);
        waitFor("the error", () -> shows(string(R.string.error_pdf_msg)));
        tap(string(R.string.dialog_button_close));

        tapToolbar(R.drawable.tp_toolbar_share);
        tap(string(R.string.fpa_email_this_document));
        Intent send = startedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The mail is still offered, with no attachment and no local file.
        assertFalse(new File(pdf.pdfPath).exists());
    }

    /** Another build: its target allows PDF editing (the rest as the standalone target). */
    @Test
    public void aBuildThatAllowsEditingSavesTheDrawingsOfAPage() {
        BaseTargetInstance standalone = BaseTargetInstance.getInstance();
        // The replacement keeps the standalone setup by delegating initTouchpointControl and
        // changes only the editing permission.
        BaseTargetInstance.setTargetInstance(new BaseTargetInstance() {
            @Override
            public void initTouchpointControl() {
                standalone.initTouchpointControl();
            }

            @Override
            public boolean isAllowPDFEditing() {
                return true;
            }
        });
        TPPDFDocumentFragment pdf = openGuide();
        ReaderView reader = find(pdf.getView(), ReaderView.class);
        tapToolbar(R.drawable.tp_toolbar_annotate);
        assertTrue(EditToolBarManager.getInstance(activity).isEditMode());
        // "Marker" is the highlighter tool, as the saved drawing shows below.
        tap("Marker");

        DrawingSurface surface = ((PageView) reader.getDisplayedView()).getPdfEditingSurface();
        long now = SystemClock.uptimeMillis();
        // A down, move and up make one stroke on the displayed page, which enables Undo.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 90, 80, 0));
        assertTrue(shownText("Undo").isEnabled());
        tap("Save");

        // Drawings go into a folder named as the PDF path without ".pdf", one JSON per page:
        // ".../guide.pdf" gives ".../guide/page0.json".
        String saved = FMSFile.stringFromFile(new File(pdf.pdfPath.replace(".pdf", ""), "page0.json"));
        assertTrue(saved, saved.contains("\"tool\":" + DrawingSurface.kToolHighlighter));
        // Tapping annotate again leaves edit mode.
        tapToolbar(R.drawable.tp_toolbar_annotate);
        assertFalse(EditToolBarManager.getInstance(activity).isEditMode());
    }

    /** A quick horizontal swipe: direction -1 moves the finger to the left (next page). */
    private void swipe(View view, int direction) {
        long now = SystemClock.uptimeMillis();
        // The step is a sixth of the width: for a width of 600 and direction -1 it is -100, so the
        // finger goes from 300 to 100 in 20 ms.
        int x = view.getWidth() / 2, y = view.getHeight() / 2, step = direction * view.getWidth() / 6;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + step, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + 2 * step, y, 0));
        // Runs the queued work so the page change shows before the caller checks the counter.
        later(0);
    }
}
