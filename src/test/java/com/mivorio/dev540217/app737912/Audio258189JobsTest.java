/*
 * Runs Audio258189's show-info task for the second list item and checks that, once the host has
 * run, dialog 2 holds that item's title and description and nothing else.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class Audio258189JobsTest extends ScreenJobsTest {
    public Audio258189JobsTest() {
        super(Audio258189.class);
    }

    /** The helper a screen hands the open-failure result to fills dialog 2 through the screen's steps. */
    @Test
    public void trackInfoHelpersFillTheDialog() throws Exception {
        new Audio258189ShowInfoTask((Audio258189) screen, list().getItem(1)).run();
        host.run();
        assertEquals(Arrays.asList(list().getItem(1).title, list().getItem(1).description), trackInfo());
    }
}
