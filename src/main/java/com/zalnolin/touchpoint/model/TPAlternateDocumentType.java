package com.zalnolin.touchpoint.model;

import android.net.Uri;

/**
 * An entry of the library's "alternates": a file extension and the URL where documents of that
 * type can be had.
 */
public class TPAlternateDocumentType {

    private String extension;
    private Uri url;
    private TPLibrary library;

    public static TPAlternateDocumentType alternateDocumentWithExtension(String extension, String url, TPLibrary library) {
        TPAlternateDocumentType alternate = new TPAlternateDocumentType();
        alternate.extension = extension;
        alternate.url = Uri.parse(url);
        alternate.library = library;
        return alternate;
    }

    public String extension() { return extension; }

    public Uri url() { return url; }

    public TPLibrary library() { return library; }
}
