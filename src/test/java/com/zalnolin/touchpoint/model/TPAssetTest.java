/*
 * Downloads assets of a small library from the local library server and checks the callbacks. A
 * served file ends in onDone with a byte-identical copy; a missing one ends in onError and then
 * onDone; a file already downloaded finishes at once with the server stopped.
 */
package com.zalnolin.touchpoint.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.zalnolin.fmslib.FMSDownloadManager.FMSDownloadPriority;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.TPAppTestCase;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class TPAssetTest extends TPAppTestCase {

    @Test
    public void aDownloadEndsInOnDoneWithTheFileOrInOnErrorWithNone() throws Exception {
        // The library's asset-base-url points at the local server, and its files go under the
        // documents directory.
        TPLibrary library = new TPLibrary("asset-test");
        library.setDocumentLocation(Uri.fromFile(new File(FMSFile.pathForDocuments(), "asset-test")));
        library.updateWithJSON(new JSONObject("{\"identifier\": \"1\", \"language\": \"en\","
                + " \"asset-base-url\": \"http://localhost:8642/assets/sample-library/\"}"));
        TPAsset served = TPAsset.assetWithName("content", "pdf", "guide.pdf", 0, library);
        TPAsset missing = TPAsset.assetWithName("content", "pdf", "no-such-file.pdf", 0, library);
        List<Exception> errors = new ArrayList<>();
        // The counter is a one-element array so that the lambdas can increment it.
        int[] done = {0};

        served.downloadAsset(FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, () -> done[0]++, errors::add);
        waitFor("the download", () -> done[0] == 1);
        assertTrue(errors.isEmpty());
        // Files.mismatch returns -1 only when both files have the same bytes.
        assertEquals(-1, Files.mismatch(new File(served.localURL().getPath()).toPath(),
                new File("stubs/server/data/libraries/sample-library/assets/guide.pdf").toPath()));

        // The screens close their progress in onDone and look at isDownloaded again: it runs after a failure too.
        missing.downloadAsset(FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, () -> done[0]++, errors::add);
        waitFor("the failed download", () -> done[0] == 2);
        assertEquals(1, errors.size());
        // The single error's message carries the server's 404 status.
        assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("404"));
        assertFalse(TPAsset.isDownloaded(missing));

        LibraryServerProcess.stop();
        // With the server stopped, onDone has already run by the next line: the downloaded file is
        // used and nothing is fetched.
        served.downloadAsset(FMSDownloadPriority.FMSDownloadPriorityUserInteractive, null, () -> done[0]++, errors::add);
        assertEquals("a downloaded asset is not fetched again", 3, done[0]);
    }
}
