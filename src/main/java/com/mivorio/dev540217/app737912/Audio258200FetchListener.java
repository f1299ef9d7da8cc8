/*
 * Receives a CacheInfoTask outcome on behalf of an Audio258200 for one AudioItem captured at
 * construction. A result is handed to the owner's showTrackInfo, and an error at most records the
 * failing URL on the owner.
 */
package com.mivorio.dev540217.app737912;

/**
 * Fetch listener tied to the item the fetch was started for.
 */
final class Audio258200FetchListener implements CacheInfoTask.FetchListener {
    final Audio258200 owner;

    private final AudioItem item;

    Audio258200FetchListener(final Audio258200 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int code) {

        // Only codes -3 and -1 keep the URL in lastBadHtml. Every other code is dropped
        // with no effect.
        switch (code) {
            case -3:
            case -1: {
                // Overwrites any earlier value, so only the most recent failing URL is kept.
                this.owner.lastBadHtml = url;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onResult(final TrackInfo2 info) {
        // The result is paired with the item captured at creation, not whatever item is current
        // now.
        this.owner.showTrackInfo(this.item, info);
    }
}
