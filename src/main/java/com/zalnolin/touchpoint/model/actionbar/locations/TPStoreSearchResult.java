package com.zalnolin.touchpoint.model.actionbar.locations;

import com.zalnolin.fmslib.FMSMapUtils;
import com.zalnolin.touchpoint.model.TPLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * One store in a list of results: its id, name, address, phone and location, read from the full
 * store information. The class also holds the one result list the store locator screens share
 * ({@link #allStoreSearchResults()}), which a search refills.
 */
public class TPStoreSearchResult {

    private static final ArrayList<TPStoreSearchResult> allStoreSearchResults = new ArrayList<>();

    private final TPStoreInformation storeInformation;

    public TPStoreSearchResult(TPStoreInformation storeInformation) {
        this.storeInformation = storeInformation;
    }

    /**
     * The shared result list: always the same list, changed in place by searches and screens.
     */
    public static ArrayList<TPStoreSearchResult> allStoreSearchResults() {
        return allStoreSearchResults;
    }

    /**
     * Replaces the shared results with the library's stores within the request's radius of its
     * location, nearest first (FMSMapUtils.distance). Runs synchronously.
     */
    public static void searchForLocation(TPStoreSearchRequest request, TPLibrary library) {
        ArrayList<TPStoreSearchResult> results = new ArrayList<>();
        final HashMap<TPStoreSearchResult, Double> distances = new HashMap<>();
        for (TPStoreInformation store : library.allStores().values()) {
            double distance = FMSMapUtils.distance(request.location().latLng, store.location().latLng);
            if (request.radius() > 0 && distance > request.radius()) {
                continue;
            }
            TPStoreSearchResult result = new TPStoreSearchResult(store);
            distances.put(result, distance);
            results.add(result);
        }
        Collections.sort(results, (result1, result2) ->
                Double.compare(distances.get(result1), distances.get(result2)));
        allStoreSearchResults.clear();
        allStoreSearchResults.addAll(results);
    }

    /**
     * The shared result with this store id; otherwise a result made from the known store
     * information with that id; null when the store is unknown.
     */
    public static TPStoreSearchResult storeSearchResultWithId(String storeId) {
        for (TPStoreSearchResult result : allStoreSearchResults) {
            if (result.storeId().equals(storeId)) {
                return result;
            }
        }
        TPStoreInformation storeInformation = TPStoreInformation.getStoreInformationByID(storeId);
        return storeInformation != null ? new TPStoreSearchResult(storeInformation) : null;
    }

    public String storeId() {
        return storeInformation.getIdentifier();
    }

    public String name() {
        return storeInformation.name();
    }

    public String address() {
        return storeInformation.address();
    }

    public String phone() {
        return storeInformation.phone();
    }

    public TPLocation location() {
        return storeInformation.location();
    }

    public TPStoreInformation storeInformation() {
        return storeInformation;
    }
}
