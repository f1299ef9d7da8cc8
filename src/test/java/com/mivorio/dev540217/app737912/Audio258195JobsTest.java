package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Audio258195JobsTest extends ScreenJobsTest {
    public Audio258195JobsTest() {
        super(Audio258195.class);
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

    /** A stream whose server answers no status page shows the item's info and is not asked again. */
    @Test
    public void aStreamWithoutStatusPageIsAskedOnce() throws Exception {
        int index = track(AudioItem.Type.STREAM);
        AudioItem item = list().getItem(index);
        item.uri = host.remote.url("/stream");
        AtomicInteger asked = new AtomicInteger();
        host.remote.handle("/7.html", exchange -> {
            asked.incrementAndGet();
            LocalHttpServer.send(exchange, 200, "text/html", "<html>no status</html>".getBytes());
        });
        choose(6, index);
        choose(6, index);
        assertEquals(1, asked.get());
        assertEquals(List.of(item.title, item.description), trackInfo());
    }
}
