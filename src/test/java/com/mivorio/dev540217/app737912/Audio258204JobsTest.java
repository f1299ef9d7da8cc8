/*
 * Runs the shared missing-asset and no-track helper check for the Audio258204 screen class.
 */
package com.mivorio.dev540217.app737912;

import org.junit.Test;

public class Audio258204JobsTest extends ScreenJobsTest {
    public Audio258204JobsTest() {
        super(Audio258204.class);
    }

    @Test
    public void trackInfoOfAMissingAssetOrOfNoTrack() throws Exception {
        missingAssetAndNoTrackGoThroughTheHelpers();
    }
}
