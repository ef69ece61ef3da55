/*
 * Drives the store locator through its screens under Robolectric and checks what the user would
 * see. Each test sets up the phone and library through the base case's helpers, taps its way to a
 * screen, and compares the shown list rows as strings. rows() finds the visible list with the
 * pharmacy_list id and joins each row's visible, non-empty texts with " | ", so an expected string
 * fixes both order and visibility. today() picks the expected hours for the current weekday. The
 * tests change process-wide state (network, location service, permissions, preferences, default
 * locale and time zone), and phoneTimeZoneAsBefore puts the time zone back after each test.
 */
package com.zalnolin.touchpoint.fragments.locations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreInformation;
import com.zalnolin.touchpoint.model.actionbar.locations.TPStoreSearchResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The store locator, a store's details and the preferred store, on the sample library's three
 * stores (stores.json). The map itself does not draw under the host (no Google Play services).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class StoreLocatorTest extends TPAppTestCase {

    /** Today's place in the stores' Monday-first weeks of hours. */
    private static final int TODAY = LocalDate.now().getDayOfWeek().getValue() - 1;

    @Test
    public void theLocatorPutsThePreferredStoreFirstThenTheNearestWithTodaysHours() {
        phoneNearRiverside();
        // The preferred store's identifier is stored before the library opens. This lets the
        // locator find it on its first load.
        FMSPreferences.setPreferenceString("sample-library", "DEFAULT_LOCATION_ID", "store-harbour");
        onLibrary();
        tap("Locations");
        // Waiting for "km" in the first row means the distances have arrived: the preferred
        // Harbour Street, at 8.8 km, is the first row to show one.
        waitFor("three stores", () -> rows().size() == 3 && rows().get(0).contains("km"));
        // Harbour Street comes first although it is the farthest, because it is the preferred
        // store; the rest follow by distance (359 m, then 5.7 km). Only Harbour Street has a
        // second department, Repairs, so only its row has a second line of hours.
        assertEquals(Arrays.asList(
                "Harbour Street | 8.8 km | 12 Harbour Street\nLower Town | My pharmacy | Shop today: | "
                        + today("9:00 - 18:00", "9:00 - 18:00", "9:00 - 18:00", "9:00 - 18:00", "9:00 - 19:00", "10:00 - 16:00", "Closed")
                        + " | Repairs today: | "
                        + today("10:00 - 17:00", "10:00 - 17:00", "Closed", "10:00 - 17:00", "10:00 - 17:00", "Closed", "Closed"),
                "Riverside Mall | 359 m | Unit 8\nRiverside Mall | Shop today: | "
                        + today("10:00 - 20:00", "10:00 - 20:00", "10:00 - 20:00", "10:00 - 20:00", "10:00 - 21:00", "10:00 - 21:00", "11:00 - 17:00"),
                "Market Square | 5.7 km | 3 Market Square\nOld Town | Shop today: | "
                        + today("8:30 - 17:30", "8:30 - 17:30", "8:30 - 17:30", "8:30 - 17:30", "8:30 - 17:30", "9:00 - 13:00", "Closed")),
                rows());
    }

    @Test
    public void withoutNetworkOrLocationTheLocatorListsEveryStoreAndSaysWhatItLacks() {
        // Offline: the alert says so.
        phoneNearRiverside();
        onLibrary();
        // The real network info is kept so that it can be put back once the offline case is done.
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        tap("Locations");
        waitFor("the offline alert", () -> shows(string(R.string.location_internet_offline_initial_message)));
        tap(string(android.R.string.ok));
        // With no network, the three stores are still listed after the alert is dismissed.
        assertEquals(3, rows().size());
        // Going back to the library starts each later case from a fresh locator.
        activity.onBackPressed();
        shadowOf(network).setActiveNetworkInfo(connected);

        // Location services off: the alert says so.
        locationService().setLocationEnabled(false);
        tap("Locations");
        waitFor("the location-off alert", () -> shows(string(R.string.location_location_disabled_message)));
        tap(string(android.R.string.ok));
        activity.onBackPressed();

        // No permission: the app asks; refused, the alert offers the app's settings.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION_PERMISSIONS);
        locationService().setLocationEnabled(true);
        tap("Locations");
        waitFor("every store", () -> rows().size() == 3);
        // A row holds " m |" or " km |" only when a distance is shown. Without permission there is
        // no fix, so no row may contain either.
        for (String row : rows())
            assertFalse(row, row.contains(" m |") || row.contains(" km |"));
        // The app asks for exactly the LOCATION_PERMISSIONS set, in the same order.
        assertArrayEquals(LOCATION_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The user's refusal is delivered straight to the activity, with the request code the map
        // fragment uses.
        activity.onRequestPermissionsResult(TPLocationsMapFragment.REQUEST_CODE_LOCATION_PERMISSIONS, LOCATION_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitFor("the permission alert", () -> shows(string(R.string.location_need_location_access_message)));
        tap(string(R.string.location_need_location_access_button_settings));
        // The settings button opens the system's application settings and finishes the activity.
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStoresDetailsShowItsWeekContactsServicesAndDirections() {
        phoneNearRiverside();
        onLibrary();
        tap("Locations");
        tap("Market Square");
        // The distance waited for here comes from the same fix that placed the phone in the
        // locator.
        waitFor("the details", () -> screen() instanceof TPDetailsStoreLocatorFragment && shows("5.7 km"));
        String market = today("8:30 - 17:30", "8:30 - 17:30", "8:30 - 17:30", "8:30 - 17:30", "8:30 - 17:30", "9:00 - 13:00", "Closed");
        // The details list is a header row followed by three collapsed section titles. Each
        // section's contents appear only once its title is tapped.
        assertEquals(Arrays.asList("Market Square | 5.7 km | 3 Market Square\nOld Town | Opening hours today: | " + market
                + " | Directions | Set as my pharmacy", "Hours", "Contact", "Services"), rows());

        // A tap on a section title opens it, and a second tap closes it back to its bare title.
        tap(string(R.string.location_section_hours));
        assertEquals("Hours | Opening hours | Monday | 8:30 - 17:30 | Tuesday | 8:30 - 17:30 | Wednesday | 8:30 - 17:30"
                + " | Thursday | 8:30 - 17:30 | Friday | 8:30 - 17:30 | Saturday | 9:00 - 13:00 | Sunday | Closed", rows().get(1));
        tap(string(R.string.location_section_hours));
        assertEquals("Hours", rows().get(1));

        tap(string(R.string.location_section_contact));
        assertEquals("Contact | Shop | Shop | +1 555 0201 | Shop | market@example.com", rows().get(2));
        tap("+1 555 0201");
        // The started intent carries the dial intent in its EXTRA_INTENT extra, so the test reads
        // the intent from there.
        Intent dial = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+1 555 0201"), dial.getData());
        tap("market@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"market@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        tap(string(R.string.location_section_contact));
        tap(string(R.string.location_section_services));
        assertEquals("Services | • Home visits", rows().get(3));

        // No installed activity handles navigation yet, so the app shows its no-maps alert instead
        // of starting anything.
        tap(string(R.string.location_store_details_directions));
        assertTrue(shows(string(R.string.location_no_maps_message)));
        tap(string(android.R.string.ok));
        // A maps activity is registered with an ACTION_VIEW filter for the google.navigation
        // scheme. That lets the next tap resolve to it.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(maps);
        IntentFilter navigation = new IntentFilter(Intent.ACTION_VIEW);
        navigation.addCategory(Intent.CATEGORY_DEFAULT);
        navigation.addDataScheme("google.navigation");
        packages.addIntentFilterForActivity(maps, navigation);
        // A phone whose language writes decimal commas still gives Maps a target it reads.
        Locale.setDefault(Locale.GERMANY);
        tap(string(R.string.location_store_details_directions));
        Intent directions = shadowOf(activity).getNextStartedActivity();
        // The coordinates keep a dot and six decimals under the German locale.
        assertEquals(Uri.parse("google.navigation:q=40.730600,-73.986600"), directions.getData());
        assertEquals("com.google.android.apps.maps", directions.getPackage());
    }

    /** The phone's location service is on and may be used, with no fix yet: Market Square's details. */
    private void marketSquareBeforeAnyFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION_PERMISSIONS);
        locationService().setLocationEnabled(true);
        locationService().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        onLibrary();
        tap("Locations");
        tap("Market Square");
        // The wait is on the address rather than a distance, because no fix exists yet.
        waitFor("the details", () -> screen() instanceof TPDetailsStoreLocatorFragment && shows("3 Market Square\nOld Town"));
    }

    @Test
    public void aFixThatComesAfterTheDetailsOpenedShowsTheDistance() {
        marketSquareBeforeAnyFix();
        assertFalse(shows("5.7 km"));
        // The fix arrives only now, so the open details must update themselves to show the
        // distance.
        locationService().simulateLocation(nearRiverside());
        waitFor("the distance", () -> shows("5.7 km"));
        // Another store's marker tapped on the map (which does not draw here) shows that store.
        ((TPDetailsStoreLocatorFragment) screen()).onMoreBtnCLick(TPStoreSearchResult.allStoreSearchResults()
                .indexOf(TPStoreSearchResult.storeSearchResultWithId("store-harbour")));
        // The index passed in is Harbour Street's position in allStoreSearchResults(). The details
        // then switch to that store, with its own distance.
        waitFor("Harbour Street's details", () -> rows().get(0).startsWith("Harbour Street | 8.8 km"));
    }

    @Test
    public void leavingTheLocatorBeforeAnyFixLeavesNoLocationListener() {
        marketSquareBeforeAnyFix();
        activity.onBackPressed();
        waitFor("the locator", () -> screen() instanceof TPInitialStoreLocatorFragment);
        // The listeners pass through a HashSet, so a listener registered more than once counts
        // once. Exactly one remains while the locator shows.
        assertEquals(1, new HashSet<>(locationService().getLocationUpdateListeners()).size());
        activity.onBackPressed();
        waitFor("the library", () -> shows("Welcome"));
        // Once the library shows again, no listener is left registered.
        assertEquals(0, locationService().getLocationUpdateListeners().size());
    }

    /**
     * The Corner store's hours name Monday only, so the default time zone is set to one where
     * today is not Monday. If it is Monday at UTC+14, it is 26 hours earlier at UTC-12, which
     * makes it Saturday or Sunday there.
     */
    @Test
    public void aStoreWithoutTodaysHoursOrWithoutDepartmentsShowsNoOtherStoresHours() throws Exception {
        // Where the phone is, today is not Monday; the Corner store's hours name Monday only.
        TimeZone.setDefault(TimeZone.getTimeZone(LocalDate.now(ZoneId.of("Etc/GMT-14")).getDayOfWeek() == DayOfWeek.MONDAY
                ? "Etc/GMT+12" : "Etc/GMT-14"));
        phoneNearRiverside();
        onLibrary();
        // The three stores from the sample library must be loaded before two more are put into the
        // same map.
        TPLibrary library = DocumentFactory.getInstance().library();
        waitFor("the stores", () -> library.allStores().size() == 3);
        for (String store : new String[]{"{'id': 'store-kiosk', 'name': 'Kiosk', 'latitude': 40.781, 'longitude': -73.97}",
                "{'id': 'store-corner', 'name': 'Corner', 'latitude': 40.78, 'longitude': -73.96, 'departments':"
                        + " [{'name': 'Shop', 'hours': [{'name': 'Opening hours', 'hours': ['9:00 - 12:00']}]}]}"}) {
            // Single quotes are swapped for double quotes to form JSON. The Kiosk has no
            // departments, and the Corner has one department with a single day's hours.
            TPStoreInformation information = new TPStoreInformation(new JSONObject(store.replace('\'', '"')));
            library.allStores().put(information.getIdentifier(), information);
        }
        String unknown = string(R.string.location_unknown_hours);
        tap("Locations");
        // The Kiosk, at 111 m, is the nearest store, so its row first is the sign that the list is
        // sorted by distance.
        waitFor("the stores by distance", () -> rows().size() > 2 && rows().get(0).startsWith("Kiosk"));
        // The Corner's one entry does not cover today, so its row shows the unknown-hours text
        // instead of another store's hours.
        assertEquals("Corner | 842 m | Shop today: | " + unknown, rows().get(2));

        // The row of Riverside Mall, recycled for the kiosk (no departments), keeps none of its hours.
        ListView list = shownList(activity.getWindow().getDecorView());
        // The Kiosk's view is asked for with Riverside Mall's row (child 1) as the view to reuse.
        // This reproduces a recycled row.
        View row = list.getAdapter().getView(0, list.getChildAt(1), list);
        // Only the name and the distance stay visible: the hours views from Riverside Mall are
        // hidden or emptied.
        assertEquals(Arrays.asList("Kiosk", "111 m"), texts(row, new ArrayList<>()));

        tap("Corner");
        waitFor("the details", () -> screen() instanceof TPDetailsStoreLocatorFragment && shows("842 m"));
        assertEquals("Corner | 842 m | Opening hours today: | " + unknown + " | Directions | Set as my pharmacy", rows().get(0));
    }

    @After
    public void phoneTimeZoneAsBefore() {
        // Passing null resets the JVM's default time zone to the one it started with, undoing the
        // change made in the Corner test.
        TimeZone.setDefault(null);
    }

    @Test
    public void aChosenStoreIsSavedOnTheServerAndIsMyStoreFromThen() {
        phoneNearRiverside();
        onLibrary();
        tap("My Store");
        // With no preferred store yet, "My Store" asks first, and yes leads on to the locator.
        tap(string(R.string.no_preferred_store_button_yes));
        tap("Harbour Street");
        tap(string(R.string.location_store_details_set_as_my_pharmacy));
        waitFor("my pharmacy", () -> shows(string(R.string.location_my_pharmacy)));
        assertFalse(shows(string(R.string.location_store_details_set_as_my_pharmacy)));
        // serverSaid() holds the server's log, which records the stored choice.
        assertTrue(serverSaid().contains("prefers store store-harbour in sample-library"));
        // Chosen from the toolbar, not from the library's prompt: the details stay.
        assertTrue(screen() instanceof TPDetailsStoreLocatorFragment);

        // Two backs leave the details and then the locator.
        activity.onBackPressed();
        activity.onBackPressed();
        waitFor("the library", () -> shows("Welcome"));
        // Now that a store is preferred, "My Store" opens that store's details directly, with no
        // prompt.
        tap("My Store");
        waitFor("its details", () -> screen() instanceof TPDetailsStoreLocatorFragment && shows("Harbour Street"));
        assertTrue(shows(string(R.string.location_my_pharmacy)));
    }

    @Test
    public void aStoreTheServerRefusesShowsTheErrorAndStaysUnchosen() {
        phoneNearRiverside();
        // An account the server does not know (removed since): it answers not-signed-in.
        signedInAs("user-unknown", "gone@example.com");
        FMSPreferences.setPreferenceBoolean("sample-library", "favoriteLocationPrompt", true);
        // launch() is used here in place of onLibrary(), so the app starts as the unknown account
        // with the prompt flag already set.
        launch();
        tap("Locations");
        tap("Market Square");
        tap(string(R.string.location_store_details_set_as_my_pharmacy));
        waitFor("the error", () -> shows(string(R.string.location_setPreferred_error_message)));
        tap(string(android.R.string.ok));
        assertTrue(shows(string(R.string.location_store_details_set_as_my_pharmacy)));
        // A refused choice stores no default location identifier in the preferences.
        assertEquals("", FMSPreferences.preferenceString("sample-library", "DEFAULT_LOCATION_ID"));
    }

    /**
     * hours must hold seven entries, Monday first. For example, on a Wednesday getValue() is 3, so
     * TODAY is 2 and the third entry is returned.
     */
    private static String today(String... hours) {
        return hours[TODAY];
    }

    /** The rows of the list that shows (the stores, or a store's details): their shown texts joined by " | ". */
    private List<String> rows() {
        // If no matching list is shown, the result is an empty list rather than null.
        List<String> rows = new ArrayList<>();
        ListView list = shownList(activity.getWindow().getDecorView());
        // Only the list's current children are read, so rows scrolled out of view are not
        // included.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            rows.add(String.join(" | ", texts(list.getChildAt(i), new ArrayList<>())));
        return rows;
    }

    /**
     * Searches depth-first and returns the first view with the pharmacy_list id that is shown.
     * isShown() also needs every ancestor to be visible, so lists on hidden screens are skipped.
     */
    private static ListView shownList(View view) {
        if (view.getId() == R.id.pharmacy_list && view.isShown())
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = shownList(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Adds texts in pre-order (a view before its children) into the given list and returns that
     * same list. Hidden subtrees and empty texts add nothing.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view.isShown() && view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }
}
