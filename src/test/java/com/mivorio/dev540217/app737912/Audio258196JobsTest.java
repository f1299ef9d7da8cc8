package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

public class Audio258196JobsTest extends ScreenJobsTest {
    public Audio258196JobsTest() {
        super(Audio258196.class);
    }

    /** The helpers TrackInfoCallback (tags) and ShowTrackInfoRunnable (asset-open failure) fill dialog 2 through the screen's steps. */
    @Test
    public void trackInfoHelpersFillTheDialog() throws Exception {
        AudioItem item = list().getItem(0);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("/tagged.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource("/tagged.wav");

        new Audio258196.TrackInfoCallback((Audio258196) screen, item).onInfoLoaded(new TrackInfo(retriever));
        host.run();
        assertEquals(Arrays.asList(item.title, "Album", item.description), trackInfo());
        new Audio258196.ShowTrackInfoRunnable((Audio258196) screen, list().getItem(1)).run();
        host.run();
        assertEquals(Arrays.asList(list().getItem(1).title, list().getItem(1).description), trackInfo());
    }
}
