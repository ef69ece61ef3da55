/*
 * Tests the links that open the app: login, activation code, document and category links. Each
 * test first sets preferences with the base class's helpers, then either launches the activity
 * with a link or hands a link to the running activity with open. Sign-in tokens come from the
 * server's console, where it prints each e-mail it would send. A library's arrival is checked by
 * posting to the server directly.
 */
package com.zalnolin.touchpoint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.fragments.TPHTMLDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPStandardLibraryFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Links that open the app (the manifest's VIEW filter: https://app.sample-publisher.example). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeepLinkTest extends TPAppTestCase {
    /**
     * Link paths are appended to this: login/ with a token, activatecode with an optional code or
     * prompt, and document/ or category/ with an id.
     */
    private static final String kLinkBase = "https://app.sample-publisher.example/sample-library/";

    @Test
    public void loginLinkSignsInOnce() {
        // Only the terms are marked accepted and no user is signed in, so the sign-in can come
        // only from the link.
        termsAccepted();
        String link = loginLinkFor("reader@example.com");
        launch(link);
        waitFor("the library", () -> shows("Getting started"));
        assertEquals("user-1", FMSPreferences.preferenceString("fms_preferences", "Id"));

        // The same token is handed over a second time; the server takes it only once, so the app
        // shows its refusal.
        open(link);
        waitFor("the refusal", () -> shows("This login link is not valid or has already been used. Ask for a new one."));
        assertTrue(shows(string(R.string.tp_login_link_failed_title)));
    }

    @Test
    public void loginLinkOfAnotherUserAsksFirst() {
        signedIn();
        launch(loginLinkFor("walker@example.com"));
        String question = string(R.string.tp_login_link_new_user_message, "reader@example.com", "walker@example.com");
        waitFor("the question", () -> shows(question));
        // Cancelling keeps the signed-in user, which the next assertion checks.
        tap(string(R.string.fms_cancel));
        assertFalse(shows(question));
        assertEquals("user-1", FMSPreferences.preferenceString("fms_preferences", "Id"));

        // Each loginLinkFor call asks the server for a new e-mail, so this link carries a fresh
        // token.
        open(loginLinkFor("walker@example.com"));
        waitFor("the question", () -> shows(question));
        tap(string(R.string.fms_ok));
        assertEquals("user-2", FMSPreferences.preferenceString("fms_preferences", "Id"));
        // Accepting switches the user, starts a new main activity and finishes the current one.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(TPMainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Another build (tp_auth_method = auto): the anonymous user has no e-mail to name. */
    @Test
    @Config(qualifiers = "mcc001")
    public void loginLinkAsksTheAnonymousUserToo() {
        // The qualifier selects the other build's resources; no e-mail is signed in, so the
        // question names only the new address.
        termsAccepted();
        launch();
        waitFor("the library", () -> shows("Getting started"));
        open(loginLinkFor("walker@example.com"));
        waitFor("the question", () -> shows(string(R.string.tp_login_link_new_user_with_no_current_user_message, "walker@example.com")));
        tap(string(R.string.fms_ok));
        assertEquals("user-2", FMSPreferences.preferenceString("fms_preferences", "Id"));
    }

    @Test
    public void activationCodeLinkAddsTheLibrary() {
        signedIn();
        launch(kLinkBase + "activatecode?code=FIELD-GUIDE");
        waitFor("the success alert", () -> shows(string(R.string.tp_activation_code_success_title)));
        assertTrue(librariesOfReader().contains("\"field-guide\""));
        tap(string(R.string.fms_ok));
        waitFor("the library", () -> shows("Getting started"));

        // An unknown code fails on the server, and the alert shows the server's own description.
        open(kLinkBase + "activatecode?code=NOPE");
        waitFor("the server's description", () -> shows("The code NOPE is not valid."));
        assertTrue(shows(string(R.string.tp_activation_code_failed_title)));
    }

    /** The link waits for a signed-in user. */
    @Test
    public void activationCodeLinkBeforeSignInCountsAfterIt() {
        termsAccepted();
        launch(kLinkBase + "activatecode?code=FIELD-GUIDE");
        tap(string(R.string.auth_switch_to_password));
        // The sign-in screen shows first because no user is signed in; its password form takes the
        // address and password.
        type(R.id.email2, "reader@example.com");
        type(R.id.password, "secret");
        // Until the log-in tap, the server's console shows no activate-code call, which proves the
        // link is held back.
        assertFalse(serverSaid().contains("activate-code"));
        tap(string(R.string.auth_log_in));
        waitFor("the success alert", () -> shows(string(R.string.tp_activation_code_success_title)));
        assertTrue(librariesOfReader().contains("\"field-guide\""));
    }

    @Test
    public void activationCodeLinkWithoutCodeAsksForIt() {
        signedIn();
        launch(kLinkBase + "activatecode");
        waitFor("the code prompt", () -> shows(string(R.string.tp_activation_code_alert_message)));
        TextView add = shownText(string(R.string.tp_activation_code_alert_add));
        // The Add button stays disabled while the code field is empty and enables once text is
        // typed.
        assertFalse(add.isEnabled());
        type(R.id.editText, "field-guide");
        assertTrue(add.isEnabled());
        tap(string(R.string.tp_activation_code_alert_add));
        waitFor("the success alert", () -> shows(string(R.string.tp_activation_code_success_title)));
        assertTrue(librariesOfReader().contains("\"field-guide\""));
        tap(string(R.string.fms_ok));

        // The prompt parameter replaces the default prompt text; "+" in the query decodes to a
        // space.
        open(kLinkBase + "activatecode?prompt=The+code+on+your+card");
        waitFor("the link's prompt", () -> shows("The code on your card"));
    }

    /** Until the library is loaded the app hands the link back to the system, which brings it back. */
    @Test
    public void documentLinkOpensTheDocument() {
        signedIn();
        launch(kLinkBase + "document/doc-welcome");
        // Each call takes the next started intent. A VIEW intent the app handed back is delivered
        // again as the system would, until the document is on top.
        waitFor("the document", () -> {
            Intent refired = shadowOf(activity).getNextStartedActivity();
            if (refired != null && Intent.ACTION_VIEW.equals(refired.getAction()))
                controller.newIntent(refired);
            return activity.getRootFragment() instanceof FMSNavigationController
                    && navigation().getTopFragment() instanceof TPHTMLDocumentFragment;
        });

        // An id the library does not hold gives the invalid-link alert.
        open(kLinkBase + "document/doc-nope");
        waitFor("the invalid-link alert", () -> shows(string(R.string.tp_document_link_invalid_message)));
    }

    /** The app's screen was closed while the library stayed in memory: the link waits for the splash. */
    @Test
    public void documentLinkOpensTheDocumentWhenTheScreenStartsAgain() {
        onLibrary();
        // The activity is destroyed without forgetting the singletons, so the library stays loaded
        // in memory as it would in a living process.
        controller.pause().stop().destroy();
        launch(kLinkBase + "document/doc-welcome");
        waitFor("the document", () -> activity.getRootFragment() instanceof FMSNavigationController
                && navigation().getTopFragment() instanceof TPHTMLDocumentFragment);
    }

    /** From a document: the library list is filled again as it shows (not while it shows). */
    @Test
    public void categoryLinkOpensTheCategory() {
        signedIn();
        launch();
        waitFor("the library", () -> shows("Getting started"));
        // The category's document is not on the library's first screen, so showing it later proves
        // the category opened.
        assertFalse(shows("Introduction video"));
        open(kLinkBase + "document/doc-welcome");
        // The same navigation controller is read once and stays root through both links.
        FMSNavigationController navigation = (FMSNavigationController) activity.getRootFragment();
        waitFor("the document", () -> navigation.getTopFragment() instanceof TPHTMLDocumentFragment);
        open(kLinkBase + "category/cat-media");
        waitFor("the category's documents", () -> shows("Introduction video"));
        assertTrue(navigation.getTopFragment() instanceof TPStandardLibraryFragment);

        open(kLinkBase + "category/cat-nope");
        waitFor("the invalid-link alert", () -> shows(string(R.string.tp_category_link_invalid_message)));
    }

    /** The sign-in link for the address, with the token the server e-mails (prints). */
    private String loginLinkFor(String email) {
        // The count taken first lets the wait notice a new e-mail even when this test's log
        // already holds older ones to the same address.
        int before = count(serverSaid(), "E-MAIL to " + email);
        post("login-link", "{\"environment\": {}, \"request\": {\"email\": \"" + email + "\"}}");
        waitFor("the e-mail", () -> count(serverSaid(), "E-MAIL to " + email) > before);
        // The pattern captures the word after "/login/" in each e-mail to the address; the loop
        // keeps the last match, the newest token.
        Matcher token = Pattern.compile("E-MAIL to " + email + ": sign in with \\S+/login/(\\w+)").matcher(serverSaid());
        String last = null;
        while (token.find())
            last = token.group(1);
        return kLinkBase + "login/" + last;
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so pieces minus one equals the occurrences:
        // "aXbX" split on X gives three pieces, two occurrences; Pattern.quote makes the address's
        // dots literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /** The server's list of reader@example.com's libraries. */
    private static String librariesOfReader() {
        // The body carries the identity without the environment and request wrapper that
        // otherDevice adds; callers search the reply for a library id in quotes.
        return post("libraries", "{\"identifier\": \"user-1\", \"deviceid\": \"d\"}");
    }
}
