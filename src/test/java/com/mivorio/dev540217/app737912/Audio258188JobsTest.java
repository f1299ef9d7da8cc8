/*
 * Runs the missing-asset and no-track check shared in ScreenJobsTest against the Audio258188
 * screen class.
 */
package com.mivorio.dev540217.app737912;

import org.junit.Test;

public class Audio258188JobsTest extends ScreenJobsTest {
    public Audio258188JobsTest() {
        super(Audio258188.class);
    }

    @Test
    public void trackInfoOfAMissingAssetOrOfNoTrack() throws Exception {
        missingAssetAndNoTrackGoThroughTheHelpers();
    }
}
