/*
 * Checks library-list mode in the mcc002 build: the server's list of the user's libraries, each
 * library's details page, and the right drawer's actions. drawer() opens the drawer and clicks an
 * item found by its title. It idles the main looper so that the click's work is done before the
 * next step. Each test signs in first, waits for the list to show, and then works through the list
 * or the drawer.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.zalnolin.fmslib.FMSFeedbackPromptTracker;
import com.zalnolin.fmslib.ui.FMSPromptForFeedbackActivity;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.activity.TPMainActivity;
import com.zalnolin.touchpoint.authsession.TPAuthSession;
import com.zalnolin.touchpoint.controls.drawer.RightDrawerListItem;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Library-list mode (TPLibraryListFragment and the right drawer), the build with library_list_support (mcc002). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "mcc002")
public class TPLibraryListFragmentTest extends TPAppTestCase {

    /** Opens the right drawer with the bar's menu button and taps its item. */
    private void drawer(String item) {
        tapImage(com.zalnolin.fmslib.R.drawable.fms_hamburger);
        ListView list = activity.findViewById(R.id.rightMenuListView);
        // Finds the item by comparing each adapter entry's title text with the given text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(((RightDrawerListItem) list.getAdapter().getItem(i)).getTitleText())) {
                // Clicking by position and id goes through the list's item-click listener, as a
                // real tap would.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                // Runs the work queued by the click, such as opening a dialog, before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item's title matches.
        fail("no drawer item " + item);
    }

    @Test
    public void theUsersLibrariesComeFromTheServerAndOneOpens() {
        // This user's library list on the server holds both libraries. The default signed-in
        // user's list does not include the field guide.
        signedInAs("user-2", "walker@example.com");
        launch();
        waitFor("the list", () -> shows("Field guide"));
        assertTrue(shows("Sample library"));

        tap("Field guide");
        waitFor("the field guide's index", () -> shows("Trails"));
        // Opening a library from the list pushes the standard library screen onto the navigation
        // stack.
        assertTrue(navigation().getTopFragment() instanceof TPStandardLibraryFragment);
    }

    @Test
    public void aLibrarysDetailsPageShowsTheServersPageAndRemovesTheLibrary() throws Exception {
        signedInAs("user-2", "walker@example.com");
        launch();
        waitFor("the list", () -> shows("Field guide"));
        // Walks up from the title's text view to the row that holds the info button, because only
        // the row knows its button.
        View row = shownText("Field guide");
        while (row.findViewById(R.id.tplibrary_list_item_info) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.tplibrary_list_item_info).performClick();
        waitFor("the details", () -> visible() instanceof TPLibraryDetailsFragment);
        String page = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
        // The details page is loaded from a server path built from the library's folder name.
        assertTrue(page, page.contains("/mobldocs/field-guide/") && page.endsWith("/library-details"));

        tap(string(R.string.tplibrary_detail_remove_library));
        // Removal asks for confirmation. Afterwards the list reloads without the removed library.
        tap(string(R.string.tplibrary_detail_alert_action_remove));
        waitFor("the list again", () -> visible() instanceof TPLibraryListFragment);
        waitFor("the list without it", () -> shows("Sample library") && !shows("Field guide"));
    }

    @Test
    public void anActivationCodeFromTheDrawerAddsALibraryToTheListAWrongOneNot() {
        signedIn();
        launch();
        waitFor("the list", () -> shows("Sample library"));
        assertFalse(shows("Field guide"));
        drawer(string(R.string.drawer_right_add_lib_item_code));
        type(R.id.editText, "no-such-code");
        tap(string(R.string.tp_activation_code_alert_add));
        // An unknown code produces only a generic toast, and the list stays as it was.
        waitFor("the refusal", () -> "Something went wrong. Try again later".equals(ShadowToast.getTextOfLatestToast()));

        drawer(string(R.string.drawer_right_add_lib_item_code));
        type(R.id.editText, "field-guide");
        tap(string(R.string.tp_activation_code_alert_add));
        // A valid code adds its library to the list without leaving the screen.
        waitFor("the added library", () -> shows("Field guide"));
    }

    @Test
    public void changingThePasswordNeedsAMatchingConfirmationAndTheRightOldPassword() {
        signedIn();
        launch();
        waitFor("the list", () -> shows("Sample library"));
        drawer(string(R.string.drawer_right_my_account_item_change_password));
        type(R.id.edtOldPas, "wrong");
        type(R.id.edtNewPas, "fresh");
        type(R.id.edtConfirmPas, "fresk");
        String change = string(R.string.change_pas_alert_change_button);
        // A confirmation that differs from the new password keeps the change button disabled.
        assertFalse(shownText(change).isEnabled());
        type(R.id.edtConfirmPas, "fresh");
        tap(change);
        // Once the fields match, the wrong old password reaches the server, and its refusal text
        // is shown.
        waitFor("the server's refusal", () -> shows("The current password is wrong."));
        tap(string(R.string.fms_ok));

        // The drawer is reopened, because the dialog closes after the refusal is dismissed.
        drawer(string(R.string.drawer_right_my_account_item_change_password));
        type(R.id.edtOldPas, "secret");
        type(R.id.edtNewPas, "fresh");
        type(R.id.edtConfirmPas, "fresh");
        tap(change);
        waitFor("the change", () -> shows(string(R.string.change_pas_alert_success)));
    }

    @Test
    public void theDrawerShowsTheTermsOpensFeedbackAndSignsOut() {
        signedIn();
        launch();
        waitFor("the list", () -> shows("Sample library"));
        drawer(string(R.string.drawer_right_about_item_terms_of_use));
        // The terms open as a browser fragment. It is identified by its url argument, since its
        // page content cannot be read as text.
        waitFor("the terms", () -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FMSSimpleWebBrowser
                        && string(R.string.tp_terms_of_service_url).equals(f.getArguments().getString("url"))));
        activity.onBackPressed();

        drawer(string(R.string.drawer_right_feedback_item_send_feedback));
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FMSPromptForFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback activity receives the tracker's URI as its uri extra.
        assertEquals(FMSFeedbackPromptTracker.getUri().toString(), feedback.getStringExtra("uri"));

        drawer(string(R.string.drawer_right_logout));
        // The drawer's log-out item asks for confirmation with a button of the same text.
        tap(string(R.string.drawer_right_logout));
        assertFalse(TPAuthSession.getInstance().getUser().isValid());
        // Sign-out invalidates the session's user and restarts the main activity.
        assertEquals(TPMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
