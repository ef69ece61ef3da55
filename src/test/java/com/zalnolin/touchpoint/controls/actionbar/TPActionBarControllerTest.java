/*
 * Checks each library toolbar item: its title and icon, what a tap starts or shows, the unread
 * badge on Notifications, and the analytics record of every tap. An analytics listener registered
 * before launch collects the action of each action_selected event. The buttons are the clickable
 * children of the toolbar's first row, in order. Call, Email and Website taps are checked through
 * the started intent; the other items through the fragment that choose() returns after going back.
 */
package com.zalnolin.touchpoint.controls.actionbar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnolin.fmslib.analytics.FMSAnalyticsManager;
import com.zalnolin.fmslib.notifications.FMSNotificationsFragment;
import com.zalnolin.fmslib.ui.FMSBadge;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.fragments.TPBookmarksFragment;
import com.zalnolin.touchpoint.fragments.TPSearchFragment;
import com.zalnolin.touchpoint.fragments.locations.TPInitialStoreLocatorFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The library toolbar built from the sample library's toolbar-chrome (every item type once). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPActionBarControllerTest extends TPAppTestCase {

    @Test
    public void eachItemShowsItsTitleAndIconAndATapDoesItsActionAndIsRecorded() {
        List<String> actions = Collections.synchronizedList(new ArrayList<>());
        // Registered before launch so no tap is missed; only action_selected events are kept, by
        // their action value, in arrival order.
        FMSAnalyticsManager.getInstance().register(entry -> {
            if (entry.event.equals("action_selected"))
                actions.add(entry.data.get("action"));
        });
        signedInAndAsked();
        launch();
        // Eight clickable buttons means the toolbar has been built.
        waitFor("the toolbar", () -> buttons().size() == 8);

        List<String> titles = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (ViewGroup button : buttons()) {
            titles.add(descendant(button, TextView.class).getText().toString());
            // ImageView keeps the id passed to setImageResource in its private mResource field;
            // reflection reads it here to compare icons.
            icons.add(ReflectionHelpers.getField(descendant(button, ImageView.class), "mResource"));
        }
        assertEquals(Arrays.asList("Locations", "My Store", "Search", "Bookmarks", "Notifications", "Call",
                "Email", "Website"), titles);
        assertEquals(Arrays.asList(R.drawable.ic_menu_locations, R.drawable.ic_menu_pref_location,
                R.drawable.ic_menu_search, R.drawable.ic_menu_bookmarks, R.drawable.ic_menu_notifications,
                R.drawable.ic_menu_phone, R.drawable.ic_menu_email, R.drawable.ic_menu_url), icons);

        tap("Call");
        // Call starts a chooser that wraps the dial intent, read from its EXTRA_INTENT extra.
        Intent dial = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+1 555 0100"), dial.getData());
        tap("Email");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"help@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("A question about the sample library", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        tap("Website");
        // Website starts its view intent directly, without a chooser.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://localhost:8642/pages/remote-article.html"), web.getData());

        assertTrue(choose("Search") instanceof TPSearchFragment);
        assertTrue(choose("Bookmarks") instanceof TPBookmarksFragment);
        // Index 4 is the Notifications button; descendant finds the badge even while it is hidden.
        FMSBadge badge = descendant(buttons().get(4), FMSBadge.class);
        // The badge must be shown and read 2 before Notifications is opened.
        waitFor("the unread count", () -> badge != null && badge.isShown() && "2".contentEquals(badge.getText()));
        assertTrue(choose("Notifications") instanceof FMSNotificationsFragment);
        // Viewing the notifications clears the count, which hides the badge.
        waitFor("no unread count", () -> !badge.isShown());
        assertTrue(choose("Locations") instanceof TPInitialStoreLocatorFragment);

        // With no preferred store, My Store asks for one and leads to the store locator.
        tap("My Store");
        assertTrue(shows(string(R.string.no_preferred_store_message)));
        // Accepting the prompt leads to the store locator.
        tap(string(R.string.no_preferred_store_button_yes));
        waitFor("the store locator", () -> screen() instanceof TPInitialStoreLocatorFragment);

        // Taps map to actions in tap order: Call to phone, Email to email, Website to url, Search,
        // Bookmarks, Notifications, Locations to location-finder, My Store to default-location.
        assertEquals(Arrays.asList("phone", "email", "url", "search", "bookmarks", "notifications",
                "location-finder", "default-location"), actions);
    }

    /** Taps the toolbar item and returns the screen it opened; leaves that screen with back. */
    private Fragment choose(String title) {
        tap(title);
        runFor(300);
        Fragment opened = screen();
        activity.onBackPressed();
        runFor(300);
        return opened;
    }

    /** The library toolbar's buttons, in order. */
    private List<ViewGroup> buttons() {
        List<ViewGroup> buttons = new ArrayList<>();
        ViewGroup toolbar = activity.findViewById(com.zalnolin.fmslib.R.id.fmsToolbar);
        // With no toolbar yet the list comes back empty, so waitFor can poll before the toolbar
        // exists; children without click listeners are skipped.
        ViewGroup row = toolbar != null ? (ViewGroup) toolbar.getChildAt(0) : null;
        for (int i = 0; row != null && i < row.getChildCount(); i++)
            if (row.getChildAt(i).hasOnClickListeners())
                buttons.add((ViewGroup) row.getChildAt(i));
        return buttons;
    }

    /** The first view of this type under view, shown or not (the badge hides while there is nothing unread). */
    private static <T extends View> T descendant(View view, Class<T> type) {
        // Depth-first, pre-order search that includes view itself; returns null when nothing
        // matches.
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = descendant(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
