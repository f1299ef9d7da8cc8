/*
 * Feeds Audio258194's two track-info helpers and checks the lines of dialog 2 after each: first an
 * InfoListener given tags read through a MediaMetadataRetriever, then a ShowInfoTask for the
 * second item. The retriever is backed by Robolectric's shadow, so the artist tag comes from
 * addMetadata and no real file is read.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

public class Audio258194JobsTest extends ScreenJobsTest {
    public Audio258194JobsTest() {
        super(Audio258194.class);
    }

    /** The helpers InfoListener (tags) and ShowInfoTask (asset-open failure) fill dialog 2 through the screen's steps. */
    @Test
    public void trackInfoHelpersFillTheDialog() throws Exception {
        AudioItem item = list().getItem(0);
        // Registers an artist tag for a path that exists only in the shadow; setDataSource below
        // must be given the same path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/tagged.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource("/tagged.wav");

        new Audio258194InfoListener((Audio258194) screen, item).onInfoLoaded(new TrackInfo(retriever));
        host.run();
        assertEquals(Arrays.asList(item.title, "Band", item.description), trackInfo());
        new Audio258194ShowInfoTask((Audio258194) screen, list().getItem(1)).run();
        host.run();
        assertEquals(Arrays.asList(list().getItem(1).title, list().getItem(1).description), trackInfo());
    }
}
