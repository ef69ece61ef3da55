/*
 * Builds a small index as JSON in code and applies it through DocumentFactory.updateWithJSON, as
 * for a downloaded index. The tests then check the parsed model through the static lookups: one
 * document class per type, unknown types skipped, visibility tied to auth ids, read state across
 * index versions, saved and downloaded categories across a restart, exact search and category
 * completion. The factory is created once per process, and each load replaces its library with the
 * given index.
 */
package com.zalnolin.touchpoint.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.controls.OnDataChangedListener;
import com.zalnolin.touchpoint.model.documents.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The rules of a parsed index, on a small index applied as DocumentFactory applies a downloaded one. */
public class TPLibraryIndexTest extends TPAppTestCase {

    /**
     * TYPES and CLASSES are parallel arrays: the type at index i must parse into the class at
     * index i.
     */
    private static final String[] TYPES = {"pdf", "html", "image", "video", "audio", "form", "embedded", "aggregate", "file"};
    private static final Class<?>[] CLASSES = {TPPDFDocument.class, TPHTMLDocument.class, TPImageDocument.class,
            TPVideoDocument.class, TPAudioDocument.class, TPFormDocument.class, TPEmbeddedDocument.class,
            TPAggregateDocument.class, TPFileDocument.class};

    /** c-all holds one document of each type, one of an unknown type and c-sub (declared after it). */
    private static JSONObject index(String identifier, String... extraDocuments) throws Exception {
        // The only asset size is for t.png, the thumbnail every node shares. The three root
        // categories are listed in the order that rootCategories() must keep.
        JSONObject index = json("{'identifier': '" + identifier + "', 'language': 'en', 'asset-sizes': {'t.png': 1},"
                + " 'asset-base-url': 'http://localhost:8642/assets/rules/', 'root-categories': ['c-all', 'c-gold', 'c-any'],"
                + " 'categories': [], 'documents': []}");
        List<String> all = new ArrayList<>();
        for (String type : TYPES) {
            // Each document of a known type is named "d-" followed by its type, and is also an
            // item of c-all.
            all.add("d-" + type);
            index.getJSONArray("documents").put(node("d-" + type, "Document " + type).put("type", type));
        }
        // c-all also lists d-odd and c-sub. c-sub is declared after c-all, so resolving an item
        // has to wait until every node is parsed.
        all.addAll(Arrays.asList("d-odd", "c-sub"));
        // d-gold needs the auth id "gold". d-plain is reachable only through c-gold, which needs
        // the same auth id.
        index.getJSONArray("documents")
                .put(node("d-odd", "Slides").put("type", "slideshow"))
                .put(node("d-gold", "Gold note").put("type", "html").put("deps", list("[{'auth-ids': ['gold']}]")))
                .put(node("d-plain", "Plain").put("type", "pdf"));
        // Extra documents are pdfs, and c-any lists them ahead of d-pdf.
        for (String extra : extraDocuments)
            index.getJSONArray("documents").put(node(extra, "New " + extra).put("type", "pdf"));
        // c-all needs both of its requirements to be complete. c-any needs any one of its
        // requirements, and one of them, d-gone, is not in the index.
        index.getJSONArray("categories")
                .put(node("c-all", "All").put("items", new JSONArray(all)).put("require-all-complete", true)
                        .put("completion-requirements", list("['d-pdf', 'd-html']")))
                .put(node("c-gold", "Gold").put("items", list("['d-plain']")).put("deps", list("[{'auth-ids': ['gold']}]")))
                .put(node("c-any", "Any").put("items", new JSONArray(Arrays.asList(extraDocuments)).put("d-pdf"))
                        .put("completion-requirements", list("['d-gone', 'd-pdf', 'd-html']")))
                .put(node("c-sub", "Sub").put("items", list("['d-gold']")));
        return index;
    }

    private static JSONObject node(String id, String title) throws Exception {
        // Every title and identifier passes through the quote swap in json(), so none may contain
        // an apostrophe.
        return json("{'identifier': '" + id + "', 'title': '" + title + "', 'description': '', 'assets': {'thumbnail': 't.png'}}");
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    private static JSONArray list(String text) throws Exception {
        return new JSONArray(text.replace('\'', '"'));
    }

    private TPLibrary load(JSONObject index) {
        // The factory is created only once. Its listener ignores every callback, because the tests
        // read the model directly.
        if (DocumentFactory.getInstance() == null)
            DocumentFactory.initFactory(RuntimeEnvironment.getApplication(), "rules", new OnDataChangedListener() {
                public void startInitData(boolean isLoadingFromCache) {}
                public void onErorr(String error) {}
                public void showDocumentsList() {}
                public void updateDocumentsList() {}
                public void updateFeatures() {}
            }, TP.getServerUrlString());
        DocumentFactory.getInstance().updateWithJSON(index);
        return DocumentFactory.getInstance().library();
    }

    private static List<String> ids(Iterable<? extends TPIndexNode> nodes) {
        List<String> ids = new ArrayList<>();
        for (TPIndexNode node : nodes)
            ids.add(node.identifier());
        return ids;
    }

    @Test
    public void theIndexBecomesCategoriesAndADocumentOfEachType() throws Exception {
        TPLibrary library = load(index("v1"));
        for (int i = 0; i < TYPES.length; i++)
            assertEquals(TYPES[i], CLASSES[i], TPDocument.documentWithIdentifier("d-" + TYPES[i]).getClass());
        // A document of the unknown type "slideshow" becomes no node at all, not even an item of
        // c-all.
        assertNull("an unknown type is skipped", TPIndexNode.nodeWithIdentifier("d-odd"));
        List<String> items = new ArrayList<>(Arrays.asList(TYPES));
        items.replaceAll(type -> "d-" + type);
        items.add("c-sub");
        // c-all's items keep their declared order, with d-odd dropped and c-sub at the end.
        assertEquals(items, ids(TPCategory.categoryWithIdentifier("c-all").items()));
        assertEquals(Arrays.asList("c-all", "c-gold", "c-any"), ids(library.rootCategories()));
        assertNull("no saved category where documents are bookmarked", TPCategory.savedCategory());
        assertNotNull(TPCategory.downloadedAudioCategory());
    }

    @Test
    public void nodesNeedingAuthIdsShowOnlyOnceTheMemberHoldsThem() throws Exception {
        TPLibrary library = load(index("v1"));
        TPCategory all = TPCategory.categoryWithIdentifier("c-all");
        TPDocument plain = TPDocument.documentWithIdentifier("d-plain");
        assertFalse(TPDocument.documentWithIdentifier("d-gold").isVisible());
        assertFalse("a category of hidden items is hidden", ids(all.visibleItems()).contains("c-sub"));
        assertEquals(Arrays.asList("c-all", "c-any"), ids(library.visibleCategories()));
        // d-plain is available but not ultimately available, because its only category, c-gold, is
        // hidden without the gold auth id.
        assertTrue(plain.isAvailable() && !plain.isUltimatelyAvailable());

        // The auth ids are delivered as if fetched from the server. The list holds the library's
        // own identifier and "gold".
        DocumentFactory.getInstance().onIndexDataReceiveListener.endGetAuthids(new ArrayList<>(Arrays.asList("rules", "gold")));
        assertTrue(TPDocument.documentWithIdentifier("d-gold").isVisible());
        assertTrue(ids(all.visibleItems()).contains("c-sub"));
        assertEquals(Arrays.asList("c-all", "c-gold", "c-any"), ids(library.visibleCategories()));
        assertTrue(plain.isUltimatelyAvailable());
    }

    @Test
    public void theFirstIndexIsReadAndLaterDocumentsAreUnreadUntilOpened() throws Exception {
        // The first index applied is taken as already read.
        load(index("v1"));
        TPCategory any = TPCategory.categoryWithIdentifier("c-any");
        assertTrue(any.isRead() && TPCategory.categoryWithIdentifier("c-all").unreadItems().isEmpty());

        // The v2 index adds d-new to c-any, and that document alone makes the category unread
        // until it has a read date.
        load(index("v2", "d-new"));
        TPDocument added = TPDocument.documentWithIdentifier("d-new");
        assertFalse(any.isRead());
        assertEquals(Arrays.asList("d-new"), ids(any.unreadItems()));
        added.setDateRead(new Date());
        assertTrue(any.isRead());
    }

    @Test
    @Config(qualifiers = "mcc004")
    public void savedAndDownloadedDocumentsStayInTheirCategoriesAcrossARestart() throws Exception {
        TPLibrary library = load(index("v1"));
        TPDocument.documentWithIdentifier("d-pdf").addCategory(TPCategory.savedCategory());
        TPDocument.documentWithIdentifier("d-video").addCategory(TPCategory.downloadedAudioCategory());
        assertEquals(Arrays.asList("c-all", "c-any", TPCategory.kSavedCategoryIdentifier,
                TPCategory.kDownloadedAudioCategoryIdentifier), ids(library.visibleCategories()));

        // forgetAppSingletons() drops the in-memory state, so the reload must recover category
        // memberships from what was saved. Removing d-pdf later shows that the removal is saved
        // too.
        forgetAppSingletons();
        load(index("v1"));
        assertEquals(Arrays.asList("d-pdf"), ids(TPCategory.savedCategory().items()));
        assertEquals(Arrays.asList("d-video"), ids(TPCategory.downloadedAudioCategory().items()));
        TPDocument.documentWithIdentifier("d-pdf").removeCategory(TPCategory.savedCategory());

        forgetAppSingletons();
        load(index("v1"));
        assertTrue(TPCategory.savedCategory().items().isEmpty());
    }

    @Test
    public void exactSearchFindsThePhraseInTheTitleTheDescriptionOrAKeyword() throws Exception {
        JSONObject index = index("v1");
        JSONArray documents = index.getJSONArray("documents");
        // Positions in the documents array follow TYPES: 0 pdf, 2 image, 3 video, 4 audio, 5 form.
        documents.getJSONObject(0).put("title", "Heart rate guide");
        documents.getJSONObject(2).put("title", "Heart photo");
        documents.getJSONObject(3).put("description", "In motion.\nYour heart \n rate");
        documents.getJSONObject(4).put("keywords", list("['resting heart rate']"));
        documents.getJSONObject(5).put("title", "Heart rate (bpm) log");
        TPLibrary library = load(index);
        Set<TPDocument> found = library.documentsWithTitleContainingSearchTerm(
                new TPSearchTerm("Heart  RATE ", TPSearchTerm.SearchType.SearchTypeExact));
        // A TreeSet sorts the identifiers, because the order of the returned set is not fixed.
        assertEquals(Arrays.asList("d-audio", "d-form", "d-pdf", "d-video"), new ArrayList<>(new TreeSet<>(ids(found))));
        // Parentheses in the term are matched literally, so only d-form's title contains "rate
        // (bpm)".
        found = library.documentsWithTitleContainingSearchTerm(new TPSearchTerm("rate (bpm)", TPSearchTerm.SearchType.SearchTypeExact));
        assertEquals(Arrays.asList("d-form"), ids(found));
    }

    @Test
    public void aCategoryIsCompleteWithAllOrAnyOfItsRequirements() throws Exception {
        load(index("v1"));
        TPCategory all = TPCategory.categoryWithIdentifier("c-all");
        TPCategory any = TPCategory.categoryWithIdentifier("c-any");
        assertTrue(all.isCompletable() && any.isCompletable());
        // c-sub has no completion requirements, so it cannot be completed.
        assertFalse(TPCategory.categoryWithIdentifier("c-sub").isCompletable());
        assertFalse(all.isCompleted() || any.isCompleted());

        // d-html alone completes c-any, which needs any one requirement, but not c-all, which
        // needs both. The missing d-gone does not stop c-any.
        TPDocument.documentWithIdentifier("d-html").setCompleted(true);
        assertFalse(all.isCompleted());
        assertTrue(any.isCompleted());

        TPDocument.documentWithIdentifier("d-pdf").setCompleted(true);
        assertTrue(all.isCompleted());
    }
}
