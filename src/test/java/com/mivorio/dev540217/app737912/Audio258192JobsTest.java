/*
 * Runs the shared check for a missing asset and for no track against the Audio258192 screen class.
 */
package com.mivorio.dev540217.app737912;

import org.junit.Test;

public class Audio258192JobsTest extends ScreenJobsTest {
    public Audio258192JobsTest() {
        super(Audio258192.class);
    }

    @Test
    public void trackInfoOfAMissingAssetOrOfNoTrack() throws Exception {
        missingAssetAndNoTrackGoThroughTheHelpers();
    }
}
