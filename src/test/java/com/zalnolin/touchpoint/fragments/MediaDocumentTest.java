/*
 * UI tests for image, gallery, video and audio documents. Images are checked through the pager
 * page tagged with each document. Video and audio tests control free storage through Robolectric's
 * StatFs shadow and drive downloads from the toolbar, checking the downloads category and the
 * delete button that appears when a download ends. Network loss and a stopped server are used to
 * reach the connection alert. The media player shadows stand in for real playback.
 */
package com.zalnolin.touchpoint.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.zalnolin.touchpoint.LibraryServerProcess;
import com.zalnolin.touchpoint.R;
import com.zalnolin.touchpoint.model.TPAsset;
import com.zalnolin.touchpoint.model.TPCategory;
import com.zalnolin.touchpoint.model.documents.TPDocument;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaDocumentTest extends DocumentTestCase {

    /**
     * Relies on each pager page being tagged with its document; findViewWithTag compares by
     * equals, and the page counts as shown only once its image view holds a drawable.
     */
    private static boolean imageShown(ViewPager pager, String documentId) {
        View page = pager.findViewWithTag(TPDocument.documentWithIdentifier(documentId));
        return page != null && ((ImageView) page.findViewById(R.id.image_view)).getDrawable() != null;
    }

    @Test
    public void anImageShowsAndAGalleryPagesThroughItsImages() {
        onLibrary();
        // Opens the document directly through the activity rather than from a library row.
        activity.openDocument(TPDocument.documentWithIdentifier("doc-photo-harbour"), null);
        TPImageDocumentFragment single = shownScreen(TPImageDocumentFragment.class);
        ViewPager one = single.getView().findViewById(R.id.imageViewPager);
        waitFor("the image", () -> imageShown(one, "doc-photo-harbour"));
        assertEquals(1, one.getAdapter().getCount());
        // A single image has one page and no counter.
        assertFalse(single.getView().findViewById(R.id.counterContainer).isShown());

        navigation().handleBackButton(false);
        later(1000);
        tap("Photo gallery");
        tap("Pictures of our stores.");
        waitFor("the gallery", () -> visible() != single);
        TPImageDocumentFragment gallery = shownScreen(TPImageDocumentFragment.class);
        ViewPager pager = gallery.getView().findViewById(R.id.imageViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        waitFor("the first image", () -> imageShown(pager, "doc-photo-harbour"));
        // The chevron brings up the counter, which reads "1/2" on the first page.
        gallery.getView().findViewById(R.id.ImageButton_Chevron).performClick();
        assertTrue(shows("1/2"));
        pager.setCurrentItem(1);
        waitFor("the second image", () -> imageShown(pager, "doc-photo-market"));
        assertTrue(shows("2/2"));
    }

    @Test
    public void aVideoDownloadsWhenThereIsRoomThenPlaysTheLocalFile() {
        TPVideoDocumentFragment video = openFromLibrary("Audio and video", "Introduction video", TPVideoDocumentFragment.class);
        VideoView player = video.getView().findViewById(R.id.video_player_view);
        // Before any download the video streams from the server.
        assertEquals("http://localhost:8642/assets/sample-library/intro.mp4", shadowOf(player).getVideoURIString());
        TPDocument document = TPDocument.documentWithIdentifier("doc-intro-video");
        File folder = new File(document.library().documentLocation().getPath());

        // Registers 100 blocks with none free, so the download is refused with the needed and
        // available sizes.
        ShadowStatFs.registerStats(folder, 100, 0, 0);
        tapToolbar(R.drawable.tool_download_content);
        assertTrue(shows("Not enough storage. Needed: 1.5 KB. Available: 0 B. Free up 1.5 KB and try again."));
        tap(string(R.string.dialog_button_ok));
        // A refused download leaves the document out of the downloads category.
        assertFalse(TPCategory.downloadedAudioCategory().items().contains(document));

        // All 100 blocks free: the download starts.
        ShadowStatFs.registerStats(folder, 100, 100, 100);
        tapToolbar(R.drawable.tool_download_content);
        assertTrue(shows(string(R.string.touchpoint_add_to_downloads_description)));
        // The document joins the downloads category as soon as the download is accepted, before it
        // ends.
        assertTrue(TPCategory.downloadedAudioCategory().items().contains(document));
        // The delete button replacing the download button marks the end of the download.
        waitFor("the download", () -> toolbarButton(R.drawable.tool_delete_content) != null);
        assertTrue(TPAsset.isDownloaded(document.content()));
        tap(string(R.string.dialog_button_ok));

        // removed from the downloads, it can be downloaded again
        tapToolbar(R.drawable.tool_delete_content);
        tap(string(R.string.fpa_button_remove));
        assertFalse(TPAsset.isDownloaded(document.content()));
        // After removal the download button is back and enabled, and the following download
        // succeeds again.
        assertTrue(toolbarButton(R.drawable.tool_download_content).isEnabled());
        tapToolbar(R.drawable.tool_download_content);
        waitFor("the download", () -> toolbarButton(R.drawable.tool_delete_content) != null);

        tap(string(R.string.dialog_button_ok));
        navigation().handleBackButton(false);
        later(1000);
        tap("Introduction video");
        waitFor("the video again", () -> visible() instanceof TPVideoDocumentFragment
                && visible() != video);
        VideoView again = visible().getView().findViewById(R.id.video_player_view);
        // A reopened downloaded video plays from the local file path rather than the server.
        assertEquals(document.content().localURL().getPath(), shadowOf(again).getVideoURIString());
    }

    @Test
    public void aVideoWhoseDownloadFailsCanBeDownloadedAgain() throws Exception {
        // Points the content at another file name, on which this test expects the download to
        // fail.
        LibraryServerProcess.restart(LibraryServerProcess.changedData("libraries/sample-library/index.json",
                "\"content\": \"intro.mp4\"", "\"content\": \"gone.mp4\""));
        openFromLibrary("Audio and video", "Introduction video", TPVideoDocumentFragment.class);
        TPDocument document = TPDocument.documentWithIdentifier("doc-intro-video");
        ShadowStatFs.registerStats(new File(document.library().documentLocation().getPath()), 100, 100, 100);

        tapToolbar(R.drawable.tool_download_content);
        tap(string(R.string.dialog_button_ok));
        // After the failure the download button comes back enabled and the document is not kept as
        // downloaded.
        waitFor("the download button", () -> toolbarButton(R.drawable.tool_download_content) != null);
        assertTrue(toolbarButton(R.drawable.tool_download_content).isEnabled());
        assertFalse(TPCategory.downloadedAudioCategory().items().contains(document));
    }

    @Test
    public void theBufferingNoticeShowsOnlyWhileAVideoPrepares() {
        TPVideoDocumentFragment video = openFromLibrary("Audio and video", "Introduction video", TPVideoDocumentFragment.class);
        String buffering = string(R.string.fpa_video_buffering);
        assertTrue(shows(buffering));
        VideoView player = video.getView().findViewById(R.id.video_player_view);
        // Robolectric does not prepare the video on its own, so the prepared callback is called
        // here to end buffering.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        assertFalse(shows(buffering));
        // Pausing and resuming the activity must not bring the notice back.
        controller.pause().resume();
        assertFalse(shows(buffering));

        navigation().handleBackButton(false);
        later(1000);
        // With no active network, opening the video shows the connection alert instead of
        // buffering.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap("Introduction video");
        waitFor("the alert", () -> shows(string(R.string.fpa_error_play_connection)));
        assertFalse(shows(buffering));
    }

    @Test
    public void audioPlaysTheServedFileAndADownloadWithoutTheServerShowsTheConnectionAlert() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every media player created, so the one playing the chime can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DataSource served = DataSource.toDataSource("http://localhost:8642/assets/sample-library/chime.wav");
        // Robolectric's player needs media info for a source: here a 1000 ms duration and no
        // preparation delay, so it can start at once.
        ShadowMediaPlayer.addMediaInfo(served, new ShadowMediaPlayer.MediaInfo(1000, 0));
        openFromLibrary("Audio and video", "Store chime", TPAudioDocumentFragment.class);
        waitFor("the player", () -> !players.isEmpty() && players.get(0).isPlaying());
        assertEquals(served, shadowOf(players.get(0)).getDataSource());

        // With the server stopped, the download fails with the connection alert and nothing is
        // stored.
        LibraryServerProcess.stop();
        TPDocument chime = TPDocument.documentWithIdentifier("doc-chime");
        ShadowStatFs.registerStats(new File(chime.library().documentLocation().getPath()), 100, 100, 100);
        tapToolbar(R.drawable.tool_download_content);
        waitFor("the alert", () -> shows(string(R.string.fpa_error_play_connection)));
        assertNotNull(shownText(string(R.string.fpa_error_play_title)));
        assertFalse(TPAsset.isDownloaded(chime.content()));
    }
}
