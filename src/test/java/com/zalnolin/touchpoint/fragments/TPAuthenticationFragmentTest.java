/*
 * Drives the sign-in screen end to end against the local test server, acting as a user would and
 * checking both the visible text and what the server logged. Most tests start at signInScreen,
 * which marks the terms as accepted before launching so that the sign-in screen is the one
 * awaited. The tests cover password sign-in, e-mail links, account creation, invitation requests,
 * password reset and the legal pages. Two more need a different starting state: the mcc001 build
 * signs in on its own, and sign-out begins from a stored user.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.activity.TPMainActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The sign-in screen's jobs, and signing out again. Library thumbnails need real image decoding. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPAuthenticationFragmentTest extends TPAppTestCase {

    @Test
    public void signInWithPassword() throws Exception {
        signInScreen();
        tap(string(R.string.auth_switch_to_password));
        type(R.id.email2, "reader@example");
        type(R.id.password, "secret");
        // An address with nothing after the domain's dot keeps the log-in button disabled even
        // with a password typed, so no request is made.
        assertFalse(activity.findViewById(R.id.log_me_in).isEnabled());

        // Typing replaces a field's content, since the later sign-in with the corrected password
        // succeeds. The wrong password reaches the server, and its own error text comes back in an
        // alert.
        type(R.id.email2, "reader@example.com");
        type(R.id.password, "wrong");
        tap(string(R.string.auth_log_in));
        waitFor("the server's error", () -> shows("The e-mail address or the password is wrong."));
        assertTrue(shows(string(R.string.tp_authentication_error_alert_title)));
        // The alert has to be dismissed before the form can be used again.
        tap(string(R.string.fms_ok));

        type(R.id.password, "secret");
        tap(string(R.string.auth_log_in));
        waitFor("the library", () -> shows("Getting started"));
        assertTrue(activity.getRootFragment() instanceof FMSNavigationController);
        // A successful sign-in stores the server's id for the user in the fms_preferences store,
        // and that stored id is what later runs depend on.
        assertEquals("user-1", FMSPreferences.preferenceString("fms_preferences", "Id"));

        // The next start (a new process) goes straight to the library.
        restartApp();
        waitFor("the library", () -> shows("Getting started"));
    }

    @Test
    public void requestLoginLink() {
        // One address form gives three outcomes: a known address gets a link by e-mail, an unknown
        // one gets the sign-up form, and an invite-only domain gets the invitation dialog.
        signInScreen();
        type(R.id.email1, "reader@example.com");
        tap(string(R.string.auth_send_link));
        waitFor("the check-your-e-mail panel", () -> shows(string(R.string.tp_auth_we_sent_a_link)));
        // The server log proves the mail was really sent, not only that the confirmation panel
        // appeared.
        waitFor("the e-mail", () -> serverSaid().contains("E-MAIL to reader@example.com: sign in with"));

        // Leaves the check-your-e-mail panel and returns to the address form for the next case.
        tap(string(R.string.auth_no_link));
        type(R.id.email1, "new@example.com");
        tap(string(R.string.auth_send_link));
        waitFor("the sign-up form", () -> shows(string(R.string.tp_auth_email_format, "new@example.com")));

        // Cancelling the sign-up form brings the address form back.
        tap(string(R.string.auth_cancel));
        type(R.id.email1, "guest@invite-only.example");
        tap(string(R.string.auth_send_link));
        waitFor("the invite dialog", () -> shows(string(R.string.tp_auth_request_invite_title)));
        assertTrue(shows("The address guest@invite-only.example can join by invitation only. Would you like to request an invitation?"));
    }

    @Test
    public void createAccount() {
        signInScreen();
        type(R.id.email1, "new@example.com");
        tap(string(R.string.auth_send_link));
        waitFor("the sign-up form", () -> shows(string(R.string.auth_continue)));
        // Continue stays disabled until a name is entered; a first name alone is enough to enable
        // it and send the link.
        assertFalse(activity.findViewById(R.id.continue_button).isEnabled());
        type(R.id.first_name, "Nora");
        tap(string(R.string.auth_continue));
        waitFor("the check-your-e-mail panel", () -> shows(string(R.string.tp_auth_we_sent_a_link)));
        waitFor("the e-mail", () -> serverSaid().contains("E-MAIL to new@example.com: sign in with"));
    }

    @Test
    public void requestInvitation() {
        signInScreen();
        type(R.id.email1, "guest@invite-only.example");
        tap(string(R.string.auth_send_link));
        // Answering Yes opens a request form, where a last name alone is enough to continue.
        tap(string(R.string.fms_yes));
        type(R.id.last_name, "Guest");
        tap(string(R.string.auth_continue));
        waitFor("the request-sent panel", () -> shows(string(R.string.tp_auth_your_request_has_been_sent)));
        // The logged request body begins with the e-mail field, which shows the typed address
        // reached the server.
        waitFor("the request", () -> serverSaid().contains("invitation requested: {\"email\":\"guest@invite-only.example\""));
        tap(string(R.string.auth_ok));
        // OK returns to the address form, shown by its send-link button.
        assertTrue(shows(string(R.string.auth_send_link)));
    }

    @Test
    public void forgotPassword() {
        signInScreen();
        tap(string(R.string.auth_switch_to_password));
        type(R.id.email2, "reader@example");
        tap(string(R.string.auth_forgot_password));
        // The dialog's field is prefilled from the password form's e-mail field.
        TextView field = resetField();
        assertEquals("reader@example", field.getText().toString());
        tap(string(R.string.authorization_forgot_password_btn_reset));
        waitFor("the refusal", () -> shows(string(R.string.authorization_forgot_password_reset_failed_msg)));
        // The incomplete address is refused before any request, because the server log has no call
        // to the reset path.
        assertFalse(serverSaid().contains("/reset-password"));
        tap(string(R.string.fms_ok));

        tap(string(R.string.auth_forgot_password));
        // The address is corrected in the dialog itself; the server then mails a new password.
        resetField().setText("reader@example.com");
        tap(string(R.string.authorization_forgot_password_btn_reset));
        waitFor("the reset alert", () -> shows(string(R.string.authorization_forgot_password_reset_success_msg)));
        waitFor("the e-mail", () -> serverSaid().contains("E-MAIL to reader@example.com: your new password is"));
    }

    @Test
    public void termsAndPrivacyLinksOpenTheServedPages() {
        signInScreen();
        tap(string(R.string.auth_terms_of_use));
        waitFor("the terms page", () -> shows(string(R.string.tp_tos_title)));
        // The web view's last URL shows the page came from the local test server on port 8642, not
        // from a bundled file.
        assertEquals("http://localhost:8642/terms-of-use", shadowOf(webView()).getLastLoadedUrl());

        // Back returns to the sign-in screen so that the second link can be tapped.
        activity.onBackPressed();
        tap(string(R.string.auth_privacy_policy));
        waitFor("the privacy page", () -> shows(string(R.string.tp_privacy_policy_title)));
        assertEquals("http://localhost:8642/privacy-policy", shadowOf(webView()).getLastLoadedUrl());
    }

    /** Another build: tp_auth_method = auto. */
    @Test
    @Config(qualifiers = "mcc001")
    public void automaticSignInIsAnonymous() {
        // With only the terms accepted and no sign-in step, launch leads straight to the library.
        // The stored method records the anonymous session, and the server log shows it made a new
        // account.
        termsAccepted();
        launch();
        waitFor("the library", () -> shows("Getting started"));
        assertEquals("anonymous", FMSPreferences.preferenceString("fms_preferences", "Method"));
        waitFor("the account", () -> serverSaid().contains("new anonymous account anon-1"));
    }

    @Test
    public void signOutClearsTheUserAndRestartsOnSignIn() {
        signedIn();
        launch();
        waitFor("the library", () -> shows("Getting started"));
        // The menu button opens the drawer. The log-out item then asks for confirmation, using a
        // button with the same text.
        tapImage(com.zalnolin.fmslib.R.drawable.fms_hamburger);
        tapMenuItem(string(R.string.hamburger_log_out_title));
        tap(string(R.string.drawer_right_logout));
        // Sign-out empties the stored id and finishes the activity, and a fresh start of the main
        // activity is queued.
        assertEquals("", FMSPreferences.preferenceString("fms_preferences", "Id"));
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(TPMainActivity.class.getName(), restart.getComponent().getClassName());

        // Launching that queued intent shows the sign-in screen again.
        launch(restart);
        waitFor("the sign-in screen", () -> shows(string(R.string.auth_send_link)));
    }

    private void signInScreen() {
        // The send-link button serves as the marker that the sign-in screen is up.
        termsAccepted();
        launch();
        waitFor("the sign-in screen", () -> shows(string(R.string.auth_send_link)));
    }

    /** The e-mail field of the reset-password dialog. */
    private TextView resetField() {
        // The dialog lives in its own window, so the field is found from the title's root view
        // rather than through the activity.
        waitFor("the reset dialog", () -> shows(string(R.string.authorization_forgot_password_dialog_title)));
        return shownText(string(R.string.authorization_forgot_password_dialog_title)).getRootView().findViewById(R.id.editText);
    }

    private WebView webView() {
        // Searches the whole window's view tree, since the web view is inside a fragment and has
        // no known id.
        return find(activity.getWindow().getDecorView(), WebView.class);
    }
}
