/*
 * Exercises the navigation controller's stack on the library: documents pushed above the library
 * and a search screen presented over them. It checks popping by back one screen at a time or all
 * at once, and back on the root and on first-launch terms.
 */
package com.zalnolin.touchpoint.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.fragments.TPAggregateDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPAuthenticationFragment;
import com.zalnolin.touchpoint.fragments.TPHTMLDocumentFragment;
import com.zalnolin.touchpoint.fragments.TPSearchFragment;
import com.zalnolin.touchpoint.fragments.TPStandardLibraryFragment;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The rules the screens rest on: the navigation stack, presenting and dismissing (alert actions: DeepLinkTest's code prompt). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest extends TPAppTestCase {

    @Test
    public void pushedScreensPopOneByBackOrAllToTheLibrary() {
        signedIn();
        launch();
        // Waiting until doc-digest is known makes the document lookups below return a document.
        waitFor("the library", () -> activity.getRootFragment() instanceof FMSNavigationController
                && TPDocument.documentWithIdentifier("doc-digest") != null);
        FMSNavigationController navigation = (FMSNavigationController) activity.getRootFragment();
        FMSFragment library = navigation.getTopFragment();
        assertTrue(library instanceof TPStandardLibraryFragment);

        activity.openDocument(TPDocument.documentWithIdentifier("doc-hours"), "cat-start");
        activity.openDocument(TPDocument.documentWithIdentifier("doc-digest"), "cat-reference");
        runFor(300);
        List<FMSFragment> stack = navigation.getFragments();
        assertEquals(3, stack.size());
        // The stack holds the library, then the HTML document, then the aggregate one, in push
        // order.
        assertTrue(stack.get(1) instanceof TPHTMLDocumentFragment && stack.get(2) instanceof TPAggregateDocumentFragment);
        assertTrue("only the top screen has a view", library.getView() == null && stack.get(1).getView() == null);

        activity.showSearchFragment();
        runFor(300);
        assertTrue(navigation.getVisibleFragment() instanceof TPSearchFragment);
        activity.onBackPressed();
        runFor(300);
        // The presented search was never on the stack, so the first back removes only it and
        // leaves the pushed screens as they were.
        assertEquals("back closes what is presented first", stack, navigation.getFragments());
        assertEquals(stack.get(2), navigation.getVisibleFragment());

        activity.onBackPressed();
        runFor(300);
        // The second back pops the aggregate screen; the one beneath gets its view back, and the
        // popped screen loses its navigation controller.
        assertEquals(stack.subList(0, 2), navigation.getFragments());
        assertNotNull(stack.get(1).getView());
        assertNull(stack.get(2).getNavigationController());

        activity.openDocument(TPDocument.documentWithIdentifier("doc-digest"), "cat-reference");
        // Pushing and then popping to the main fragment in the same step leaves the library alone
        // on the stack.
        activity.popToMainFragment(false);
        runFor(300);
        assertEquals(List.of(library), navigation.getFragments());
        assertNotNull(library.getView());
        activity.onBackPressed();
        // Back with only the library on the stack finishes the activity.
        assertTrue("back on the library leaves the app", activity.isFinishing());
    }

    @Test
    public void backOnTheTermsDismissesThemThroughTheSplashWhichThenFinishes() {
        // Without signedIn(), this first launch shows the terms.
        launch();
        waitFor("the terms", () -> shows(string(R.string.tp_tos_accept)));
        activity.onBackPressed();
        // Back on the terms leads to the sign-in screen; the terms are gone and the activity keeps
        // running.
        waitFor("the sign-in screen", () -> activity.getRootFragment() instanceof TPAuthenticationFragment);
        assertFalse(shows(string(R.string.tp_tos_accept)));
        assertFalse(activity.isFinishing());
    }
}
