package com.zalnolin.touchpoint.model;

import com.zalnolin.touchpoint.model.documents.TPDocument;

/**
 * A document the library names for a purpose in "document-features" (feature name -> document id).
 */
public class TPLibraryFeature {

    private String name;
    private TPDocument document;
    private TPLibrary library;

    /**
     * Points the library's feature of this name at the document, adding the feature to the
     * library when it has none of that name.
     */
    public static TPLibraryFeature insertOrUpdateFeatureWithName(String name, TPDocument document, TPLibrary library) {
        TPLibraryFeature feature = null;
        for (TPLibraryFeature candidate : library.features()) {
            if (candidate.name.equals(name)) {
                feature = candidate;
                break;
            }
        }

        if (feature == null) {
            feature = new TPLibraryFeature();
            feature.name = name;
            feature.library = library;
            library.addFeature(feature);
        }

        feature.document = document;

        return feature;
    }

    public String name() { return name; }

    public TPDocument document() { return document; }

    public TPLibrary library() { return library; }
}
