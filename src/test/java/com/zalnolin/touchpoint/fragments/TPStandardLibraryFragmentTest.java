/*
 * Checks the standard library screen of the default build: collapsing sections, category links,
 * the saved and downloaded sections of the mcc004 build, the tutorial, the favourite-store prompt
 * and new terms of service. Tests that change what the server serves restart it with edited data.
 * The prompt and terms tests also rely on stored preferences, which they read or remove directly.
 * openAndLeave opens a document and comes back, which is how the library screen is made to check
 * again for prompts and terms.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.fragments.locations.TPInitialStoreLocatorFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The standard library screen (TPStandardLibraryFragment), the default build's root. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPStandardLibraryFragmentTest extends TPAppTestCase {

    @Test
    public void sectionsOpenAndCloseUnderTheBannerAndARowOpensItsDocument() {
        onLibrary();
        ImageView banner = activity.findViewById(R.id.documentsmanager_banner);
        // The banner image arrives after the screen, so the test waits for its drawable.
        waitFor("the banner", () -> banner.getDrawable() != null);

        // The section starts closed, and each tap on its header toggles the rows under it.
        assertFalse(shows("Store chime"));
        tap("Audio and video");
        assertTrue(shows("Store chime"));
        tap("Audio and video");
        assertFalse(shows("Store chime"));

        tap("Welcome");
        waitFor("the document", () -> visible() instanceof TPHTMLDocumentFragment);
    }

    @Test
    public void aCategoryLinkShowsTheLibraryWithTheCategoryAndItsParentsOpen() {
        // A document is opened first, so the category link has to bring the library back from
        // inside the document.
        signedInAndAsked();
        launch();
        tap("Getting started");
        tap("Audio and video");
        tap("Store chime");
        waitFor("the document", () -> visible() instanceof TPAudioDocumentFragment);

        open("https://app.sample-publisher.example/sample-library/category/cat-reference");
        waitFor("the library with Reference open", () -> shows("Price list"));
        // Welcome shows too, because the link also opens the parents of the linked category.
        assertTrue(shows("Welcome"));
    }

    @Test
    @Config(qualifiers = "mcc004")
    public void aDocumentSavedFromItsToolbarShowsInSavedArticles() {
        // This build adds a favourite button to the document toolbar and a Saved articles section
        // to the library.
        signedInAndAsked();
        launch();
        tap("Welcome");
        waitFor("the document", () -> visible() instanceof TPHTMLDocumentFragment);
        tapImage(R.drawable.tp_toolbar_favorite);
        activity.onBackPressed();

        tap("Getting started");
        // Closing Getting started hides Welcome, so its return must come from the Saved articles
        // section.
        assertFalse(shows("Welcome"));
        tap(string(R.string.touchpoint_saved_articles_title));
        assertTrue(shows("Welcome"));
    }

    @Test
    public void aDownloadedAudioShowsInDownloadedMedia() {
        // Reports the root file system as 100000 blocks, all free and available, so the download's
        // space check finds room.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        signedInAndAsked();
        launch();
        tap("Audio and video");
        tap("Store chime");
        waitFor("the document", () -> visible() instanceof TPAudioDocumentFragment);
        tapImage(R.drawable.tool_download_content);
        waitFor("the download", () -> shows(string(R.string.touchpoint_add_to_downloads_description)));
        // Dismisses the confirmation that the audio was added to downloads.
        tap(string(R.string.dialog_button_ok));
        activity.onBackPressed();

        tap("Audio and video");
        // Audio and video is closed so that the chime can only show under Downloaded media.
        assertFalse(shows("Store chime"));
        tap(string(R.string.touchpoint_downloaded_media_title));
        assertTrue(shows("Store chime"));
    }

    @Test
    public void theTutorialShowsOverTheSectionsAndClosingItClosesThemAll() {
        signedInAndAsked();
        // The intent extra asks for the tutorial, which only appears after a delay, hence the wait
        // of two seconds.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("intentSetToShowTutorial", true));
        waitFor("the sections", () -> shows("Welcome"));
        later(2000);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        // The latest dialog is identified as the tutorial by its browse image.
        assertTrue(tutorial.isShowing() && tutorial.findViewById(R.id.tutorial_img_browse) != null);

        tutorial.findViewById(R.id.tutorial_img_close).performClick();
        assertFalse(tutorial.isShowing());
        // Closing the tutorial also closes every section, so Welcome is no longer shown.
        assertFalse(shows("Welcome"));
    }

    @Test
    public void aLibraryWithSeveralStoresAsksOnceForAFavouriteAndSaysAllSetOnceChosen() {
        phoneNearRiverside();
        signedIn();
        launch();
        // Its stores come with the index's location data; the library shown next knows them.
        openAndLeave("Welcome");
        waitFor("the prompt", () -> shows(string(R.string.location_dialog_setFavoriteLocation_title)));
        // Declining shows a set-it-later alert after a short delay.
        tap(string(R.string.location_setPreferred_button_no));
        later(300);
        assertTrue(shows(string(R.string.location_dialog_setLocationLater_title)));
        tap(string(R.string.dialog_button_ok));
        // Once the prompt has been declined, going back to the library does not ask again.
        openAndLeave("Welcome");
        assertFalse(shows(string(R.string.location_dialog_setFavoriteLocation_title)));

        // Asked again (as on another device): OK leads to the stores; choosing one says all set.
        FMSPreferences.removePreference("sample-library", "favoriteLocationPrompt");
        // With the stored answer removed, the prompt returns. OK opens the store locator, and
        // choosing a store there leads to the all-set alert.
        openAndLeave("Welcome");
        tap(string(R.string.dialog_button_ok));
        waitFor("the store locator", () -> visible() instanceof TPInitialStoreLocatorFragment);
        tap("Market Square");
        tap(string(R.string.location_store_details_set_as_my_pharmacy));
        waitFor("all set", () -> shows(string(R.string.location_dialog_youreAllSet_title)));
    }

    @Test
    public void newTermsOfServiceShowOnTheLibraryScreenOnce() throws Exception {
        onLibrary();
        // Restarts the server with version 2 of the terms, so that the next return to the library
        // finds them new.
        LibraryServerProcess.restart(LibraryServerProcess.changedData(
                "server.json", "\"terms-of-service-version\": \"1\"", "\"terms-of-service-version\": \"2\""));
        openAndLeave("Welcome");
        waitFor("the terms", () -> visible() instanceof TPTermsOfServiceFragment);
        // The new version is stored as soon as the terms are shown, before the user accepts them.
        assertEquals("2", FMSPreferences.preferenceString("sample-library", "versionOfLastTermsOfService"));
        tap(string(R.string.tp_tos_accept));
        waitFor("the library", () -> visible() instanceof TPStandardLibraryFragment);

        openAndLeave("Welcome");
        // Leaves time for the terms to appear, if they were going to show a second time.
        later(1000);
        assertTrue(visible() instanceof TPStandardLibraryFragment);
    }
}
