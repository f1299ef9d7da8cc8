package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Audio258204JobsTest extends ScreenJobsTest {
    public Audio258204JobsTest() {
        super(Audio258204.class);
    }

    /**
     * A bundled track that can't be opened still shows the item's own info; no pending track ends
     * in a toast; a stream whose server sends no status page is not asked again.
     */
    @Test
    public void trackInfoOfAMissingAssetOrOfNoTrackOrWithoutStatusPage() throws Exception {
        int index = track(AudioItem.Type.ASSET);
        AudioItem item = list().getItem(index);
        item.uri = "missing.wav";
        choose(6, index);
        assertEquals(List.of(item.title, item.description), trackInfo());
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        AtomicInteger asked = new AtomicInteger();
        host.remote.handle("/7.html", exchange -> LocalHttpServer.send(exchange, 200, "text/html", ("<html>" + asked.incrementAndGet() + "</html>").getBytes()));
        index = track(AudioItem.Type.STREAM);
        list().getItem(index).uri = host.remote.url("/stream");
        choose(6, index);
        choose(6, index);
        assertEquals(1, asked.get());
    }
}
