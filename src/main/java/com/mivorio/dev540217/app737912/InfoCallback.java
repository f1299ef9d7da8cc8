package com.mivorio.dev540217.app737912;

/**
 * Receives the tags that AssetTrackInfoTask or FileTrackInfoTask read, on the UI thread.
 */
public interface InfoCallback {
    /** info is never null; its fields are null for tags that could not be read. */
    void onInfoLoaded(TrackInfo info);
}
