package com.zalnolin.touchpoint.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.TPAppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The library's index: from the server on each appearance of the library, from its cache offline. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TPLibraryLoadingTest extends TPAppTestCase {

    @Test
    public void theIndexIsRefreshedOnEachAppearanceAndItsCacheShowsOffline() throws Exception {
        signedInAndAsked();
        launch();
        waitFor("the server's index", () -> shows("Getting started"));

        // An appearance with the index unchanged asks again for its identifier, the auth ids and the likes.
        openAndLeave("Welcome");
        waitFor("the likes", () -> serverSaid().contains("/likes -> 200"));

        // The server's index changes: the next appearance shows it.
        LibraryServerProcess.restart(LibraryServerProcess.changedData(
                "libraries/sample-library/index.json", "\"Getting started\"", "\"First steps\""));
        openAndLeave("Welcome");
        waitFor("the changed index", () -> shows("First steps"));
        assertFalse(shows("Getting started"));

        // Offline and without the server, the next start shows the index kept in the cache.
        LibraryServerProcess.stop();
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        restartApp();
        waitFor("the cached index", () -> shows("First steps"));
        assertFalse(shows(string(R.string.error_connection)));

        // A cache that cannot be read ends the loading with the index error.
        FMSFile.saveStringToFile(DocumentFactory.getInstance().getFileHelper().getIndexCacheFile(), "{");
        restartApp();
        waitFor("the index error", () -> shows(string(R.string.tp_error_fetching_index)));
    }

    @Test
    public void withoutAnIndexTheLibrarySaysWhyAndClosingEndsTheApp() throws Exception {
        signedIn();
        // No connection and nothing cached: the connection error.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        waitFor("the connection error", () -> shows(string(R.string.error_connection)));
        tap(string(R.string.dialog_button_ok));
        assertTrue(activity.isFinishing());

        // Connected, but the server does not answer: the index error.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        LibraryServerProcess.stop();
        forgetAppSingletons();
        launch();
        waitFor("the index error", () -> shows(string(R.string.tp_error_fetching_index)));
        tap(string(R.string.dialog_button_close));
        assertTrue(activity.isFinishing());
    }
}
