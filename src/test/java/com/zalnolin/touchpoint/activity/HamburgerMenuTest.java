/*
 * Checks the hamburger popup on the library screen: which titles it lists for the build's settings
 * and the user's sign-in method, and what each item opens. Each check opens the popup with its
 * button, reads the titles from the newest window's list, taps an item, then inspects the top
 * fragment or the started intent. It goes back before the next item. The field page carries a web
 * screen's last loaded URL from choose() to the assertions.
 */
package com.zalnolin.touchpoint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.notifications.FMSNotifications;
import com.zalnolin.fmslib.notifications.FMSNotificationsFragment;
import com.zalnolin.fmslib.ui.FMSAcknowledgementsFragment;
import com.zalnolin.fmslib.ui.FMSSimpleWebBrowser;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.fragments.TPBookmarksFragment;
import com.zalnolin.touchpoint.fragments.TPSearchFragment;
import com.zalnolin.touchpoint.fragments.TPTermsOfServiceFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The library screen's hamburger menu in the standalone build (a popup menu: no right drawer). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HamburgerMenuTest extends TPAppTestCase {

    @Test
    public void theMenuShowsTheItemsTheSettingsTurnOnAndEachOpensItsScreen() throws Exception {
        onLibrary();
        // The default build lists all nine items, with Sign out last.
        assertEquals(Arrays.asList("Search", "Bookmarks", "Notifications", "Share this app", "About this app",
                "Acknowledgements", "Terms of Use", "Privacy Policy", "Sign out"), openMenu());

        assertTrue(choose("Bookmarks") instanceof TPBookmarksFragment);
        assertTrue(choose("Search") instanceof TPSearchFragment);
        assertTrue(choose("Acknowledgements") instanceof FMSAcknowledgementsFragment);

        // Notifications is tapped directly, not through choose(), because its list comes from the
        // server and must be waited for.
        openMenu();
        tapMenuItem("Notifications");
        waitFor("the server's notifications", () -> top() instanceof FMSNotificationsFragment
                && shows("Welcome") && shows("New field guide"));
        // Showing the notifications marks them read, so the unread count drops to zero.
        assertEquals(0, FMSNotifications.unreadNotificationsCount());
        activity.onBackPressed();

        assertTrue(choose("About this app") instanceof FMSSimpleWebBrowser);
        // The pattern allows a single digit in the path segment before library-details. The URL is
        // checked by its shape, and its text is then fetched from the local server.
        String about = page;
        assertTrue(about, about.matches("http://localhost:8642/mobldocs/sample-library/2/en/phone/\\d/library-details"));
        try (InputStream served = new URL(about).openStream()) {
            assertTrue(new String(served.readAllBytes(), StandardCharsets.UTF_8).contains("three stores"));
        }
        choose("Terms of Use");
        assertEquals("http://localhost:8642/terms-of-use", page);
        choose("Privacy Policy");
        assertEquals("http://localhost:8642/privacy-policy", page);

        openMenu();
        tapMenuItem("Share this app");
        // Share starts a chooser; the send intent sits in the chooser's EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String app = string(R.string.app_name);
        assertEquals("Try " + app, share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I use " + app + ". Get it here: https://app.sample-publisher.example/apps/sample-library",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theTermsOfServiceShowInTheMenuOnceTheAppHasKeptThem() {
        signedInAndAsked();
        // Storing "0" as the last accepted terms version makes the server's terms count as new on
        // this launch.
        FMSPreferences.setPreferenceString("sample-library", "versionOfLastTermsOfService", "0");
        launch();
        // The server's terms (version 1) differ from those accepted before: the app fetches and shows them.
        waitFor("the new terms", () -> top() instanceof TPTermsOfServiceFragment);
        activity.onBackPressed();
        waitFor("the library", () -> shows("Welcome"));
        // Once terms have been shown and kept, the menu gains a Terms of Service item that the
        // default list above lacks.
        assertTrue(openMenu().contains("Terms of Service"));
        tapMenuItem("Terms of Service");
        waitFor("the kept terms", () -> top() instanceof TPTermsOfServiceFragment);
    }

    /** Build mcc006: settings on, acknowledgements off, no terms-of-use or privacy URL. */
    @Test
    @Config(qualifiers = "mcc006")
    public void settingsAndEmptyUrlsChooseTheItemsAndAnAnonymousUserCannotSignOut() {
        signedInAndAsked();
        // With the sign-in method stored as anonymous, the list leaves out Sign out, and Settings
        // comes first.
        FMSPreferences.setPreferenceString("fms_preferences", "Method", "anonymous");
        launch();
        waitFor("the library", () -> shows("Welcome"));
        assertEquals(Arrays.asList("Settings", "Search", "Bookmarks", "Notifications", "Share this app",
                "About this app"), openMenu());
    }

    /** Taps the hamburger button and returns the titles of the menu it shows. */
    private List<String> openMenu() {
        ((ViewGroup) activity.findViewById(com.zalnolin.fmslib.R.id.fmsNavigationBarRight)).getChildAt(0).performClick();
        // Gives the popup 100 ms to appear before its window is read.
        runFor(100);
        List<String> titles = new ArrayList<>();
        List<View> windows = windows();
        // The popup is the newest window, so the last window is searched. If no list is found the
        // loop never runs and the result is empty.
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++)
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    /** The page the web screen opened last by choose() loaded. */
    private String page;

    /** Chooses the menu item and returns the screen it opened; leaves that screen with back. */
    private Fragment choose(String title) {
        openMenu();
        tapMenuItem(title);
        runFor(300);
        Fragment screen = top();
        // Only a web screen has a loaded URL. It must show the item's title, and page keeps its
        // URL for the caller; page is left unchanged after any other item.
        if (screen instanceof FMSSimpleWebBrowser) {
            assertTrue(shows(title));
            WebView web = screen.getView().findViewById(com.zalnolin.fmslib.R.id.fmsWebView);
            page = shadowOf(web).getLastLoadedUrl();
        }
        // Going back after every item leaves the library on top for the next openMenu().
        activity.onBackPressed();
        runFor(300);
        return screen;
    }

    /**
     * The last fragment the support manager holds, or null when it holds none.
     */
    private Fragment top() {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }
}
