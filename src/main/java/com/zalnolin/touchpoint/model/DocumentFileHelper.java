package com.zalnolin.touchpoint.model;

import java.io.File;

/**
 * Names the files DocumentFactory keeps for one library in its cache folder
 * (<app cache dir>/<preference name>).
 */
public class DocumentFileHelper {

    private static final String kIndexCacheFileName = "index.json";

    private final File cacheDir;

    public DocumentFileHelper(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * The raw JSON text of the last index downloaded for the library.
     */
    public File getIndexCacheFile() {
        return new File(cacheDir, kIndexCacheFileName);
    }
}
