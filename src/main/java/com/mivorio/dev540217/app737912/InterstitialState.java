/*
 * Plain int constants naming those moments. Callers compare against them, so the values 0 to 3
 * must stay distinct.
 */
package com.mivorio.dev540217.app737912;

/**
 * When InterstitialHelperBase runs the caller's action: before the ad, right after showAd, at the
 * host's onStop, or at its onPause (or onStop, whichever comes first).
 */
public class InterstitialState {
    public static final int BEFORE_SHOW = 0;
    public static final int AFTER_SHOW = 1;
    public static final int ON_STOP = 2;
    public static final int ON_PAUSE = 3;
}
