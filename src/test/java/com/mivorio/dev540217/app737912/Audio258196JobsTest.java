/*
 * Runs Audio258196's nested ShowTrackInfoRunnable for the second list item and expects dialog 2 to
 * hold only that item's title and description once the host has run.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class Audio258196JobsTest extends ScreenJobsTest {
    public Audio258196JobsTest() {
        super(Audio258196.class);
    }

    /** The helper ShowTrackInfoRunnable (asset-open failure) fills dialog 2 through the screen's steps. */
    @Test
    public void trackInfoHelpersFillTheDialog() throws Exception {
        new Audio258196.ShowTrackInfoRunnable((Audio258196) screen, list().getItem(1)).run();
        host.run();
        assertEquals(Arrays.asList(list().getItem(1).title, list().getItem(1).description), trackInfo());
    }
}
