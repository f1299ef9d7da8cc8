/*
 * Checks the Audio258202 screen class with the shared helper for a missing asset and for no track.
 */
package com.mivorio.dev540217.app737912;

import org.junit.Test;

public class Audio258202JobsTest extends ScreenJobsTest {
    public Audio258202JobsTest() {
        super(Audio258202.class);
    }

    @Test
    public void trackInfoOfAMissingAssetOrOfNoTrack() throws Exception {
        missingAssetAndNoTrackGoThroughTheHelpers();
    }
}
