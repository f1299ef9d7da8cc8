package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class Audio258188JobsTest extends ScreenJobsTest {
    public Audio258188JobsTest() {
        super(Audio258188.class);
    }

    /** A bundled track that can't be opened still shows the item's own info; no pending track ends in a toast. */
    @Test
    public void trackInfoOfAMissingAssetOrOfNoTrack() throws Exception {
        int index = track(AudioItem.Type.ASSET);
        AudioItem item = list().getItem(index);
        item.uri = "missing.wav";
        choose(6, index);
        assertEquals(List.of(item.title, item.description), trackInfo());
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
