/*
 * Checks the app's store search and preferred-store choice against the three stores the launched
 * app loads, and checks the hours and preferred mark of one result row. A shared helper signs in,
 * launches and waits until the library exists and holds all three stores. Every test calls it
 * first, since the searches, the preferred id and the row all read that library.
 */
package com.zalnolin.touchpoint.model.actionbar.locations;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.controls.actionbar.locations.TPPharmacyListAdapter;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPLibrary;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The library's stores come from the sample library's location-data (stores.json) as the app loads it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPStoreSearchResultTest extends TPAppTestCase {

    /**
     * Set by libraryWithItsStores; null until that helper runs.
     */
    private TPLibrary library;

    /**
     * The library is waited for before its stores, because allStores() can only be called once
     * DocumentFactory and its library exist.
     */
    private void libraryWithItsStores() {
        signedIn();
        launch();
        waitFor("the library", () -> DocumentFactory.getInstance() != null && DocumentFactory.getInstance().library() != null);
        library = DocumentFactory.getInstance().library();
        waitFor("the stores", () -> library.allStores().size() == 3);
    }

    /**
     * Returns the result store ids in the order TPStoreSearchResult keeps them. The results are
     * read through a static accessor after the static search call, so the two calls must stay in
     * this order.
     */
    private List<String> search(double latitude, double longitude, int radius) {
        TPStoreSearchResult.searchForLocation(new TPStoreSearchRequest(new TPLocation(latitude, longitude), radius), library);
        List<String> ids = new ArrayList<>();
        for (TPStoreSearchResult result : TPStoreSearchResult.allStoreSearchResults())
            ids.add(result.storeId());
        return ids;
    }

    @Test
    public void aSearchListsTheStoresWithinTheRadiusNearestFirst() {
        libraryWithItsStores();
        // Radius 0 is expected to list all three stores ordered by distance: from the northern
        // point store-riverside comes first, from the southern one store-harbour.
        assertEquals(Arrays.asList("store-riverside", "store-market", "store-harbour"), search(40.79, -73.97, 0));
        assertEquals(Arrays.asList("store-harbour", "store-market", "store-riverside"), search(40.70, -74.02, 0));
        // Radius 7000 from the same point is expected to drop store-harbour, the farthest store
        // from there.
        assertEquals(Arrays.asList("store-riverside", "store-market"), search(40.79, -73.97, 7000));
    }

    @Test
    public void thePreferredStoreIsTheSavedOneWhileItIsKnownOrTheOnlyStore() {
        libraryWithItsStores();
        // With no saved id and three stores, no store is preferred.
        assertEquals("", library.defaultLocationId());
        FMSPreferences.setPreferenceString("sample-library", "DEFAULT_LOCATION_ID", "store-market");
        assertEquals("store-market", library.defaultLocationId());
        // A saved id that names no loaded store gives "" again.
        FMSPreferences.setPreferenceString("sample-library", "DEFAULT_LOCATION_ID", "store-closed-down");
        assertEquals("", library.defaultLocationId());
        // Narrowing the store map through its key set to store-harbour alone makes that single
        // store the preferred one, though the saved id is still unknown.
        library.allStores().keySet().retainAll(Set.of("store-harbour"));
        assertEquals("store-harbour", library.defaultLocationId());
    }

    @Test
    public void aResultRowShowsTodaysHoursOfEachDepartmentAndMarksThePreferredStore() throws Exception {
        libraryWithItsStores();
        // Single quotes become double ones to form valid JSON. The hours list holds the seven
        // weekday names, Monday first, so the value text shows which entry was taken for today.
        TPStoreInformation store = new TPStoreInformation(new JSONObject(("{'id': 'store-week', 'name': 'Week', 'latitude': 40.7, 'longitude': -74,"
                + " 'departments': [{'name': 'Shop', 'hours': [{'name': 'Opening hours', 'hours':"
                + " ['MONDAY', 'TUESDAY', 'WEDNESDAY', 'THURSDAY', 'FRIDAY', 'SATURDAY', 'SUNDAY']}]}]}").replace('\'', '"')));
        FMSPreferences.setPreferenceString("sample-library", "DEFAULT_LOCATION_ID", "store-week");
        ArrayList<TPStoreSearchResult> results = new ArrayList<>(List.of(new TPStoreSearchResult(store)));
        TPPharmacyListAdapter adapter = new TPPharmacyListAdapter(library, () -> new LatLng(40.7, -74), results, position -> { });

        // A null convertView asks the adapter for a new row.
        View row = adapter.getView(0, null, new FrameLayout(activity));
        LinearLayout hours = row.findViewById(R.id.linearLayout_hours_container);
        // One department with one hours entry gives exactly one line.
        assertEquals(1, hours.getChildCount());
        assertEquals(LocalDate.now().getDayOfWeek().name(), ((TextView) hours.getChildAt(0).findViewById(R.id.store_label_value)).getText().toString());
        assertEquals(string(R.string.location_hours_format, "Shop"), ((TextView) hours.getChildAt(0).findViewById(R.id.store_label_title)).getText().toString());
        // Expected visible because the saved preferred id matches this store's id.
        assertEquals(View.VISIBLE, row.findViewById(R.id.my_pharmacy).getVisibility());
    }
}
