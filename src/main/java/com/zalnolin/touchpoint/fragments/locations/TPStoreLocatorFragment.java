package com.zalnolin.touchpoint.fragments.locations;

import android.os.Bundle;

import com.zalnolin.touchpoint.fragments.TPFragment;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.google.android.gms.maps.model.LatLng;

/**
 * Base of the store locator screens: the user's location, the location the results were sorted
 * from, and the library whose stores are shown. Nothing here waits for the map: the list, the
 * details and the preferred store work whether or not the map ever draws.
 */
public class TPStoreLocatorFragment extends TPFragment {

    /**
     * The user's location, or null until one is known.
     */
    protected LatLng mLocation;

    /**
     * The location the current results were sorted by distance from.
     */
    protected LatLng referenceLocation;

    /**
     * The library whose stores are shown. It is the current library until a subclass sets the one
     * named by its "libraryIdentifier" argument.
     */
    protected TPLibrary library;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (library == null && DocumentFactory.getInstance() != null) {
            library = DocumentFactory.getInstance().library();
        }
    }

    /**
     * The user's location, or null when unknown.
     */
    public LatLng location() {
        return mLocation;
    }
}
