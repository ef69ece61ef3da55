/*
 * Checks whether library category sections are open or closed, before and after the list is
 * rebuilt. A section is found in the live view tree by the TPCategory in its tag and toggled by
 * clicking its header. It counts as open when its contents are visible. The rebuild happens on
 * returning from a document.
 */
package com.zalnolin.touchpoint.bll.documentlist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The standard library's category sections, as TPStandardLibraryFragment builds them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentSectionControllerTest extends TPAppTestCase {

    private View section(String categoryId) {
        return find(activity.getWindow().getDecorView(), categoryId);
    }

    /**
     * Depth-first search from view, returning the first view in pre-order whose tag is the
     * category with that identifier, or null.
     */
    private static View find(View view, String categoryId) {
        if (view.getTag() instanceof TPCategory && ((TPCategory) view.getTag()).identifier().equals(categoryId))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), categoryId);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Open means the contents root is VISIBLE; GONE and INVISIBLE both count as closed.
     */
    private static boolean isOpen(View section) {
        return section.findViewById(R.id.category_contents_root).getVisibility() == View.VISIBLE;
    }

    private void toggle(String categoryId) {
        section(categoryId).findViewById(R.id.document_section_header).performClick();
    }

    @Test
    public void aSectionKeepsTheStateTheUserGaveItWhenTheListIsBuiltAgain() {
        signedIn();
        launch();
        waitFor("the sections", () -> section("cat-media") != null);
        // cat-start opens by itself on first show, while cat-media starts closed.
        assertTrue("auto-open", isOpen(section("cat-start")));
        assertFalse(isOpen(section("cat-media")));

        // After these three toggles, cat-start is closed and cat-media and cat-reference are open.
        toggle("cat-media");
        toggle("cat-start");
        toggle("cat-reference");
        assertTrue(isOpen(section("cat-media")) && isOpen(section("cat-reference")));

        // Keeps the first-built view so the wait below can tell a rebuilt list from the old one by
        // identity.
        View built = section("cat-media");
        activity.openDocument(TPDocument.documentWithIdentifier("doc-hours"), "cat-start");
        runFor(500);
        activity.onBackPressed();
        waitFor("the list built again", () -> section("cat-media") != null && section("cat-media") != built);
        // The rebuilt list keeps the user's states: media and reference open, start closed.
        assertTrue(isOpen(section("cat-media")));
        assertFalse("auto-open only on the first show", isOpen(section("cat-start")));
        assertTrue(isOpen(section("cat-reference")));

        toggle("cat-start");
        assertTrue(isOpen(section("cat-start")));
        assertFalse("opening a section closes its subsections", isOpen(section("cat-reference")));
        // The closed state is held on the TPCategory as well as in the view.
        assertFalse(TPCategory.categoryWithIdentifier("cat-reference").isOpen());
    }
}
