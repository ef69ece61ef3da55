package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.ui.FMSFragment;
import com.zalnolin.fmslib.ui.FMSNavigationController;
import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;
import com.zalnolin.touchpoint.fragments.locations.TPInitialStoreLocatorFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

/** The standard library screen (TPStandardLibraryFragment), the default build's root. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPStandardLibraryFragmentTest extends TPAppTestCase {

    /** Signed in, and asked about a favourite store on an earlier run. */
    private void signedInAndAsked() {
        signedIn();
        FMSPreferences.setPreferenceBoolean("sample-library", "favoriteLocationPrompt", true);
    }

    private FMSFragment visible() {
        return ((FMSNavigationController) activity.getRootFragment()).getVisibleFragment();
    }

    /** Opens the document of the row and goes back to the library. */
    private void openAndLeave(String row) {
        tap(row);
        waitFor("the document", () -> visible() instanceof TPDocumentFragment);
        activity.onBackPressed();
        later(1000);
    }

    private void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void sectionsOpenAndCloseUnderTheBannerAndARowOpensItsDocument() {
        signedInAndAsked();
        launch();
        waitFor("the open section", () -> shows("Welcome"));
        ImageView banner = activity.findViewById(R.id.documentsmanager_banner);
        waitFor("the banner", () -> banner.getDrawable() != null);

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
        signedInAndAsked();
        launch();
        tap("Getting started");
        tap("Audio and video");
        tap("Store chime");
        waitFor("the document", () -> visible() instanceof TPAudioDocumentFragment);

        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.sample-publisher.example/sample-library/category/cat-reference")));
        waitFor("the library with Reference open", () -> shows("Price list"));
        assertTrue(shows("Welcome"));
    }

    @Test
    @Config(qualifiers = "mcc004")
    public void aDocumentSavedFromItsToolbarShowsInSavedArticles() {
        signedInAndAsked();
        launch();
        tap("Welcome");
        waitFor("the document", () -> visible() instanceof TPHTMLDocumentFragment);
        tapImage(R.drawable.tp_toolbar_favorite);
        activity.onBackPressed();

        tap("Getting started");
        assertFalse(shows("Welcome"));
        tap(string(R.string.touchpoint_saved_articles_title));
        assertTrue(shows("Welcome"));
    }

    @Test
    public void aDownloadedAudioShowsInDownloadedMedia() {
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        signedInAndAsked();
        launch();
        tap("Audio and video");
        tap("Store chime");
        waitFor("the document", () -> visible() instanceof TPAudioDocumentFragment);
        tapImage(R.drawable.tool_download_content);
        waitFor("the download", () -> shows(string(R.string.touchpoint_add_to_downloads_description)));
        tap(string(R.string.dialog_button_ok));
        activity.onBackPressed();

        tap("Audio and video");
        assertFalse(shows("Store chime"));
        tap(string(R.string.touchpoint_downloaded_media_title));
        assertTrue(shows("Store chime"));
    }

    @Test
    public void theTutorialShowsOverTheSectionsAndClosingItClosesThemAll() {
        signedInAndAsked();
        launch(new Intent(Intent.ACTION_MAIN).putExtra("intentSetToShowTutorial", true));
        waitFor("the sections", () -> shows("Welcome"));
        later(2000);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing() && tutorial.findViewById(R.id.tutorial_img_browse) != null);

        tutorial.findViewById(R.id.tutorial_img_close).performClick();
        assertFalse(tutorial.isShowing());
        assertFalse(shows("Welcome"));
    }

    @Test
    public void aLibraryWithSeveralStoresAsksOnceForAFavouriteAndSaysAllSetOnceChosen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.78);
        here.setLongitude(-73.97);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        signedIn();
        launch();
        // Its stores come with the index's location data; the library shown next knows them.
        openAndLeave("Welcome");
        waitFor("the prompt", () -> shows(string(R.string.location_dialog_setFavoriteLocation_title)));
        tap(string(R.string.location_setPreferred_button_no));
        later(300);
        assertTrue(shows(string(R.string.location_dialog_setLocationLater_title)));
        tap(string(R.string.dialog_button_ok));
        openAndLeave("Welcome");
        assertFalse(shows(string(R.string.location_dialog_setFavoriteLocation_title)));

        // Asked again (as on another device): OK leads to the stores; choosing one says all set.
        FMSPreferences.removePreference("sample-library", "favoriteLocationPrompt");
        openAndLeave("Welcome");
        tap(string(R.string.dialog_button_ok));
        waitFor("the store locator", () -> visible() instanceof TPInitialStoreLocatorFragment);
        tap("Market Square");
        tap(string(R.string.location_store_details_set_as_my_pharmacy));
        waitFor("all set", () -> shows(string(R.string.location_dialog_youreAllSet_title)));
    }

    @Test
    public void newTermsOfServiceShowOnTheLibraryScreenOnce() throws Exception {
        signedInAndAsked();
        launch();
        waitFor("the sections", () -> shows("Welcome"));
        LibraryServerProcess.restart(LibraryServerProcess.changedData(
                "server.json", "\"terms-of-service-version\": \"1\"", "\"terms-of-service-version\": \"2\""));
        openAndLeave("Welcome");
        waitFor("the terms", () -> visible() instanceof TPTermsOfServiceFragment);
        assertEquals("2", FMSPreferences.preferenceString("sample-library", "versionOfLastTermsOfService"));
        tap(string(R.string.tp_tos_accept));
        waitFor("the library", () -> visible() instanceof TPStandardLibraryFragment);

        openAndLeave("Welcome");
        later(1000);
        assertTrue(visible() instanceof TPStandardLibraryFragment);
    }
}
