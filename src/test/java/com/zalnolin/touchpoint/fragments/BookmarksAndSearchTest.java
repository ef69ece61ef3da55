/*
 * UI tests for the library's bookmarks screen and its title search, plus direct checks of the
 * library's title matching. Each screen test starts from the library, opens a screen through its
 * menu string and waits for that fragment to be visible before reading views by id. The two
 * private helpers turn an adapter's rows into titles and open the first row of a list. One test
 * restarts the local library server with an extra document before the app starts.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.DocumentFactory;
import com.zalnolin.touchpoint.model.TPBookmark;
import com.zalnolin.touchpoint.model.TPLibrary;
import com.zalnolin.touchpoint.model.TPSearchTerm;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BookmarksAndSearchTest extends DocumentTestCase {

    /**
     * Reads every adapter row in order; the result keeps duplicates and the list's own order, so
     * the assertions below also check sorting.
     */
    private List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Bookmark lists hold bookmarks and search lists hold documents, so a bookmark is
            // mapped to its document's title; any other row type fails with a cast error.
            titles.add((item instanceof TPBookmark ? ((TPBookmark) item).document() : (TPDocument) item).title());
        }
        return titles;
    }

    /**
     * Clicks row 0 and waits until a document screen shows exactly that identifier, so a different
     * document opening makes the wait fail rather than pass.
     */
    private void openFirstRow(ListView list, String documentId) {
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitFor(documentId, () -> visible() instanceof TPDocumentFragment
                && ((TPDocumentFragment) visible()).getDocument().identifier().equals(documentId));
    }

    @Test
    public void withoutBookmarksTheScreenShowsHowToMakeOne() {
        onLibrary();
        tap(string(R.string.fpa_bookmarks));
        waitFor("the bookmarks", () -> visible() instanceof TPBookmarksFragment);
        TextView hint = activity.findViewById(R.id.TextNoBookmarks);
        assertTrue(hint.isShown());
        // The empty-state hint embeds the bookmark icon as an image span, and exactly one is
        // expected.
        ImageSpan[] icons = ((Spanned) hint.getText()).getSpans(0, hint.length(), ImageSpan.class);
        assertEquals(1, icons.length);
        // Icons are compared by their rendered 24 x 24 pictures, since the span holds its own
        // drawable instance.
        assertTrue(picture(icons[0].getDrawable()).sameAs(picture(ContextCompat.getDrawable(activity, R.drawable.ic_menu_bookmarks))));
        // With nothing to sort, the sort control stays hidden.
        assertFalse(activity.findViewById(R.id.segmentedControlSort).isShown());
    }

    @Test
    public void bookmarksShowByTitleOrNewestFirstAndOpenTheirDocument() throws Exception {
        onLibrary();
        TPLibrary library = DocumentFactory.getInstance().library();
        library.addOrRemoveBookmarkForDocument(TPDocument.documentWithIdentifier("doc-guide"));
        // Keeps the two bookmarks' add times apart, so the newest-first order checked below is
        // fixed: "Welcome" is added last and must come first.
        Thread.sleep(5);
        library.addOrRemoveBookmarkForDocument(TPDocument.documentWithIdentifier("doc-welcome"));
        tap(string(R.string.fpa_bookmarks));
        waitFor("the bookmarks", () -> visible() instanceof TPBookmarksFragment);
        ListView list = activity.findViewById(R.id.ListViewBookmarks);
        // The default order is by title, so "Getting started guide" precedes "Welcome" even though
        // it was bookmarked first.
        assertEquals(List.of("Getting started guide", "Welcome"), titles(list));
        tap(string(R.string.bookmarks_sort_date));
        assertEquals(List.of("Welcome", "Getting started guide"), titles(list));
        openFirstRow(list, "doc-welcome");
    }

    @Test
    public void typingFiltersClearingEmptiesAndAResultOpensItsDocument() {
        onLibrary();
        tap(string(R.string.fpa_search_library));
        waitFor("the search", () -> visible() instanceof TPSearchFragment);
        EditText field = activity.findViewById(R.id.searchText);
        ListView results = activity.findViewById(R.id.ListViewSearchResult);
        field.setText("g");
        // Lets the app run after the one-letter text, so any late search would have time to fill
        // the list before the empty count is checked.
        runFor(200);
        assertEquals(0, results.getAdapter().getCount());
        field.setText("guide");
        waitFor("the results", () -> results.getAdapter().getCount() > 0);
        // the note for field guide members is not available to this reader
        assertEquals(List.of("Getting started guide"), titles(results));
        // Clearing empties the results at once, with no wait.
        field.setText("");
        assertEquals(0, results.getAdapter().getCount());

        field.setText("hours");
        waitFor("the results", () -> results.getAdapter().getCount() > 0);
        assertEquals(List.of("Opening hours this season"), titles(results));
        openFirstRow(results, "doc-hours");
    }

    @Test
    public void resultsOfOneTitleSortWhenOneIsInNoCategory() throws Exception {
        // Restarts the server with a second "Welcome" document put at the head of the documents
        // array and listed in no category.
        LibraryServerProcess.restart(LibraryServerProcess.changedData("libraries/sample-library/index.json", "\"documents\": [",
                "\"documents\": [{\"identifier\": \"doc-welcome-copy\", \"type\": \"html\", \"title\": \"Welcome\", \"description\": \"\", "
                        + "\"mime-type\": \"text/html\", \"assets\": {\"thumbnail\": \"thumb-welcome.png\", \"content\": \"welcome.html\"}},"));
        onLibrary();
        tap(string(R.string.fpa_search_library));
        waitFor("the search", () -> visible() instanceof TPSearchFragment);
        ListView results = activity.findViewById(R.id.ListViewSearchResult);
        ((EditText) activity.findViewById(R.id.searchText)).setText("welcome");
        // The wait is the whole check: it passes only when both same-titled results appear without
        // the listing failing.
        waitFor("the results", () -> results.getAdapter().getCount() == 2);
    }

    @Test
    public void anyTermOrAllTermsMatchTitles() {
        onLibrary();
        TPLibrary library = DocumentFactory.getInstance().library();
        // Any-term matching ignores case and matches substrings, so "Store CHIME" also catches
        // "Our stores" through "store".
        assertEquals(Set.of("Store chime", "Harbour Street store", "Market Square store", "Our stores"),
                titles(library, "Store CHIME", TPSearchTerm.SearchType.SearchTypeAny));
        // All-terms matching needs every word in any order, so "chime store" leaves only "Store
        // chime".
        assertEquals(Set.of("Store chime"), titles(library, "chime store", TPSearchTerm.SearchType.SearchTypeAll));
    }

    private static Set<String> titles(TPLibrary library, String text, TPSearchTerm.SearchType type) {
        // A sorted set drops duplicates and order, so the comparison with Set.of checks only which
        // titles matched.
        Set<String> titles = new TreeSet<>();
        for (TPDocument document : library.documentsWithTitleContainingSearchTerm(new TPSearchTerm(text, type)))
            titles.add(document.title());
        return titles;
    }
}
