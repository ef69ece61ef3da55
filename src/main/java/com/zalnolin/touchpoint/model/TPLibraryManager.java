package com.zalnolin.touchpoint.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Registry of the libraries loaded in this process, by library identifier. A library registers
 * itself whenever it applies an index (TPLibrary.updateWithJSON).
 */
public class TPLibraryManager {

    private static TPLibraryManager instance;

    public static synchronized TPLibraryManager getInstance() {
        if (instance == null) {
            instance = new TPLibraryManager();
        }
        return instance;
    }

    private final HashMap<String, TPLibrary> libraries = new HashMap<String, TPLibrary>();

    private TPLibraryManager() {
    }

    /**
     * Registers the library under the identifier, replacing any library registered under it.
     */
    public synchronized void addLibrary(TPLibrary library, String libraryIdentifier) {
        libraries.put(libraryIdentifier, library);
    }

    /**
     * The library registered under the identifier, or null.
     */
    public synchronized TPLibrary libraryWithIdentifier(String libraryIdentifier) {
        return libraries.get(libraryIdentifier);
    }

    /**
     * A copy of the registered libraries.
     */
    public synchronized Collection<TPLibrary> libraries() {
        return new ArrayList<TPLibrary>(libraries.values());
    }
}
