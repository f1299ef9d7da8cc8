/*
 * Repeats a caller-supplied Runnable on the main looper every 500 ms by having a private Runnable
 * re-post itself after each tick. start() clears any pending post before it schedules a new one,
 * so calling it twice never doubles the rate. stop() removes the pending post, which ends the
 * chain. The first tick comes one interval after start(), not at once.
 */
package com.mivorio.dev540217.app737912;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the main thread every half second from start() until stop(). start() while
 * running keeps a single chain; stop() while stopped does nothing.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posting this same object each time is what lets removeCallbacks(loop) in start() and
            // stop() find and cancel the next run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Without this removal a second start() would leave two posts of loop pending, each
        // re-posting itself, and ticks would come twice per interval.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
