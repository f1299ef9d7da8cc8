/*
 * Puts the Audio258195 screen class through the shared missing-asset and no-track helper check.
 */
package com.mivorio.dev540217.app737912;

import org.junit.Test;

public class Audio258195JobsTest extends ScreenJobsTest {
    public Audio258195JobsTest() {
        super(Audio258195.class);
    }

    @Test
    public void trackInfoOfAMissingAssetOrOfNoTrack() throws Exception {
        missingAssetAndNoTrackGoThroughTheHelpers();
    }
}
