package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

public class Audio258189JobsTest extends ScreenJobsTest {
    public Audio258189JobsTest() {
        super(Audio258189.class);
    }

    /** The helpers a screen hands the tag and open-failure results to fill dialog 2 through the screen's steps. */
    @Test
    public void trackInfoHelpersFillTheDialog() throws Exception {
        AudioItem item = list().getItem(0);
        String path = "/tagged.wav";
        int[] keys = { MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR };
        for (int i = 0; i < 3; i++) ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), keys[i], "Tag" + i);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);

        new Audio258189$17((Audio258189) screen, item).onInfoLoaded(new TrackInfo(retriever));
        host.run();
        assertEquals(Arrays.asList(item.title, "Tag0", "Tag1", "Tag2", item.description), trackInfo());
        new Audio258189$18((Audio258189) screen, list().getItem(1)).run();
        host.run();
        assertEquals(Arrays.asList(list().getItem(1).title, list().getItem(1).description), trackInfo());
    }
}
