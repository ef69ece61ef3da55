package com.zalnolin.touchpoint.model;

/**
 * A named image of the library's "static-features" (e.g. the banners "banner-p" and "banner-l").
 * Features sort by name.
 */
public class TPStaticFeature implements Comparable<TPStaticFeature> {

    private String name;
    private TPLibrary library;
    private TPAsset asset;

    public String name() { return name; }

    public void setName(String name) { this.name = name; }

    public TPLibrary library() { return library; }

    /**
     * Also adds the feature to the library's static features, so set the name first.
     */
    public void setLibrary(TPLibrary library) {
        this.library = library;

        library.addStaticFeature(this);
    }

    public TPAsset asset() { return asset; }

    public void setAsset(TPAsset asset) { this.asset = asset; }

    @Override
    public int compareTo(TPStaticFeature another) {
        return name.compareTo(another.name);
    }
}
