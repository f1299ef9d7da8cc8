package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Audio258202JobsTest extends ScreenJobsTest {
    public Audio258202JobsTest() {
        super(Audio258202.class);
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

    /** A stream whose server sends no status page shows the item's info, and its server is not asked again. */
    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        int index = track(AudioItem.Type.STREAM);
        AudioItem item = list().getItem(index);
        AtomicInteger asked = new AtomicInteger();
        host.remote.handle("/7.html", exchange -> LocalHttpServer.send(exchange, 200, "text/html", ("<html>" + asked.incrementAndGet() + "</html>").getBytes()));
        item.uri = host.remote.url("/stream");
        choose(6, index);
        assertEquals(List.of(item.title, item.description), trackInfo());
        choose(6, index);
        assertEquals(1, asked.get());
    }
}
