/*
 * Drives all four Audio258201 track-info helpers: the fetch listener with an empty TrackInfo2
 * result, the info listener with tags from a retriever, the show-info task for another item, and
 * the toast task. After each one the host runs and dialog 2 must list the title, then any tags,
 * then the description. After onError for one URL with -1 and another with 0, lastBadHtml still
 * holds the first.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

public class Audio258201JobsTest extends ScreenJobsTest {
    public Audio258201JobsTest() {
        super(Audio258201.class);
    }

    /** The helpers fill dialog 2 through the screen's steps, keep an unreadable status page's URL and report a failure. */
    @Test
    public void trackInfoHelpersFillTheDialog() throws Exception {
        Audio258201 screen = (Audio258201) this.screen;
        AudioItem item = list().getItem(0), other = list().getItem(1);
        String path = "/tagged.wav";
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        // Registers artist, album and year as Tag0, Tag1 and Tag2 on one shadow path; the
        // retriever below reads them from that same path.
        for (int i = 0; i < 3; i++) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), keys[i], "Tag" + i);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);

        Audio258201FetchListener listener = new Audio258201FetchListener(screen, item);
        listener.onResult(TrackInfo2.empty());
        host.run();
        assertEquals(List.of(item.title, item.description), trackInfo());
        // The tags land between title and description in artist, album, year order.
        new Audio258201InfoListener(screen, item).onInfoLoaded(new TrackInfo(retriever));
        host.run();
        assertEquals(List.of(item.title, "Tag0", "Tag1", "Tag2", item.description), trackInfo());
        new Audio258201ShowInfoTask(screen, other).run();
        host.run();
        assertEquals(List.of(other.title, other.description), trackInfo());
        listener.onError("http://localhost:8000/stream", -1);
        listener.onError("http://localhost:8000/other", 0);
        assertEquals("http://localhost:8000/stream", screen.lastBadHtml);
        new Audio258201ToastTask(screen).run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
