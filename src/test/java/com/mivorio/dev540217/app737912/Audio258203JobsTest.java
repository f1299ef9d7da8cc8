/*
 * Puts Audio258203's track-info helpers through one sequence. An empty fetch result and the
 * show-info task each leave just title and description in dialog 2. Two onError calls, the first
 * with -1 and the second with 0, leave lastBadHtml on the first URL. The toast task shows the
 * failure message.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class Audio258203JobsTest extends ScreenJobsTest {
    public Audio258203JobsTest() {
        super(Audio258203.class);
    }

    /** The helpers fill dialog 2 through the screen's steps, keep an unreadable status page's URL and report a failure. */
    @Test
    public void trackInfoHelpersFillTheDialog() throws Exception {
        Audio258203 screen = (Audio258203) this.screen;
        AudioItem item = list().getItem(0), other = list().getItem(1);
        Audio258203FetchListener listener = new Audio258203FetchListener(screen, item);
        listener.onResult(TrackInfo2.empty());
        host.run();
        assertEquals(List.of(item.title, item.description), trackInfo());
        new Audio258203ShowInfoTask(screen, other).run();
        host.run();
        assertEquals(List.of(other.title, other.description), trackInfo());
        listener.onError("http://localhost:8000/stream", -1);
        listener.onError("http://localhost:8000/other", 0);
        assertEquals("http://localhost:8000/stream", screen.lastBadHtml);
        new Audio258203ToastTask(screen).run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
