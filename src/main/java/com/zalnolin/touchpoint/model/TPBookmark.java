package com.zalnolin.touchpoint.model;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A document the user bookmarked in a library, with the date it was added. A library holds at
 * most one bookmark per document (bookmarks sort by document identifier). Bookmarks are kept in
 * the library's preferences (named after the library identifier) as "bookmark_<document id>" =
 * the date added in milliseconds, and are read back once their documents exist.
 */
public class TPBookmark implements Comparable<TPBookmark> {

    private static final String kBookmarkPrefix = "bookmark_";

    private final TPDocument document;
    private final TPLibrary library;
    private final Date dateAdded;

    private TPBookmark(TPDocument document, TPLibrary library, Date dateAdded) {
        this.document = document;
        this.library = library;
        this.dateAdded = dateAdded;
    }

    public TPDocument document() { return document; }

    public TPLibrary library() { return library; }

    public Date dateAdded() { return dateAdded; }

    /**
     * The library's bookmarks, including stored ones whose documents are now loaded.
     */
    public static Collection<TPBookmark> bookmarksForLibrary(TPLibrary library) {
        loadBookmarks(library);
        return new ArrayList<TPBookmark>(library.bookmarks());
    }

    /**
     * The library's bookmark of the document, or null.
     */
    public static TPBookmark bookmarkForDocumentInLibrary(TPDocument document, TPLibrary library) {
        loadBookmarks(library);
        return findBookmark(document, library);
    }

    /**
     * Bookmarks the document now and stores the bookmark.
     */
    public static TPBookmark addBookmarkForDocumentInLibrary(TPDocument document, TPLibrary library) {
        TPBookmark bookmark = new TPBookmark(document, library, new Date());
        library.addBookmark(bookmark);
        FMSPreferences.setPreferenceLong(library.getLibraryIdentifier(), kBookmarkPrefix + document.identifier(), bookmark.dateAdded.getTime());
        return bookmark;
    }

    public static void removeBookmark(TPBookmark bookmark) {
        bookmark.library.bookmarks().remove(bookmark);
        FMSPreferences.removePreference(bookmark.library.getLibraryIdentifier(), kBookmarkPrefix + bookmark.document.identifier());
    }

    /**
     * Adds a bookmark for every stored entry whose document is loaded and not yet bookmarked.
     * Entries of documents that are not loaded stay stored.
     */
    private static void loadBookmarks(TPLibrary library) {
        String preferencesName = library.getLibraryIdentifier();
        for (String key : FMSPreferences.keysMatching(preferencesName, kBookmarkPrefix + ".*")) {
            TPDocument document = TPDocument.documentWithIdentifier(key.substring(kBookmarkPrefix.length()));
            if (document != null && findBookmark(document, library) == null) {
                Date dateAdded = new Date(FMSPreferences.preferenceLong(preferencesName, key));
                library.addBookmark(new TPBookmark(document, library, dateAdded));
            }
        }
    }

    private static TPBookmark findBookmark(TPDocument document, TPLibrary library) {
        for (TPBookmark bookmark : library.bookmarks()) {
            if (bookmark.document == document) {
                return bookmark;
            }
        }
        return null;
    }

    //-------------------------------------------------------------------------
    // Comparable

    @Override
    public int compareTo(TPBookmark another) {
        return document.identifier().compareTo(another.document.identifier());
    }
}
