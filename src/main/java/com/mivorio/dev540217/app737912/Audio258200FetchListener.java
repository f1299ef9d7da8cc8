package com.mivorio.dev540217.app737912;

/**
 * Fetch listener tied to the item the fetch was started for.
 */
final class Audio258200FetchListener implements CacheInfoTask.FetchListener {
    final Audio258200 this$0;

    private final AudioItem item;

    Audio258200FetchListener(final Audio258200 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.item = val$item;
    }

    @Override
    public final void onError(final String s, final int n) {

        // Only codes -3 and -1 keep the returned text in lastBadHtml. Every other code is dropped
        // with no effect.
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = s;
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo2) {
        // The result is paired with the item captured at creation, not whatever item is current
        // now.
        this.this$0.showTrackInfo(this.item, trackInfo2);
    }
}
