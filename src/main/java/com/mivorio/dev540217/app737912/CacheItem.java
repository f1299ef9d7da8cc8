/*
 * A plain mutable record whose fields the cache index and the screens read and write directly.
 * empty() gives the state an unknown URI starts in: empty path, not cached, NONE, and zero
 * position and byte count.
 */
package com.mivorio.dev540217.app737912;

/**
 * One entry of the audio cache: where a remote track's file lives and what is happening to it.
 */
public class CacheItem {
    /**
     * Download states (set by AudioCacheService) and playback states (set by the screens). The
     * names travel in STATUS_CHANGE broadcasts and in the saved cache index.
     */
    public static enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String path = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    /** The saved playback position. */
    public int progress;
    public int cachedBytes;

    /** A fresh item for a URI the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
