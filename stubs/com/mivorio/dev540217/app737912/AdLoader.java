package com.mivorio.dev540217.app737912;

/**
 * Stands in for the ad SDK's interstitial loader, which can't be had here: it loads and shows no
 * ad. The app tells it when an interstitial cycle is over, so the next ad may load.
 */
public class AdLoader {
    public static void onInterstitialDone() {
    }
}
