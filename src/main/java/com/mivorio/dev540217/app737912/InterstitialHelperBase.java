/*
 * Holds an action to run around an interstitial ad, plus static state fed by audio-service
 * broadcasts. Subclasses supply loading, showing and a state code; show stores the action and, by
 * that code, runs it before the ad, right after showAd, when no ad was shown, or later from onStop
 * or onPause, telling AdLoader each time it finishes. The static receiver, registered once through
 * registerReceiver, captures the current audio item from a Paused state change while awaitingItem
 * is set.
 */
package com.mivorio.dev540217.app737912;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean enabled = true;
    /**
     * Action waiting on the ad; runPendingAction clears it after one run, so it fires at most once
     * per show call.
     */
    private Runnable pendingAction;

    protected abstract boolean canShow(Activity activity);

    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;

        // With BEFORE_SHOW the action runs before the ad appears, and because the field is then
        // null the check after showAd cannot run it again.
        if (getState() == InterstitialState.BEFORE_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialDone();

        }
        boolean shown = showAd(activity);
        // No ad shown, or AFTER_SHOW, runs the action at once; for ON_STOP or ON_PAUSE it stays
        // pending for the lifecycle hooks below.
        if (!shown || getState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            AdLoader.onInterstitialDone();
        }
        return shown;
    }

    protected abstract void load();

    protected abstract boolean isLoaded();

    protected abstract int getState();

    protected abstract boolean showAd(Activity activity);

    protected void onClosed() {

    }

    protected final void onStop() {
        // Runs the action for either ON_STOP or ON_PAUSE; if onPause already ran it, the field is
        // null and nothing repeats.
        if (getState() == InterstitialState.ON_STOP || getState() == InterstitialState.ON_PAUSE) {
            runPendingAction();
        }
        AdLoader.onInterstitialDone();
    }

    protected final void onPause() {
        if (getState() == InterstitialState.ON_PAUSE)
            runPendingAction();
        AdLoader.onInterstitialDone();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    /**
     * Item read from the last Paused broadcast that arrived while awaitingItem was set.
     */
    static AudioItem currentItem;
    static boolean playing;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app737912.extra.STATE");

                    // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Paused:
                            // awaitingItem makes this a one-shot capture: it is cleared after
                            // reading, so later Paused broadcasts leave currentItem unchanged.
                            if (awaitingItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev540217.app737912.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    static boolean awaitingItem;

    static Context appContext;
    private static AudioServiceReceiver stateReceiver;

    static void registerReceiver(Context context) {
        // Registering only while the field is null keeps a second call from adding a duplicate
        // receiver.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app737912.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            stateReceiver = null;
        }
    }
}
