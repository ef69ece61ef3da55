/*
 * UI tests for embedded form and web-package documents, with the JavaScript interface called
 * directly in place of the page. openForm opens the form, keeps its web view and its
 * window.JavaScriptInterface object, and every form test calls it first. A page action such as
 * submit, email or preview makes the app ask for jsonFormData(), and the test answers through
 * receiveFormJsonString with FILLED. What the app sends the page is read from the web view's last
 * loaded URL, since scripts reach the page as "javascript:" loads.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.controls.forms.EmbeddedDocumentController;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Under Robolectric a web view runs no page: the tests check what the app hands the web view and
 * call the app's JavaScript interface where the form page would.
 */
public class FormDocumentTest extends DocumentTestCase {

    /** What the page's jsonFormData() returns once the user has filled it in. */
    private static final String FILLED = "{\"customer-name\":\"Robin Reader\",\"phone\":\"555 0101\","
            + "\"store\":\"Harbour Street\",\"request\":\"Fix the door\",\"agree\":true}";

    /**
     * Both fields are set by openForm (the last test sets only webView), and loaded() needs
     * webView to be set first.
     */
    private TPEmbeddedDocumentFragment form;
    private WebView webView;
    /** What the page reaches as window.JavaScriptInterface. */
    private EmbeddedDocumentController page;

    /**
     * Includes "javascript:" loads, so after a page action it shows the newest script sent, not
     * the page file.
     */
    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private File packageFolder() {
        // Valid only while the last load is the page file: for ".../visit-form.zip_D/form.html" it
        // returns ".../visit-form.zip_D".
        return new File(Uri.parse(loaded()).getPath()).getParentFile();
    }

    private void openForm() {
        form = openFromLibrary("Forms and pages", "Service visit request", TPEmbeddedDocumentFragment.class);
        webView = form.getView().findViewById(R.id.form_webview);
        // The interface is looked up only once something is loaded, as it is attached along with
        // the page.
        waitFor("the form page", () -> loaded() != null);
        page = (EmbeddedDocumentController) shadowOf(webView).getJavascriptInterface("JavaScriptInterface");
    }

    @Test
    public void theFormPageLoadsWithTheAppsInterfaceAndGetsTheStores() {
        openForm();
        // The package is unpacked into a folder named after the zip plus "_D", and the app's
        // platform.js is placed beside form.html.
        assertTrue(loaded(), loaded().startsWith("file:///") && loaded().endsWith("visit-form.zip_D/form.html"));
        assertTrue(new File(packageFolder(), "platform.js").isFile());
        assertNotNull(page);
        assertTrue(form.getView().findViewById(R.id.form_tutorial).isShown());

        String url = loaded();
        // Simulates the page finishing; the app answers by calling setFormData with the stores as
        // locations and a preferredLocation.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertTrue(loaded(), loaded().startsWith("javascript: setFormData('{\"locations\":[{\"id\":"));
        assertTrue(loaded().contains("\"name\":\"Harbour Street\"") && loaded().contains("\"preferredLocation\""));
    }

    @Test
    public void submittingSendsTheFormToTheServerAndItsReplyToThePage() {
        openForm();
        page.submit();
        // Submit does not send anything yet; it first asks the page for its data.
        assertTrue(loaded().contains("jsonFormData()"));
        page.receiveFormJsonString(FILLED);

        waitFor("the reply", () -> loaded().contains("submitFormResult("));
        // The server's reply goes back to the page as submitFormResult with the HTTP status and
        // the reply JSON.
        assertTrue(loaded(), loaded().contains("submitFormResult(200, '{"));
        assertTrue(loaded().contains("submission-1") && loaded().contains("Fix the door"));
        assertTrue(serverSaid().contains("form submission-1 from"));
    }

    @Test
    public void emailingAsksForTheSignatureThenSendsTheFilledPdf() throws Exception {
        openForm();
        // Taken before email, since after it the last load is a script and packageFolder() would
        // no longer point at the package.
        File folder = packageFolder();
        page.email();
        page.receiveFormJsonString(FILLED);

        waitFor("the signature entry", () -> shows("Your signature"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        View done = dialog.findViewById(R.id.signature_entry_done);
        // Done stays disabled until something is drawn on the pad.
        assertFalse(done.isEnabled());
        View pad = ((ViewGroup) dialog.findViewById(R.id.signature_entry_pad_container)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A down at (10, 10) and an up at (80, 30) make one stroke, which enables Done.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 80, 30, 0));
        assertTrue(done.isEnabled());
        done.performClick();

        Intent chooser = startedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The saved form data keeps the entered fields and adds "customer-signature", the path of
        // a file stored for the signature.
        JSONObject data = new JSONObject(FMSFile.stringFromFile(new File(folder, "userformdata.json")));
        assertEquals("Robin Reader", data.getString("customer-name"));
        assertTrue(new File(data.getString("customer-signature")).isFile());
        assertTrue(new File(folder, "filledform.pdf").isFile());
    }

    @Test
    public void previewShowsTheFilledFormAsAPdf() {
        openForm();
        page.preview();
        page.receiveFormJsonString(FILLED);
        // Preview opens the filled PDF in the PDF screen; "1 / 1" shows it has a single page.
        TPPDFDocumentFragment preview = shownScreen(TPPDFDocumentFragment.class);
        waitFor("its page", () -> shows("1 / 1"));
        assertTrue(preview.pdfPath, preview.pdfPath.endsWith("visit-form.zip_D/filledform.pdf"));

        // a PDF shown by path has no document: the mail of the annotated PDF takes the screen's title
        preview.mergeAnnotationWithPdf();
        Intent send = startedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePagesDoneCompletesTheFormAndWithNoNextDocumentClosesIt() {
        openForm();
        // Without "is-complete" the request completes nothing and the form stays open, even with
        // "close".
        page.markDocumentAsComplete("{\"complete-action\":\"close\"}");
        later(500);
        TPDocument visitForm = TPDocument.documentWithIdentifier("doc-visit-form");
        assertFalse(visitForm.isCompleted());
        assertSame(form, visible());

        // With "is-complete" true the document is completed and, with no next document, the screen
        // closes back to the library.
        page.markDocumentAsComplete("{\"is-complete\":true,\"complete-action\":\"continue\"}");
        waitFor("the library", () -> !(visible() instanceof TPDocumentFragment));
        assertTrue(visitForm.isCompleted());
    }

    @Test
    public void anEmbeddedPageLoadsItsEntryFileWithWebNavigation() {
        // A web-package document that is not a form: it loads index.html, gets a back button for
        // navigation and shows no tutorial.
        TPEmbeddedDocumentFragment embedded = openFromLibrary("Forms and pages", "Our stores", TPEmbeddedDocumentFragment.class);
        webView = embedded.getView().findViewById(R.id.form_webview);
        waitFor("the page", () -> loaded() != null);
        assertTrue(loaded(), loaded().endsWith("store-page.zip_D/index.html"));
        assertNotNull(toolbarButton(R.drawable.tp_toolbar_prev));
        assertFalse(embedded.getView().findViewById(R.id.form_tutorial).isShown());
    }
}
