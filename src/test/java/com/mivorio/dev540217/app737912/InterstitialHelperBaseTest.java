/*
 * Checks when InterstitialHelperBase runs the action passed to show, for each state that getState
 * reports. Helper makes the ad always showable and loaded. Only the state and the result of showAd
 * vary between runs.
 */
package com.mivorio.dev540217.app737912;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /** An ad plug-in as the program that loads one would hand it in. */
    private static class Helper extends InterstitialHelperBase {
        final int state;
        final boolean adShown;

        Helper(int state, boolean adShown) {
            this.state = state;
            this.adShown = adShown;
        }

        @Override protected boolean canShow(Activity activity) { return true; }
        @Override protected void load() { }
        @Override protected boolean isLoaded() { return true; }
        @Override protected int getState() { return state; }
        @Override protected boolean showAd(Activity activity) { return adShown; }
    }

    /** Runs show, then the host's onPause and onStop, and counts the action's runs after each. */
    private String runs(int state, boolean adShown) {
        AtomicInteger count = new AtomicInteger();
        Helper helper = new Helper(state, adShown);
        // A null activity is enough here, because Helper's canShow and showAd ignore it.
        helper.show(null, count::incrementAndGet);
        String runs = "" + count.get();
        helper.onPause();
        runs += count.get();
        helper.onStop();
        return runs + count.get();
    }

    @Test
    public void eachStateRunsTheActionExactlyOnceAtItsPoint() {
        assertEquals("111", runs(InterstitialState.BEFORE_SHOW, true));
        assertEquals("111", runs(InterstitialState.AFTER_SHOW, true));
        // With ON_STOP the action waits until onStop.
        assertEquals("001", runs(InterstitialState.ON_STOP, true));
        assertEquals("011", runs(InterstitialState.ON_PAUSE, true));
        // When showAd returns false, the action runs at once in show, even if the state would
        // otherwise defer it to onPause.
        assertEquals("111", runs(InterstitialState.ON_PAUSE, false));
        assertEquals("111", runs(InterstitialState.BEFORE_SHOW, false));
    }
}
